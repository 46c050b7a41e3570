// Stand-in for the host platform: a data source plug-in that supplies the rows of an early warning.
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface IEarlyWarnDataSource {

    List<QFilter> buildFilter(String dataSourceId, FilterCondition condition, EarlyWarnContext context);

    DynamicObjectCollection getData(String dataSourceId, List<QFilter> filters, EarlyWarnContext context);

    List<Map<String, Object>> getCommonFilterColumns(String dataSourceId);

    TreeNode getSingleMessageFieldTree(String dataSourceId);

    TreeNode getMergeMessageFieldTree(String dataSourceId);
}
