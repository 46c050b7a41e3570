/*
 * Keeps the lookup lists of an order-demand bill filtered and fills derived fields on its entry
 * rows. registerListener makes this plugin the before-select listener for the group lookup and six
 * attribute lookups. beforeF7Select then branches on the field name: the group lookup gets a fixed
 * filter, and the six attribute lookups hand their event to a shared helper. propertyChanged
 * copies each row's group head into that row's leader field. afterBindData recomputes the
 * unpurchased and unsold quantities of every row whenever data is bound.
 */
package com.prilemex.wm.dt.formplugin.form;

import com.prilemex.wm.utils.BillSmallFunctionsUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The plugin is itself the lookup-select listener, so the single beforeF7Select method serves
 * every field registered below and tells them apart by property name.
 */
public class OrderdemandFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The group lookup is registered first, and its filter is built locally in beforeF7Select
        // rather than by the shared helper.
        BasedataEdit yemGroupcp = this.getControl("yem_groupcp");
        yemGroupcp.addBeforeF7SelectListener(this);

        // Each of the other six lookups is registered only when the form contains that control,
        // and the cast assumes that a control which is present is a lookup field.
        Control tpvMaterial= this.getControl("yem_productnames");
        if(tpvMaterial!=null){
            ((BasedataEdit) tpvMaterial).addBeforeF7SelectListener(this);
        }
        Control yem_contractname= this.getControl("yem_contractname");
        if(yem_contractname!=null){
           ((BasedataEdit) yem_contractname).addBeforeF7SelectListener(this);
        }
        Control yem_invoicename= this.getControl("yem_invoicename");
        if(yem_invoicename!=null){
          ((BasedataEdit) yem_invoicename).addBeforeF7SelectListener(this);
        }
        Control yemMaterialspec = this.getControl("yem_specifications");
        if(yemMaterialspec!=null){
            ((BasedataEdit) yemMaterialspec).addBeforeF7SelectListener(this);
        }
        Control yemTexture = this.getControl("yem_quality");
        if(yemTexture!=null){
            ((BasedataEdit) yemTexture).addBeforeF7SelectListener(this);
        }
        Control yemProducingarea = this.getControl("yem_producer");
        if(yemProducingarea!=null){
            ((BasedataEdit) yemProducingarea).addBeforeF7SelectListener(this);
        }
        Control yemOther = this.getControl("yem_information");
        if(yemOther!=null){
            ((BasedataEdit) yemOther).addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        IFormView view = this.getView();
       // The switch is on the property name of the field whose lookup is opening; a field with no
       // matching case opens its default list.
       switch (name){
           case "yem_groupcp" :
            List<QFilter> qFilters = new ArrayList<>();
            // The two conditions are applied together, so the list offers only records flagged as
            // product groups whose structure is not frozen.
            QFilter filterYemProductgroup = new QFilter("yem_productgroup", "=", true);
            QFilter filterFreeze = new QFilter("structure.isfreeze", "=", false);
            qFilters.add(filterYemProductgroup);
            qFilters.add(filterFreeze);
            // The cast assumes the group lookup opens as a list view; both conditions are handed
            // to that list's filter parameter.
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().setQFilters(qFilters);
               break;
           // Each of the six attribute lookups calls the same helper with the view, the event, a
           // code string that differs per field and the product-name field key, so the six cases
           // differ only in that code.
           case "yem_contractname" :
               //根据合同名称的F7的前端点击事件动态改变商品名称的F7的过滤
               BillSmallFunctionsUtils.qFilterMaterial(view,e, "001", "yem_productnames");
               break;
           case "yem_invoicename" :
               //根据发票名称的F7的前端点击事件动态改变商品名称的F7的过滤
               BillSmallFunctionsUtils.qFilterMaterial(view,e, "002", "yem_productnames");
               break;
           case "yem_specifications" :
               //根据规格的F7的前端点击事件动态改变商品名称的F7的过滤
               BillSmallFunctionsUtils.qFilterMaterial(view,e, "003", "yem_productnames");
               break;
           case "yem_quality" :
               //根据材质的F7的前端点击事件动态改变商品名称的F7的过滤
               BillSmallFunctionsUtils.qFilterMaterial(view,e, "004", "yem_productnames");
               break;
           case "yem_producer" :
               //根据生产商的F7的前端点击事件动态改变商品名称的F7的过滤
               BillSmallFunctionsUtils.qFilterMaterial(view,e, "005", "yem_productnames");
               break;
           case "yem_information" :
               //根据其他的F7的前端点击事件动态改变商品名称的F7的过滤
               BillSmallFunctionsUtils.qFilterMaterial(view,e, "006", "yem_productnames");
               break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // This runs only when the group field changes. It walks every entry row, not just the
        // changed one, and refreshes each row's leader from that row's own group.
        if (name.equals("yem_groupcp")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_entryentity");
            for (DynamicObject dynamicObject : collection) {
                // indexOf gives the row's position in the entry collection, which setValue needs
                // as its row index.
                int indexOf = collection.indexOf(dynamicObject);
                DynamicObject yemProductgroup = dynamicObject.getDynamicObject("yem_groupcp");
                // Rows without a group are skipped, so their leader keeps its previous value.
                if (yemProductgroup != null) {
                    // The group record's head reference is read and written as the leader of the
                    // same row.
                    DynamicObject yem_productgroup = (DynamicObject) yemProductgroup.getDynamicObject("yem_head");
                    this.getModel().setValue("yem_leader", yem_productgroup, indexOf);
                }
            }
        }
    }

    /**
     * Runs each time data is bound to the form, so both remainders are recomputed from the stored
     * quantities whenever a bill is opened or refreshed.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_entryentity");
        for (DynamicObject dynamicObject : collection) {
            int indexOf = collection.indexOf(dynamicObject);
            BigDecimal yem_ispurquantity = dynamicObject.getBigDecimal("yem_ispurquantity");
            BigDecimal yem_quantity = dynamicObject.getBigDecimal("yem_quantity");
            // The unpurchased quantity is the ordered quantity minus the purchased quantity; for
            // example, 100 ordered with 30 purchased gives 70.
            BigDecimal divide = yem_quantity.subtract(yem_ispurquantity);
            this.getModel().setValue("yem_nopurquantity", divide, indexOf);
            //已销售数量
            BigDecimal yem_issoldquantity = dynamicObject.getBigDecimal("yem_issoldquantity");
            BigDecimal yemQuantity = dynamicObject.getBigDecimal("yem_quantity");
            // The unsold quantity is derived the same way: 100 ordered with 45 sold gives 55. If
            // more was sold than ordered, the negative result is written as it is.
            BigDecimal divides = yemQuantity.subtract(yem_issoldquantity);
            this.getModel().setValue("yem_nosoldquantity", divides, indexOf);
        }
    }
}
