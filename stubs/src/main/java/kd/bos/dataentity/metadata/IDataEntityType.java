// Stand-in for the host platform: a data entity type (main entity, entry, base data row type, ...).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();

    /** The entity type this one is nested in (null for a top-level type). */
    IDataEntityType getParent();

    /** The primary key property, or null when the type has none. */
    ISimpleProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();
}
