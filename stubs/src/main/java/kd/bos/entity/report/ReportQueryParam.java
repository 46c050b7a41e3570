// Stand-in for the host platform: the parameters of one report query (its filter values).
package kd.bos.entity.report;

public class ReportQueryParam {

    private final FilterInfo filter;

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
