// Stand-in for the host platform: event before imported rows are written into entries (the source maps entry keys to the rows).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeImportEntryEventArgs extends EventObject {

    private final Map<String, List<Object>> entryDataMap;

    public BeforeImportEntryEventArgs(Object source, Map<String, List<Object>> entryDataMap) {
        super(source);
        this.entryDataMap = entryDataMap;
    }

    public Map<String, List<Object>> getEntryDataMap() {
        return entryDataMap;
    }
}
