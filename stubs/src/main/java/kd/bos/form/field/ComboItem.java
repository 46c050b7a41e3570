// Stand-in for the host platform: one item of a drop-down list, a value and its caption.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    /** Internal (host): an item with its value and caption text. */
    public ComboItem(String value, String caption) {
        this.value = value;
        this.caption = caption == null ? null : new LocaleString(caption);
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** Internal (host): the caption. */
    public LocaleString hostCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Internal (host): how the runner prints the item, value and caption. */
    @Override
    public String toString() {
        return value + ":" + caption;
    }
}
