// Stand-in for the host platform: the runner's "earlywarn" step, a run of an early-warning data source.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {"earlywarn": cls, "dataSource": id}: as the warning scheduler does, calls buildFilter(id, an empty
 * FilterCondition, context) and hands its filters to getData(id, filters, context). Prints the filters and the rows
 * the source returned ("rows": null when it returned null).
 */
public final class EarlyWarnStep implements Step {

    @Override
    public Object run(JSONObject step, Host host) throws Throwable {
        IEarlyWarnDataSource source = (IEarlyWarnDataSource) TaskStep.newInstance(step.getString("earlywarn"));
        String dataSourceId = step.getString("dataSource");
        EarlyWarnContext context = new EarlyWarnContext();
        List<QFilter> filters = source.buildFilter(dataSourceId, new FilterCondition(), context);
        List<String> filterTexts = null;
        if (filters != null) {
            filterTexts = new ArrayList<>();
            for (QFilter filter : filters) {
                filterTexts.add(String.valueOf(filter));
            }
        }
        DynamicObjectCollection rows = source.getData(dataSourceId, filters, context);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("filters", filterTexts);
        result.put("rows", rows);
        return result;
    }
}
