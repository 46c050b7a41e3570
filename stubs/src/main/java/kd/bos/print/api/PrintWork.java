// Stand-in for the host platform: a print job (language, export type, tasks).
package kd.bos.print.api;

import java.util.List;

public class PrintWork {

    private String printLang;
    private String expType;
    private List<PrintTask> taskList;

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }

    /** (host) The language to print in. */
    public String printLang() {
        return printLang;
    }

    /** (host) The file type to produce ("pdf" ...). */
    public String expType() {
        return expType;
    }

    /** (host) The tasks. */
    public List<PrintTask> taskList() {
        return taskList;
    }
}
