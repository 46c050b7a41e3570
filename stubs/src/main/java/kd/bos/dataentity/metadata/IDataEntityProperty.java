// Stand-in for the host platform: a property (field) of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    /** Property key, e.g. "billno". */
    String getName();

    /** Storage column name; empty or null for a property that is not stored. */
    String getAlias();

    LocaleString getDisplayName();

    /** The entity type that owns this property. */
    IDataEntityType getParent();

    Object clone() throws CloneNotSupportedException;
}
