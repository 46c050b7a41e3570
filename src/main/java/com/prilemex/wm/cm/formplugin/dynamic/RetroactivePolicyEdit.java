/*
 * Edits a list of sales-order lines, each holding an order number, a contract and a customer, and
 * returns the whole list to the opener. Rows passed in as JSON under yem_cm_catchpolicy_xs are
 * added with their three fields disabled and yem_lock set. Clicking the order cell opens a modal
 * sales order lookup filtered to orders with an entry whose yem_combo is 1. A changed order number
 * triggers bringOutSales, which copies the contract number and customer from the order. A
 * deleteentry operation is cancelled when a selected row's order has yem_is_salesrecovery records
 * pointing at it.
 */
package com.prilemex.wm.cm.formplugin.dynamic;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RetroactivePolicyEdit extends AbstractFormPlugin implements CellClickListener {

    /**
     * Form id of the sales order. It serves both as the lookup list's form and as the
     * close-callback action id.
     */
    private final String SMSALORDER = "sm_salorder";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParameter = getView().getFormShowParameter();

        Map<String, Object> customParas = showParameter.getCustomParams();

        if (customParas.get("yem_cm_catchpolicy_xs") != null) {
            // The cast requires a fastjson JSONArray of JSONObjects, each carrying a
            // yem_customerfield object with an id.
            JSONArray yemCmCatchpolicyXs = (JSONArray) customParas.get("yem_cm_catchpolicy_xs");
            if (yemCmCatchpolicyXs.size() > 0) {
                for (int i = 0; i < yemCmCatchpolicyXs.size(); i++) {
                    // Rows are appended. setEnable uses the appended row's index, so the right rows
                    // are locked even when the entry already holds rows.
                    int entryRow = this.getModel().createNewEntryRow("yem_entryentity");// 在分录下创建新行
                    JSONObject yemCmCatchpolicyX = (JSONObject) yemCmCatchpolicyXs.get(i);

                    String yemSaleorder = yemCmCatchpolicyX.getString("yem_saleorder");
                    String yemContract = yemCmCatchpolicyX.getString("yem_contract");
                    JSONObject yemCustomerfield = (JSONObject) yemCmCatchpolicyX.get("yem_customerfield");
                    Long id = yemCustomerfield.getLong("id");
                    this.getModel().setValue("yem_saleorder", yemSaleorder, entryRow);
                    this.getModel().setValue("yem_contract", yemContract, entryRow);
                    // The customer field is set from the id alone.
                    this.getModel().setValue("yem_customerfield", id, entryRow);
                    this.getView().setEnable(false, entryRow, "yem_saleorder");
                    this.getView().setEnable(false, entryRow, "yem_contract");
                    this.getView().setEnable(false, entryRow, "yem_customerfield");

                    // yem_lock is the flag salesList reads before it opens the lookup.
                    this.getModel().setValue("yem_lock", true, entryRow);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();

        if (SMSALORDER.equals(actionId)) {
            ListSelectedRowCollection listData = (ListSelectedRowCollection) e.getReturnData();
            if (listData != null && listData.size() > 0) {
                String billNo = listData.get(0).getBillNo();
                // Setting the order number here raises propertyChanged, so bringOutSales then
                // fills in the contract and customer.
                this.getView().getModel().setValue("yem_saleorder", billNo);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();

        // Only changes to yem_saleorder are handled, so the contract and customer values written
        // by bringOutSales do not start another lookup.
        if (name.equals("yem_saleorder")) {
            bringOutSales(e);
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // A single click and a double-click on the order cell both open the same lookup.
        if (StringUtils.equals("yem_saleorder", cellClickEvent.getFieldKey())) {
            salesList();
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        if (StringUtils.equals("yem_saleorder", cellClickEvent.getFieldKey())) {
            salesList();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK and Cancel listeners are registered only when the form has a btnok control.
        Button btOK = this.getView().getControl("btnok");
        if (null != btOK) {
            this.addClickListeners("btnok", "btncancel");
        }

        EntryGrid entryGrid = this.getView().getControl("yem_entryentity");
        // This registration lets cellClick and cellDoubleClick receive clicks in the grid.
        entryGrid.addCellClickListener(this);

        // Row deletion from this toolbar is checked in beforeDoOperation through the deleteentry
        // operation key.
        this.addItemClickListeners("yem_advcontoolbarap");
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        /* 按钮点击 */
        if ("btnok".equals(c.getKey().toLowerCase())) {
            confirm(evt);
        } else if (StringUtils.equals(c.getKey(), "btncancel")) {
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        // Only deleteentry is checked; every other operation passes through unchanged.
        switch (formOperate.getOperateKey()) {
            case "deleteentry":
                advconbaritemap(args);
                break;
        }
    }

    private void advconbaritemap(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("yem_entryentity");

        if (null != entryGrid) {
            int[] selectRows = entryGrid.getSelectRows();
            // Each selected row is checked in turn. A row whose order number matches no sales
            // order is skipped.
            if (selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    // The entry collection is read again on each pass, and selectRow is used as a
                    // direct index into it.
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("yem_entryentity");
                    DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectRow);
                    String yemSaleorder = dynamicObject.getString("yem_saleorder");

                    DynamicObject smSalorder = BusinessDataServiceHelper.loadSingle("sm_salorder", "id,billno", new QFilter[]{new QFilter("billno", "=", yemSaleorder)});
                    // 行上未选销售订单或订单不存在时无需校验
                    if (smSalorder == null) {
                        continue;
                    }
                    long id = smSalorder.getLong("id");
                    // Any yem_is_salesrecovery record whose yem_corebillid equals the order id
                    // blocks the deletion. The loop keeps going after a cancel, so the message can
                    // appear once for each blocking row.
                    DynamicObject[] yemIsSalesrecovery = BusinessDataServiceHelper.load("yem_is_salesrecovery", "id,billno,yem_corebillid",
                            new QFilter[]{new QFilter("yem_corebillid", "=", id)
                            });
                    if (yemIsSalesrecovery.length > 0) {
                        // 页面提示
                        this.getView().showErrorNotification("此追补政策采购订单号向下已做销售追补单,请手工删除采购追补单后在进行修改");
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    public void confirm(EventObject evt) {
        Map<String, Object> map = new HashMap<>();
        // The full entry collection, locked rows included, goes back under the key
        // yem_entryentity.
        map.put("yem_entryentity", this.getModel().getEntryEntity("yem_entryentity"));
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    /**
     * 根据销售订单带出合同号和客户
     *
     * @param e 事件对象
     */
    private void bringOutSales(PropertyChangedArgs e) {
        // The row index is taken from the first entry in the change set.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String value = (String) this.getModel().getValue("yem_saleorder", rowIndex);
        QFilter qFilter = new QFilter("billno", "=", value);
        // The order is loaded by bill number alone.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sm_salorder", new QFilter[]{qFilter});
        // 销售订单被清空或不存在时不带出
        if (dynamicObject == null) {
            return;
        }
        String yemContractno = dynamicObject.getString("yem_contractno");
        DynamicObject yemCustomer = dynamicObject.getDynamicObject("yem_customer");
        this.getModel().setValue("yem_contract", yemContractno, rowIndex);
        // The customer field receives the order's customer object itself.
        this.getModel().setValue("yem_customerfield", yemCustomer, rowIndex);
    }

    /**
     * 打开销售订单列表页面
     */
    private void salesList() {

        // The lock flag is read without a row index. The lookup opens only when that value is
        // false.
        Boolean yemLock = (Boolean) this.getModel().getValue("yem_lock");
        if (!yemLock) {
            ListShowParameter listpara = new ListShowParameter();
            listpara.setBillFormId(SMSALORDER);   //销售订单列表Id
            listpara.setParentPageId(this.getView().getPageId());
            listpara.setMultiSelect(false);
            listpara.setStatus(OperationStatus.VIEW);       // 参数表示status

            listpara.getOpenStyle().setShowType(ShowType.Modal);

            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listpara.setListFilterParameter(listFilterParameter);

            listpara.getOpenStyle().setCacheId(listpara.getPageId());// 标识，做请求区分
            listpara.setLookUp(true);                       // 查找模式


            // 只显示分录 yem_combo 为 1 的销售订单
            QFilter qFilter = new QFilter("billentry.yem_combo", "=", "1");
            // 设置列表过滤条件
            listFilterParameter.setFilter(qFilter);

            StyleCss inlineStyleCss = new StyleCss();       // style
            listpara.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            // The close callback points at this class with the SMSALORDER action id, which
            // closedCallBack matches.
            CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), SMSALORDER);
            listpara.setCloseCallBack(closeCallBack);       // 关闭回调事件

            this.getView().showForm(listpara);
        }
    }
}
