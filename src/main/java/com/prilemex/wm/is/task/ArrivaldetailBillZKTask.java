/*
 * Supplies rows for an early-warning rule over yem_is_arrivaldetailbill records whose trade
 * property number is 003. getData first refreshes yem_datenum on every bill matched by the first
 * filter it is given. The value is a day count derived from yem_whenddate, or -1 when that date is
 * absent, and each bill is saved after it is set. It then queries the approved bills whose
 * refreshed count is positive and which meet the decision-quantity, source-key and trade-property
 * conditions. The query depends on the saved values, so the refresh loop must finish first.
 */
package com.prilemex.wm.is.task;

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
 * 到货明细预警数据源（贸易属性 003）
 */
public class ArrivaldetailBillZKTask implements IEarlyWarnDataSource {
    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        List<QFilter> filterList = new ArrayList<>();
        // Only index 0 of the list is used by getData, so this status filter is the one applied to
        // the refresh load.
        filterList.add(new QFilter("billstatus","=","C"));
        return filterList;
    }



    @Override
    public DynamicObjectCollection getData(String s, List<QFilter> filterList, EarlyWarnContext earlyWarnContext) {
        // Loads only the fields the day refresh touches; get(0) throws IndexOutOfBoundsException
        // if the list is empty.
        DynamicObject[] saloutbills = BusinessDataServiceHelper.load(
                "yem_is_arrivaldetailbill",
                "yem_sourcebill,yem_sourcebillkey,yem_whenddate,yem_datenum",
                new QFilter[]{filterList.get(0)}
        );
        for (DynamicObject saloutbill: saloutbills) {
            Date yemClearancedeadline = saloutbill.getDate("yem_whenddate");
            if(yemClearancedeadline!=null){
                Date date= new Date();
                // The stored count is what the yem_datenum > 0 condition below tests, so a bill
                // with a count of 0 or less is left out.
                int countDays = DateUtil.countActualDays(yemClearancedeadline, date);
                saloutbill.set("yem_datenum",countDays);
                SaveServiceHelper.save(new DynamicObject[]{saloutbill});
            }else{
                // -1 stands for a missing end date and can never pass the > 0 condition, so such
                // bills are not returned.
                saloutbill.set("yem_datenum",-1);
                SaveServiceHelper.save(new DynamicObject[]{saloutbill});
            }
        }


        if(saloutbills == null || saloutbills.length == 0){
            return new DynamicObjectCollection();
        }
        QFilter filter=null;
        filter = new QFilter("billstatus","=","C");
        // Example: yem_datenum 5 with decision quantity 0, source key yem_is_impcontract and trade
        // property 003 matches; yem_datenum 0, or decision quantity 1, does not.
        filter.and("yem_datenum",">",0);
        filter.and("yem_materialentry.yem_decisionqty","<=",0);
        filter.and("yem_sourcebillkey","=","yem_is_impcontract");
        filter.and("yem_tradeproperty.number","=","003");
        QFilter[] qFilterArray = filter.toArray();

        // 执行查询
        DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName()
                ,"yem_is_arrivaldetailbill"
                ,"yem_tradeproperty,yem_sourcebillno,yem_sourcebillkey,yem_materialentry,yem_materialentry.yem_decisionqty," +
                        "creator,billstatus,yem_datenum,billno,yem_whenddate"
                , qFilterArray);

        DynamicObjectCollection srcCollection;
        // The finally block closes the DataSet even when the conversion throws; the conversion
        // must happen before the close.
        try {
            srcCollection = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
        } finally {
            dataSet.close();
        }

        return srcCollection;
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        // No common filter columns or message field trees are offered; these three methods return
        // null.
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
