/*
 * Refreshes a day count on every approved goods receipt, then returns for the warning those
 * sourced from purchase orders with a positive count and no stocked-in quantity. getData must save
 * the recomputed yem_datenum before querying, because the query filters on the stored value.
 */
package com.prilemex.wm.dt.task;

import com.prilemex.wm.utils.DateUtil;

import java.util.ArrayList;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收货单预警数据源
 * 刷新距清关期限的天数后，查询来源为采购订单且尚未入库的收货单
 */
public class ImPurinbillTask implements IEarlyWarnDataSource {
    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        List<QFilter> statusFilters = new ArrayList<>();
        statusFilters.add(new QFilter("billstatus", "=", "C"));
        return statusFilters;
    }

    @Override
    public DynamicObjectCollection getData(String s, List<QFilter> filters, EarlyWarnContext earlyWarnContext) {
        // Uses only the first filter from buildFilter, the approved-status condition.
        DynamicObject[] saloutbills = BusinessDataServiceHelper.load("im_purreceivebill",
                "yem_sourcebill,yem_sourcebillkey,yem_clearancedeadline,yem_datenum",
                new QFilter[]{filters.get(0)});
        for (DynamicObject saloutbill : saloutbills) {
            Date yemClearancedeadline = (Date) saloutbill.getDate("yem_clearancedeadline");
            Date date = new Date();
            // The day count from DateUtil between the clearance deadline and now is written to
            // yem_datenum and saved at once, one save call per bill.
            int i = DateUtil.getSubtractDate(yemClearancedeadline, date);
            saloutbill.set("yem_datenum",i);
            SaveServiceHelper.save( new DynamicObject[] {saloutbill});
        }

        // With no approved receipts there is nothing to warn about, so an empty collection is
        // returned rather than null.
        if(saloutbills == null || saloutbills.length == 0){
            return new DynamicObjectCollection();
        }

        QFilter qFilter = new QFilter("billstatus", "=", "C");
        qFilter.and("yem_datenum", ">", 0);
        // A row qualifies only with a count above zero, an entry stocked-in quantity of zero or
        // less, and a purchase-order source.
        qFilter.and("billentry.yem_instockqty", "<=", 0);
        qFilter.and("yem_sourcebillkey", "=", "pm_purorderbill");

        DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "im_purreceivebill",
                "yem_sourcebill,yem_sourcebillkey,billentry.srcbillnumber,billentry.yem_instockqty,creator,billstatus,yem_datenum,billno,yem_clearancedeadline",
                qFilter.toArray());//收货单数据
        // The finally block closes the DataSet after its copy is converted, also when conversion
        // throws.
        try {
            DynamicObjectCollection srcCollection = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
            return srcCollection;
        } finally {
            dataSet.close();
        }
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
