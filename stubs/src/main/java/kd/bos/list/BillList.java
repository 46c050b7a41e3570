// Stand-in for the host platform: the grid control of a bill list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.host.ListView;

/** The grid of a list view: the rows it shows and the columns it shows them with. */
public class BillList extends AbstractGrid {

    /** The rows shown, in order (row key = index). */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(listView().shownRows());
        return rows;
    }

    public List<IListColumn> getShowListColumns() {
        List<IListColumn> columns = new ArrayList<>();
        for (String key : listView().columns()) {
            columns.add(() -> key);
        }
        return columns;
    }

    private ListView listView() {
        if (!(hostView() instanceof ListView)) {
            throw new IllegalStateException("bill list " + getKey() + " is not on a list view");
        }
        return (ListView) hostView();
    }
}
