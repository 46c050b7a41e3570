/*
 * Finds approved yem_is_impcontract contracts that were paid through an approved cas_paybill whose
 * bizdate lies more than 30 days back, and returns their id, creator and bill number for an early
 * warning. getData first gathers the contract ids named in those payment entries. It then follows
 * the bill tracking links from each contract to im_purinbill and from those inbound bills on to
 * ar_finarbill. A contract is kept when it has no inbound bill, or when none of the finance bills
 * reached that way is approved. getData never reads the filter list it receives.
 */
package com.prilemex.wm.is.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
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
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 进口合同预警数据源
 */
public class IsImpcontractTask  implements IEarlyWarnDataSource {

    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        List<QFilter> filterList = new ArrayList<>();
        // Status A is offered here, but getData builds its own filters and ignores this list.
        filterList.add(new QFilter("billstatus","=","A"));
        return filterList;
    }

    @Override
    public DynamicObjectCollection getData(String s, List<QFilter> filterList, EarlyWarnContext earlyWarnContext) {
        //当前日期
        Date currentDate = new Date();

        // 创建 Calendar 实例并设置为当前日期
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);

        // 减去三十天
        calendar.add(Calendar.DATE, -30);

        // 获取减去三十天后的日期
        Date sevenDaysAgo = calendar.getTime();
        // The bizdate comparison is strict: with the cutoff 30 days back, a payment dated 31 days
        // ago qualifies and one dated 29 days ago does not.
        DynamicObject[] apPayapplyS = BusinessDataServiceHelper.load(
                "cas_paybill",
                "entry,e_sourcebillid,e_corebillid,e_corebilltype",
                new QFilter[]{
                        new QFilter("billstatus","=","C"),
                        new QFilter("bizdate","<",sevenDaysAgo),
                        new QFilter("entry.e_corebilltype","=","yem_is_impcontract")
                }
        );
        List<Long> apList = new ArrayList<>();
        for (DynamicObject apPayapply : apPayapplyS) {
            DynamicObjectCollection entrys = apPayapply.getDynamicObjectCollection("entry");
            // Every entry of every matched payment adds its e_corebillid, so a contract paid
            // through several entries or payments appears several times and is checked once per
            // occurrence.
            for (DynamicObject entry : entrys) {
                long eCorebillid = entry.getLong("e_corebillid");
                apList.add(eCorebillid);
            }
        }
        BusinessDataServiceHelper.load(
                "yem_is_impcontract",
                "billentry,mainbillid",
                new QFilter[]{
                        new QFilter("id","in",apList),
                        new QFilter("billstatus","=","C")
                }
        );
        List<Long> imList = new ArrayList<Long>();
        // A paid contract's id goes into imList when it has no im_purinbill made from it, or when
        // none of those inbound bills has an approved ar_finarbill made from it.
        for (Long apPayapply : apList) {
            // One contract is traced per call; the result maps a target entity name to the set of
            // target bill ids.
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findTargetBills("yem_is_impcontract", new Long[]{
                    apPayapply
            });
            HashSet<Long> imPurinbill = sourceBills.get("im_purinbill");
            if(imPurinbill == null || imPurinbill.size()==0){
                imList.add(apPayapply);
                continue;
            }
            // The id list holds the ar_finarbill targets of all this contract's inbound bills
            // together; getOrDefault supplies an empty set when that key is absent.
            DynamicObject[] load = BusinessDataServiceHelper.load("ar_finarbill",
                    "",
                    new QFilter[]{
                            new QFilter("id","in",BFTrackerServiceHelper.findTargetBills("im_purinbill", imPurinbill.toArray(new Long[0])).getOrDefault("ar_finarbill", new HashSet<>())),
                            new QFilter("billstatus","=","C")
                    });
            // Example: inbound bills {5, 6} lead to ar_finarbill {9}; if bill 9 is not in status C
            // nothing loads and the contract is flagged.
            if(load.length==0){
                imList.add(apPayapply);
            }
        }


        // Duplicate ids in imList do not duplicate rows, since each contract matches the
        // in-condition once; status C is required again here.
        DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(),
                "yem_is_impcontract",
                "id,creator,billno",
                new QFilter[]{
                        new QFilter("id","in",imList),
                        new QFilter("billstatus","=","C")
                });
        // finally closes the DataSet on the return path and on an exception alike.
        try {
            DynamicObjectCollection srcCollection = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
            return srcCollection;
        } finally {
            dataSet.close();
        }
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        // No common filter columns or message field trees are supplied; these methods return null.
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
