// Stand-in for the host platform: a large text field edit control.
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {

    public String getTagFieldKey() {
        throw new UnsupportedOperationException("LargeTextEdit.getTagFieldKey");
    }
}
