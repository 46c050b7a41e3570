/*
 * Warns about audited sales orders (sm_salorder) with a yem_subpayinfor row whose
 * yem_subreceiptway is "5", whose audited outbound bills were audited at least three days ago, but
 * which no audited ar_finarbill yet references. getData first checks that at least one order
 * matches filters.get(0) and returns an empty collection if none does. It then collects the order
 * ids and keeps those that appear as billentry.mainbillid on qualifying im_saloutbill rows. Ids
 * referenced by an audited receivable through yem_cobillid are removed, and billno, creator and id
 * are queried for the rest.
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

public class SalorderTask implements IEarlyWarnDataSource {

    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {

        // getData reads index 0 of this list, so the status filter has to stay the first element.
        ArrayList<QFilter> statusList = new ArrayList<>();
        QFilter qFilter = new QFilter("billstatus", "=", "C");
        statusList.add(qFilter);
        return statusList;
    }

    @Override
    public DynamicObjectCollection getData(String s, List<QFilter> filters, EarlyWarnContext earlyWarnContext) {

        // Only the first filter is used, and only to decide whether to go on; an empty filter list
        // throws IndexOutOfBoundsException.
        DynamicObject[] saloutbill = BusinessDataServiceHelper.load("sm_salorder", "yem_attachmentcon",
                new QFilter[]{filters.get(0)});
        if (saloutbill == null || saloutbill.length == 0) {
            return new DynamicObjectCollection();
        }
        List<String> idList = new ArrayList<>();
        for (DynamicObject saloutbilldy : saloutbill) {
            String yemAttachmentcon = saloutbilldy.getString("yem_attachmentcon");
            idList.add(yemAttachmentcon);
        }
        if (idList.isEmpty()) {
            return new DynamicObjectCollection();  // 如果列表为空，返回一个空的集合
        }
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // The offset is three days, so the date held in sevenDaysAgo is three days before now; for
        // example, a run at 09:00 on the 10th gives 09:00 on the 7th.
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        Date sevenDaysAgo = calendar.getTime();
        long id = 0;
        List<Long> objects=new ArrayList<>();
        QFilter qFilter = new QFilter("billstatus", "=", "C");
        qFilter.and("yem_subpayinfor.yem_subreceiptway","=","5");
        DynamicObject[] load = BusinessDataServiceHelper.load("sm_salorder",
                "id,yem_subpayinfor.yem_subreceiptway,billstatus,yem_subpayinfor", qFilter.toArray());

        // objects takes one id per loaded order and is used below both as the "in" list and as the
        // check on each outbound entry.
        for (DynamicObject dynamicObject : load) {
             id = dynamicObject.getLong("id");
            objects.add(id);
        }
        // The list holds boxed Long values as Object, which is why the removal below compares with
        // Long.valueOf(ida).equals rather than ==.
        ArrayList<Object> saloutbillid = new ArrayList<>();
        QFilter qFilters = new QFilter("billstatus", "=", "C");
        qFilters.and("billentry.mainbillid","in", objects);
        // With "<=", an outbound bill audited exactly three days ago already counts.
        qFilters.and("auditdate", "<=", sevenDaysAgo);
        long ids = 0;
        DynamicObject[] loads = BusinessDataServiceHelper.load("im_saloutbill",
                "auditdate,id,billstatus,billentry,billentry.mainbillid", qFilters.toArray());
        for (DynamicObject dynamicObject : loads) {
            DynamicObjectCollection billentry = dynamicObject.getDynamicObjectCollection("billentry");
            for (DynamicObject object : billentry) {
                // Each entry of a listed order adds its mainbillid; a bill with no entries adds nothing.
                ids= object.getLong("mainbillid");
                // An outbound bill can also carry entries for orders outside the list, so each
                // mainbillid is checked again. An order shipped through several entries is added
                // once per entry.
                if (objects.contains(ids)) {
                    saloutbillid.add(ids);
                }
            }
        }

        // Only audited receivables clear an order; a draft ar_finarbill leaves it on the list.
        QFilter qFilterd = new QFilter("billstatus", "=", "C");
        qFilterd.and("yem_cobillid","in", saloutbillid);
        DynamicObject[] finarbillload = BusinessDataServiceHelper.load("ar_finarbill",
                "id,yem_cobillid,billstatus", qFilterd.toArray());
        for (DynamicObject dynamicObject : finarbillload) {
            long ida = dynamicObject.getLong("yem_cobillid");
            // Every occurrence of ida is dropped from the list.
            saloutbillid.removeIf(o -> Long.valueOf(ida).equals(o));
        }
        // Repeated ids in saloutbillid still match each order row only once in this query.
        QFilter qFilterz = new QFilter("id","in", saloutbillid);
        DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "sm_salorder",
                "billno,creator,id", qFilterz.toArray());
        // The DataSet is copied into a plain collection first, so closing it on the next line
        // leaves the returned rows intact.
        DynamicObjectCollection srcCollection = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
        dataSet.close();
        return srcCollection;
    }




    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        // No common filter columns or message field trees are supplied; each of these returns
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
