/*
 * Drives a sales-order bill form by reacting to field edits, row inserts, toolbar clicks, lookups
 * and a modal dialog's return, keeping row prices, flags and header values in step with master
 * data. Field changes arrive in propertyChanged, whose switch lets several cases fall through, so
 * one edit can clear row fields, re-read guide prices and recheck quantity limits in turn. The
 * guide-price lookup in guideFloor is shared by directionPrice, which covers all rows and also
 * runs on every data bind, and guideFloorPrice, which covers one row. The dialog opened by
 * yemCaldd returns through closedCallBack to putAttachmentData, which stores attachments, adds
 * detail rows and saves the bill. Close and reopen (yemHentity and yemFhdentity) each set
 * closestatus, flip which toolbar buttons are enabled and save at once, and afterBindData
 * re-applies them from the stored status.
 */
package com.prilemex.wm.dt.formplugin.form;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.prilemex.wm.utils.AttachmentTypeUtils;
import com.prilemex.wm.utils.BillSmallFunctionsUtils;
import com.prilemex.wm.utils.PricingColourChangeUtil;
import com.prilemex.wm.utils.TwoOpenCommFuncUtil;
import com.prilemex.wm.utils.YEM;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.fi.cas.helper.OperateServiceHelper;

/**
 * 销售订单单据插件
 */
public class SaloutBillFormFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these toolbar keys are delivered to itemClick, and the BasedataEdit
        // registrations that follow send lookups on six entry fields to beforeF7Select, which
        // narrows each list by the row's material.
        this.addItemClickListeners("yem_caldd");
        this.addItemClickListeners("yem_hentity");
        this.addItemClickListeners("yem_fhdentity");
        this.addItemClickListeners("save");
        ((BasedataEdit) this.getControl("yem_contractname")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_materialspec")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_invoicename")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_texture")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_producingarea")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_other")).addBeforeF7SelectListener(this);

    }

    /**
     * before 面板中的按钮点击事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_save":
                break;

            default:
                break;
        }

    }

    /**
     * 面板中的按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IDataModel model = this.getModel();
        // The handlers for yem_hentity and yem_fhdentity receive this in-memory entity and persist
        // it through SaveServiceHelper right after changing closestatus.
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "yem_caldd":
                yemCaldd();
                break;
            case "yem_hentity":
                yemHentity(dataEntity);
                break;
            case "yem_fhdentity":
                yemFhdentity(dataEntity);
                break;

            default:
                break;
        }

    }

    /**
     * beforeDoOperation 面板中的按钮事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((FormOperate) e.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
        IFormView view = this.getView();
    }

    /**
     * 生成对单
     */
    public void yemCaldd() {

        IDataModel model = this.getModel();
        String billstatus = (String) model.getValue("billstatus");
        // Status "D" is treated as a voided bill, so only a tip is shown and the dialog is not
        // opened.
        if ("D".equals(billstatus)) {
            this.getView().showTipNotification("销售订单已作废！");
            return;
        }

        DynamicObject dataEntity2 = (DynamicObject) model.getDataEntity(true);
        IFormView view = this.getView();
        Map<String, Object> map = new HashMap<String, Object>();
        String yemSeason = (String) this.getModel().getValue("yem_season");
        Boolean yemIsmotcheck = (Boolean) this.getModel().getValue("yem_ismotcheck");
        // The dialog opens modally in add-new mode and receives the header's yem_season and
        // yem_ismotcheck values as custom parameters; whatever it returns comes back as the map
        // that putAttachmentData reads.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        map.put("yem_season", yemSeason);
        map.put("yem_ismotcheck", yemIsmotcheck);
        parameter.setCustomParams(map);
        parameter.setFormId("yem_dt_salorders");
        // The action id set here is the key that closedCallBack compares against, so changing one
        // without the other stops the returned data from being processed.
        parameter.setCloseCallBack(new CloseCallBack(this, "tpv_es_contractresign"));
        view.showForm(parameter);

    }

    /**
     * 附件回调函数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Only the dialog opened by yemCaldd uses this action id; its return data is cast to a map
        // unchecked, and if it is null, putAttachmentData only refreshes the page.
        if ("tpv_es_contractresign".equals(actionId)) {
            // 1:上传附件获取附件返回值
            this.putAttachmentData((Map<String, Object>) returnData, model, view);
        }

    }

    /**
     * Processes the dialog's result: files under "attach" are moved from the temporary cache into
     * attachment storage and bound to this bill's "attachmentpanel", and each entry under "list"
     * becomes a new yem_attachmentdetail row. Season, yem_ismotcheck and closestatus "D" are then
     * written, and the bill is saved and refreshed. The first refresh runs before the data entity
     * is read, so the edits apply to the reloaded bill. Whenever the map is non-null it must carry
     * a "list" entry, because that entry is iterated directly.
     */
    public void putAttachmentData(Map<String, Object> attachInfor, IDataModel modal, IFormView view) {
        String entityId = view.getEntityId();// 实体ID
        view.invokeOperation("refresh");// 刷新当前页面
        if (attachInfor != null) {
            // 2:获得附件返回数据的list
            List<Map<String, Object>> retData = (List<Map<String, Object>>) attachInfor.get("attach");
            DynamicObject dataEntity = (DynamicObject) modal.getDataEntity();
            if (retData != null && !retData.isEmpty()) {
                // Each attachment map is rewritten in place: its temporary url becomes the stored
                // file path, and creator and modifytime (epoch milliseconds) are added before the
                // whole list goes to AttachmentServiceHelper.upload.
                for (Map<String, Object> map : retData) {
                    String url = (String) map.get("url");
                    String name = (String) map.get("name");
                    url = uploadTempfile(url, name);
                    map.put("url", url);
                    map.put("creator", UserServiceHelper.getCurrentUserId());// 用户登录ID
                    map.put("modifytime", new Date().getTime());// 修改日期
                }
                // 3:将附件上传数据绘制至后台实体附件中
                AttachmentServiceHelper.upload(entityId, dataEntity.getPkValue(), "attachmentpanel", retData);

            }
            //获取附件上传的信息数据
            List<Map<String, String>> list = (List<Map<String, String>>) attachInfor.get("list");
            // Each returned entry adds exactly one detail row; attname and atttype go into that
            // row, and TwoOpenCommFuncUtil then fills the row's content field from its index.
            for (Map<String, String> retDatum : list) {
                String yem_attachmentname = (String) retDatum.get("attname");
                String yemAttachmenttype = (String) retDatum.get("atttype");
                int newEntryRow = this.getView().getModel().createNewEntryRow("yem_attachmentdetail");
                this.getView().getModel().setValue("yem_attachmentname",yem_attachmentname,newEntryRow);//附件名称
                this.getView().getModel().setValue("yem_attachmenttype",yemAttachmenttype,newEntryRow);//附件类型
                //根据附件类型设置附件内容
                TwoOpenCommFuncUtil.setAttachmentType(this,"yem_attachmentcon",newEntryRow);
            }
            // The values the dialog sends back overwrite the header fields, so a change made in
            // the dialog replaces the value the bill had when the dialog was opened.
            modal.setValue("yem_season", attachInfor.get("yem_season"));
            modal.setValue("yem_ismotcheck", attachInfor.get("yem_ismotcheck"));
            // These values are set before the save so that they are part of the persisted entity;
            // the later refresh reloads the page so the attachment panel shows the uploaded files.
            modal.setValue("closestatus", "D");
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            view.invokeOperation("refresh");// 刷新页面中的附件当前页面
        }
    }

    /**
     * 把临时文件缓存中的附件上传到附件文件服务，返回上传后的路径
     */
    public static String uploadTempfile(String url, String name) {
        // A null result is only possible if the upload call is never reached; on success the
        // stored path is returned from inside the try block.
        String previewURL = null;
        TempFileCache tmpFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The stream is read from the platform temp-file cache using the url the dialog returned;
        // the finally block closes it whether or not the upload succeeds, and an IOException on
        // close is swallowed so it cannot replace the upload's own result or exception.
        InputStream inputStream = tmpFileCache.getInputStream(url);
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            RequestContext requestContext = RequestContext.get();
            // A random UUID with its hyphens removed (32 hex characters) keeps each stored path
            // distinct even when two files share a name; the current request's tenant and account
            // ids are passed to FileNameUtils along with it.
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, name);
            FileItem fileItem = new FileItem(name, pathParam, inputStream);
            // The path returned by the file service is the value that callers store as the
            // attachment url.
            previewURL = fileService.upload(fileItem);
            return previewURL;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so for a batch change the row index is
        // that of the first changed row.
        ChangeData changeData = e.getChangeSet()[0];
        int index = changeData.getRowIndex();
        // Several cases below have no break and fall through. A material change clears the row's
        // dependent fields, re-reads that row's guide price and rechecks quantity limits. A change
        // to yem_materialspec, yem_texture or yem_producingarea starts at the guide-price step. A
        // unit change only rechecks limits.
        switch (name) {
            case "yem_tradeproperty"://导价
                this.directionPrice(name);
                break;
            case "yem_contractno"://合同号
                this.contractno();
                break;
            case "material":
               this.material(index);
            case "yem_materialspec"://规格
            case "yem_texture"://材质
            case "yem_producingarea"://产地
                this.guideFloorPrice(index);
            case "unit":
                this.setcsum(name);
                break;
            case "yem_much"://数量
                BillSmallFunctionsUtils.setQtyAmtByMuch(model, "yem_much");
                break;
            case "yem_deliverpatterns"://发货模式
                FieldEdit daytype = (FieldEdit) (Object) this.getView().getControl("yem_muchplace");
                // The delivery method named "自提" is loaded by name on every change, and its
                // primary key is compared with each selected pattern below.
                DynamicObject deliverymethod = BusinessDataServiceHelper.loadSingle("yem_bd_deliverymethod", "", new QFilter[]{new QFilter("name", "=", "自提")});
                Long pkValue = (Long)deliverymethod.getPkValue();
                // 发货模式为自提时，yem_muchplace 不必填并清空
                DynamicObjectCollection deliverpatterns = (DynamicObjectCollection) this.getModel().getValue("yem_deliverpatterns");
                // With no pattern selected, yem_muchplace becomes required. With several selected,
                // any match clears yem_muchplace, but the required state ends as set by the last
                // non-null entry. Example: selecting "自提" and then another method clears the
                // value, and the second entry makes the field required again.
                if (deliverpatterns.size() == 0) {
                    daytype.setMustInput(true);
                }
                for (DynamicObject deliverpattern : deliverpatterns) {
                    if (deliverpattern != null) {
                        Long id = (Long)deliverpattern.get("fbasedataid.id");
                        if (id.equals(pkValue)) {
                            daytype.setMustInput(false);
                            this.getModel().setValue("yem_muchplace", null);
                        } else {
                            daytype.setMustInput(true);
                        }
                    }
                }
                break;
            // A change to yem_percentage, qty, priceandtax or yem_direction recomputes the payment
            // amount and the quantity flag, then falls through into the yem_ordertype checks, so
            // those order-type rules are re-run on every price or quantity edit.
            case "yem_percentage"://付款比例
            case "qty"://数量
            case "priceandtax"://含税单价
            case "yem_direction"://导价
                this.paymentBaseamt(name);
                this.setcsum(name);
            case "yem_ordertype"://订单类型
                String srcbillentity = (String) this.getModel().getValue("srcbillentity");//源单类型
                String yem_ordertype = (String) this.getModel().getValue("yem_ordertype");
                DynamicObject pmPurorderbill;
                // Order type "G" must come from a purchase order of type "G". If the linked
                // pm_purorderbill has type "G", yem_manualreview becomes true. Any other type on
                // the linked order shows an error and clears yem_ordertype. An empty or different
                // source type also shows the error, clears the type and sets yem_manualreview to
                // false. If the linked order cannot be loaded, nothing changes.
                if ("G".equals(yem_ordertype)){
                    Object pm_purorderbill = this.getModel().getValue("srcbillid");
                    if ("pm_purorderbill".equals(srcbillentity)){
                        pmPurorderbill = (DynamicObject)BusinessDataServiceHelper.loadSingle(pm_purorderbill,"pm_purorderbill");

                        if (pmPurorderbill == null){

                        }else {
                            String yemOrdertype = (String) pmPurorderbill.getString("yem_ordertype");
                            if (!"G".equals(yemOrdertype)){
                                this.getView().showErrorNotification("搬货类型的销售订单必须通过搬货类型采购订单关联生成！");
                                this.getModel().setValue("yem_ordertype",null);
                            }else {
                                this.getModel().setValue("yem_manualreview",true);
                            }
                        }
                    }else if ("".equals(srcbillentity)){
                        if ("G".equals(yem_ordertype)){
                            this.getView().showErrorNotification("搬货类型的销售订单必须通过搬货类型采购订单关联生成！");
                            this.getModel().setValue("yem_ordertype",null);
                            this.getModel().setValue("yem_manualreview",false);
                        }
                    }else {
                        this.getView().showErrorNotification("搬货类型的销售订单必须通过搬货类型采购订单关联生成！");
                        this.getModel().setValue("yem_ordertype",null);
                        this.getModel().setValue("yem_manualreview",false);
                    }
                }
                // For order types "I" and "J", every row that has a unit writes yem_manualreview,
                // so the value left is the one from the last such row. It is false only when that
                // row's unit number is "kg", its qty is at most 100000 and its priceandtax is not
                // below yem_direction. Example: 500 kg at 4100 with a direction of 4000 gives
                // false; at 3900 it gives true.
                if ("I".equals(yem_ordertype) || "J".equals(yem_ordertype)){
                    DynamicObject dynamicObject;
                    BigDecimal qty;
                    BigDecimal priceandtax;
                    BigDecimal yemDirection;
                    DynamicObject unit;
                    DynamicObjectCollection entryEntity1 =(DynamicObjectCollection) this.getModel().getEntryEntity("billentry");
                    for (Iterator iterator = entryEntity1.iterator(); iterator.hasNext();) {
                        dynamicObject = (DynamicObject) iterator.next();
                        BigDecimal kg = new BigDecimal(100000);
                        qty = (BigDecimal) dynamicObject.getBigDecimal("qty");//数量
                        priceandtax = (BigDecimal) dynamicObject.getBigDecimal("priceandtax");//含税单价
                        yemDirection = (BigDecimal) dynamicObject.getBigDecimal("yem_direction");//导价
                        unit = (DynamicObject)dynamicObject.getDynamicObject("unit");
                        if (null != unit) {
                            String number = (String)unit.get("number");
                            if(number.equals("kg") && qty.compareTo(kg)<=0 && priceandtax.compareTo(yemDirection)>=0){
                                this.getModel().setValue("yem_manualreview", false);
                            }else {
                                this.getModel().setValue("yem_manualreview", true);
                            }
                        }
                    }
                }
                break;
            case "yem_customer":
                this.setDaq();
                break;
            case "yem_combo"://销售政策
                this.djclName(index);
                break;
            case "yem_attachmenttype"://附件类型
                // After AttachmentTypeUtils updates the sign state for this entity, only
                // yem_singstate is redrawn in the view.
                IFormView view = this.getView();
                String numbr = this.getView().getEntityId();
                AttachmentTypeUtils attachmentTypeUtils = new AttachmentTypeUtils();
                attachmentTypeUtils.SignStateUpdate(numbr,view);
                this.getView().updateView("yem_singstate");
                break;
        }
    }

    /**
     * Clears yem_contractname, yem_invoicename, yem_materialspec, yem_texture, yem_producingarea
     * and yem_other on the given row, so that values chosen for the previous material cannot
     * remain. beforeF7Select filters the lookups on these same fields by material.
     */
    private void material(int index) {
        DynamicObjectCollection billentry = (DynamicObjectCollection) this.getModel().getEntryEntity("billentry");
        this.getModel().setValue("yem_contractname",null,index);
        this.getModel().setValue("yem_invoicename",null,index);
        this.getModel().setValue("yem_materialspec",null,index);
        this.getModel().setValue("yem_texture",null,index);
        this.getModel().setValue("yem_producingarea",null,index);
        this.getModel().setValue("yem_other",null,index);
    }

    /**
     * 付款基础金额计算
     */
    private void paymentBaseamt(String name) {
        // The order total is the sum of qty × priceandtax over all billentry rows. It is divided
        // by 100, multiplied by yem_percentage of the current yem_sealmethod row, and written to
        // both yem_paymentamt and yem_paymentbaseamt of that row. Example: rows of 10 × 50 and 2 ×
        // 250 give 1000, so a 30 percent row gets 300. Other payment rows keep their amounts.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("yem_sealmethod");
        DynamicObject dynamicObject;
        DynamicObjectCollection entryEntity1 =(DynamicObjectCollection) this.getModel().getEntryEntity("billentry");
        BigDecimal qty;
        BigDecimal priceandtax;
        BigDecimal totalamount = BigDecimal.ZERO;
        for (Iterator iterator = entryEntity1.iterator(); iterator.hasNext();) {
            dynamicObject = (DynamicObject) iterator.next();

            qty = dynamicObject.getBigDecimal("qty");
            priceandtax = (BigDecimal) dynamicObject.getBigDecimal("priceandtax");
            totalamount = totalamount.add(qty.multiply(priceandtax));
        }
        DynamicObjectCollection billentrys =(DynamicObjectCollection) this.getModel().getEntryEntity("yem_sealmethod");

        // With no payment rows there is nothing to write, and the total computed above is
        // discarded.
        if (billentrys.size() == 0){
            return;
        }
        int index = this.getModel().getEntryCurrentRowIndex("yem_sealmethod");

        // A negative index means no payment row is current, and then nothing is written.
        if (index >= 0) {
            // Division by 100 always ends in a finite decimal, so BigDecimal.divide without a
            // scale or rounding mode cannot throw here.
            BigDecimal totalamounts = totalamount.divide(new BigDecimal(100));
            BigDecimal yemPercentage = ((DynamicObject) entryEntity.get(index)).getBigDecimal("yem_percentage");
            BigDecimal subtract = totalamounts.multiply(yemPercentage);
            this.getModel().setValue("yem_paymentamt", subtract, index);
            this.getModel().setValue("yem_paymentbaseamt", subtract, index);
        }

    }

    /**
     * afterDoOperation 面板中的按钮事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 根据销售政策设置必录
     */
    public void djclName(int index) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection billentrys =(DynamicObjectCollection) this.getModel().getEntryEntity("billentry");
        // An empty billentry is skipped; otherwise the required-input handling goes to
        // PricingColourChangeUtil, which receives the row index and the yem_specialoffer,
        // yem_policyname and billentry keys.
        if (billentrys.size() == 0){
            return;
        }
        PricingColourChangeUtil.setMustEntering(index, model, view, "yem_specialoffer", "yem_policyname", "billentry");

    }

    /**
     * 设置地区
     */
    public void setDaq() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
        DynamicObject customer = (DynamicObject) this.getModel().getValue("yem_customer");
        // Every billentry row gets the customer's yem_area, so rows that were filled under an
        // earlier customer are overwritten too; with no customer, every row's yem_daq is cleared.
        if (customer != null) {
            DynamicObject area = (DynamicObject) customer.getDynamicObject("yem_area");
            DynamicObjectCollection billentrys = (DynamicObjectCollection) this.getModel().getEntryEntity("billentry");
            if (billentrys.size() != 0) {
                for (int i = 0; i < billentrys.size(); i++) {
                    this.getModel().setValue("yem_daq", area, i);
                }
            }
        } else {
            DynamicObjectCollection billentrys = (DynamicObjectCollection) this.getModel().getEntryEntity("billentry");
            if (billentrys.size() != 0) {
                for (int i = 0; i < billentrys.size(); i++) {
                    this.getModel().setValue("yem_daq", null, i);
                }
            }
        }

    }

    /**
     * 行插入监听事件
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        // Any new billentry row triggers setDaq, which rewrites yem_daq on all rows, not just the
        // new one, so the new row starts with the current customer's area.
        switch (name) {
            case "billentry":
                this.setDaq();
                break;
        }
    }
    /**
     * 超量标识
     */
    public void setcsum(String name) {
        // Walks the billentry rows and, for each row that has both material and unit, loads the
        // yem_bd_controlqty records for that pair sorted by yem_singleqty, then compares qty
        // against the first one. Rows missing either value leave yem_csum as it is.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
        DynamicObject material;
        DynamicObject baseunit;
        for (DynamicObject billentry : billentrys) {
            material = (DynamicObject)billentry.getDynamicObject("material");
            baseunit = (DynamicObject)billentry.getDynamicObject("unit");
            if (material != null && baseunit != null) {
                DynamicObject[] controlqtys = BusinessDataServiceHelper.load("yem_bd_controlqty", "yem_singleqty,yem_unit", new QFilter[]{new QFilter("yem_materiel.id", "=", material.getPkValue()), new QFilter("yem_unit.id", "=", baseunit.getPkValue())}, "yem_singleqty");
                if (controlqtys.length != 0) {
                    BigDecimal singleqty = ((DynamicObject)controlqtys[0]).getBigDecimal("yem_singleqty");
                    BigDecimal qty = (BigDecimal)billentry.getBigDecimal("qty");
                    // The first row whose qty exceeds its limit sets yem_csum to true and ends the
                    // scan, so later rows cannot reset it. A row within its limit, or with no
                    // limit record, sets false, which a later row may still turn true. Example: a
                    // limit of 100 with qty 120 gives true; qty 100 gives false.
                    if (singleqty.compareTo(qty) < 0) {
                        this.getModel().setValue("yem_csum", true);
                        return;
                    }
                    this.getModel().setValue("yem_csum", false);
                }
                this.getModel().setValue("yem_csum", false);
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object obj = e.getSource();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BillShowParameter bsp = (BillShowParameter)this.getView().getFormShowParameter();
        // Guide and floor prices are re-read for every row each time data is bound, using the
        // current yem_tradeproperty.
        this.directionPrice("");

        String closestatus = (String)this.getModel().getValue("closestatus");
        String billstatus = (String)this.getModel().getValue("billstatus");
        // A bill in status "A" is left as it is. Otherwise closestatus "C" re-applies the closed
        // toolbar state and "A" the open state. Both handlers save the bill, so opening such a
        // bill writes it back each time.
        if ("C".equals(closestatus) && !"A".equals(billstatus)) {
            this.yemHentity(dataEntity);
        } else if ("A".equals(closestatus) && !"A".equals(billstatus)) {
            this.yemFhdentity(dataEntity);
        }

    }

    /**
     * 关闭状态设为C，禁用下推及版本相关按钮并保存
     */
    public void yemHentity(DynamicObject dataEntity) {
        this.getModel().setValue("closestatus", "C");
        // The close and reopen buttons are toggled as a pair, so only one of them is enabled at a
        // time, and the push and version buttons are disabled while the bill is closed. The save
        // persists the entity passed in, which must be the model's data entity for the new
        // closestatus to be included.
        this.getView().setEnable(false, new String[]{"bar_push", "yem_newversion", "yem_effectchange", "yem_versionhistory", "yem_hentity"});
        this.getView().setEnable(true, new String[]{"yem_fhdentity"});
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }

    /**
     * 关闭状态设为A，启用下推及版本相关按钮并保存
     */
    public void yemFhdentity(DynamicObject dataEntity) {
        this.getModel().setValue("closestatus", "A");
        // Mirrors yemHentity: push, version and close are enabled again, reopen is disabled, and
        // the entity is saved with closestatus "A".
        this.getView().setEnable(true, new String[]{"bar_push", "yem_newversion", "yem_effectchange", "yem_versionhistory", "yem_hentity"});
        this.getView().setEnable(false, new String[]{"yem_fhdentity"});
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }

    /**
     * 供应商银行及账户名称
     */
    private void supplierLabel() {

        DynamicObject yemSupplier = (DynamicObject) this.getModel().getValue("yem_supplier");
        if (yemSupplier != null) {
            DynamicObject supplierBank2 = BusinessDataServiceHelper.loadSingle(yemSupplier.getPkValue(), "bd_supplier");
            // Only the first bank row of the supplier record is used: its bank name goes to
            // yem_supplierbank when a bank is set, and the simplified-Chinese value of accountname
            // goes to yem_supplieracct.
            DynamicObjectCollection billentry = (DynamicObjectCollection) supplierBank2.getDynamicObjectCollection("entry_bank");
            if (billentry.size() != 0) {
                DynamicObject bank = ((DynamicObject) billentry.get(0)).getDynamicObject("bank");
                ILocaleString accountname = (ILocaleString) ((DynamicObject) billentry.get(0)).getLocaleString("accountname");
                if (bank != null) {
                    String name = (String) bank.getString("name");
                    this.getModel().setValue("yem_supplierbank", name);
                }
                String localeValueZhCn = (String) accountname.getLocaleValue_zh_CN();
                this.getModel().setValue("yem_supplieracct", localeValueZhCn);
            }

        }

    }

    /**
     * 获取导价
     */
    public void directionPrice(String name) {

        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity();
        DynamicObject yemTradeproperty = dataEntity.getDynamicObject("yem_tradeproperty");
        // With no yem_tradeproperty nothing changes; otherwise guideFloor runs for each billentry
        // row with the trade property's number, which chooses the guide-price trade type.
        if (yemTradeproperty != null) {
            String number = (String) yemTradeproperty.getString("number");
            DynamicObjectCollection billentrys = (DynamicObjectCollection) this.getModel().getEntryEntity("billentry");
            for (int i = 0; i < billentrys.size(); i++) {
                this.guideFloor(billentrys, i, number);
            }
        }

    }

    /**
     * 物料批号 批号 批次号
     */
    public void contractno() {

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String name = dataEntity.getDataEntityType().getName();
        DynamicObject yemassistantdata = null;
        Object yemAssistantdata = this.getModel().getValue("yem_assistantdata");
        // yem_assistantdata may hold either a primary key (Long) or an already loaded object; a
        // Long is loaded from bos_assistantdata_detail, so both cases end as a DynamicObject or
        // null.
        if (yemAssistantdata instanceof Long) {
            DynamicObject dynamicObject = (DynamicObject) BusinessDataServiceHelper.loadSingle(yemAssistantdata, "bos_assistantdata_detail");
            yemassistantdata = dynamicObject;
        } else {
            DynamicObject yemAssistantdata1 = (DynamicObject) yemAssistantdata;
            yemassistantdata = yemAssistantdata1;
        }
        String contractno = dataEntity.getString("yem_contractno");
        // The "Lotnumber" group is looked up by number up front and used only when a new record is
        // created below.
        DynamicObject bos_assistantdatagroup = BusinessDataServiceHelper.loadSingle("bos_assistantdatagroup", "id", new QFilter[]{new QFilter("number", "=", "Lotnumber")});
        if (yemassistantdata != null) {
            String number = (String) yemassistantdata.getString("number");
            List<QFilter> qfter = new ArrayList<QFilter>();
            qfter.add(new QFilter("number", "=", number));
            // The record is looked up again by number. The contract number is written only when it
            // is not empty, but a record that is found is saved either way.
            DynamicObject assistantdata = (DynamicObject) BusinessDataServiceHelper.loadSingle("bos_assistantdata_detail", (QFilter[]) qfter.toArray(new QFilter[qfter.size()]));
            if (assistantdata != null && !"".equals(contractno)) {
                assistantdata.set("yem_contractno", contractno);
            }

            if (assistantdata != null) {
                SaveServiceHelper.save(new DynamicObject[]{assistantdata});
            }
        } else {
            // Without a linked record, a new one is created only when billstatus is "C" and
            // yem_contractno is not empty. It takes the bill number as both yem_contract and name,
            // the batch type YEM gives for this entity name, and the bill's id, contract number
            // and org.
            if ("C".equals(dataEntity.getString("billstatus"))) {
                DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_assistantdata_detail");
                if (StringUtils.isNotEmpty(dataEntity.getString("yem_contractno"))) {
                    newDynamicObject.set("yem_contract", dataEntity.getString("billno"));
                    newDynamicObject.set("yem_batchtype", YEM.getBatchType(name));
                    newDynamicObject.set("yem_billid", dataEntity.getLong("id"));
                    newDynamicObject.set("yem_contractno", dataEntity.getString("yem_contractno"));
                    newDynamicObject.set("group", bos_assistantdatagroup);
                    newDynamicObject.set("name", dataEntity.getString("billno"));
                    newDynamicObject.set("createorg", (DynamicObject) dataEntity.getDynamicObject("org"));
                    newDynamicObject.set("enable", "1");
                    newDynamicObject.set("status", "C");
                    newDynamicObject.set("ctrlstrategy", "5");
                    // The record goes through the "save" operation, and its primary key is then
                    // read from the object and written into the bill's yem_assistantdata; the bill
                    // is saved afterwards so the link is kept.
                    OperateServiceHelper.execOperate("save", "bos_assistantdata_detail", new DynamicObject[]{newDynamicObject}, OperateOption.create());
                    dataEntity.set("yem_assistantdata", newDynamicObject.getPkValue());
                    SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                }

                // The yem_assistantdata field is redrawn whenever billstatus is "C", even when no
                // record was created.
                this.getView().updateView("yem_assistantdata");
            }

        }
    }

    public void guideFloor(DynamicObjectCollection billentrys, int i, String number) {

        BigDecimal priceandtax = (BigDecimal) ((DynamicObject) billentrys.get(i)).getBigDecimal("priceandtax");
        DynamicObject materialPk = (DynamicObject) ((DynamicObject) billentrys.get(i)).getDynamicObject("material");
        DynamicObject yemMaterialspecPk = (DynamicObject) ((DynamicObject) billentrys.get(i)).getDynamicObject("yem_materialspec");
        DynamicObject yemTexturePk = (DynamicObject) ((DynamicObject) billentrys.get(i)).getDynamicObject("yem_texture");
        DynamicObject yemProducingareaPk = (DynamicObject) ((DynamicObject) billentrys.get(i)).getDynamicObject("yem_producingarea");
        // A missing dimension is held as 0L, so it compares equal to a missing dimension on the
        // guide-price rows below.
        Long yemProductnamePks = 0L;
        Long yemSpecificationsPks = 0L;
        Long yemQualityPks = 0L;
        Long yemProducerPks = 0L;
        if (materialPk != null) {
            yemProductnamePks = (Long) materialPk.getPkValue();
        }

        if (yemMaterialspecPk != null) {
            yemSpecificationsPks = (Long) yemMaterialspecPk.getPkValue();
        }

        if (yemTexturePk != null) {
            yemQualityPks = (Long) yemTexturePk.getPkValue();
        }

        if (yemProducingareaPk != null) {
            yemProducerPks = (Long) yemProducingareaPk.getPkValue();
        }

        // The query requires enable "1" and adds one condition for each dimension present on the
        // row; a dimension left empty on the row is not filtered on.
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
        // Trade property number "004" selects guide prices with yem_tradetype "A"; every other
        // number selects "B".
        if ("004".equals(number)) {
            qFilter.and(new QFilter("yem_tradetype", "=", "A"));
            cmGuideprice = BusinessDataServiceHelper.load("yem_cm_guideprice", "yem_cm_guideprice_sp.yem_bottomprice,yem_cm_guideprice_sp.yem_productname,yem_cm_guideprice_sp,yem_bottomprice,yem_producer,yem_quality,yem_specifications,yem_tradetype,yem_floorprice,yem_guideprice,yem_price,yem_bottomprice,yem_productname,yem_datetime", new QFilter[]{qFilter}, "yem_datetime");
        } else {
            qFilter.and(new QFilter("yem_tradetype", "=", "B"));
            cmGuideprice = BusinessDataServiceHelper.load("yem_cm_guideprice", "yem_cm_guideprice_sp.yem_bottomprice,yem_cm_guideprice_sp.yem_productname,yem_cm_guideprice_sp,yem_bottomprice,yem_producer,yem_quality,yem_specifications,yem_tradetype,yem_floorprice,yem_guideprice,yem_price,yem_bottomprice,yem_productname,yem_datetime", new QFilter[]{qFilter}, "yem_datetime");
        }

        // With no matching guide price, the row's yem_floor, yem_direction and priceandtax are
        // left unchanged.
        if (cmGuideprice.length == 0) {
            return;
        }

        // Results are sorted by yem_datetime, so the last element is the most recent guide price,
        // and only its price rows are scanned.
        DynamicObjectCollection yemCmGuidepriceSp = cmGuideprice[cmGuideprice.length - 1].getDynamicObjectCollection("yem_cm_guideprice_sp");

        for (int j = 0; j < yemCmGuidepriceSp.size(); ++j) {
            DynamicObject yemProductname = (DynamicObject) ((DynamicObject) yemCmGuidepriceSp.get(j)).getDynamicObject("yem_productname");
            DynamicObject yemSpecifications = (DynamicObject) ((DynamicObject) yemCmGuidepriceSp.get(j)).getDynamicObject("yem_specifications");
            DynamicObject yemQuality = (DynamicObject) ((DynamicObject) yemCmGuidepriceSp.get(j)).getDynamicObject("yem_quality");
            DynamicObject yemProducer = (DynamicObject) ((DynamicObject) yemCmGuidepriceSp.get(j)).getDynamicObject("yem_producer");
            Long yemProductnamePk = 0L;
            Long yemSpecificationsPk = 0L;
            Long yemQualityPk = 0L;
            Long yemProducerPk = 0L;
            if (yemProductname != null) {
                yemProductnamePk = (Long) yemProductname.getPkValue();
            }

            if (yemSpecifications != null) {
                yemSpecificationsPk = (Long) yemSpecifications.getPkValue();
            }

            if (yemQuality != null) {
                yemQualityPk = (Long) yemQuality.getPkValue();
            }

            if (yemProducer != null) {
                yemProducerPk = (Long) yemProducer.getPkValue();
            }

            // A price row matches only when all four dimensions agree, where empty on both sides
            // counts as agreement. Example: a bill row with material 11, texture 22 and no spec or
            // origin matches only a price row with 11, 0, 22 and 0.
            if (yemProductnamePks.equals(yemProductnamePk) && yemSpecificationsPks.equals(yemSpecificationsPk) && yemQualityPks.equals(yemQualityPk) && yemProducerPks.equals(yemProducerPk)) {
                BigDecimal yemFloorprice = (BigDecimal) ((DynamicObject) yemCmGuidepriceSp.get(j)).getBigDecimal("yem_bottomprice");
                this.getModel().setValue("yem_floor", yemFloorprice, i);
                BigDecimal yemGuideprice = (BigDecimal) ((DynamicObject) yemCmGuidepriceSp.get(j)).getBigDecimal("yem_price");
                this.getModel().setValue("yem_direction", yemGuideprice, i);
                // priceandtax is filled from the guide price only while it is zero, so a price the
                // user already entered is kept.
                if (priceandtax.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue("priceandtax", yemGuideprice, i);
                }
                // 已匹配，后续行不再覆盖
                break;
            } else {
                // A price row that does not match clears yem_floor and yem_direction. If no row
                // matches, both end empty; a match found later writes them again before the break.
                this.getModel().setValue("yem_floor", (Object) null, i);
                this.getModel().setValue("yem_direction", (Object) null, i);
            }
        }

    }

    /**
     * 引入底价
     */
    public void guideFloorPrice(int rowno) {
        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity();
        DynamicObjectCollection billentrys = (DynamicObjectCollection) this.getModel().getEntryEntity("billentry");
        int rowCount = billentrys.getRowCount();
        DynamicObject yemTradeproperty = dataEntity.getDynamicObject("yem_tradeproperty");
        // Only the given row is refreshed, and only when yem_tradeproperty is set; the number
        // passed chooses the trade type inside guideFloor.
        if (yemTradeproperty != null) {
            String number = (String) yemTradeproperty.getString("number");
            this.guideFloor(billentrys, rowno, number);
        }

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        IFormView view = this.getView();
        // Each of the six fields passes its own code and the "material" field key to
        // BillSmallFunctionsUtils.qFilterMaterial, together with the event, so that the lookup
        // list can be restricted before it opens.
        switch (name) {
            case "yem_contractname":
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "001", "material");
                break;
            case "yem_materialspec":
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "003", "material");
                break;
            case "yem_invoicename":
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "002", "material");
                break;
            case "yem_texture":
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "004", "material");
                break;
            case "yem_producingarea":
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "005", "material");
                break;
            case "yem_other":
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "006", "material");
                break;
        }

    }
}
