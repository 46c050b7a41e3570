// Stand-in for the host platform: the designer layout of a flex panel container.
package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlexPanelAp {

    private String key;
    private int grow;
    private int shrink;
    private String overflow;

    public FlexPanelAp() {
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Flex grow factor. */
    public void setGrow(int grow) {
        this.grow = grow;
    }

    /** Flex shrink factor. */
    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    /** CSS overflow of the panel, e.g. "auto". */
    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    /** The control description sent to the client. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("type", "flexpanel");
        control.put("grow", grow);
        control.put("shrink", shrink);
        if (overflow != null) {
            control.put("overflow", overflow);
        }
        return control;
    }
}
