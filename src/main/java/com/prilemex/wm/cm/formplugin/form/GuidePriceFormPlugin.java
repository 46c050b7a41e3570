/*
 * Restricts the base-data pickers on the guide-price bill. For the specification, quality and
 * producer fields, the picker list is limited to enabled items in one group number. When the row
 * has a product, the list is also limited to items linked to that product. An item numbered "-" is
 * always allowed, and the tree is narrowed to the same group.
 */
package com.prilemex.wm.cm.formplugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 指导价表单插件
 */
public class GuidePriceFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Each control is looked up and registered only if present, so layouts lacking a field still
     * load. yem_productname and yem_other are registered but have no case in beforeF7Select, so
     * their lists stay unfiltered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control tpvMaterial = this.getControl("yem_productname");
        if (tpvMaterial != null)
            ((BasedataEdit) tpvMaterial).addBeforeF7SelectListener(this);
        Control yemMaterialspec = this.getControl("yem_specifications");
        if (yemMaterialspec != null)
            ((BasedataEdit) yemMaterialspec).addBeforeF7SelectListener(this);
        Control yemTexture = this.getControl("yem_quality");
        if (yemTexture != null)
            ((BasedataEdit) yemTexture).addBeforeF7SelectListener(this);
        Control yemProducingarea = this.getControl("yem_producer");
        if (yemProducingarea != null)
            ((BasedataEdit) yemProducingarea).addBeforeF7SelectListener(this);
        Control yemOther = this.getControl("yem_other");
        if (yemOther != null)
            ((BasedataEdit) yemOther).addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        IFormView view = this.getView();
        switch (name) {
            case "yem_specifications": //商品规格
                qFilterMaterials(view, evt, "003");
                break;
            case "yem_quality": //品质
                qFilterMaterials(view, evt, "004");
                break;
            case "yem_producer": //产地
                qFilterMaterials(view, evt, "005");
                break;
        }
    }

    /**
     * The group, enable and product conditions are chained with and, and the "-" item is joined
     * afterwards with or. setQFilters replaces any list filters already present, while the tree
     * filter is appended. For example, quality on a row with a product passes key "004" and that
     * product's pk.
     */
    public static void qFilterMaterials(IFormView view, BeforeF7SelectEvent evt, String key) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>();
        QFilter qFilter = new QFilter("group.number", "=", key).and(new QFilter("enable", "=", "1"));
        // The event's row is used to read yem_productname from the same entry row as the field
        // being picked.
        int row = evt.getRow();
        DynamicObject tpv_material = (DynamicObject) view.getModel().getValue("yem_productname", row);
        if (tpv_material != null) {
            qFilter = qFilter.and(new QFilter("yem_material", "=", tpv_material.getPkValue()));
        }
        qFilter = qFilter.or(new QFilter("number", "=", "-"));
        qFilters.add(qFilter);
        showParameter.getListFilterParameter().setQFilters(qFilters);
        showParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "=", key));
    }
}
