/*
 * Filters the spec lookup on a cost settlement form by the material picked in yem_materials.
 * registerListener attaches this plugin to the yem_specification lookup. When that lookup opens,
 * beforeF7Select adds filters only when a material is selected. It matches the material field to
 * the selected material's primary key and the group number to "003". With no material selected,
 * the lookup shows its unfiltered list.
 */
package com.prilemex.wm.dt.formplugin.form;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class CostSettlementFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * The field that the lookup's base data is filtered on; it names a field of that data, not a
     * field of this form.
     */
    private static final String MATERIAL = "yem_material";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit norm = this.getControl("yem_specification");
        norm.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject material = (DynamicObject) this.getModel().getValue("yem_materials");
        if (material != null) {
            // The cast assumes the lookup opens as a list form, whose filter list can take extra
            // conditions.
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
            // Conditions added to this list are combined with the lookup's own filters, so both
            // must match.
            qFilters.add(new QFilter(MATERIAL, "=", material.getPkValue()));
            qFilters.add(new QFilter("group.number","=","003"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (name){
            case "yem_feeamount":
            default:
                break;
        }
    }
}
