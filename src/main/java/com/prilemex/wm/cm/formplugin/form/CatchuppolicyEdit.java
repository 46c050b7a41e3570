/*
 * Lets a user link this form to one purchase order number (yem_procure) and to sales orders in a
 * grid, then writes its price data back to those orders and creates downstream bills. Lookups open
 * modal list or form pages, and each pick returns through closedCallBack, which sets yem_procure
 * or yem_saleorder. Setting yem_procure fires propertyChanged, and filedCarry then rebuilds the
 * purchase entry (yem_cm_catchpolicy_cg) from the chosen order. After the custom operation
 * donothing-sx, orderReverse adds rows to each listed sales order's yem_catchpolicentry and pushes
 * that order's outbound bills to yem_is_salesrecovery. This form's own id is the shared key stored
 * in those rows, and later code finds or removes the rows by that id.
 */
package com.prilemex.wm.cm.formplugin.form;

import com.alibaba.druid.util.StringUtils;
import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One instance serves as bill plugin and as cell click listener, so toolbar clicks, field clicks
 * and grid cell clicks all arrive at the methods below.
 */
public class CatchuppolicyEdit extends  AbstractBillPlugIn implements CellClickListener {
    /**
     * Entity numbers used for loads and lookup lists; SMSALORDER and PMPURORDERBILL also serve as
     * the close-callback action ids that closedCallBack checks.
     */
    private final String SMSALORDER = "sm_salorder";
    private final String PMPURORDERBILL = "pm_purorderbill";
    private final String YEMPROCUREMENT = "yem_procurement";
    private final String YEMTOOLBARAP = "yem_toolbarap";

    /**
     * Wires three sources: clicks on the yem_procure text field go to click, cell clicks on the
     * sales grid go to cellClick and cellDoubleClick, and items of the yem_toolbarap toolbar go to
     * itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit yemProcure = this.getControl("yem_procure");
        EntryGrid entryGrid = this.getView().getControl("yem_cm_catchpolicy_xs");
        entryGrid.addCellClickListener(this);
        this.addItemClickListeners(YEMTOOLBARAP);
        yemProcure.addClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // Only the yem_procurement item is handled here; every other item gets only the base class
        // handling.
        if (key.equals(YEMPROCUREMENT)) {
           showParameter();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // A click on the purchase order field opens the purchase order lookup; the picked number
        // comes back through closedCallBack under the PMPURORDERBILL action id.
        if (key.equals("yem_procure")) {
            orderFilter();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Runs for manual edits and for the setValue calls in closedCallBack alike, so every new
        // purchase order pick rebuilds the purchase entry.
        if (name.equals("yem_procure")) {
            filedCarry(e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey=afterDoOperationEventArgs.getOperateKey();
        // The base handling runs first, then the sales write-back and push start only for this one
        // operation key.
        if (operateKey.equals("donothing-sx")){
            //销售追扣
            orderReverse();
        }

    }
    /***
     * 增加子页面
     */
    public void showParameter() {
        // Builds the custom params for the yem_backfillpurchase dialog. judgMent is false only
        // when a yem_is_purchasecatchup bill already points at the purchase order's id, and true
        // otherwise. If yem_procure holds a number that matches no purchase order, neither key is
        // put and the map is sent empty.
        Map<String, Object> map = new HashMap<>();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String yemProcure = (String) dataEntity.getString("yem_procure");
        if (!StringUtils.isEmpty(yemProcure)) {
            // Loads only the id of the pm_purorderbill record whose billno equals the field value.
            DynamicObject yemSmSalorderExt = BusinessDataServiceHelper.loadSingle(PMPURORDERBILL, "id", new QFilter[]{new QFilter("billno", "=", yemProcure)});
            if (null != yemSmSalorderExt) {
                // Any yem_is_purchasecatchup bill linked through yem_corebillid to this order
                // makes judgMent false.
                DynamicObject yemisPurchasecatchup = BusinessDataServiceHelper.loadSingle("yem_is_purchasecatchup", "id", new QFilter[]{new QFilter("yem_corebillid", "=", yemSmSalorderExt.getLong("id"))});
                //传递采购合同的值
                map.put("yem_procure", yemProcure);
                //是否有生成下游单据
                if (null != yemisPurchasecatchup) {
                    map.put("judgMent", false);
                } else {
                    map.put("judgMent", true);
                }
            }
        } else {//传递空数据
            map.put("judgMent", true);
            map.put("yem_procure", "");
        }
        //传递自定义校验参数，来禁用下面的表单页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("yem_backfillpurchase");
        // The dialog's return goes to closedCallBack under action id tpv_designate, where it is
        // read as a HashMap keyed by yem_procure.
        showParameter.setCloseCallBack(new CloseCallBack(this, "tpv_designate"));
        showParameter.setCustomParams(map);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    /***
     * 追溯销售单
     */
    private void orderReverse() {
        // For each sales grid row, loads the sales order named in yem_saleorder and stores this
        // bill in its yem_catchpolicentry. Then, once per distinct sales order, it pushes linked
        // outbound bills to yem_is_salesrecovery and sets yem_recourse on the matching rows.
        // Example: if two rows both name order SO1, both write to SO1, but only the first pushes.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        //获取当前单据id
        long id = (long) this.getModel().getValue("id");
        DynamicObjectCollection yemCmCatchpolicyXs = dataEntity.getDynamicObjectCollection("yem_cm_catchpolicy_xs");
        // Holds the ids of sales orders already pushed in this run; only its keys are checked.
        Map<Long, String> judgmentMap = new HashMap<>();
        if (!yemCmCatchpolicyXs.isEmpty()) {
            for (DynamicObject yemCmCatchpolicyX : yemCmCatchpolicyXs) {
                //获取销售订单编号
                String yemSaleorder = yemCmCatchpolicyX.getString("yem_saleorder");
                // Loads just the catch-up entry fields of the sales order. A null result (unknown
                // number) skips both the write-back and the push for this row.
                DynamicObject yemSmSalorderExt = BusinessDataServiceHelper.loadSingle(SMSALORDER, "id,yem_catchpolicentry,yem_catchpolicentry.yem_catchpolic,yem_catchpolicentry.yem_prices,yem_catchpolicentry.yem_chaseamt,yem_catchpolicentry.yem_recourse", new QFilter[]{new QFilter("billno", "=", yemSaleorder)});
                if (null != yemSmSalorderExt) {
                    DynamicObjectCollection yemCatchpolicentry = yemSmSalorderExt.getDynamicObjectCollection("yem_catchpolicentry");
                    DynamicObjectCollection yemCmCatchpolicyCg = dataEntity.getDynamicObjectCollection("yem_cm_catchpolicy_cg");
                    // With purchase rows present, there is one pass per purchase row. With none, a
                    // bare row holding only this bill's id is added and saved instead.
                    if (!yemCmCatchpolicyCg.isEmpty()) {
                        for (DynamicObject dynamicObject : yemCmCatchpolicyCg) {
                            // An empty entry means no bill has written here yet, so the row is
                            // added at once and the order saved.
                            if (yemCatchpolicentry.isEmpty()) {
                                //追扣信息存在销售中
                                DynamicObject addNew = yemCatchpolicentry.addNew();
                                //当前单据id
                                addNew.set("yem_catchpolic", id);
                                //追扣单价
                                addNew.set("yem_prices", dynamicObject.getBigDecimal("yem_prices"));
                                //追扣金额
                                addNew.set("yem_chaseamt", dynamicObject.getBigDecimal("yem_amounts"));
                                //保存
                                SaveServiceHelper.save(new DynamicObject[]{yemSmSalorderExt});
                            } else {
                                // Gathers existing rows whose yem_catchpolic reference has this
                                // bill's id. A new row is added only if none match, so a rerun
                                // does not add a second link. The order is saved in both cases.
                                List<DynamicObject> list = new ArrayList<>();
                                for (DynamicObject object : yemCatchpolicentry) {
                                    DynamicObject dynamicObject1 = object.getDynamicObject("yem_catchpolic");
                                    if (null != dynamicObject1) {
                                        if (dynamicObject1.getLong("id") == id) {
                                            list.add(dynamicObject1);
                                        }
                                    }
                                }
                                if (list.isEmpty()) {
                                    //子表不存在当前id值
                                    //追扣信息存在销售中
                                    DynamicObject addNew = yemCatchpolicentry.addNew();
                                    //当前单据id
                                    addNew.set("yem_catchpolic", id);
                                    //追扣单价
                                    addNew.set("yem_prices", dynamicObject.getBigDecimal("yem_prices"));
                                    //追扣金额
                                    addNew.set("yem_chaseamt", dynamicObject.getBigDecimal("yem_amounts"));
                                }
                                //保存
                                SaveServiceHelper.save(new DynamicObject[]{yemSmSalorderExt});
                            }
                        }
                    } else {
                        //修改追扣责任人
                        DynamicObject addNew = yemCatchpolicentry.addNew();
                        //追扣责任人
                        addNew.set("yem_catchpolic", dataEntity.getLong("id"));
                        //保存
                        SaveServiceHelper.save(new DynamicObject[]{yemSmSalorderExt});
                    }
                }
                //销售追扣
                if (null != yemSmSalorderExt) {
                    //能推才推 一次
                    DynamicObjectCollection yemCatchpolicentry = yemSmSalorderExt.getDynamicObjectCollection("yem_catchpolicentry");
                    long aLong = yemSmSalorderExt.getLong("id");
                    // First time this sales order id is seen: record it, then load outbound bills
                    // (im_saloutbill) linked to it by yem_corebillid.
                    if (!judgmentMap.containsKey(aLong)) {
                        //第一次生成直接添加
                        judgmentMap.put(aLong, "1");
                        //判断此单据是否生成追扣
                        DynamicObject[] im_saloutbill = BusinessDataServiceHelper.load("im_saloutbill", "id,billno,billentry", new QFilter[]{new QFilter("yem_corebillid", "=", aLong)});
                        if (im_saloutbill.length > 0) {
                            for (DynamicObject object : im_saloutbill) {
                                long saloutbillid = object.getLong("id");
                                DynamicObject[] yemIsPurchasecatchup = BusinessDataServiceHelper.load("yem_is_salesrecovery", "id,billno,yem_corebillid", new QFilter[]{new QFilter("yem_corebillid", "=", saloutbillid)});
                                // Pushes only while this outbound bill has fewer recovery bills
                                // than the order has catch-up rows, counting rows added in memory
                                // above. Example: 2 rows and 1 recovery bill gives 1 < 2, so one
                                // more push; 2 recovery bills stop it.
                                if (yemIsPurchasecatchup.length < yemCatchpolicentry.size()) {
                                    //收集出库单分录id
                                    List<Object> objectList = new ArrayList<>();
                                    DynamicObjectCollection billentry = object.getDynamicObjectCollection("billentry");
                                    if (!billentry.isEmpty()) {
                                        for (DynamicObject dynamicObject : billentry) {
                                            objectList.add(dynamicObject.getPkValue());
                                        }
                                    }
                                    // One selected row per outbound entry line, each carrying the
                                    // bill id plus that billentry primary key, so the conversion
                                    // takes every line of this outbound bill.
                                    List<ListSelectedRow> selectedRowsTwo = new ArrayList<>();
                                    if (!objectList.isEmpty()) {
                                        for (Object objectCycle : objectList) {
                                            ListSelectedRow listSelectedRowTwo = new ListSelectedRow(object.getLong("id"));
                                            listSelectedRowTwo.setSubEntryEntityKey("billentry");
                                            //子单据
                                            listSelectedRowTwo.setSubEntryPrimaryKeyValue(objectCycle);
                                            selectedRowsTwo.add(listSelectedRowTwo);
                                        }
                                    }
                                    //调动转换，生成下游单据
                                    PushArgs pushArgsTwo = new PushArgs();
                                    //源单编号
                                    pushArgsTwo.setSourceEntityNumber("im_saloutbill");
                                    //目标单编号
                                    pushArgsTwo.setTargetEntityNumber("yem_is_salesrecovery");
                                    //是否自动保存
                                    pushArgsTwo.setAutoSave(true);
                                    // Uses a fixed conversion rule id. The push saves the target
                                    // bill itself and also builds a conversion report.
                                    pushArgsTwo.setRuleId("1891420402702367744");
                                    pushArgsTwo.setBuildConvReport(true);
                                    //放入单据id
                                    pushArgsTwo.setSelectedRows(selectedRowsTwo);
                                    //执行转换
                                    ConvertOperationResult pushResultTwo = ConvertServiceHelper.push(pushArgsTwo);
                                    // On a failed push nothing more happens for this outbound
                                    // bill, and the loop moves to the next one.
                                    if (pushResultTwo.isSuccess()) {
                                        // 目标对象
                                        MainEntityType targetMainTypeOne = EntityMetadataCache.getDataEntityType(pushArgsTwo.getTargetEntityNumber());
                                        //获取转换生成的目标单数据包(List<DynamicObject>)
                                        List<DynamicObject> targetBillObjsOne = pushResultTwo.loadTargetDataObjects(new IRefrencedataProvider() {
                                            @Override
                                            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                                                BusinessDataReader.loadRefence(objs, dType);
                                            }
                                        }, targetMainTypeOne);
                                        // Only the first generated bill is adjusted, even if the
                                        // push made several.
                                        if (targetBillObjsOne.size() > 0) {
                                            //取一条数据
                                            DynamicObject targetBillObjOne = targetBillObjsOne.get(0);
                                            DynamicObjectCollection yemIsSalemakupSk = targetBillObjOne.getDynamicObjectCollection("yem_is_salemakup_sk");
                                            if (!yemIsSalemakupSk.isEmpty()) {
                                                DynamicObjectCollection yemCmCatchpolicyCg = dataEntity.getDynamicObjectCollection("yem_cm_catchpolicy_cg");
                                                // The price comes from the first purchase row of
                                                // this form. Each yem_is_salemakup_sk row gets that
                                                // price and an amount of price × its yem_qty, e.g.
                                                // 2.50 × 4 = 10.00.
                                                DynamicObject yemCmCatchpolicyOne = yemCmCatchpolicyCg.get(0);
                                                for (DynamicObject dynamicObject : yemIsSalemakupSk) {
                                                    dynamicObject.set("yem_priceandtax", yemCmCatchpolicyOne.getBigDecimal("yem_prices"));
                                                    dynamicObject.set("yem_amountandtax", yemCmCatchpolicyOne.getBigDecimal("yem_prices").multiply(dynamicObject.getBigDecimal("yem_qty")));
                                                }
                                                //获取动态实体
                                                DynamicObjectType dynamicObjectType = targetBillObjOne.getDynamicObjectType();
                                                //获取实体表达
                                                String entityNumber = dynamicObjectType.getName();
                                                // The bill is saved again through the save
                                                // operation, with the option from YEM.getOption(),
                                                // so the price edits made after the push are stored.
                                                OperateOption optionOne = YEM.getOption();
                                                //执行保存操作
                                                OperationResult saveOne = OperationServiceHelper.executeOperate("save", entityNumber, new DynamicObject[]{targetBillObjOne}, optionOne);
                                                if (saveOne.isSuccess()) {
                                                    // Only after that save succeeds are the sales
                                                    // order's rows for this bill marked yem_recourse and
                                                    // the order updated.
                                                    if (!yemCatchpolicentry.isEmpty()) {
                                                        for (DynamicObject dynamicObject : yemCatchpolicentry) {
                                                            Object yemCatchpolic = dynamicObject.get("yem_catchpolic");
                                                            // yem_catchpolic is compared by id whether it holds
                                                            // a Long or a DynamicObject, covering both value
                                                            // shapes the code allows.
                                                            if (yemCatchpolic instanceof Long) {
                                                                if ((long)yemCatchpolic == (long) dataEntity.getLong("id"))
                                                                    dynamicObject.set("yem_recourse", true);
                                                            }else {
                                                                DynamicObject dynamicObjectO = (DynamicObject) yemCatchpolic;
                                                                if (dynamicObjectO.getLong("id") == (long) dataEntity.getLong("id"))
                                                                    dynamicObject.set("yem_recourse", true);
                                                            }
                                                        }
                                                        SaveServiceHelper.update(yemSmSalorderExt);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 字段带入
     */
    private void filedCarry(PropertyChangedArgs e) {
        // Runs when yem_procure changes. It first removes this bill's link rows from the
        // previously chosen purchase order, then refills the purchase entry from the new one.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Only the first change record is read; its old value is the previous purchase order
        // number.
        ChangeData changeSet = e.getChangeSet()[0];
        String oldValue = (String) changeSet.getOldValue();
        // An empty old value means no earlier order, so there is nothing to clear or unlink.
        if (!StringUtils.isEmpty(oldValue)) {
            //清空采购追扣分录
            DynamicObjectCollection yemCmCatchpolicyCg = dataEntity.getDynamicObjectCollection("yem_cm_catchpolicy_cg");
            // The purchase entry is emptied before refilling, and updateView redraws the grid so
            // the removed rows vanish on screen.
            yemCmCatchpolicyCg.clear();
            this.getView().updateView("yem_cm_catchpolicy_cg");
            QFilter qFilter = new QFilter("billno", "=", oldValue);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(PMPURORDERBILL, "yem_catchpolicentry,yem_catchpolicentry.seq,yem_catchpolicentry.yem_catchpolic", new QFilter[]{qFilter});
            if (null != dynamicObject) {
                //移除采购订单追扣责任人信息
                DynamicObjectCollection yemCatchpolicentry = dynamicObject.getDynamicObjectCollection("yem_catchpolicentry");
                if (!yemCatchpolicentry.isEmpty()) {
                    // Rows to remove are gathered first and removed after the loop, so the
                    // collection is not changed while it is being walked.
                    List<DynamicObject> deleteList = new ArrayList<>();
                    for (DynamicObject object : yemCatchpolicentry) {
                        DynamicObject dynamicObject1 = object.getDynamicObject("yem_catchpolic");
                        if (null != dynamicObject1 && dynamicObject1.getLong("id") == dataEntity.getLong("id")) {
                            //获取该条子分录
                            deleteList.add(object);
                        }
                    }
                    if (!deleteList.isEmpty()) {
                        for (DynamicObject object : deleteList) {
                            yemCatchpolicentry.remove(object);
                        }
                    }
                    // The old order is saved only when its entry had rows, whether or not any row
                    // pointed at this bill.
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }
            }
        }
        // Loads the full new purchase order with no field list. A blank or unknown number gives
        // null and leaves the entry empty.
        String value = (String) this.getModel().getValue("yem_procure");
        QFilter qFilter = new QFilter("billno", "=", value);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(PMPURORDERBILL, new QFilter[]{qFilter});
        if (null != dynamicObject) {
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("billentry");
            DynamicObject yemSupplier = dynamicObject.getDynamicObject("yem_supplier");
            for (DynamicObject object : collection) {
                //物料
                DynamicObject material = object.getDynamicObject("material");
                //合同物品
                DynamicObject yemContractname = object.getDynamicObject("yem_contractname");
                //物料规格
                DynamicObject yemMaterialspec = object.getDynamicObject("yem_materialspec");
                //物料品质
                DynamicObject yemTexture = object.getDynamicObject("yem_texture");
                //产地
                DynamicObject yemProducingarea = object.getDynamicObject("yem_producingarea");
                //其他
                DynamicObject yemOther = object.getDynamicObject("yem_other");
                //单位
                Object unit = object.get("unit");
                //数量
                BigDecimal qty = object.getBigDecimal("qty");
                // Each purchase order line becomes one new entry row. The header supplier is set
                // again on every pass, always with the same value.
                int row = this.getModel().createNewEntryRow("yem_cm_catchpolicy_cg");
                this.getModel().setValue("yem_supplier", yemSupplier);
                this.getModel().setValue("yem_productname", material, row);
                this.getModel().setValue("yem_contractname", yemContractname, row);
                this.getModel().setValue("yem_specifications", yemMaterialspec, row);
                this.getModel().setValue("yem_quality", yemTexture, row);
                this.getModel().setValue("yem_producer", yemProducingarea, row);
                this.getModel().setValue("yem_information", yemOther, row);
                this.getModel().setValue("yem_units", unit, row);
                this.getModel().setValue("yem_weight", qty, row);
            }
        }
    }

    /**
     * 订单查询
     */
    private void orderFilter() {
        // Opens the purchase order list as a single-select modal lookup. The close callback is
        // bound to this plugin's class name with PMPURORDERBILL as the action id.
        ListShowParameter listpara = new ListShowParameter();
        listpara.setBillFormId(PMPURORDERBILL);
        listpara.setParentPageId(this.getView().getPageId());
        listpara.setMultiSelect(false);
        listpara.setStatus(OperationStatus.VIEW);
        listpara.getOpenStyle().setShowType(ShowType.Modal);
        ListFilterParameter listFilterParameter =new ListFilterParameter();
        listpara.setListFilterParameter(listFilterParameter);
        // Ties the cache id to the list's own page id.
        listpara.getOpenStyle().setCacheId(listpara.getPageId());
        listpara.setLookUp(true);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("1500");
        inlineStyleCss.setWidth("1500");
        listpara.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), PMPURORDERBILL);
        listpara.setCloseCallBack(closeCallBack);
        this.getView().showForm(listpara);
    }

    private void salesList() {
        // Same lookup pattern for sales orders. The filter keeps only orders with an entry row
        // whose yem_combo equals "1", and the pick returns under the SMSALORDER action id.
        ListShowParameter listpara = new ListShowParameter();
        listpara.setBillFormId(SMSALORDER);
        listpara.setParentPageId(this.getView().getPageId());
        listpara.setMultiSelect(false);
        listpara.setStatus(OperationStatus.VIEW);
        listpara.getOpenStyle().setShowType(ShowType.Modal);
        ListFilterParameter listFilterParameter =new ListFilterParameter();
        listpara.setListFilterParameter(listFilterParameter);
        listpara.getOpenStyle().setCacheId(listpara.getPageId());
        listpara.setLookUp(true);
        // 创建过滤条件对象
        QFilter qFilter = new QFilter("billentry.yem_combo", "=", "1");
        listFilterParameter.setFilter(qFilter);
        StyleCss inlineStyleCss = new StyleCss();
        listpara.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), SMSALORDER);
        listpara.setCloseCallBack(closeCallBack);
        this.getView().showForm(listpara);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Dispatches by action id. A purchase order pick sets yem_procure, a sales order pick sets
        // yem_saleorder, and the tpv_designate dialog sets yem_procure from its returned map.
        // Setting yem_procure here fires propertyChanged and so filedCarry. A null or empty return
        // leaves the model unchanged.
        super.closedCallBack(e);
        // 获取CloseArgs中调用代码中设置的标识
        String actionId = e.getActionId();
        // 判断对应子页面和标识
        if (PMPURORDERBILL.equals(actionId)) {
            // 获取子页面返回值
            ListSelectedRowCollection listData = (ListSelectedRowCollection) e.getReturnData();
            if (listData != null && listData.size() > 0) {
                // With single select, only the first returned row is read.
                String billNo = listData.get(0).getBillNo();
                this.getView().getModel().setValue("yem_procure", billNo);
            }
        }else if (SMSALORDER.equals(actionId)) {
            // 获取子页面返回值
            ListSelectedRowCollection listData = (ListSelectedRowCollection) e.getReturnData();
            if (listData != null && listData.size() > 0) {
                String billNo = listData.get(0).getBillNo();
                this.getView().getModel().setValue("yem_saleorder", billNo);
            }
        }else if ("tpv_designate".equals(actionId)) {
            // 获取子页面返回值
            Object returnData = e.getReturnData();
            if (null != returnData) {
                HashMap<String,String> values = (HashMap<String, String>) returnData;
                this.getModel().setValue("yem_procure", values.get("yem_procure"));
            }
        }
    }

    public void cellClick(CellClickEvent cellClickEvent) {
        // Opens the sales order lookup only for the yem_saleorder column, and only while
        // yem_whethereffe is false; the Boolean is unboxed in that test.
        Boolean yemWhethereffe = (Boolean) this.getModel().getValue("yem_whethereffe");
        if (StringUtils.equals("yem_saleorder", cellClickEvent.getFieldKey()) && !yemWhethereffe) {
            this.salesList();
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // A double click behaves the same as a single click.
        Boolean yemWhethereffe = (Boolean) this.getModel().getValue("yem_whethereffe");
        if (StringUtils.equals("yem_saleorder", cellClickEvent.getFieldKey()) && !yemWhethereffe) {
            this.salesList();
        }
    }


    private void ReversePurchase() {
        // Writes one link row per purchase entry row to the order named in yem_procure. It then
        // runs pushandsavepurchasecatchup on each linked inbound bill that has no
        // yem_is_purchasecatchup yet.
        String yemProcure = (String) this.getModel().getValue("yem_procure");
        DynamicObjectCollection yemCmCatchpolicyCg = this.getModel().getEntryEntity("yem_cm_catchpolicy_cg");
        // An empty number ends the method here, before any load.
        if ("".equals(yemProcure)) {
            return;
        }
        //获取当前单据id
        long id = (long) this.getModel().getValue("id");
        DynamicObject PmPurorderbillId = BusinessDataServiceHelper.loadSingle(PMPURORDERBILL, "id,billno,yem_catchpolicentry.yem_catchpolic,yem_catchpolicentry.yem_isdown,yem_catchpolicentry.yem_prices,yem_catchpolicentry.yem_chaseamt", new QFilter[]{new QFilter("billno", "=", yemProcure)});
        if (PmPurorderbillId != null) {
            DynamicObjectCollection dynamicObjectCollection = PmPurorderbillId.getDynamicObjectCollection("yem_catchpolicentry");
            for (DynamicObject dynamicObject :yemCmCatchpolicyCg) {
                BigDecimal yemPrices = dynamicObject.getBigDecimal("yem_prices");
                BigDecimal yemAmounts = dynamicObject.getBigDecimal("yem_amounts");
                // Each purchase row adds a new link row holding this bill's id, price and amount,
                // and the order is saved after each addition.
                DynamicObject addNew = dynamicObjectCollection.addNew();
                addNew.set("yem_catchpolic", id);
                addNew.set("yem_prices",yemPrices);
                addNew.set("yem_chaseamt", yemAmounts);
                SaveServiceHelper.save(new DynamicObject[]{PmPurorderbillId});
            }
            long pmPurorderbillId = PmPurorderbillId.getLong("id");
            DynamicObject[] im_purinbill = BusinessDataServiceHelper.load("im_purinbill", "id,billno", new QFilter[]{new QFilter("yem_corebillid", "=", pmPurorderbillId)});
            if (im_purinbill.length > 0) {
                for (DynamicObject object : im_purinbill) {
                    long purinbillid = object.getLong("id");
                    DynamicObject[] yemIsPurchasecatchup = BusinessDataServiceHelper.load("yem_is_purchasecatchup", "id,billno,yem_corebillid", new QFilter[]{new QFilter("yem_corebillid", "=", purinbillid)});
                    // Only inbound bills with no purchase catch-up bill yet are pushed, so bills
                    // already handled are skipped on later runs.
                    if (yemIsPurchasecatchup.length == 0){
                        OperationServiceHelper.executeOperate("pushandsavepurchasecatchup", "im_purinbill",new DynamicObject[]{object});
                    }

                }
            }
        }
    }


}
