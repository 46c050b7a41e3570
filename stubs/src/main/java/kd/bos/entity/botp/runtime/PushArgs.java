// Stand-in for the host platform: parameters of a push (source bill to target bill).
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Holds the parameters of a push as the caller sets them. Only the source and target entity
 * numbers, rule id, selected rows and auto-save flag can be read back here, while the default
 * organization and the report and right flags are stored with no getter.
 */
public class PushArgs {

    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private List<ListSelectedRow> selectedRows;
    private Long defOrgId;
    private boolean autoSave;
    private boolean buildConvReport;
    private boolean hasRight;

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void setDefOrgId(Long defOrgId) {
        this.defOrgId = defOrgId;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void setBuildConvReport(boolean buildConvReport) {
        this.buildConvReport = buildConvReport;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    // Internal accessors, read by the host's conversion engine.

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getRuleId() {
        return ruleId;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public boolean isAutoSave() {
        return autoSave;
    }
}
