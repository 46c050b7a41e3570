// Stand-in for the host platform: base class of an operation validator.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    /** The data entities under validation; filled by the operation pipeline. */
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    // Package-private so that project subclasses (other packages) neither see nor inherit them;
    // the operation pipeline fills and reads them.
    String operateKey;
    String entityKey;
    final List<ValidationMessage> validationMessages = new ArrayList<>();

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
        validationMessages.add(new ValidationMessage(dataEntity, message, level));
    }

    /** One message recorded against one data entity. */
    static final class ValidationMessage {
        final ExtendedDataEntity dataEntity;
        final String message;
        final ErrorLevel level;

        ValidationMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
            this.dataEntity = dataEntity;
            this.message = message;
            this.level = level;
        }
    }
}
