// Stand-in for the host platform: base of the concrete form operations (save, submit, ...).
package kd.bos.form.operate;

public abstract class AbstractOperate extends FormOperate {
}
