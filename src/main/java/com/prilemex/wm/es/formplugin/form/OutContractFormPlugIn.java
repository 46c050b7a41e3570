/*
 * Form plugin for an outbound contract bill that reacts to field edits, new rows, lookup opens and
 * the push operation. Field changes are dispatched in propertyChanged: a change to a row's
 * material attributes, the trade property or the currency runs guideFloorPrice, which fills each
 * material row's floor and guide price from price records; a customer change copies the customer's
 * area into the rows; a contract-number change runs contractno, which syncs or creates a linked
 * assistant-data detail. registerListener wires this instance into lookup controls so
 * beforeF7Select can filter their candidate lists. beforeDoOperation sets the transport push flag
 * and saves the bill before a push.
 */
package com.prilemex.wm.es.formplugin.form;

import com.alibaba.dubbo.common.utils.StringUtils;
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
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;

/**
 * Implements BeforeF7SelectListener so the same instance that registerListener attaches to the
 * lookup controls receives the callbacks handled in beforeF7Select.
 */
public class OutContractFormPlugIn  extends AbstractBillPlugIn implements BeforeF7SelectListener {



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, and its row index is used only by the
        // special-offer and policy-name branch.
        ChangeData changeData = e.getChangeSet()[0];
        int index = changeData.getRowIndex();
        IFormView view = this.getView();
        IDataModel model = view.getModel();

        switch (name){
            case "yem_specialoffer" :
            case "yem_policyname" :
                // Both fields call the same helper with the edited row index, both field keys and
                // the material entry key, so editing either one re-runs
                // PricingColourChangeUtil.setMustEntering for that row of yem_materialentry.
                PricingColourChangeUtil.setMustEntering(index,model,view,"yem_specialoffer","yem_policyname","yem_materialentry");
                break;

            // A change to any of these fields reprices every material row, not just the edited
            // one, because guideFloorPrice loops over the whole entry.
            case "yem_material" : case"yem_materialspec": case "yem_texture": case "yem_producingarea":
            case "yem_tradeproperty": case"yem_currency":
                //带出行市价 地采价 底价
                guideFloorPrice();
                break;

            case "yem_customer" :
                //带出地区：根据客户档案的地区值带出
                Long Dis = 0L;
                DynamicObject customer = (DynamicObject) model.getValue("yem_customer");
                DynamicObjectCollection entryCols = this.getModel().getEntryEntity("yem_materialentry");
                // When the customer is cleared nothing is written and the view is not refreshed,
                // so the rows keep their previous area.
                if(null != customer){
                    DynamicObject yem_area = customer.getDynamicObject("yem_area");
                    if(null != yem_area){
                        Dis = yem_area.getLong("id");
                        // Writes the same area id into each existing row through the model.
                        for(int i=0;i<entryCols.size();i++){
                            model.setValue("yem_daq",Dis,i);
                        }
                    }else {
                        // Without an area on the customer, the rows are blanked by writing to the
                        // entry objects directly rather than through model.setValue, which is why
                        // a full view refresh follows.
                        for(DynamicObject entryCol:entryCols){
                            entryCol.set("yem_daq","");
                        }
                    }
                    // Full refresh so the values written straight onto the entry objects appear on
                    // screen.
                    this.getView().updateView();
                }
                break;

            case "yem_attachmenttype":
                //更新签收标识
                IFormView views = this.getView();
                //获取当前单据的标识
                String formid = this.getView().getEntityId();
                AttachmentTypeUtils attachmentTypeUtils = new AttachmentTypeUtils();
                // The entity id and the view are passed to SignStateUpdate; afterwards only
                // yem_singstate is redrawn.
                attachmentTypeUtils.SignStateUpdate(formid, views);
                //刷新视图以显示更新后的签收标识
                this.getView().updateView("yem_singstate");
                break;
            case "yem_contractno":
                // Editing the contract number pushes it to the linked assistant-data detail, or
                // creates a detail for a bill in status C.
                contractno();
                break;
            default:break;
        }
    }



    //在资料详情中写入或新增合同对应的数据
    public void contractno() {
        // getDataEntity(true) returns the full bill package, and that whole object is what gets
        // saved back in the creation branch.
        DynamicObject billdata = getModel().getDataEntity(true);//合同表单数据包
        // The entity name is the key that YEM.getBatchType receives when a new detail is built.
        String FormNumber = billdata.getDataEntityType().getName();//表单标识
        DynamicObject assistantdata = null;
        // The reference may hold either a bare id or a loaded object, so both shapes are handled
        // before the null check below.
        Object assistantdata1 = getModel().getValue("yem_assistantdata");
        if(assistantdata1 instanceof Long){//资料是long类型时按id加载
            assistantdata = BusinessDataServiceHelper.loadSingle(assistantdata1, "bos_assistantdata_detail");//资料详情
        }else{
            assistantdata = (DynamicObject) assistantdata1;//资料是DynamicObject类型时直接使用
        }
        String contractno = billdata.getString("yem_contractno");//合同编号
        // The group is looked up by the fixed number Lotnumber on every call, but it is only used
        // when a new detail is created.
        DynamicObject assistantdatagroup = BusinessDataServiceHelper.loadSingle("bos_assistantdatagroup",
                "id", new QFilter[] {new QFilter("number", "=", "Lotnumber")});//资料组
        // Update path: the detail is reloaded from the database by its number instead of reusing
        // the object from the field, and that reloaded copy is what gets saved.
        if (assistantdata != null) {//已存在资料详情时更新合同编号
            String detailNum = assistantdata.getString("number");//资料详情编号
            List<QFilter> qfter = new ArrayList<QFilter>();
            qfter.add(new QFilter("number", "=", detailNum));
            DynamicObject yemdataNewdetail = BusinessDataServiceHelper.loadSingle("bos_assistantdata_detail", qfter.toArray(new QFilter[qfter.size()]));
            // An empty contract number leaves the stored value as it was, but the save below still
            // runs.
            if (yemdataNewdetail != null && !"".equals(contractno)) {
                yemdataNewdetail.set("yem_contractno", contractno);
            }
            SaveServiceHelper.save(new DynamicObject[] { yemdataNewdetail });
        }
        //不存在资料详情且合同已审核时 新建资料详情
        else if("C".equals(billdata.getString("billstatus"))) {
            // Reached only when no detail is linked and the bill status is C; in any other status
            // the method writes nothing.
            DynamicObject yemdataNewdetail = BusinessDataServiceHelper.newDynamicObject("bos_assistantdata_detail");
            // If the bill has no contract number, no detail is created, but the field is still
            // refreshed below.
            if (StringUtils.isNotEmpty(billdata.getString("yem_contractno"))) {
                yemdataNewdetail.set("yem_contract",billdata.getString("billno"));//合同(自定义)
                yemdataNewdetail.set("yem_batchtype", YEM.getBatchType(FormNumber));//业务类型
                yemdataNewdetail.set("yem_billid", billdata.getLong("id"));//单据id
                yemdataNewdetail.set("yem_contractno", billdata.getString("yem_contractno"));//合同编号
                yemdataNewdetail.set("group", assistantdatagroup);//资料组
                yemdataNewdetail.set("name", billdata.getString("billno"));//资料名称
                yemdataNewdetail.set("createorg", billdata.getDynamicObject("org"));//组织
                yemdataNewdetail.set("enable", "1");//启用
                yemdataNewdetail.set("status", "C");//审核状态
                yemdataNewdetail.set("ctrlstrategy", "5");//管控策略
                // The new detail goes through the save operation, and its primary key is read
                // right afterwards and written onto the bill as the link.
                OperateServiceHelper.execOperate("save", "bos_assistantdata_detail",
                        new DynamicObject[]{yemdataNewdetail}, OperateOption.create());// 操作保存
                // 将保存后的新资料id设置到合同中，设置合同中的 资料 为 该新资料id
                billdata.set("yem_assistantdata", yemdataNewdetail.getPkValue());// 新资料id
                // The bill is saved directly, so the new link is stored even if the user never
                // saves the form.
                SaveServiceHelper.save(new DynamicObject[]{billdata});// 保存合同
            }
            this.getView().updateView("yem_assistantdata");// 刷新界面资料
        }
    }



    // 带出行市价，定向地采价，底价
    public void guideFloorPrice(){
        // Reads the trade property and currency once from the bill header, then walks every
        // material row; each row either gets floor and guide prices from the newest matching price
        // record or has both cleared.
        DynamicObject dataEntity = this.getModel().getDataEntity();//合同包数据
        DynamicObject yem_tradeproperty = dataEntity.getDynamicObject("yem_tradeproperty");//交易属性
        DynamicObject yem_currency = dataEntity.getDynamicObject("yem_currency");//币别
        // With no currency selected the id stays 0, and the price query then filters on currency
        // id 0.
        long currencyNum=0;//币别id
        if (yem_currency!=null){
            currencyNum = (Long) yem_currency.get("id");
        }
        // With no trade property nothing happens: floor and guide prices already on the rows are
        // neither recalculated nor cleared.
        if (yem_tradeproperty != null) {
            String tradeptyNumber = yem_tradeproperty.getString("number");//交易属性编号
            DynamicObjectCollection guideprice = this.getModel().getEntryEntity("yem_materialentry");
            for (int i = 0; i < guideprice.size(); i++) {//循环集合
                DynamicObject material = ((DynamicObject) guideprice.get(i)).getDynamicObject("yem_material");//货品名称
                DynamicObject mertspecification = ((DynamicObject) guideprice.get(i)).getDynamicObject("yem_materialspec");//规格
                DynamicObject texture = ((DynamicObject) guideprice.get(i)).getDynamicObject("yem_texture");//材质
                DynamicObject producingarea = ((DynamicObject) guideprice.get(i)).getDynamicObject("yem_producingarea");//产地
                // The unit price is read before the lookup so that a zero price can be replaced
                // with the guide price further down.
                BigDecimal yem_price = ((DynamicObject) guideprice.get(i)).getBigDecimal("yem_price");//单价
                //判断是否都有值  才执行  否则继续下一次 赋值为空
                if (material != null && mertspecification != null && texture != null && producingarea != null) {
                    Long materialPk = (Long) material.getPkValue();  //货品名称id
                    Long mertspecificationPk = (Long) mertspecification.getPkValue();//规格id
                    Long texturePk = (Long) texture.getPkValue();//材质id
                    Long producingareaPk = (Long) producingarea.getPkValue();//产地id
                    if (material != null) {
                        DynamicObject[] cmGuidepriceArr = null;//结果集
                        // Trade property number 004 selects price type A and any other number
                        // selects type B; the two queries are otherwise identical, filtering on
                        // currency and the four attribute ids and ordering by yem_datetime.
                        if ("004".equals(tradeptyNumber)) {
                            // 通过价格所有属性查询价格类型为A 的数据
                            cmGuidepriceArr = BusinessDataServiceHelper.load(
                                    "yem_cm_guideprice", "yem_cm_guideprice_sp.yem_bottomprice,yem_cm_guideprice_sp.yem_productname," +
                                            "yem_cm_guideprice_sp,yem_bottomprice,yem_producer,yem_quality,yem_specifications,yem_tradetype,yem_floorprice," +
                                            "yem_guideprice,yem_price,yem_bottomprice,yem_productname,yem_datetime,yem_currency1",
                                    new QFilter[]{
                                            new QFilter("yem_cm_guideprice_sp.yem_currency1.id", "=", currencyNum),
                                            new QFilter("yem_tradetype", "=", "A"),
                                            new QFilter("yem_cm_guideprice_sp.yem_productname.id", "=", materialPk),
                                            new QFilter("yem_cm_guideprice_sp.yem_specifications.id", "=", mertspecificationPk),
                                            new QFilter("yem_cm_guideprice_sp.yem_quality.id", "=", texturePk),
                                            new QFilter("yem_cm_guideprice_sp.yem_producer.id", "=", producingareaPk),},
                                    "yem_datetime");
                        } else if (!"004".equals(tradeptyNumber)) {
                            // 通过价格所有属性查询价格类型为B 的数据
                            cmGuidepriceArr = BusinessDataServiceHelper.load(
                                    "yem_cm_guideprice", "yem_cm_guideprice_sp.yem_bottomprice,yem_cm_guideprice_sp.yem_productname," +
                                            "yem_cm_guideprice_sp,yem_bottomprice,yem_producer,yem_quality,yem_specifications,yem_tradetype,yem_floorprice," +
                                            "yem_guideprice,yem_price,yem_bottomprice,yem_productname,yem_datetime,yem_currency1",
                                    new QFilter[]{
                                            new QFilter("yem_cm_guideprice_sp.yem_currency1.id", "=", currencyNum),
                                            new QFilter("yem_tradetype", "=", "B"),
                                            new QFilter("yem_cm_guideprice_sp.yem_productname.id", "=", materialPk),
                                            new QFilter("yem_cm_guideprice_sp.yem_specifications.id", "=", mertspecificationPk),
                                            new QFilter("yem_cm_guideprice_sp.yem_quality.id", "=", texturePk),
                                            new QFilter("yem_cm_guideprice_sp.yem_producer.id", "=", producingareaPk),},
                                    "yem_datetime");
                        }
                        // When no record matches, both derived prices are blanked, but the unit
                        // price is left as entered.
                        if (cmGuidepriceArr == null || cmGuidepriceArr.length == 0) {
                            this.getModel().setValue("yem_direction",null,i);
                            this.getModel().setValue("yem_floor",null,i);
                        } else {
                            // Each line of the latest record's entry is compared against the row
                            // until one matches.
                            DynamicObjectCollection sp = cmGuidepriceArr[cmGuidepriceArr.length - 1].getDynamicObjectCollection("yem_cm_guideprice_sp");// 价格表分录取到最后一条的 行市分录
                            for (int j = 0; j < sp.size(); j++) {
                            DynamicObject spmaterial = ((DynamicObject)sp.get(j)).getDynamicObject("yem_productname");       //货品名称
                            DynamicObject spmertspecification = ((DynamicObject)sp.get(j)).getDynamicObject("yem_specifications");//规格
                            DynamicObject sptexturePk = ((DynamicObject)sp.get(j)).getDynamicObject("yem_quality");       //材质
                            DynamicObject spproducingarea = ((DynamicObject)sp.get(j)).getDynamicObject("yem_producer");       //产地
                            // A line with any unset attribute cannot match, so it is skipped
                            // rather than dereferenced.
                            if (spmaterial == null || spmertspecification == null || sptexturePk == null || spproducingarea == null) {
                                continue;
                            }
                            Long spmaterialPK=(Long)spmaterial.getPkValue();  //货品名称id
                            Long spmertspecificationPK=(Long)spmertspecification.getPkValue();//规格id
                            Long sptexturePK=(Long)sptexturePk.getPkValue();//材质id
                            Long spproducingareaPK=(Long)spproducingarea.getPkValue();//产地id

                            //行市详情的货品名称，规格，产地，材质与当前row对应行上的货品名称，规格，产地，材质相等的情况下，取行市详情的底价、指导价赋值。
                            if(materialPk.equals(spmaterialPK)&&mertspecificationPk.equals(spmertspecificationPK)
                                    &&texturePk.equals(sptexturePK)&&producingareaPk.equals(spproducingareaPK)) {
                                BigDecimal yem_floorprice = ((DynamicObject) sp.get(j)).getBigDecimal("yem_bottomprice");//底价
                                this.getModel().setValue("yem_floor",yem_floorprice,i);
                                BigDecimal yem_guideprice = ((DynamicObject) sp.get(j)).getBigDecimal("yem_price");//指导价
                                this.getModel().setValue("yem_direction",yem_guideprice,i);
                                // Example: a row with unit price 0 whose matching line has price
                                // 120 gets unit price 120; a row already priced at 95 keeps 95,
                                // while its floor and guide prices are still updated.
                                if(yem_price.compareTo(BigDecimal.ZERO)==0) {
                                    this.getModel().setValue("yem_price",yem_guideprice,i);
                                }
                                // Stops at the first matching line, so any later duplicate in the
                                // same record is ignored.
                                break;
                            }
                            }

                        }

                    } else {
                        this.getModel().setValue("yem_direction",null,i);
                        this.getModel().setValue("yem_floor",null,i);
                    }
                }else {
                    this.getModel().setValue("yem_direction",null,i);
                    this.getModel().setValue("yem_floor",null,i);
                }
            }

        }
    }





    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 控制货品名称过滤
        Control tpv_material = this.getControl("tpv_material");
        if (tpv_material!=null){
            ((BasedataEdit) tpv_material).addBeforeF7SelectListener(this);
        }
        Control tpv_contractname = this.getControl("yem_contractname");
        if (tpv_contractname!=null){
            ((BasedataEdit) tpv_contractname).addBeforeF7SelectListener(this);
        }
        Control yem_invoicename = this.getControl("yem_invoicename");
        if (yem_invoicename!=null){
            ((BasedataEdit) yem_invoicename).addBeforeF7SelectListener(this);
        }
        Control yem_materialspec = this.getControl("yem_materialspec");
        if (yem_materialspec!=null){
            ((BasedataEdit) yem_materialspec).addBeforeF7SelectListener(this);
        }
        Control yem_texture = this.getControl("yem_texture");
        if (yem_texture!=null){
            ((BasedataEdit) yem_texture).addBeforeF7SelectListener(this);
        }
        Control yem_producingarea = this.getControl("yem_producingarea");
        if (yem_producingarea!=null){
            ((BasedataEdit) yem_producingarea).addBeforeF7SelectListener(this);
        }
        Control yem_other = this.getControl("yem_other");
        if (yem_other!=null){
            ((BasedataEdit) yem_other).addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        IFormView view = this.getView();
        // Each lookup field maps to a fixed code that is passed with the view and event to
        // BillSmallFunctionsUtils.qFilterMaterial; fields without a case get no filter from this
        // method.
        switch (name){
            case "yem_contractname":
                BillSmallFunctionsUtils.qFilterMaterial(view,evt,"001");
                break;
            case "yem_invoicename":
                BillSmallFunctionsUtils.qFilterMaterial(view,evt,"002");
                break;
            case "yem_materialspec":
                BillSmallFunctionsUtils.qFilterMaterial(view,evt,"003");
                break;
            case "yem_texture":
                BillSmallFunctionsUtils.qFilterMaterial(view,evt,"004");
                break;
            case "yem_producingarea":
                BillSmallFunctionsUtils.qFilterMaterial(view,evt,"005");
                break;
            case "yem_other":
                BillSmallFunctionsUtils.qFilterMaterial(view,evt,"006");
                break;
            default:break;
        }
    }

    /*
     * 当行添加时, 事件自动添加地区的值
     * */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        // Stays 0 when the customer has no area, so the new rows receive area id 0 in that case.
        Long nameArea = 0L;

        switch (name){
            case "yem_materialentry":
                DynamicObject yem_customer1 = (DynamicObject) model.getValue("yem_customer");//客户
                // With no customer selected, the added rows are left untouched.
                if(null != yem_customer1){
                    DynamicObject yem_area1 = yem_customer1.getDynamicObject("yem_area");
                    if(null != yem_area1) {
                        nameArea = yem_area1.getLong("id");
                    }

                RowDataEntity[] RowDataEntities = e.getRowDataEntities();//获取添加的行
                for (RowDataEntity RowDataEntitie : RowDataEntities) {
                    int rowIndex = RowDataEntitie.getRowIndex();
                    // Only the rows added in this event are written; existing rows are not
                    // touched.
                    model.setValue("yem_daq", nameArea, rowIndex);//设置对应行的地区值
                    }
                }
                break;
            default:break;
        }
    }



    /*
     * 下推时根据付款计划和保证金计算是否可生成运输单并保存
     * */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey=formOperate.getOperateKey();
        // Only the push operation is handled; every other operation passes through unchanged.
        if(!operateKey.equals("push"))return;
        // The flag starts true, and only the checks below can turn it off.
        boolean ispushtransport=true;
        BigDecimal paymentamtsum=BigDecimal.ZERO;
        DynamicObjectCollection yem_paymentplan = this.getModel().getEntryEntity("yem_paymentplan");
        for (int i=0;i<yem_paymentplan.size();i++)
        {
            DynamicObject obj = (DynamicObject) yem_paymentplan.get(i);
            boolean yem_whether = obj.getBoolean("yem_whether");
            // Only plan lines marked yem_whether add their payment amount to the total that the
            // bond amount is checked against.
            if(yem_whether) {
                BigDecimal yem_paymentamt = obj.getBigDecimal("yem_paymentamt");
                paymentamtsum = paymentamtsum.add(yem_paymentamt);
            }
            //清算形式
            DynamicObject yem_clearingform = obj.getDynamicObject("yem_clearingform");
            if(yem_clearingform!=null){
                //付款方式
                String yem_paymentway = yem_clearingform.getString("name");
                // For lines whose clearing form has the letter-of-credit name, a yem_impletteramt
                // below the payment amount blocks transport; for example, payment 100 with 80 sets
                // the flag false.
                if(yem_paymentway.equals("信用证")) {
                    BigDecimal yem_paymentamt = obj.getBigDecimal("yem_paymentamt");
                    BigDecimal yem_impletteramt = obj.getBigDecimal("yem_impletteramt");
                    if((yem_impletteramt.compareTo(yem_paymentamt)<0)) {
                        ispushtransport=false;
                    }
                }
            }
        }
        //保证金
        BigDecimal yemAmtBondbail = (BigDecimal)this.getModel().getValue("yem_amt_bondbail");
        // Example: flagged payments of 300 and 200 sum to 500; a bond of 400 sets the flag false,
        // while 500 or more leaves the flag as the credit checks set it.
        if (yemAmtBondbail.compareTo(paymentamtsum)<0){
            ispushtransport=false;
        }
        this.getModel().setValue("yem_ispushtransport",ispushtransport);

        DynamicObject data = this.getModel().getDataEntity(true);
        // The bill is saved here, before the push runs, so the computed flag is stored with the
        // bill.
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

}
