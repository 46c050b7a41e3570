// Stand-in for the host platform: the filters a list is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();

    public ListFilterParameter() {
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The live list of filters. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** Host use: every filter set (the one given by setFilter first, then the list), nulls left out. */
    public List<QFilter> hostFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        if (qFilters != null) {
            for (QFilter q : qFilters) {
                if (q != null) {
                    all.add(q);
                }
            }
        }
        return all;
    }
}
