// Stand-in for the host platform: extended data entities grouped by entity key.
package kd.bos.entity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> dataEntities = new LinkedHashMap<>();

    /** Internal, made by the host's conversion engine: the target bills of one entity. */
    public ExtendedDataEntitySet(String entityKey, ExtendedDataEntity[] entities) {
        dataEntities.put(entityKey, Arrays.asList(entities));
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> found = dataEntities.get(entityKey);
        return found == null ? new ExtendedDataEntity[0] : found.toArray(new ExtendedDataEntity[0]);
    }
}
