/*
 * Returns, for an early warning, approved purchase orders audited more than three days ago whose
 * attachment tag does not contain a given id string. getData first checks that approved orders
 * exist at all, then runs the real query with its own status, tag and audit-date conditions.
 */
package com.prilemex.wm.dt.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurorderbillTask implements IEarlyWarnDataSource {
    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        // Default condition the framework passes back to getData as its first filter.
        ArrayList<QFilter> statusList = new ArrayList<QFilter>();
        //设置默认条件
        QFilter qFilter = new QFilter("billstatus", "=", "C");
        statusList.add(qFilter);
        return statusList;
    }

    @Override
    public DynamicObjectCollection getData(String s, List<QFilter> filters, EarlyWarnContext earlyWarnContext) {
        DynamicObject[] saloutbill = BusinessDataServiceHelper.load("pm_purorderbill",
                "yem_attachmentcon",
                new QFilter[]{filters.get(0)});
        // No approved orders means no warning rows: an empty collection, not null.
        if(saloutbill == null || saloutbill.length == 0){
            return new DynamicObjectCollection();
        }
        List<String> idList = new ArrayList<>();
        for (DynamicObject saloutbilldy : saloutbill) {
            String yemAttachmentcon = (String)saloutbilldy.getString("yem_attachmentcon");
            idList.add(yemAttachmentcon);
        }

        if (idList.isEmpty()) {
            return new DynamicObjectCollection();
        }
        //当前时间
        Date currentDate = new Date();
        // 三天前
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        // Cutoff three days before now; orders audited earlier than this are reported.
        Date sevenDaysAgo = calendar.getTime();

        QFilter qFilter = new QFilter("billstatus", "=", "C");
        // Wrapping the number in % excludes any order whose tag contains it anywhere.
        qFilter.and("yem_attachmentcon_tag","not like","%1865164593957989376%");
        qFilter.and("auditdate", "<", sevenDaysAgo);
        // This query builds its own filter and does not read the filters argument, so conditions
        // added in buildFilter affect only the existence check above.
        DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "pm_purorderbill",
                "creator,billno,yem_attachmentcon,yem_operator,yem_attachmentcon_tag",
                qFilter.toArray());//采购合同数据
        // The DataSet is closed once its copy is converted.
        DynamicObjectCollection srcCollection = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
        dataSet.close();
        return srcCollection;
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        return null;
    }

    @Override
    public TreeNode getSingleMessageFieldTree(String s) {
        return null;
    }

    @Override
    public TreeNode getMergeMessageFieldTree(String s) {
        return null;
    }
}
