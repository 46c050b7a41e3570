/*
 * Lists audited outbound sales bills (im_saloutbill) that were audited more than seven days ago
 * and whose yem_attachmentcon_tag does not contain a fixed text. buildFilter supplies a single
 * billstatus C filter. getData uses that filter only to check that at least one bill matches, and
 * returns an empty collection if none does. It then runs its own query for billno,
 * yem_attachmentcon, yem_operator and yem_attachmentcon_tag.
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

public class SalesReleaseTask implements IEarlyWarnDataSource {

    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition,
                                     EarlyWarnContext earlyWarnContext) {
        // getData reads element 0 of this list, so the list must keep at least one filter and the
        // status filter must stay first.
        List<QFilter> statusFilters = new ArrayList<>();
        statusFilters.add(new QFilter("billstatus", "=", "C"));
        return statusFilters;
    }

    @Override
    public DynamicObjectCollection getData(String s, List<QFilter> filters,
                                           EarlyWarnContext earlyWarnContext) {
        // Only filters.get(0) is applied; further filters are ignored, and an empty list throws
        // IndexOutOfBoundsException.
        DynamicObject[] saloutbill = BusinessDataServiceHelper.load("im_saloutbill", "yem_attachmentcon",
                new QFilter[]{filters.get(0)});
        // If no audited bill exists at all, the second query is skipped and the caller gets an
        // empty collection rather than null.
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
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        Date sevenDaysAgo = calendar.getTime();

        QFilter qFilter = new QFilter("billstatus", "=", "C");
        // "not like" with "%" on both sides excludes a bill whose tag holds this text anywhere in
        // it.
        qFilter.and("yem_attachmentcon_tag", "not like", "%1870244888214268928%");
        // With a strict "<", a bill audited at exactly the cutoff instant is not yet listed; a run
        // at 10:00 on the 10th lists bills audited before 10:00 on the 3rd.
        qFilter.and("auditdate", "<", sevenDaysAgo);
        DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "im_saloutbill",
                "billno,yem_attachmentcon,yem_operator,yem_attachmentcon_tag", qFilter.toArray());
        // The finally block closes the DataSet even when the conversion throws, and the copy taken
        // beforehand keeps the returned rows usable after the close.
        try {
            DynamicObjectCollection srcCollection = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
            return srcCollection;
        } finally {
            dataSet.close();
        }
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        // No common filter columns or message field trees are offered; these methods return null.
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
