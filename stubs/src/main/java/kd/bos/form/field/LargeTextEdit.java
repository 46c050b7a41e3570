// Stand-in for the host platform: a large text field edit control.
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {

    /** The hidden field that holds the full text: the field's key with "_tag". */
    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
