// Stand-in for the host platform: an operation a form runs (the source of its before/after events).
package kd.bos.host;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.AbstractOperate;

/** A form operation with its key, its type (save, donothing, newentry, deleteentry, refresh ...) and its options. */
final class FormOperation extends AbstractOperate {

    FormOperation(String operateKey, String type, OperateOption option) {
        this.operateKey = operateKey;
        this.type = type;
        this.parameter = option == null ? OperateOption.create() : option;
    }

    /** The type of an operation key: entry and form operations by their own name, "donothing..." as donothing. */
    static String typeOf(String key) {
        if (key.startsWith("donothing")) {
            return "donothing";
        }
        return key;
    }
}
