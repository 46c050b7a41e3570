// Stand-in for the host platform: entry (detail row) operations of a data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEntryOperate {

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
