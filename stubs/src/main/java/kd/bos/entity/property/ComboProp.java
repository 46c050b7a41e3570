// Stand-in for the host platform: a drop-down (combo) field with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();
    private int showStyle;

    public ComboProp() {
    }

    /** The items, in order; the list is live. */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** How the items are shown (e.g. as a list or as buttons). */
    public int getShowStyle() {
        return showStyle;
    }
}
