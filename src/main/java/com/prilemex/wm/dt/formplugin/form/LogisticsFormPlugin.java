/*
 * Runs a logistics bill form. It filters two lookup fields and shows or hides the route and
 * address panels based on whether expense type number 002 is selected. It also keeps the route
 * entry and the fee entry in step with header fields. Changing the expense types opens a confirm
 * dialog: on Yes, confirmCallBack applies the choice through property() and rebuilds the fee
 * entry; on Cancel, it restores the old selection that propertyChanged saved in the page cache.
 * Changing the start or end address replaces the contract route rows (type A) with locked rows
 * built from matching price strategies, while manual rows (type B) stay editable.
 */
package com.prilemex.wm.dt.formplugin.form;

import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Bill plug-in that is also the F7 listener for the service number and expense type fields, so
 * beforeF7Select receives both.
 */
public class LogisticsFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both lookup fields register this same plug-in, and beforeF7Select tells them apart by
        // property name.
        RefBillEdit yem_servicenum = this.getView().getControl("yem_servicenum");
        yem_servicenum.addBeforeF7SelectListener(this);

        MulBasedataEdit yem_expensetype = this.getView().getControl("yem_expensetypes");
        yem_expensetype.addBeforeF7SelectListener(this);

        // Clicks on these toolbar items reach itemClick, but only yem_advconbaritemap4 has a
        // branch there, so the others get only the base class handling.
        this.addItemClickListeners("yem_advcontoolbarap3");
        this.addItemClickListeners("yem_advconbaritemap4");
        this.addItemClickListeners("unsubmit");
        this.addItemClickListeners("submit");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // Single-case switch; any other item key does nothing here.
        switch (itemKey) {
            case "yem_advconbaritemap4":
                addEntry();
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Handled before the click is carried out, so deleteEntry can still cancel the delete.
        if (itemKey.equals("yem_advconbaritemap13")) {
            deleteEntry(evt);
        }
    }

    /**
     * Vetoes the delete when any selected route row has route type A. For example, with rows 0 and
     * 2 selected and row 2 of type A, one error is shown and the whole click is cancelled, so row
     * 0 is kept as well.
     */
    private void deleteEntry(BeforeItemClickEvent evt) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("yem_wms_logistics_lx");
        EntryGrid yemWmsLogisticsLx = this.getControl("yem_wms_logistics_lx");
        int[] selectRows = yemWmsLogisticsLx.getSelectRows();
        // With no selection nothing is checked and the click goes on.
        if (selectRows != null) {
            for (int selectRow : selectRows) {
                // Grid selection indexes are used directly as positions in the entry collection.
                DynamicObject dynamicObject = collection.get(selectRow);
                String routeType = dynamicObject.getString("yem_routetype");
                if (routeType.equals("A")) {
                    // The error appears once for each selected type A row, but a single cancel is
                    // enough to stop the delete.
                    getView().showErrorNotification("合同路线不能被删除!!!");
                    evt.setCancel(true);
                }
            }
        }
    }


    /**
     * Appends a manual route row with route type B and locks that field so the row cannot be
     * turned into a contract row. The bill is then saved at once.
     */
    private void addEntry() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        int newEntryRow = this.getModel().createNewEntryRow("yem_wms_logistics_lx");
        this.getModel().setValue("yem_routetype","B",newEntryRow);
        this.getView().setEnable(false,newEntryRow,"yem_routetype");
        // The bill is written through SaveServiceHelper right after the row is added, not through
        // the form's save operation.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Order on load: first the panel visibility from the expense types, then the locking of
        // contract route rows.
        extracted();
        enable();
    }

    /**
     * Locks every listed field on type A route rows after data is bound, matching the lock
     * qfilterCarryingFields applies when it creates them; type B rows stay editable.
     */
    private void enable() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection yemWmsLogisticsLx = dataEntity.getDynamicObjectCollection("yem_wms_logistics_lx");
        for (int i=0;i< yemWmsLogisticsLx.size();i++){
            String  routeType = yemWmsLogisticsLx.get(i).getString("yem_routetype");
            if (routeType.equals("A")){
                this.getView().setEnable(false,i,"yem_routetype","yem_temporaryprice","yem_startlx","yem_endlx","yem_pricingscope","yem_startdates","yem_enddates");
            }
        }
    }

    /**
     * Shows the three panels only when a selected expense type has number 002; with no types, or
     * without 002, they are hidden. Unlike property(), it changes only visibility and clears no
     * field, so opening a saved bill keeps its values.
     */
    private void extracted() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection yemExpensetype = dataEntity.getDynamicObjectCollection("yem_expensetypes");
        ArrayList<String> list = new ArrayList<>();
        if (!yemExpensetype.isEmpty()) {
            for (DynamicObject dynamicObject : yemExpensetype) {
                // Each row of the multi-select field holds the chosen base data record under
                // fbasedataid.
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                String number = fbasedataid.getString("number");
                list.add(number);
            }

            if (!list.contains("002")) {
                this.getView().setVisible(false, "yem_fieldsetpanelap2");
                this.getView().setVisible(false, "yem_fieldsetpanelap3");
                this.getView().setVisible(false, "yem_advconap3");
            } else {
                this.getView().setVisible(true, "yem_fieldsetpanelap2");
                this.getView().setVisible(true, "yem_fieldsetpanelap3");
                this.getView().setVisible(true, "yem_advconap3");
            }
        } else  {
            this.getView().setVisible(false, "yem_fieldsetpanelap2");
            this.getView().setVisible(false, "yem_fieldsetpanelap3");
            this.getView().setVisible(false, "yem_advconap3");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the set is read, and its old value is used only in the expense
        // type case.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case "yem_expensetypes":
                // The old value's ids go to the page cache before the dialog opens, so the Cancel
                // branch of confirmCallBack can put them back; property() applies the new
                // selection only when the user answers Yes.
                DynamicObjectCollection oldExpenseTypes = (DynamicObjectCollection) changeData.getOldValue();
                StringBuilder oldIds = new StringBuilder();
                if (oldExpenseTypes != null) {
                    for (DynamicObject oldType : oldExpenseTypes) {
                        // Ids are written with a trailing comma, such as 11,12, and with no old
                        // types the cache holds an empty string, whose single empty piece the
                        // Cancel branch skips.
                        oldIds.append(oldType.getDynamicObject("fbasedataid").getPkValue()).append(',');
                    }
                }
                this.getPageCache().put("yem_expensetypes_old", oldIds.toString());
                carryingFields();
                break;
            // A change to either address rebuilds the contract route rows from price strategies.
            case "yem_startaddress":
            case "yem_endaddress":
                qfilterCarryingFields();
                break;

            // A change to the target currency or the rate table refreshes the rate.
            case "yem_tocurr":
            case "yem_exratetable":
                exchangerate();
                break;

            // Makes yem_confirmroute behave as a single choice across route rows.
            case "yem_confirmroute":
                closeOther();
                break;

            case "yem_temporaryprice":

                break;
        }
    }

    /**
     * Clears yem_confirmroute on every route row except the current one, so checking row 1
     * unchecks rows 0 and 2. Row 1 keeps the value the user set.
     */
    private void closeOther() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("yem_wms_logistics_lx");
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_wms_logistics_lx");
        for (int i = 0; i < collection.size(); i++) {
            if (i != rowIndex) {
                this.getModel().setValue("yem_confirmroute", false, i);
            }
        }
    }


    /**
     * Passes the rate table, target currency and bill currency to YEM.getExchangeRate and writes
     * the result to yem_exrate.
     */
    private void exchangerate() {
        Object yem_tocurr = this.getModel().getValue("yem_tocurr");
        Object yem_exratetable = this.getModel().getValue("yem_exratetable");
        Object yem_currency = this.getModel().getValue("yem_currency");
        // The rate is taken for the current moment, not for any date on the bill.
        Date date = new Date();
        BigDecimal exchangeRate = YEM.getExchangeRate(yem_exratetable, yem_tocurr, yem_currency, date);
        this.getModel().setValue("yem_exrate", exchangeRate);
    }

    /**
     * Rebuilds the contract route rows. It first removes every type A row. Then, if both addresses
     * are set, it loads price strategies by their quantity bounds, and each strategy whose place
     * names occur in the addresses adds one locked type A row. Type B rows stay in place.
     */
    private void qfilterCarryingFields() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection yem_wms_logistics_lx = dataEntity.getDynamicObjectCollection("yem_wms_logistics_lx");
        for (int i = 0; i < yem_wms_logistics_lx.size(); i++) {
            String routeType = yem_wms_logistics_lx.get(i).getString("yem_routetype");
            if ("A".equals(routeType)) {
                // Deleting shifts later rows up by one, so i steps back to check the row that
                // moved into slot i.
                this.getModel().deleteEntryRow("yem_wms_logistics_lx", i);
                i--;
            }
        }

        String yem_startaddress = (String) this.getModel().getValue("yem_startaddress");
        String yem_endaddress = (String) this.getModel().getValue("yem_endaddress");
        // The old contract rows are already gone here, so a missing address leaves the entry with
        // manual rows only.
        if (yem_startaddress == null || yem_endaddress == null) {
            return;
        }
        DynamicObject yem_qtyunit = (DynamicObject) this.getModel().getValue("yem_qtyunit");
        // Left blank when no quantity unit is chosen, so the scope text then has no unit.
        String yemUnit = yem_qtyunit == null ? "" : yem_qtyunit.getString("number");
        DynamicObject yemTocurr = (DynamicObject) this.getModel().getValue("yem_tocurr");
        String sign = "";
        if (yemTocurr != null)
            sign = yemTocurr.getString("sign");


        List<QFilter> list = new ArrayList<>();
        BigDecimal yem_total = (BigDecimal) this.getModel().getValue("yem_totals");
        // Both bounds sit on the breakdown entry: a breakdown floor at or below yem_totals and an
        // upper bound at or above it. With totals 50, a breakdown from 0 to 100 qualifies.
        QFilter qFilterQtyfloor = new QFilter("yem_pricebreakdown.yem_qtyfloor", "<=", yem_total);
        QFilter qFilterQtyupper = new QFilter("yem_pricebreakdown.yem_qtyupper", ">=", yem_total);

        list.add(qFilterQtyfloor);
        list.add(qFilterQtyupper);


        DynamicObject[] load = BusinessDataServiceHelper.load("yem_bd_pricestrategy", "yem_begintime,yem_endtime,yem_pricebreakdown.yem_qtyfloor,yem_dispatchplaces,yem_destinations,yem_pricebreakdown.yem_qtyupper,yem_pricebreakdown.yem_price", list.toArray(new QFilter[0]));

        for (DynamicObject dynamicObject : load) {
            String yem_dispatchplaces = dynamicObject.getString("yem_dispatchplaces.name");
            String yem_destinations = dynamicObject.getString("yem_destinations.name");
            // Matching is by substring: the start address text must contain the dispatch place
            // name, and the end address text must contain the destination name.
            if (yem_startaddress.contains(yem_dispatchplaces) && yem_endaddress.contains(yem_destinations)) {
                Date yemBegintime = dynamicObject.getDate("yem_begintime");
                Date yemEndtime = dynamicObject.getDate("yem_endtime");
                DynamicObject yemDispatchplaces = dynamicObject.getDynamicObject("yem_dispatchplaces");

                DynamicObject yemDestinations = dynamicObject.getDynamicObject("yem_destinations");

                DynamicObjectCollection yemPricebreakdown = dynamicObject.getDynamicObjectCollection("yem_pricebreakdown");


                // One row per matching strategy. The breakdown loop below writes into this same
                // row, so with several breakdowns the last one's values remain.
                int newEntryRow = this.getModel().createNewEntryRow("yem_wms_logistics_lx");
                for (DynamicObject breakdown : yemPricebreakdown) {
                    // Trailing zeros are dropped for display: floor 0.00, upper 100.50 and price
                    // 12.00, with unit number kg and sign $, give 0kg-100.5kg:$12.
                    String yemQtyfloor = breakdown.getBigDecimal("yem_qtyfloor").stripTrailingZeros().toPlainString();
                    String yemQtyupper = breakdown.getBigDecimal("yem_qtyupper").stripTrailingZeros().toPlainString();
                    String yemPrice = breakdown.getBigDecimal("yem_price").stripTrailingZeros().toPlainString();
                    this.getModel().setValue("yem_pricingscope", yemQtyfloor + yemUnit + "-" + yemQtyupper + yemUnit + ":" + sign + yemPrice, newEntryRow);
                    this.getModel().setValue("yem_startdates", yemBegintime, newEntryRow);
                    this.getModel().setValue("yem_enddates", yemEndtime, newEntryRow);
                    this.getModel().setValue("yem_routetype", "A", newEntryRow);
                    this.getModel().setValue("yem_startlx", yemDispatchplaces, newEntryRow);
                    this.getModel().setValue("yem_endlx", yemDestinations, newEntryRow);
                    // The temporary price gets the same zero-stripped price text that the scope
                    // shows.
                    this.getModel().setValue("yem_temporaryprice", yemPrice, newEntryRow);

                    // 同步费用明细单价
                    DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("yem_wms_logistics_fy");
                    // Every fee row gets this price, and indexOf supplies the row position that
                    // setValue needs.
                    for (DynamicObject logistics : collection) {
                        int indexOf = collection.indexOf(logistics);
                        this.getModel().setValue("yem_price",yemPrice,indexOf);
                    }
                    // Locks the generated row the same way enable() locks saved type A rows on
                    // load.
                    this.getView().setEnable(false,newEntryRow,"yem_routetype","yem_temporaryprice","yem_startlx","yem_endlx","yem_pricingscope","yem_startdates","yem_enddates");

                }
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            property();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);

            // The fee entry is cleared first, so rows from earlier types never remain next to the
            // new ones.
            this.getModel().deleteEntryData("yem_wms_logistics_fy");

            Object yem_total = this.getModel().getValue("yem_totals");
            Object yem_qtyunit = this.getModel().getValue("yem_qtyunit");

            DynamicObjectCollection yem_expensetypes = (DynamicObjectCollection) this.getModel().getValue("yem_expensetypes");
            // The set drops duplicate cost projects: types with projects {1,2} and {2,3} give
            // three fee rows, not four. Row order follows the set's iteration, not the type order.
            Set<Long> set = new HashSet<>();
            for (DynamicObject yemExpensetype : yem_expensetypes) {
                DynamicObject fbasedataid = yemExpensetype.getDynamicObject("fbasedataid");
                DynamicObjectCollection yemCostproject = fbasedataid.getDynamicObjectCollection("yem_costproject");

                for (DynamicObject dynamicObject : yemCostproject) {
                    DynamicObject costProject = dynamicObject.getDynamicObject("yem_costproje");
                    long expenseItemId = costProject.getLong("id");
                    set.add(expenseItemId);
                }
            }

            for (Long expenseItemId : set) {
                int newEntryRow = this.getModel().createNewEntryRow("yem_wms_logistics_fy");
                this.getModel().setValue("yem_expenseitem", expenseItemId, newEntryRow);
                // Each fee row takes the bill's total quantity and quantity unit.
                this.getModel().setValue("yem_qty", yem_total, newEntryRow);
                this.getModel().setValue("yem_unit", yem_qtyunit, newEntryRow);
            }
        } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            // The model stays in init mode until endInit, so setting the old types back does not
            // raise the change event that would reopen the dialog.
            this.getModel().beginInit();
            // Only the expense types need restoring; property() has not run for the new selection.
            String oldIds = this.getPageCache().get("yem_expensetypes_old");
            List<Object> ids = new ArrayList<>();
            if (oldIds != null) {
                for (String id : oldIds.split(",")) {
                    if (!id.isEmpty()) {
                        // Each cached primary key is turned back into a Long id; for example,
                        // 11,12, gives [11, 12].
                        ids.add(Long.valueOf(id));
                    }
                }
            }
            // The multi-select base data field is set from an array of ids.
            this.getModel().setValue("yem_expensetypes", ids.toArray());
            // Refreshes the page so it shows the restored types.
            this.getView().updateView();
            this.getModel().endInit();
        }
    }

    /**
     * Only opens the OK/Cancel dialog; the follow-up work runs in confirmCallBack under callback
     * id yem_priceconfirmbill.
     */
    private void carryingFields() {

        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("yem_priceconfirmbill", this);
        this.getView().showConfirm("改变费用类型，费用明细分录将会重新加载！！！", MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    /**
     * Applies the current expense type selection. With type 002 the three panels are shown.
     * Without it, or with no types, the panels are hidden, fourteen address, contact and vehicle
     * fields are set to null, and one type A route row is removed.
     */
    private void property() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection yemExpensetype = (DynamicObjectCollection) this.getModel().getValue("yem_expensetypes");
        ArrayList<String> list = new ArrayList<>();
        if (yemExpensetype != null) {
            for (DynamicObject dynamicObject : yemExpensetype) {
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                String number = fbasedataid.getString("number");
                list.add(number);
            }
            if (!list.contains("002")) {
                this.getView().setVisible(false, "yem_fieldsetpanelap2");
                this.getView().setVisible(false, "yem_fieldsetpanelap3");
                this.getView().setVisible(false, "yem_advconap3");

                this.getModel().setValue("yem_start", null);
                this.getModel().setValue("yem_end", null);
                this.getModel().setValue("yem_startaddress", null);
                this.getModel().setValue("yem_endaddress", null);
                this.getModel().setValue("yem_startdate", null);
                this.getModel().setValue("yem_enddate", null);
                this.getModel().setValue("yem_startuser", null);
                this.getModel().setValue("yem_enduser", null);
                this.getModel().setValue("yem_startuserphone", null);
                this.getModel().setValue("yem_enduserphone", null);
                this.getModel().setValue("yem_wluser", null);
                this.getModel().setValue("yem_phone", null);
                this.getModel().setValue("yem_vehicles", null);
                this.getModel().setValue("yem_mark", null);

                DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_wms_logistics_lx");
                // Only the last row with route type A is found, so one such row goes per call;
                // with A rows at 0 and 3, row 3 is removed.
                int index = -1;
                for (int i = 0; i < collection.size(); i++) {
                    String routeType = collection.get(i).getString("yem_routetype");
                    if ("A".equals(routeType)) {
                        index = i;
                    }

                }
                if (index != -1) {
                    // The row is taken out of the data collection directly, so the grid is
                    // refreshed next to show the change.
                    collection.remove(index);
                }
                this.getView().updateView("yem_wms_logistics_lx");
            } else {
                this.getView().setVisible(true, "yem_fieldsetpanelap2");
                this.getView().setVisible(true, "yem_fieldsetpanelap3");
                this.getView().setVisible(true, "yem_advconap3");
            }
        } else {
            // With a null selection this does the same hiding, clearing and route row removal as
            // when 002 is missing.
            this.getView().setVisible(false, "yem_fieldsetpanelap2");
            this.getView().setVisible(false, "yem_fieldsetpanelap3");
            this.getView().setVisible(false, "yem_advconap3");

            this.getModel().setValue("yem_start", null);
            this.getModel().setValue("yem_end", null);
            this.getModel().setValue("yem_startaddress", null);
            this.getModel().setValue("yem_endaddress", null);
            this.getModel().setValue("yem_startdate", null);
            this.getModel().setValue("yem_enddate", null);
            this.getModel().setValue("yem_startuser", null);
            this.getModel().setValue("yem_enduser", null);
            this.getModel().setValue("yem_startuserphone", null);
            this.getModel().setValue("yem_enduserphone", null);
            this.getModel().setValue("yem_wluser", null);
            this.getModel().setValue("yem_phone", null);
            this.getModel().setValue("yem_vehicles", null);
            this.getModel().setValue("yem_mark", null);

            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_wms_logistics_lx");
            int index = -1;
            for (int i = 0; i < collection.size(); i++) {
                String routeType = collection.get(i).getString("yem_routetype");
                if ("A".equals(routeType)) {
                    index = i;
                }

            }
            if (index != -1) {
                collection.remove(index);
            }
            this.getView().updateView("yem_wms_logistics_lx");
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the field whose lookup list is about to open.
        String name = e.getProperty().getName();
        switch (name) {
            case "yem_servicenum":
                extracted(e);
                break;
            case "yem_expensetypes":
                expensetype(e);
                break;
        }

    }

    /**
     * Limits the expense type lookup to the numbers listed in yem_contracttypess of the chosen
     * service number record, loaded from yem_logisticsbargain by its primary key. With no service
     * number chosen, the list is left unfiltered.
     */
    private void expensetype(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        ArrayList<QFilter> qFilters = new ArrayList<>();
        ArrayList<String> list = new ArrayList<>();
        DynamicObject yem_servicenum = (DynamicObject) this.getModel().getValue("yem_servicenum");
        if (yem_servicenum != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(yem_servicenum.getPkValue(), "yem_logisticsbargain");
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("yem_contracttypess");
            for (DynamicObject contracttypess : collection) {
                DynamicObject fbasedataid = contracttypess.getDynamicObject("fbasedataid");
                String id = fbasedataid.getString("number");
                list.add(id);
            }
            // The filter matches on number, so a record listing types 001 and 003 offers only
            // those two.
            QFilter qFilter = new QFilter("number", "in", list);
            qFilters.add(qFilter);
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }


    /**
     * Limits the service number lookup to records whose yem_duration is on or after the bill's
     * creation time.
     */
    private void extracted(BeforeF7SelectEvent e) {
        Date createtime = (Date) this.getModel().getValue("createtime");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        ArrayList<QFilter> qFilters = new ArrayList<>();
        // For example, a record whose yem_duration falls before the bill's createtime is left out
        // of the list.
        QFilter qFilter = new QFilter("yem_duration", ">=", createtime);
        qFilters.add(qFilter);
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }
}
