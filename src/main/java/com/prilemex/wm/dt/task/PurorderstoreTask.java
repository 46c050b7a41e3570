/*
 * Finds audited purchase orders (pm_purorderbill, billstatus C) that were paid long enough ago but
 * still have no audited inbound receipt, and returns them as early-warning data. getData loads the
 * ids of type-C and type-H orders, then finds the audited cas_paybill entries that point at them
 * via e_corebillid. Type C needs an audit date at least 7 days back and type H at least 45 days
 * back. It then removes every id that an audited im_purinbill references through yem_corebillid,
 * and queries billno, creator and id for the ids that remain. getData builds all of its own
 * filters and never reads the filters argument.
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

public  class PurorderstoreTask  implements IEarlyWarnDataSource {

    @Override
    public List<QFilter> buildFilter(String dataSource, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        // Returning null means no filter list is built here; getData does not depend on it.
        return null;
    }

    @Override
    public DynamicObjectCollection getData(String dataSource, List<QFilter> filters, EarlyWarnContext earlyWarnContext) {
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        Date sevenDaysAgo = calendar.getTime();
        // The calendar is reset to the current time before the second offset, so both cutoffs
        // count back from now; without the reset the 45 days would stack on the 7 and give 52
        // days.
        calendar.setTime(currentDate);
        calendar.add(Calendar.DAY_OF_MONTH, -45);
        Date fortyfiveDaysAgo = calendar.getTime();
        // purorderbillC and purorderbillH each serve twice: as the "in" list of the payment query
        // and as the membership check on each payment entry.
        List<Long> purorderbillC=new ArrayList<>();
        List<Long> purorderbillH=new ArrayList<>();
        //取订单的

        QFilter qFilterc = new QFilter("billstatus", "=", "C");
        qFilterc.and("yem_ordertype", "=", "C");
        DynamicObject[] load = BusinessDataServiceHelper.load("pm_purorderbill",
                "id,yem_ordertype,billstatus", qFilterc.toArray());

        for (DynamicObject dynamicObject : load) {
            long id = dynamicObject.getLong("id");
            purorderbillC.add(id);
        }

        QFilter qFilterh = new QFilter("billstatus", "=", "C");
        qFilterh.and("yem_ordertype", "=", "H");
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_purorderbill",
                "id,yem_ordertype,billstatus", qFilterh.toArray());

        for (DynamicObject dynamicObject : loads) {
            long id = dynamicObject.getLong("id");
            purorderbillH.add(id);
        }

        List<Long> idc=new ArrayList<>();
        List<Long> idh=new ArrayList<>();

        QFilter qFilterd = new QFilter("billstatus", "=", "C");
        qFilterd.and("entry.e_corebillid", "in", purorderbillC);
        // With "<=", a run at 10:00 on the 10th accepts payments audited up to 10:00 on the 3rd,
        // the time of day included.
        qFilterd.and("auditdate", "<=", sevenDaysAgo);
        DynamicObject[] loadd = BusinessDataServiceHelper.load("cas_paybill",
                "entry,id,entry.e_corebillid,billstatus,auditdate", qFilterd.toArray());

        for (DynamicObject dynamicObject : loadd) {
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
            for (DynamicObject object : entry) {
                long aLong = object.getLong("e_corebillid");
                // A matched payment bill can carry other entries that point at orders outside the
                // list, so each entry is checked again. An order paid through several entries is
                // added once per entry, so idc can hold repeats.
                if (purorderbillC.contains(aLong)) {
                    idc.add(aLong);
                }
            }
        }


        QFilter qFilterz = new QFilter("billstatus", "=", "C");
        qFilterz.and("entry.e_corebillid", "in", purorderbillH);
        qFilterz.and("auditdate", "<=", fortyfiveDaysAgo);
        DynamicObject[] loadz = BusinessDataServiceHelper.load("cas_paybill",
                "entry,id,entry.e_corebillid,billstatus,auditdate", qFilterz.toArray());

        for (DynamicObject dynamicObject : loadz) {
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
            for (DynamicObject object : entry) {
                long aLong = object.getLong("e_corebillid");
                if (purorderbillH.contains(aLong)) {
                    idh.add(aLong);
                }
            }
        }

        // Only audited inbound bills count, so an order whose receipt is still a draft stays on
        // the warning list.
        QFilter qFiltera = new QFilter("billstatus", "=", "C");
        qFiltera.and("yem_corebillid", "in", idc);
        DynamicObject[] loada = BusinessDataServiceHelper.load("im_purinbill",
                "yem_corebillid,id,billstatus", qFiltera.toArray());

        for (DynamicObject dynamicObject : loada) {
            long aLong = dynamicObject.getLong("yem_corebillid");
            // Every occurrence of the id goes, so a duplicated id cannot survive an inbound bill.
            idc.removeIf(x -> x == aLong);
        }

        QFilter qFilterw = new QFilter("billstatus", "=", "C");
        qFilterw.and("yem_corebillid", "in", idh);
        DynamicObject[] loadw = BusinessDataServiceHelper.load("im_purinbill",
                "yem_corebillid,id,billstatus", qFilterw.toArray());

        // The same removal is applied to type-H orders, whose payments passed the 45-day cutoff.
        for (DynamicObject dynamicObject : loadw) {
            long aLong = dynamicObject.getLong("yem_corebillid");
            idh.removeIf(x -> x == aLong);
        }
        // An order id can appear more than once here, but the id "in" filter below still matches
        // each order row only once.
        List<Long> mergedList = new ArrayList<>(idc);
        mergedList.addAll(idh);

        QFilter qFilterg = new QFilter("id", "in", mergedList);
        DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "pm_purorderbill",
                "billno,creator,id", qFilterg.toArray());
        // The DataSet is copied into a plain collection before it is closed, so the returned rows
        // do not depend on the closed DataSet.
        DynamicObjectCollection srcCollection = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
        dataSet.close();
        return srcCollection;
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String dataSource) {
        // Like buildFilter, the remaining interface methods return null, so this source offers no
        // common filter columns or message field trees.
        return null;
    }

    @Override
    public TreeNode getSingleMessageFieldTree(String dataSource) {
        return null;
    }

    @Override
    public TreeNode getMergeMessageFieldTree(String dataSource) {
        return null;
    }
}
