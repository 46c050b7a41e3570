// Stand-in for the host platform: the saved condition of a filter grid (turned into filters by FilterBuilder).
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    public FilterCondition() {
    }
}
