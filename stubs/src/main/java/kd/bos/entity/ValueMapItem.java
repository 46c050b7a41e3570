// Stand-in for the host platform: one item of a drop-down field (stored value, caption, image).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private final String imageKey;
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getImageKey() {
        return imageKey;
    }

    /** The stored value. */
    public String getValue() {
        return value;
    }

    /** The caption. */
    public LocaleString getName() {
        return name;
    }
}
