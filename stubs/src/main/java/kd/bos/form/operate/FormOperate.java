// Stand-in for the host platform: an operation invoked on a form (key, type, options).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {

    protected String operateKey;
    protected String type;
    protected OperateOption parameter;

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public OperateOption getParameter() {
        return parameter;
    }
}
