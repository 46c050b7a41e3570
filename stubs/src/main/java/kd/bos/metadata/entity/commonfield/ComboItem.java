// Stand-in for the host platform: one item of a drop-down field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private LocaleString caption;
    private String value;
    private String imageKey;

    public ComboItem() {
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }
}
