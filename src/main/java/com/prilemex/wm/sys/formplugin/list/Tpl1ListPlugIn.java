/*
 * Narrows a list's organization filter to the orgs the current user may switch to, each time the
 * filter container is set up. Two public helpers can also preset default values for the trade
 * property and transit filters from the form's custom parameters.
 */
package com.prilemex.wm.sys.formplugin.list;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class Tpl1ListPlugIn extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        delEnableOrgFilterColumn(args);
    }

    /*
    * 过滤组织
    * */
    private void delEnableOrgFilterColumn(FilterContainerInitArgs args) {
        // The org filter is looked up by "org.id". A list without it is left unchanged.
        CommonFilterColumn filterColumn = (CommonFilterColumn)args.getFilterColumn("org.id");

        if (filterColumn != null) {
            long lUserId = RequestContext.get().getCurrUserId();
            HasPermOrgResult hasPermOrgResult = UserServiceHelper.getUserChangeAbleOrg(lUserId,true);
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();

            List<ComboItem> comboItems = filterColumn.getComboItems();

            // Items are walked from the end so that removing index i does not shift items not yet
            // checked. For example, with three items, removing index 2 and then 1 leaves index 0
            // intact.
            for (int i = comboItems.size() - 1; i >= 0; i--) {
                ComboItem comboItem = comboItems.get(i);
                String value = comboItem.getValue();

                // Each item value is parsed as a Long org id. Items with a null value are always
                // kept.
                if (value != null && !hasPermOrgs.contains(Long.valueOf(value))) {
                    comboItems.remove(i);
                }
            }
            // The default is cleared, so a preset org cannot stay selected after the item list has
            // been trimmed.
            filterColumn.setDefaultValue(null);
        }
    }

    /**
     * Reads the trade property's name from the "tradeProFilterDefaultValue" custom parameter,
     * loads the matching yem_bd_tradeproperty record by that name, and sets the filter default to
     * the record's id as a string. Nothing is set when the parameter or the record is missing.
     */
    public void setTradeProFilterDefValue(FilterContainerInitArgs args) {
        FilterColumn filterColumn = args.getFilterColumn("yem_tradeproperty.name");
        if (filterColumn != null) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Object customParam = showParameter.getCustomParam("tradeProFilterDefaultValue");
            if (customParam != null) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache("yem_bd_tradeproperty","id",new QFilter[]{new QFilter("name","=",customParam.toString())});
                if (bill != null) {
                    filterColumn.setDefaultValue(bill.getPkValue().toString());
                }
            }
        }
    }

    public void setIsTransitFilterDefValue(FilterContainerInitArgs args) {
        FilterColumn filterColumn = args.getFilterColumn("yem_whethertransit");
        if (filterColumn != null) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Object customParam = showParameter.getCustomParam("isTransitFilterDefaultValue");
            if (customParam != null) {
                // The raw custom parameter value becomes the filter's single default value,
                // without any lookup.
                filterColumn.setDefaultValues(new Object[]{customParam});
            }
        }
    }

}
