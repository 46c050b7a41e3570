// Stand-in for the host platform: a drop-down field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.ComboProp;

public class ComboField extends Field<ComboProp> {

    private List<ComboItem> items = new ArrayList<>();

    public ComboField() {
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }
}
