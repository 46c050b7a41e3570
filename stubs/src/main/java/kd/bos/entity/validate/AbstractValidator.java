// Stand-in for the host platform: base class of an operation validator.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.host.OperateInfo;

public abstract class AbstractValidator {

    /** The data entities under validation; filled by the operation pipeline. */
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private String operateKey;
    private String entityKey;
    private final List<OperateInfo> messages = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new OperateInfo(dataEntity == null ? null : dataEntity.getDataEntity(), message, level));
    }

    /** Internal, for the host's operation pipeline: what the validator is to check. */
    public final void hostPrepare(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    /** Internal, for the host's operation pipeline: the messages the validator recorded. */
    public final List<OperateInfo> hostMessages() {
        return messages;
    }
}
