// Stand-in for the host platform: an entry shown as cards.
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    /** Custom properties sent per row: row -> field key -> properties (fore colour "fc", back colour "bc" ...). */
    private final Map<Integer, Map<String, Object>> customProperties = new LinkedHashMap<>();

    public void setCustomProperties(String fieldKey, int row, Map<String, Object> properties) {
        customProperties.computeIfAbsent(row, r -> new LinkedHashMap<>()).putAll(properties);
        record("customProperties", new LinkedHashMap<>(customProperties));
    }
}
