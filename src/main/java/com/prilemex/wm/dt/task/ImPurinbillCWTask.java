/*
 * Supplies early-warning rows for approved purchase receipt bills that lack an approved receivable
 * and whose actual receipt date is past a cutoff set per organization. getData first loads every
 * approved receipt bill and, for each, traces its target bills through the BOTP tracker to decide
 * whether an approved receivable exists; the ids without one are kept. It then runs two queries
 * restricted to those ids, one per organization with its own cutoff, and returns either result
 * alone or their union.
 */
package com.prilemex.wm.dt.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 采购入库单预警数据源
 * 按实际收货日期与财务应收单审核情况筛选采购入库单
 */
public class ImPurinbillCWTask implements IEarlyWarnDataSource {
    /**
     * Default filter handed back to the warning framework: approved status only.
     */
    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        List<QFilter> statusFilters = new ArrayList<>();
        statusFilters.add(new QFilter("billstatus", "=", "C"));
        return statusFilters;
    }

    @Override
    public DynamicObjectCollection getData(String s, List<QFilter> filters, EarlyWarnContext earlyWarnContext) {
        //当前时间
        Date currentDate = new Date();
        // 十五天前
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.DAY_OF_MONTH, -15);
        // Holds the moment fifteen days before now; the calendar keeps this position for the next
        // cutoff.
        Date sevenDaysAgo = calendar.getTime();

        //1.收集没有已审核财务应收单的采购入库单id
        DynamicObject[] imPurinbil = BusinessDataServiceHelper.load("im_purinbill",
                "creator,billno,billentry.mainbillid",
                new QFilter[]{new QFilter("billstatus", "=", "C")});
        // Ids collected here are selected by the queries below with "in", so only bills without
        // an approved receivable are returned.
        List<Long>  longs = new ArrayList<>();
        for (DynamicObject dynamicObject : imPurinbil) {
            // One tracker lookup per bill; the returned map is read by target entity name, and
            // only the "ar_finarbill" targets are examined.
            Map<String, HashSet<Long>> tarBills = BFTrackerServiceHelper.findTargetBills("im_purinbill",
                    new Long[] { (Long) dynamicObject.getPkValue() });
            HashSet<Long> arBusbill = tarBills.get("ar_finarbill");
            // No receivable at all counts as lacking an approved one, so the bill is kept.
            if(arBusbill == null || arBusbill.size()==0){
                Long pkValue = (Long) dynamicObject.getPkValue();
                longs.add(pkValue);
            }else {
                DynamicObject[] load = BusinessDataServiceHelper.load("ar_finarbill",
                        "",
                        new QFilter[]{new QFilter("id", "in", arBusbill), new QFilter("billstatus", "=", "C")});
                // Receivables exist but none is approved, so the bill is still kept; a single
                // approved receivable excludes it.
                if(load.length==0){
                    Long pkValue = (Long) dynamicObject.getPkValue();
                    longs.add(pkValue);
                }
            }
        }

        //2.再根据单据id查采购入库单
        DataSet dataSetNj = ORM.create().queryDataSet(this.getClass().getName(), "im_purinbill",
                "creator,billno,billentry.mainbillid",
                new QFilter[]{new QFilter("id", "in", longs),
                        new QFilter("yem_actualreceiptdate", "<", sevenDaysAgo),
                        new QFilter("yem_department.number", "=", "Org-00002"),
                        new QFilter("billstatus", "=", "C")
                });//采购入库单数据
        // The copy is converted here so the original DataSet stays usable for the union below.
        DynamicObjectCollection plainNj = ORM.create().toPlainDynamicObjectCollection(dataSetNj.copy());
        //Org-00006 组织：再往前推30天
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        Date threeDaysAgo = calendar.getTime();
        DataSet dataSetHs = ORM.create().queryDataSet(this.getClass().getName(), "im_purinbill",
                "creator,billno,billentry.mainbillid",
                new QFilter[]{new QFilter("id", "in", longs),
                        new QFilter("yem_actualreceiptdate", "<", threeDaysAgo),
                        new QFilter("yem_department.number", "=", "Org-00006"),
                        new QFilter("billstatus", "=", "C")
                });//采购入库单数据
        DynamicObjectCollection plainHs = ORM.create().toPlainDynamicObjectCollection(dataSetHs.copy());
        // Returns null rather than an empty collection when neither organization has rows. When both
        // have rows, the two lists are combined one after the other.
        if (plainNj.size() == 0 && plainHs.size() == 0) {
            dataSetNj.close();
            dataSetHs.close();
            return null;
        } else if (plainNj.size() != 0 && plainHs.size() == 0){
            dataSetNj.close();
            dataSetHs.close();
            return plainNj;
        } else if (plainNj.size() == 0 && plainHs.size() != 0){
            dataSetNj.close();
            dataSetHs.close();
            return plainHs;
        } else if (plainNj.size() != 0 && plainHs.size() != 0){
            // Both queries select the same three fields, which the union needs to combine them.
            DataSet dataSet = dataSetNj.union(dataSetHs);
            DynamicObjectCollection srcCollection = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
            dataSet.close();
            dataSetNj.close();
            dataSetHs.close();
            return srcCollection;
        }
        return null;
    }

    /**
     * The three remaining hooks return null, supplying no common filter columns or message field
     * trees.
     */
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
