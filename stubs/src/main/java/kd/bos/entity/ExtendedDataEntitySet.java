// Stand-in for the host platform: extended data entities grouped by entity key.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    // Filled by the conversion engine.
    final Map<String, List<ExtendedDataEntity>> dataEntities = new LinkedHashMap<>();

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> found = dataEntities.get(entityKey);
        return found == null ? new ExtendedDataEntity[0] : found.toArray(new ExtendedDataEntity[0]);
    }
}
