/*
 * Keeps a bill form's derived values in step with user edits. Adding rows to yem_materialentry
 * spreads amounts over the payment plan rows in yem_orderpayentry. Changing goods attributes or
 * the trade property re-matches floor and guide prices from guide price bills. Changing the
 * contract number writes it to a linked assistant data record or creates one. registerListener
 * attaches this instance to several basedata edits so that beforeF7Select can pass each selection
 * event on with a per-field code, and afterCreateNewData presets the trade property that price
 * matching reads.
 */
package com.prilemex.wm.is.formplugin.form;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.prilemex.wm.sys.utils.NewVersionHelper;
import com.prilemex.wm.utils.AttachmentTypeUtils;
import com.prilemex.wm.utils.BillSmallFunctionsUtils;
import com.prilemex.wm.utils.PricingColourChangeUtil;
import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;

/**
 * One instance serves both as the bill plugin and as the F7 listener, because registerListener
 * passes this same object to every basedata edit it finds.
 */
public class ImpcontractFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Runs only for rows added to yem_materialentry. When NewVersionHelper reports a changed
     * version, each new row's yem_amt is spread over the payment rows by addOrderPayEntry.
     * Otherwise every payment row with a positive percentage is recomputed from the header
     * yem_amount. Example: amount 1000, percentage 30 and rate 7 give a payment of 300 and a base
     * amount of 2100.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();// 获取视图
        if ("yem_materialentry".equals(name)) {// 指定分录标识
            BigDecimal exchangeRate = (BigDecimal) model.getValue("yem_exchangerate");
            NewVersionHelper newVersionHelper = new NewVersionHelper(this.getModel().getDataEntityType().getName());
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();//数据行
            for (RowDataEntity rowDataEntitie : rowDataEntities) {
                int rowIndex = rowDataEntitie.getRowIndex();
                // The payment entries are read again for each added row, so the count passed to
                // addOrderPayEntry is the current number of payment rows.
                DynamicObjectCollection orderpayEntrys = model.getEntryEntity("yem_orderpayentry");
                if (newVersionHelper.isChanged()) {
                    DynamicObject rowDynamicObject = rowDataEntitie.getDataEntity();
                    BigDecimal newaAmt = rowDynamicObject.getBigDecimal("yem_amt");
                    // Passing the full size makes addOrderPayEntry consider every payment row,
                    // from index 0 to the last.
                    this.addOrderPayEntry(newaAmt, orderpayEntrys.size(), exchangeRate);
                } else {
                    // This branch ignores the added row's own values, so adding several rows at
                    // once recomputes the same totals from the header amount each time.
                    BigDecimal yem_amount = (BigDecimal) this.getModel().getValue("yem_amount");
                    for (int i = 0; i < orderpayEntrys.size(); i++) {
                        DynamicObject orderpayEntry = (DynamicObject) orderpayEntrys.get(i);
                        BigDecimal percentage = orderpayEntry.getBigDecimal("yem_percentage");
                        // Rows whose percentage is zero keep whatever amounts they already hold.
                        if (percentage.compareTo(BigDecimal.ZERO) > 0) {
                            // Dividing by 100 always gives a terminating decimal, so exact
                            // BigDecimal division needs no scale or rounding mode here.
                            this.getModel().setValue("yem_paymentamt", yem_amount.multiply(percentage).divide(new BigDecimal(100)), i);
                            // The base amount is the same payment amount multiplied by the header
                            // exchange rate.
                            this.getModel().setValue("yem_paymentbaseamt", yem_amount.multiply(percentage).divide(new BigDecimal(100)).multiply(exchangeRate), i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the key of the changed field. Only the first ChangeData is read, so its row
     * index is the one used for row-level price matching.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeData = e.getChangeSet()[0];
        int index = changeData.getRowIndex();//当前选中的行
        IFormView view = this.getView();
        IDataModel model = view.getModel(); // 获取所有字段
        String tpvName = e.getProperty().getName();// 当前修改的字段名标识
        switch (tpvName) {
            case "yem_much":
                BillSmallFunctionsUtils.setQtyAmtByMuch(model, "yem_much");
                break;
            case "yem_specialoffer":
            case "yem_policyname":
                // Passes the current row together with both field keys and the entry key, so the
                // util can judge the two fields together for that row.
                PricingColourChangeUtil.setMustEntering(index, model, view,
                        "yem_specialoffer", "yem_policyname", "yem_materialentry");
                break;
            // These cases fall through on purpose, so a change to name, spec, texture or origin
            // runs the guide price match for the row; a trade property change runs it for every row.
            case "yem_tradeproperty":
                //如果修改贸易性质，那么重新匹配指导底价
                for (int i = 0; i < model.getEntryEntity("yem_materialentry").size(); i++) {
                    // The trade property is a header field, and it decides whether type A or type
                    // B price bills are searched, so every row must be matched again.
                    this.guideFloorPrice(i);
                }
                break;
            case "yem_material":
                //如果修改有品名，那么重新匹配指导底价
            case "yem_materialspec":
                //如果修改有规格，那么重新匹配指导底价
            case "yem_texture":
                //如果修改有材质，那么重新匹配指导底价
            case "yem_producingarea":
                //如果修改有产地，那么重新匹配指导底价
                this.guideFloorPrice(index);
                break;
            // A new attachment type makes AttachmentTypeUtils recompute the sign state. The
            // refresh of yem_singstate afterwards makes the view show that new value.
            case "yem_attachmenttype":
                IFormView views = this.getView();
                String entityId = this.getView().getEntityId();
                AttachmentTypeUtils attachmentTypeUtils = new AttachmentTypeUtils();
                attachmentTypeUtils.SignStateUpdate(entityId, views);
                this.getView().updateView("yem_singstate");
                break;
            // Each edit of the contract number is pushed straight to the assistant data record
            // through contractno.
            case "yem_contractno":
                this.contractno();
                break;
            default:
                break;
        }

    }

    //生成辅助资料
    public void contractno() {
        // yem_assistantdata may hold either a raw id or a loaded object. When a record is linked,
        // the detail with the same number is loaded again, takes the bill's contract number and is
        // saved. When none is linked and billstatus is C, a new detail record is built from bill
        // fields. The bill's id and contract number go into it, the bill number serves as its
        // name, and the group is the one whose number is Lotnumber. It is saved, its key is
        // written back to the bill, and the bill is saved as well.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String name = dataEntity.getDataEntityType().getName();
        DynamicObject yemassistantdata = null;
        Object yemAssistantdata = this.getModel().getValue("yem_assistantdata");
        // A Long is a bare primary key and must be loaded as bos_assistantdata_detail before its
        // number can be read. Any other value is cast to DynamicObject as it stands.
        if (yemAssistantdata instanceof Long) {
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .loadSingle(yemAssistantdata, "bos_assistantdata_detail");
            yemassistantdata = dynamicObject;

        } else {
            DynamicObject yemAssistantdata1 = (DynamicObject) yemAssistantdata;
            yemassistantdata = yemAssistantdata1;
        }
        String contractno = dataEntity.getString("yem_contractno");
        // The group is fetched before the branch, although only the creation path below uses it.
        DynamicObject bos_assistantdatagroup = BusinessDataServiceHelper
                .loadSingle("bos_assistantdatagroup", "id",
                        new QFilter[]{new QFilter("number", "=", "Lotnumber")});
        if (yemassistantdata != null) {
            String number = yemassistantdata.getString("number");
            List<QFilter> qfter = new ArrayList<>();
            qfter.add(new QFilter("number", "=", number));
            // The linked record is found again by its number rather than by id, and this freshly
            // loaded copy is the one changed and saved.
            DynamicObject oa_assistantdata_detail = BusinessDataServiceHelper.loadSingle("bos_assistantdata_detail",
                    qfter.toArray(new QFilter[qfter.size()]));
            if (oa_assistantdata_detail != null) {
                // The contract number is copied over unless it is the empty string, so clearing
                // the field does not blank the stored value.
                if (!"".equals(contractno)) {
                    oa_assistantdata_detail.set("yem_contractno", contractno);
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{oa_assistantdata_detail});
        } else {
            // Only bills whose status is C create a record. In any other status yem_assistantdata
            // stays empty and no save happens.
            if ("C".equals(dataEntity.getString("billstatus"))) {
                DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_assistantdata_detail");
                // A new record is made only when the bill has a contract number as well.
                if (StringUtils.isNotEmpty(dataEntity.getString("yem_contractno"))) {
                    newDynamicObject.set("yem_contract", dataEntity.getString("billno"));
                    newDynamicObject.set("yem_batchtype", YEM.getBatchType(name));
                    newDynamicObject.set("yem_billid", dataEntity.getLong("id"));
                    newDynamicObject.set("yem_contractno", dataEntity.getString("yem_contractno"));
                    newDynamicObject.set("group", bos_assistantdatagroup);
                    newDynamicObject.set("name", dataEntity.getString("billno"));
                    newDynamicObject.set("createorg", dataEntity.getDynamicObject("org"));
                    newDynamicObject.set("enable", "1");
                    newDynamicObject.set("status", "C");
                    newDynamicObject.set("ctrlstrategy", "5");
                    // The new record goes through the save operation before its primary key is
                    // copied to the bill, so the link refers to the stored record.
                    OperateServiceHelper.execOperate("save", "bos_assistantdata_detail",
                            new DynamicObject[]{newDynamicObject}, OperateOption.create());
                    dataEntity.set("yem_assistantdata", newDynamicObject.getPkValue());
                    // The bill is saved directly here, so the new link persists even if the user
                    // never saves the form.
                    SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                }
                // The view is refreshed whether or not a record was created.
                this.getView().updateView("yem_assistantdata");
            }
        }
    }

    /**
     * 匹配指导底价
     */
    public void guideFloorPrice(int index) {
        // Without a header trade property, nothing is matched and the row keeps its current
        // prices. Otherwise the trade property's number is what guideFloor uses to choose the
        // price bill type.
        DynamicObject dataEntity = this.getModel().getDataEntity();// 单据实体
        DynamicObjectCollection billentry = this.getModel().getEntryEntity("yem_materialentry");
        int rowCount = billentry.getRowCount();// 循环行数
        DynamicObject yemTradeproperty = dataEntity.getDynamicObject("yem_tradeproperty");
        if (yemTradeproperty != null) {
            String number = yemTradeproperty.getString("number");
            guideFloor(billentry, index, number);
        }
    }

    /**
     * 匹配指导底价
     */
    public void guideFloor(DynamicObjectCollection billentrys, int rowCount, String number) {
        // The second parameter is used as the row index, both into billentrys and in every
        // setValue call on the model.
        BigDecimal priceandtax = billentrys.get(rowCount).getBigDecimal("yem_price");//含税单价
        DynamicObject materialPk = billentrys.get(rowCount).getDynamicObject("yem_material");//商品名称Obj
        DynamicObject yemMaterialspecPk = billentrys.get(rowCount).getDynamicObject("yem_materialspec");//规格Obj
        DynamicObject yemTexturePk = billentrys.get(rowCount).getDynamicObject("yem_texture");//材质Obj
        DynamicObject yemProducingareaPk = billentrys.get(rowCount).getDynamicObject("yem_producingarea");//产地Obj
        // Zero stands for an empty attribute, so the later comparison treats an empty row
        // attribute as equal only to an empty entry attribute.
        Long yemProductnamePks = 0L;
        Long yemSpecificationsPks = 0L;
        Long yemQualityPks = 0L;
        Long yemProducerPks = 0L;
        if (materialPk != null) {
            yemProductnamePks = (Long) materialPk.getPkValue();//商品名称pk
        }
        if (yemMaterialspecPk != null) {
            yemSpecificationsPks = (Long) yemMaterialspecPk.getPkValue();//规格pk
        }
        if (yemTexturePk != null) {
            yemQualityPks = (Long) yemTexturePk.getPkValue();//材质pk
        }
        if (yemProducingareaPk != null) {
            yemProducerPks = (Long) yemProducingareaPk.getPkValue();//产地pk
        }
        //根据商品名称Obj、分录规格Obj、材质Obj、产地Obj和贸易性质,匹配到最新的价格管理单据
        QFilter qFilter = new QFilter("enable", "=", "1");
        if (materialPk != null) {
            qFilter.and(new QFilter("yem_cm_guideprice_sp.yem_productname.id", "=", materialPk.getPkValue()));
        }
        if (yemMaterialspecPk != null) {
            qFilter.and(new QFilter("yem_cm_guideprice_sp.yem_specifications.id", "=", yemMaterialspecPk.getPkValue()));
        }
        if (yemTexturePk != null) {
            qFilter.and(new QFilter("yem_cm_guideprice_sp.yem_quality.id", "=", yemTexturePk.getPkValue()));
        }
        if (yemProducingareaPk != null) {
            qFilter.and(new QFilter("yem_cm_guideprice_sp.yem_producer.id", "=", yemProducingareaPk.getPkValue()));
        }
        DynamicObject[] cmGuideprice = null;
        // A trade property number of 004 searches type A bills, and any other number searches type
        // B bills.
        if ("004".equals(number)) {
            qFilter.and(new QFilter("yem_tradetype", "=", "A"));
            // Results are sorted by yem_datetime, and the code later uses the last bill in that
            // order.
            cmGuideprice = BusinessDataServiceHelper.load("yem_cm_guideprice",
                    "yem_cm_guideprice_sp.yem_bottomprice,yem_cm_guideprice_sp.yem_productname," +
                            "yem_cm_guideprice_sp,yem_bottomprice,yem_producer,yem_quality,yem_specifications," +
                            "yem_tradetype,yem_floorprice,yem_guideprice,yem_price,yem_bottomprice,yem_productname,yem_datetime",
                    new QFilter[]{qFilter}, "yem_datetime");
        } else {
            qFilter.and(new QFilter("yem_tradetype", "=", "B"));
            cmGuideprice = BusinessDataServiceHelper.load("yem_cm_guideprice",
                    "yem_cm_guideprice_sp.yem_bottomprice,yem_cm_guideprice_sp.yem_productname," +
                            "yem_cm_guideprice_sp,yem_bottomprice,yem_producer,yem_quality,yem_specifications," +
                            "yem_tradetype,yem_floorprice,yem_guideprice,yem_price,yem_bottomprice,yem_productname,yem_datetime",
                    new QFilter[]{qFilter}, "yem_datetime");
        }
        // With no price bill, floor, guide and unit price are cleared.
        if (cmGuideprice.length == 0) {// 没有指导底价,数据清空
            this.getModel().setValue("yem_floor", null, rowCount);
            this.getModel().setValue("yem_direction", null, rowCount);
            this.getModel().setValue("yem_price", null, rowCount);
        } else {
            //得到价格管理单总成
            DynamicObjectCollection yemCmGuidepriceSp = cmGuideprice[cmGuideprice.length - 1]
                    .getDynamicObjectCollection("yem_cm_guideprice_sp");
            // Each sub-entry must equal the row on all four attributes, with empty values counted
            // as zero. Example: a row with material 10 and no spec does not match an entry with
            // material 10 and spec 20, because 0 differs from 20. If the bill has no sub-entries,
            // the loop does not run and the row's prices stay unchanged.
            for (int i = 0; i < yemCmGuidepriceSp.size(); i++) {
                DynamicObject yemProductname = ((DynamicObject) yemCmGuidepriceSp.get(i))
                        .getDynamicObject("yem_productname");  //商品名称Obj
                DynamicObject yemSpecifications = ((DynamicObject) yemCmGuidepriceSp.get(i))
                        .getDynamicObject("yem_specifications");  //规格Obj
                DynamicObject yemQuality = ((DynamicObject) yemCmGuidepriceSp.get(i))
                        .getDynamicObject("yem_quality");  //材质Obj
                DynamicObject yemProducer = ((DynamicObject) yemCmGuidepriceSp.get(i))
                        .getDynamicObject("yem_producer");  //产地Obj

                Long yemProductnamePk = 0L;
                Long yemSpecificationsPk = 0L;
                Long yemQualityPk = 0L;
                Long yemProducerPk = 0L;

                if (yemProductname != null) {
                    yemProductnamePk = (Long) yemProductname.getPkValue();//商品名称pk
                }
                if (yemSpecifications != null) {
                    yemSpecificationsPk = (Long) yemSpecifications.getPkValue();//规格pk
                }
                if (yemQuality != null) {
                    yemQualityPk = (Long) yemQuality.getPkValue();//材质pk
                }
                if (yemProducer != null) {
                    yemProducerPk = (Long) yemProducer.getPkValue();//产地pk
                }
                //拿到符合条件的，往外去取值
                if (yemProductnamePks.equals(yemProductnamePk) && yemSpecificationsPks.equals(yemSpecificationsPk)
                        && yemQualityPks.equals(yemQualityPk) && yemProducerPks.equals(yemProducerPk)) {
                    //拿到底价
                    BigDecimal yemFloorprice = ((DynamicObject) yemCmGuidepriceSp.get(i))
                            .getBigDecimal("yem_bottomprice");
                    // The first sub-entry that matches sets the row's floor price from
                    // yem_bottomprice, and the break after it stops the search.
                    this.getModel().setValue("yem_floor", yemFloorprice, rowCount);
                    //拿到指导价
                    BigDecimal yemGuideprice = ((DynamicObject) yemCmGuidepriceSp.get(i)).getBigDecimal("yem_price");
                    this.getModel().setValue("yem_direction", yemGuideprice, rowCount);

                    // The guide price is copied into the unit price only when the unit price is
                    // zero, so a price already entered is kept.
                    if (priceandtax.compareTo(BigDecimal.ZERO) == 0) {
                        this.getModel().setValue("yem_price", yemGuideprice, rowCount);
                    }
                    break;
                } else if (i == yemCmGuidepriceSp.size() - 1) {
                    // Only when no entry matched are floor, guide and unit price cleared.
                    this.getModel().setValue("yem_floor", null, rowCount);
                    this.getModel().setValue("yem_direction", null, rowCount);
                    this.getModel().setValue("yem_price", null, rowCount);
                }
            }
        }
    }

    /**
     * 往付款计划里写入金额
     */
    private void addOrderPayEntry(BigDecimal poorValue, int entryRowCount, BigDecimal exchangeRate) {
        // Spreads the extra amount poorValue over the payment rows in up to four passes. First it
        // tops up rows flagged yem_whether, then unflagged rows, each up to a target of
        // versionBeforeAmt × percentage / 100. Anything left goes to the last unflagged row, or,
        // if there is none, to the last flagged row. Each write also sets the base amount as the
        // payment times exchangeRate.
        IDataModel model = this.getModel();
        BigDecimal versionBeforeAmt = (BigDecimal) model.getValue("yem_versionbeforeamt");//变更前金额
        // Example: versionBeforeAmt 1000, flagged row A at 40% with 300 paid, unflagged row B at
        // 60% with 600 paid, and poorValue 150. A's target is 400 with a gap of 100, so A becomes
        // 400 and 50 remains. B has no gap. The third pass then raises B to 650.
        for (int i = 0; i < entryRowCount; i++) {
            boolean whether = (boolean) model.getValue("yem_whether", i);//显示标志，是否全部展现
            if (whether) {
                BigDecimal percentAge = (BigDecimal) model.getValue("yem_percentage", i);//分录百分比
                BigDecimal paymentamt = (BigDecimal) model.getValue("yem_paymentamt", i);//付款金额
                BigDecimal amt = versionBeforeAmt.multiply(percentAge.divide(new BigDecimal(100)));//金额=（变更前金额*百分比）/100
                // A row already paid up to or beyond its target gives a gap of zero or less and is
                // skipped.
                BigDecimal amt1 = amt.subtract(paymentamt);//两金额做差
                if (amt1.compareTo(BigDecimal.ZERO) > 0) { //如果大于0，说明还需要分配款项
                    // When the rest is smaller than the gap, the row takes all of it on top of its
                    // payment, and the remaining passes are skipped because poorValue becomes
                    // zero.
                    if (poorValue.subtract(amt1).compareTo(BigDecimal.ZERO) < 0) {//如果多余的钱-该分录的待分配金额小于0 ，说明多余的钱不够了，那么这次循环结束赋值
                        model.setValue("yem_paymentamt", poorValue.add(paymentamt), i);
                        model.setValue("yem_paymentbaseamt", poorValue.add(paymentamt).multiply(exchangeRate), i);
                        poorValue = BigDecimal.ZERO;
                        break;
                    } else {//如果大于0，说明多余的钱足够本次循环使用，那么拿出钱来分配
                        // When the rest covers the gap, the row is set exactly to its target and
                        // only the gap is deducted.
                        poorValue = poorValue.subtract(amt1);
                        model.setValue("yem_paymentamt", amt, i);
                        model.setValue("yem_paymentbaseamt", amt.multiply(exchangeRate), i);
                        if (poorValue.compareTo(BigDecimal.ZERO) == 0) {//判断钱是否分配完
                            break;
                        }
                    }

                }
            }
        }
        // The second pass runs only if the flagged rows could not absorb everything. It applies
        // the same top-up rule to unflagged rows.
        if (poorValue.compareTo(BigDecimal.ZERO) > 0) { //当尾款百分比之和不为100的时候，本次循环用来给非尾款百分比之钱
            for (int i = 0; i < entryRowCount; i++) {
                boolean whether = (boolean) model.getValue("yem_whether", i);//显示标志，是否全部展现
                if (!whether) {
                    BigDecimal percentAge = (BigDecimal) model.getValue("yem_percentage", i);
                    BigDecimal paymentamt = (BigDecimal) model.getValue("yem_paymentamt", i);
                    BigDecimal amt = versionBeforeAmt.multiply(percentAge.divide(new BigDecimal(100)));//金额=（变更前金额*百分比）/100
                    BigDecimal amt1 = amt.subtract(paymentamt);
                    if (amt1.compareTo(BigDecimal.ZERO) > 0) { //说明还需要分配款项,那么给非尾款的分录写入金额
                        // As in the first pass, a rest smaller than the gap is added to this row
                        // in full, ending the distribution.
                        if (poorValue.subtract(amt1).compareTo(BigDecimal.ZERO) < 0) {
                            model.setValue("yem_paymentamt", poorValue.add(paymentamt), i);//实际付款金额
                            model.setValue("yem_paymentbaseamt", poorValue.add(paymentamt).multiply(exchangeRate), i);
                            poorValue = BigDecimal.ZERO;
                            break;
                        } else {
                            poorValue = poorValue.subtract(amt1);
                            model.setValue("yem_paymentamt", amt, i);
                            model.setValue("yem_paymentbaseamt", amt.multiply(exchangeRate), i);
                            if (poorValue.compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                        }

                    }
                }
            }
        }
        //说明非尾款和尾款都已经分配了这些金额，剩余的钱分配给最后一个非尾款分录
        if (poorValue.compareTo(BigDecimal.ZERO) > 0) {
            // The walk goes backwards, so the last unflagged row receives the whole remainder,
            // even beyond its percentage target.
            for (int i = entryRowCount - 1; i >= 0; i--) {
                boolean whether = (boolean) model.getValue("yem_whether", i);//显示标志，是否全部展现
                if (!whether) { //所有尾款都分配到了钱，那么多余的钱给非尾款
                    BigDecimal paymentamt = (BigDecimal) model.getValue("yem_paymentamt", i);
                    model.setValue("yem_paymentamt", poorValue.add(paymentamt), i);//实际付款金额
                    model.setValue("yem_paymentbaseamt", poorValue.add(paymentamt).multiply(exchangeRate), i);
                    poorValue = BigDecimal.ZERO;
                    break;
                }
            }
        }
        if (poorValue.compareTo(BigDecimal.ZERO) > 0) { //没有非尾款分录，那么剩余的钱给最后一个尾款分录
            // This pass is reached only when no unflagged row exists. If there are no flagged rows
            // either, or no payment rows at all, the remainder is not written anywhere.
            for (int i = entryRowCount - 1; i >= 0; i--) {
                boolean whether = (boolean) model.getValue("yem_whether", i);//显示标志，是否全部展现
                if (whether) {
                    BigDecimal paymentamt = (BigDecimal) model.getValue("yem_paymentamt", i);
                    model.setValue("yem_paymentamt", poorValue.add(paymentamt), i);//实际付款金额
                    model.setValue("yem_paymentbaseamt", poorValue.add(paymentamt).multiply(exchangeRate), i);
                    break;
                }
            }
        }
    }


    /**
     * Presets yem_tradeproperty on a new bill to the trade property whose name equals the fixed
     * string. If several match, the loop leaves the last one's id. If none match, the value set is
     * 0.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long id = 0;
        QFilter qFilter = new QFilter("name", "=", "进口业务");
        DynamicObject[] load = BusinessDataServiceHelper.load("yem_bd_tradeproperty", "id,name",
                qFilter.toArray());
        for (DynamicObject dynamicObject : load) {
            id = dynamicObject.getLong("id");
        }
        this.getModel().setValue("yem_tradeproperty", id);
    }

    /**
     * Each control is looked up by key and skipped when the form lacks it; a control that is found
     * is cast to BasedataEdit. yem_material is registered here too, but beforeF7Select has no case
     * for it, so its events reach the default branch.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control tpvMaterial = this.getControl("yem_material"); //商品名称
        if (tpvMaterial != null) {
            ((BasedataEdit) tpvMaterial).addBeforeF7SelectListener(this);
        }
        Control tpvContractname = this.getControl("yem_contractname"); //品名
        if (tpvContractname != null) {
            ((BasedataEdit) tpvContractname).addBeforeF7SelectListener(this);
        }
        Control yemInvoicename = this.getControl("yem_invoicename");//发票品名
        if (yemInvoicename != null) {
            ((BasedataEdit) yemInvoicename).addBeforeF7SelectListener(this);
        }
        Control yemMaterialspec = this.getControl("yem_materialspec");//规格
        if (yemMaterialspec != null) {
            ((BasedataEdit) yemMaterialspec).addBeforeF7SelectListener(this);
        }
        Control yemTexture = this.getControl("yem_texture");//材质
        if (yemTexture != null) {
            ((BasedataEdit) yemTexture).addBeforeF7SelectListener(this);
        }
        Control yemProducingarea = this.getControl("yem_producingarea");//产地
        if (yemProducingarea != null) {
            ((BasedataEdit) yemProducingarea).addBeforeF7SelectListener(this);
        }
        Control yemOther = this.getControl("yem_other");//其他
        if (yemOther != null) {
            ((BasedataEdit) yemOther).addBeforeF7SelectListener(this);
        }
    }

    /**
     * Each listed field hands the event to qFilterMaterial with its own code. Any other key,
     * yem_material included, leaves the event untouched.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        IFormView view = this.getView();// 获取视图
        switch (name) {
            case "yem_contractname"://品名
                BillSmallFunctionsUtils.qFilterMaterial(view, evt, "001");
                break;
            case "yem_invoicename"://发票品名
                BillSmallFunctionsUtils.qFilterMaterial(view, evt, "002");
                break;
            case "yem_materialspec"://规格
                BillSmallFunctionsUtils.qFilterMaterial(view, evt, "003");
                break;
            case "yem_texture"://材质
                BillSmallFunctionsUtils.qFilterMaterial(view, evt, "004");
                break;
            case "yem_producingarea"://产地
                BillSmallFunctionsUtils.qFilterMaterial(view, evt, "005");
                break;
            case "yem_other"://其他
                BillSmallFunctionsUtils.qFilterMaterial(view, evt, "006");
                break;
            default:
                break;
        }
    }

}
