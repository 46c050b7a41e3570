// Stand-in for the host platform: how the columns of an imported entry map to the entry's properties.
package kd.bos.form.plugin.importentry.resolving;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ImportEntryEntityMapping {

    private final Map<String, ColInfo> cols = new LinkedHashMap<>();

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    /** One imported column: the property it fills. */
    public static class ColInfo {

        private final IDataEntityProperty property;

        public ColInfo(IDataEntityProperty property) {
            this.property = property;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }
    }
}
