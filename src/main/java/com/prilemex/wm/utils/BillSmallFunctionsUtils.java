/*
 * Small shared pieces for bill form and operation plugins. One copies a single quantity value into
 * four min/max fields. Two build the list and tree filters of a material F7 lookup from a group
 * number and the row's current material. Two register a submit-time validator that warns when the
 * chosen customer or supplier is marked grey on its merchant-apply bill. The validators load the
 * base-data record first, then search merchant-apply bills by name, group and creating org, and
 * only warn; they never add an error.
 */
package com.prilemex.wm.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillSmallFunctionsUtils {

     //最大最小数量金额设置
    public static  void setQtyAmtByMuch(IDataModel model,String key){
        BigDecimal maxQtyLess = BigDecimal.ZERO;//最小数量
        BigDecimal maxQtyMuch = BigDecimal.ZERO;//最大数量
        BigDecimal maxAmtLess = BigDecimal.ZERO;//最小金额
        BigDecimal maxAmtMuch = BigDecimal.ZERO;//最大金额
        // The value at key is written unchanged into all four fields, so the zero initial values
        // never reach the model. A null value is written as null.
        BigDecimal much = (BigDecimal) model.getValue(key);

        maxQtyLess = much;

        maxQtyMuch = much;

        maxAmtLess = much;

        maxAmtMuch = much;

        model.setValue("yem_qtyless",maxQtyLess);
        model.setValue("yem_qtymuch",maxQtyMuch);
        model.setValue("yem_amtless",maxAmtLess);
        model.setValue("yem_amtmuch",maxAmtMuch);

    }

    //物料过滤
    public static void  qFilterMaterial(IFormView view,BeforeF7SelectEvent evt,String key){
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>();
        // Builds group.number = key AND enable = 1, then narrows further by the row's yem_material
        // when that row has one set.
        QFilter qFilter = new QFilter("group.number", "=", key).and(new QFilter("enable", "=", "1"));
        int row = evt.getRow();
        DynamicObject tpv_material = (DynamicObject)view.getModel().getValue("yem_material",row);
        if (tpv_material != null){
            qFilter =qFilter.and(new QFilter("yem_material", "=", tpv_material.getPkValue()));
        }

        // The OR is applied after all ANDs, so rows numbered "-" stay selectable whatever the
        // group, status or material.
        qFilter = qFilter.or(new QFilter("number", "=", "-"));
        qFilters.add(qFilter);
        showParameter.getListFilterParameter().setQFilters(qFilters);
        // Also limits the lookup's tree to the node whose number equals key.
        showParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "=", key));
    }
    //物料过滤
    public static void  qFilterMaterial(IFormView view,BeforeF7SelectEvent evt,String key,String filter){
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>();
        QFilter qFilter = new QFilter("group.number", "=", key).and(new QFilter("enable", "=", "1"));
        int row = evt.getRow();
        // Identical to the overload above, except the row's material is read from the field named
        // by filter instead of yem_material.
        DynamicObject tpv_material = (DynamicObject)view.getModel().getValue(filter,row);
        if (tpv_material != null){
            qFilter =qFilter.and(new QFilter("yem_material", "=", tpv_material.getPkValue()));
        }

        qFilter = qFilter.or(new QFilter("number", "=", "-"));
        qFilters.add(qFilter);
        showParameter.getListFilterParameter().setQFilters(qFilters);
        showParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "=", key));
    }



    /*
    * 客户 商户灰名单校验
    */

    public static void flagCustomerGrey(AddValidatorsEventArgs e){
        // The validator is created per call and added to the event, so every plugin calling this
        // gets its own instance.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                    // Runs only for the "submit" operation; other operations pass through without
                    // any query.
                    if ("submit".equals(getOperateKey())){
                        for (int i = 0; i < dataEntities.length; i++) {
                            ExtendedDataEntity extend = dataEntities[i];
                            DynamicObject entity = extend.getDataEntity();
                            DynamicObject tpvCustomer = entity.getDynamicObject("yem_customer");
                            long customerId = 0L;
                            if (null != tpvCustomer) {
                                customerId = tpvCustomer.getLong("id");
                                String name = tpvCustomer.getString("name");
                                //先查基础资料在查商户服务，对比名称，创建组织
                                DynamicObject bdCustomer = BusinessDataServiceHelper.loadSingle("bd_customer", new QFilter[]{new QFilter("id", "=", customerId)});
                                DynamicObject group = bdCustomer.getDynamicObject("group");
                                DynamicObject createorg = bdCustomer.getDynamicObject("createorg");

                                // Matches merchant-apply bills by name; conditions on
                                // classification group and org are attached only when the customer
                                // has them.
                                QFilter qFilter = new QFilter("yem_merchantstnames", "=", name);
                                if (null != group) {
                                    long id = group.getLong("id");
                                    qFilter.and(new QFilter("yem_classifycustomer.id", "=", id));
                                }
                                if (null != createorg) {
                                    //分级分类org
                                    long id = createorg.getLong("id");
                                    qFilter.and(new QFilter("org.id", "=", id));
                                }
                                // loadSingle yields one matching bill or null; without a match no
                                // warning is raised.
                                DynamicObject yemCmMerchantapply = BusinessDataServiceHelper.loadSingle("yem_cm_merchantapply", new QFilter[]{qFilter});
                                if (null != yemCmMerchantapply) {
                                    boolean yemGrey = yemCmMerchantapply.getBoolean("yem_grey");
                                    if (yemGrey) {
                                        // A warning message, not an error, is attached to this
                                        // entity.
                                        addWarningMessage(extend, "该客商 【" + name + "】 已被列入灰名单，请谨慎操作！");
                                    }
                                }
                            }
                        }
                    }

            }
        });
    }


    /**
     * Generalises the validator above: suppileOrCustomer is the bill field holding the reference,
     * and entieyName is the base-data entity reloaded by its id.
     */
    public static void flagCustomerGrey(AddValidatorsEventArgs e, String suppileOrCustomer, String entieyName){
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                if ("submit".equals(getOperateKey())){
                    for (int i = 0; i < dataEntities.length; i++) {
                        ExtendedDataEntity extend = dataEntities[i];
                        DynamicObject entity = extend.getDataEntity();
                        DynamicObject tpvCustomer = entity.getDynamicObject(suppileOrCustomer);
                        long customerId = 0L;
                        if (null != tpvCustomer) {
                            customerId = tpvCustomer.getLong("id");
                            String name = tpvCustomer.getString("name");
                            //先查基础资料在查商户服务，对比名称，创建组织
                            DynamicObject bdCustomer = BusinessDataServiceHelper.loadSingle(entieyName, new QFilter[]{new QFilter("id", "=", customerId)});
                            DynamicObject group = bdCustomer.getDynamicObject("group");
                            DynamicObject createorg = bdCustomer.getDynamicObject("createorg");

                            QFilter qFilter = new QFilter("yem_merchantstnames", "=", name);
                            if (null != group) {
                                long id = group.getLong("id");
                                // Here the group is matched against the supplier classification
                                // field, not the customer one used by the single-argument version.
                                qFilter.and(new QFilter("yem_classifysupplier.id", "=", id));
                            }
                            if (null != createorg) {
                                //分级分类org
                                long id = createorg.getLong("id");
                                qFilter.and(new QFilter("org.id", "=", id));
                            }
                            DynamicObject yemCmMerchantapply = BusinessDataServiceHelper.loadSingle("yem_cm_merchantapply", new QFilter[]{qFilter});
                            if (null != yemCmMerchantapply) {
                                boolean yemGrey = yemCmMerchantapply.getBoolean("yem_grey");
                                if (yemGrey) {
                                    addWarningMessage(extend, "该客商 【" + name + "】 已被列入灰名单，请谨慎操作！");
                                }
                            }
                        }
                    }
                }

            }
        });
    }

}
