/*
 * List plugin for sales orders that enables or disables three action buttons based on the
 * selection and each order's close status, and colours list rows orange. listRowClick first
 * disables the buttons unless exactly one distinct order is selected, then loads each selected
 * order into currentBill and checks its closestatus. afterBindData runs after data binding, reads
 * the order for each row the list currently holds from cache, and applies one foreground colour to
 * all of that row's shown columns. currentBill is the only state kept between calls.
 */
package com.prilemex.wm.dt.formplugin.list;

import com.alibaba.nacos.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaloutBillListPlugin  extends AbstractListPlugin {
    private final static String EXPORT_BUSINESS = "repeal_card";
    /**
     * The last order loaded by this plugin instance.
     */
    private DynamicObject currentBill;
    /**
     * 重写父类方法实现
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers both toolbars so that their item clicks are delivered to this plugin.
        super.addItemClickListeners("tblbizoperation");
        super.addItemClickListeners("tblrepeal");
    }

    public void setFilter(SetFilterEvent e) {

    }

    /**
     * 单击鼠标事件
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        //列表按钮失效
        lockButton();
        //获取所选行数据包
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        //遍历循环每一行
        for(ListSelectedRow listSelectedRow : listSelectedRowCollection){
            //得到当前单据
            if (listSelectedRow != null){
                lockButton();
                // Replaces currentBill with the freshly loaded order. For a null row, currentBill
                // keeps the order loaded for an earlier row or an earlier click, and that order is
                // the one checked below.
                getCurrentBill(listSelectedRow.getPrimaryKeyValue());
            }
            if (currentBill != null){
                String closestatus = (String) currentBill.get("closestatus");
                // Status "C" disables the buttons and stops at the first such row. Any other
                // status enables them again when exactly one order is selected.
                if ("C".equals(closestatus)){
                    this.getView().setEnable(false,"yem_billchange","bar_push","tblbizoperation");
                    // Returning here leaves later selected rows unchecked, so one closed order
                    // keeps the buttons disabled for the whole selection.
                    return;
                }else if (getListBillId().size() == 1) {
                    this.getView().setEnable(true,"yem_billchange","bar_push","tblbizoperation");
                }
            }
        }
    }

    /**
     * 得到当前单据
     */
    private void getCurrentBill(Object primaryKeyValue) {
        // Loads the full sales order from the database by primary key on every call.
        currentBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue,"sm_salorder");
    }

    /**
     * 获取所选行的主键id集合
     * @return 所选行的主键id集合
     */
    private List<Long> getListBillId() {
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        // Keys are cast to Long and de-duplicated, so several selected rows of one order count
        // once: keys 5, 5 and 7 give a list of size 2.
        return selectedRows.stream().map(
                listSelectedRow -> (Long) listSelectedRow.getPrimaryKeyValue())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 锁定按钮
     */
    private void lockButton() {
        List<Long> billId = getListBillId();
        // 未选中恰好一行时禁用按钮
        if (billId.size() !=1) {
            this.getView().setEnable(false,"yem_billchange","bar_push","tblbizoperation");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        super.afterBindData(e);
        BillList billList = (BillList) this.getControl("billlistap");
        List<IListColumn> showListColums = billList.getShowListColumns();
        // Only the rows the list currently holds are styled, and each order is read through the
        // cache instead of a fresh load.
        ListSelectedRowCollection rowCollection = billList.getCurrentListAllRowCollection();
        for(ListSelectedRow listSelectedRow : rowCollection){
            int rowKey = listSelectedRow.getRowKey();
            Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
            DynamicObject loadSingleFromCache = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue,"sm_salorder");
            List<CellStyle> cellStyles = new ArrayList<>();
            // One style per row collects the chosen colour; it has no foreground colour unless one
            // of the rules below sets orange.
            CellStyle cellStyle = new CellStyle();
            String exeResults = loadSingleFromCache.getString("billstatus");

            String exeResult = loadSingleFromCache.getString("yem_ordertype");
            //拿到交货日期。
            Date yemDeliverydates = loadSingleFromCache.getDate("yem_deliverydates");

            // 获取当前日期
            Date currentDate = new Date();

            // 三十天前的日期
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            calendar.add(Calendar.DAY_OF_MONTH, - 30);
            // Holds the instant 30 days before now, from the default calendar. A date counts when
            // it is at or before this instant, so a date 31 days ago qualifies and one 29 days ago
            // does not.
            Date sevenDaysAgo = calendar.getTime();

            cellStyle.setRow(rowKey);
            // Rule one: order type "H", a delivery date at or before the threshold, and bill
            // status "C" together make the row orange.
            if (StringUtils.equals(exeResult,"H")){
                if (null != yemDeliverydates && sevenDaysAgo.compareTo(yemDeliverydates) >= 0){
                    if (StringUtils.equals(exeResults,"C")){
                        //设置前景色
                        cellStyle.setForeColor("orange");
                    }
                }
            }


            //分录
            DynamicObjectCollection billentry = loadSingleFromCache.getDynamicObjectCollection("billentry");
            // Rule two: any entry row whose yem_djweekends is at or before the threshold makes the
            // row orange when bill status is "C". Either rule alone is enough.
            for(DynamicObject dynamicObject : billentry){
                Date yemDjweekends = dynamicObject.getDate("yem_djweekends");
                if (null != yemDjweekends){
                    if (sevenDaysAgo.compareTo(yemDjweekends) >= 0){
                        if (StringUtils.equals(exeResults,"C")){
                            //设置前景色
                            cellStyle.setForeColor("orange");
                        }
                    }
                }
            }

            // The row's colour is applied to every shown column. A dotted key such as a.b is turned
            // into the field key a_b.
            for(IListColumn iListColumn : showListColums){
                // Each column gets its own style carrying the row key, the field key and the
                // colour decided above.
                CellStyle columnStyle = new CellStyle();
                columnStyle.setRow(rowKey);
                columnStyle.setForeColor(cellStyle.getForeColor());
                if (iListColumn.getListFieldKey().toString().contains(".")){
                    String obj = iListColumn.getListFieldKey().toString().replace(".", "_");
                    columnStyle.setFieldKey(obj);
                    cellStyles.add(columnStyle);
                    billList.setCellStyle(cellStyles);
                }else {
                    columnStyle.setFieldKey(iListColumn.getListFieldKey());
                    cellStyles.add(columnStyle);
                    billList.setCellStyle(cellStyles);
                }
            }
            // By this point the list holds one style for each shown column of this row.
            billList.setCellStyle(cellStyles);
        }

    }


}
