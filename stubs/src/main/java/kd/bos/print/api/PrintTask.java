// Stand-in for the host platform: one print task (template, form, bill ids).
package kd.bos.print.api;

import java.util.List;

public class PrintTask {

    private String tplId;
    private List<Object> pkIds;
    private String printType;
    private String formId;

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** (host) The template id. */
    public String tplId() {
        return tplId;
    }

    /** (host) The ids of the bills to print. */
    public List<Object> pkIds() {
        return pkIds;
    }

    /** (host) The kind of print ("billForm" ...). */
    public String printType() {
        return printType;
    }

    /** (host) The form of the bills. */
    public String formId() {
        return formId;
    }
}
