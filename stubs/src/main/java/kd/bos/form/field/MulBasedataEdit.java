// Stand-in for the host platform: a multi-select basic-data field edit control.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
