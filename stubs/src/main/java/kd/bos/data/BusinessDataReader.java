// Stand-in for the host platform: fills referenced (base data) objects of loaded data entities.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {

    private BusinessDataReader() {
    }

    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        throw new UnsupportedOperationException("BusinessDataReader.loadRefence");
    }
}
