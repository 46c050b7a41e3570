// Stand-in for the host platform: the grid control of a bill list.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;

public class BillList extends AbstractGrid {

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        throw new UnsupportedOperationException("BillList.getCurrentListAllRowCollection");
    }

    public List<IListColumn> getShowListColumns() {
        throw new UnsupportedOperationException("BillList.getShowListColumns");
    }
}
