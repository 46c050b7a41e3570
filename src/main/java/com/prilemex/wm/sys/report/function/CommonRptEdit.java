/*
 * Report form plugin that turns the controls nested in the filter panel into filter field keys and
 * uses them three ways. It pre-fills org-bound basedata filters with the current request's org,
 * and limits org pickers to the ids from YEM.getUserChangeAbleOrgIds(). It also refuses a query
 * while any must-input or org filter is empty. The recursive getRptFilterCtrls walk and the isOrg
 * test, which checks for the "bos_org" base entity, are shared by all three paths, so a change to
 * either one affects all of them.
 */
package com.prilemex.wm.sys.report.function;

import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 构建一个公共报表编辑类,实现当前节点下的组织默认查询
 *
 */
public class CommonRptEdit extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the container the filter walk starts from; if the panel uses another key, no filters
     * are found for listening, defaulting or validation.
     */
    private static final String KEY_FILTERAP = "reportcommfilterpanelap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only basedata edits get the listener, and beforeF7Select then acts only when the field's
        // property is bound to the org entity.
        List<String> keys = getRptFilterCtrls(BasedataEdit.class);
        for (String key : keys) {
            BasedataEdit basedataEdit = getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();

        if (isOrg(property)) {
            // The same filter goes into both the tree and the list parameters, so the picker's
            // tree and its grid both show only these org ids.
            QFilter qFilter = new QFilter("id", "in", YEM.getUserChangeAbleOrgIds());
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model = this.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        long orgId = YEM.requestContext().getOrgId();

        List<String> keys = getRptFilterCtrls(BasedataEdit.class);

        for (String key : keys) {
            DynamicProperty property = dataEntityType.getProperty(key);

            // getProperty can return null for a control key with no matching field, and isOrg then
            // returns false, so such keys are skipped.
            if (this.isOrg(property)) {
                if (property instanceof BasedataProp) {
                    // A single basedata field takes the id itself, while a multi basedata field
                    // needs an array, here holding only the current org.
                    model.setValue(key, orgId);
                } else if (property instanceof MulBasedataProp) {
                    model.setValue(key, new Object[]{orgId});
                }
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        IDataModel model = this.getModel();
        FilterInfo filterInfo = queryParam.getFilter();

        MainEntityType dataEntityType = model.getDataEntityType();

        List<String> fieldNames = new ArrayList<>();

        // No type is passed, so every panel control is checked, and each date range contributes
        // its start and end keys.
        List<String> keys = getRptFilterCtrls();

        for (String key : keys) {
            DynamicProperty iProperty = dataEntityType.getProperty(key);
            // Org filters count as required even when their field is not marked must-input.
            if (isMustInput(iProperty) || this.isOrg(iProperty)) {
                if (isNotInput(filterInfo.getValue(key))) {
                    LocaleString displayName = iProperty.getDisplayName();
                    // A field with no display name still adds an entry, so the tip is shown and
                    // the query is still blocked.
                    fieldNames.add(displayName == null ? "" : displayName.getLocaleValue());
                }
            }
        }

        if (fieldNames.size() > 0) {
            // For example, with empty fields named A and B the tip reads 请先选择A、B。 and returning
            // false stops the query.
            view.showTipNotification(String.format("请先选择%s。", String.join("、", fieldNames)));
            return false;
        }

        return super.verifyQuery(queryParam);
    }

    /**
     * Returns true only for single or multi basedata properties whose base entity id is "bos_org";
     * null and every other property type give false.
     */
    private boolean isOrg(IDataEntityProperty iProperty) {
        if (iProperty == null) {
            return false;
        }

        String baseEntityId = "";

        if (iProperty instanceof BasedataProp) {
            BasedataProp property = (BasedataProp) iProperty;
            baseEntityId = property.getBaseEntityId();
        } else if (iProperty instanceof MulBasedataProp) {
            MulBasedataProp property = (MulBasedataProp) iProperty;
            baseEntityId = property.getBaseEntityId();
        }

        return "bos_org".equals(baseEntityId);
    }

    private List<String> getRptFilterCtrls() {
        return getRptFilterCtrls(Object.class);
    }

    /**
     * Flattens the panel's control tree depth first into field keys, keeping controls that are
     * instances of myClass; Object.class keeps every control.
     */
    private <T> List<String> getRptFilterCtrls(Class<T> myClass) {
        List<String> keys = new ArrayList<>();

        IReportView view = this.getView();

        Container reportcommfilterpanelap = view.getControl(KEY_FILTERAP);

        List<Control> items = reportcommfilterpanelap.getItems();

        this.getRptFilterCtrls(myClass, keys, items);

        return keys;
    }

    private <T> void getRptFilterCtrls(Class<T> myClass, List<String> keys, List<Control> items) {
        for (Control item : items) {
            String key = item.getKey();

            if (myClass.isInstance(item)) {
                // A date range control covers two model fields, so its start and end keys are
                // added in place of the control's own key.
                if (item instanceof DateRangeEdit) {
                    DateRangeEdit newItem = (DateRangeEdit) item;
                    keys.add(newItem.getStartDateFieldKey());
                    keys.add(newItem.getEndDateFieldKey());
                } else {
                    keys.add(key);
                }
            }

            // Recursion runs whether or not the container matched, so filters inside nested
            // grouping panels are also collected.
            if (item instanceof Container) {
                getRptFilterCtrls(myClass, keys, ((Container) item).getItems());
            }
        }
    }

    /**
     * Only these three property kinds carry a must-input flag; any other kind, or null, is treated
     * as optional.
     */
    private boolean isMustInput(DynamicProperty iProperty) {
        if (iProperty instanceof FieldProp) {
            FieldProp property = (FieldProp) iProperty;
            return property.isMustInput();
        } else if (iProperty instanceof BasedataProp) {
            BasedataProp property = (BasedataProp) iProperty;
            return property.isMustInput();
        } else if (iProperty instanceof MulBasedataProp) {
            MulBasedataProp property = (MulBasedataProp) iProperty;
            return property.isMustInput();
        }

        return false;
    }

    /**
     * Null, numeric zero, the empty string and an empty collection all count as unset, while any
     * other value counts as entered.
     */
    private boolean isNotInput(Object propValue) {
        if (propValue == null) {
            return true;
        }

        // compareTo is used rather than equals so that 0.00 also counts as zero, because new
        // BigDecimal("0.00").equals(BigDecimal.ZERO) is false.
        if (propValue instanceof BigDecimal && ((BigDecimal) propValue).compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }

        if (propValue instanceof String && ((String) propValue).isEmpty()) {
            return true;
        }

        if (propValue instanceof Integer && ((Integer) propValue) == 0) {
            return true;
        }

        if (propValue instanceof Long && ((Long) propValue) == 0) {
            return true;
        }

        if (propValue instanceof DynamicObjectCollection && ((DynamicObjectCollection) propValue).size() == 0) {
            return true;
        }

        return false;
    }
}
