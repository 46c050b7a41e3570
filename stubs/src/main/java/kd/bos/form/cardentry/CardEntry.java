// Stand-in for the host platform: an entry shown as cards.
package kd.bos.form.cardentry;

import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public void setCustomProperties(String fieldKey, int row, Map<String, Object> properties) {
        throw new UnsupportedOperationException("CardEntry.setCustomProperties");
    }
}
