/*
 * Lists the contacts of a bill in the yem_entrylinkman entry and returns the user's choice to the
 * opener. On creation it loads the bill by pk and entity key, then walks its entry_linkman rows.
 * It filters them by department id or parent form, and then by control strategy in isBdCtrl.
 * createData copies each kept contact into a new row. On btnok it returns either the selected rows
 * as a list or the single focused row, then closes.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.prilemex.wm.cm.utils.BdCtrlUtil;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *联系人多信息展示页面
 */
public class LinkManFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String parentFormId = showParameter.getParentFormId();
        // pk must arrive as a Long, because an Integer here fails the cast.
        Long customParam = (Long) showParameter.getCustomParam("pk");
        String billKey = (String) showParameter.getCustomParam("bill");
        // id and orgid may arrive as Integer or Long and are normalised to Long; for example,
        // Integer 5 becomes 5L.
        Object idObj = showParameter.getCustomParam("id");
        Long id = null;
        if (idObj instanceof Integer) {
            id = Long.valueOf(((Integer) idObj).longValue());
        } else {
            id = (Long) idObj;
        }
        // orgid must be present, since longValue is called on it below.
        Object obj = showParameter.getCustomParam("orgid");
        Long orgid = null;
        if (obj instanceof Integer) {
            orgid = Long.valueOf(((Integer) obj).longValue());
        } else {
            orgid = (Long) obj;
        }
        // The control-strategy result decides which contacts isBdCtrl keeps.
        boolean flag = BdCtrlUtil.isCtrlstrategyFree(orgid.longValue(), billKey);
        DynamicObject bd_customer = BusinessDataServiceHelper.loadSingle(customParam, billKey);
        DynamicObjectCollection entry_linkman = bd_customer.getDynamicObjectCollection("entry_linkman");
        // With parent form yem_is_arranggoodsflow and no id, every contact goes to isBdCtrl. With
        // an id, only contacts whose yem_dept id equals it are passed on. With another parent and
        // no id, no rows are added.
        for (DynamicObject linkman : entry_linkman) {
            if (parentFormId.equals("yem_is_arranggoodsflow") && id == null) {
                isBdCtrl(flag, linkman);
            } else if (id != null) {
                DynamicObject dept = linkman.getDynamicObject("yem_dept");
                if (dept != null && dept.getLong("id") == id.longValue()) {
                    isBdCtrl(flag, linkman);
                }
            }
        }
    }

    /**
     * With flag true, only contacts that have yem_linkmanorg are added; with flag false, only
     * those without it.
     */
    private void isBdCtrl(boolean flag, DynamicObject linkman) {
        if (flag) {
            if (linkman.getDynamicObject("yem_linkmanorg") != null) {
                createData(linkman);
            }
        } else if (linkman.getDynamicObject("yem_linkmanorg") == null) {
            createData(linkman);
        }
    }

    /**
     * Appends one row per contact. A contact without yem_dept gets no department name.
     */
    private void createData(DynamicObject linkman) {
        // Each setValue below targets the index of the row just created.
        int row = this.getModel().createNewEntryRow("yem_entrylinkman");
        DynamicObject dept = linkman.getDynamicObject("yem_dept");
        this.getModel().setValue("yem_dept", dept == null ? null : dept.getString("name"), row);
        this.getModel().setValue("yem_familyname", linkman
                .getString("familyname"), row);
        this.getModel().setValue("yem_givenname", linkman
                .getString("givenname"), row);
        this.getModel().setValue("yem_middlename", linkman
                .getString("middlename"), row);
        this.getModel().setValue("yem_alias", linkman
                .getString("alias"), row);
        this.getModel().setValue("yem_contactperson", linkman
                .getString("contactperson"), row);
        this.getModel().setValue("yem_contactpersonpost", linkman
                .getString("contactpersonpost"), row);
        this.getModel().setValue("yem_phonecode", linkman
                .getString("phonecode"), row);
        this.getModel().setValue("yem_phone", linkman
                .getString("phone"), row);
        this.getModel().setValue("yem_fax", linkman
                .getString("fax"), row);
        this.getModel().setValue("yem_email", linkman
                .getString("email"), row);
        this.getModel().setValue("yem_isdefault", Boolean.valueOf(linkman
                .getBoolean("isdefault_linkman")), row);
        this.getModel().setValue("yem_roles", linkman
                .getString("role"), row);
        this.getModel().setValue("yem_qq", linkman
                .getString("yem_qq"), row);
        this.getModel().setValue("yem_wechat", linkman
                .getString("yem_wechat"), row);
        // A contact without an associated address gets an empty string, not null.
        DynamicObject associatedaddress = linkman
                .getDynamicObject("associatedaddress");
        if (associatedaddress != null) {
            this.getModel().setValue("yem_associatedaddress", associatedaddress
                    .getString("name"), row);
        } else {
            this.getModel().setValue("yem_associatedaddress", "", row);
        }
        this.getModel().setValue("yem_invalid", Boolean.valueOf(linkman
                .getBoolean("invalid")), row);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                btnOk();
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    private void btnOk() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String parentFormId = showParameter.getParentFormId();
        String billKey = (String) showParameter.getCustomParam("bill");
        // Opened on bd_customer from anywhere but yem_is_arranggoodsflow, every selected row is
        // returned as a list, which is empty when nothing is selected.
        if ("bd_customer".equals(billKey) && !"yem_is_arranggoodsflow".equals(parentFormId)) {
            EntryGrid control = (EntryGrid) view.getControl("yem_entrylinkman");
            int[] selectedRows = control.getEntryState().getSelectedRows();
            List<DynamicObject> list = new ArrayList<>();
            for (int i : selectedRows) {
                DynamicObject dynamicObject = model.getEntryRowEntity("yem_entrylinkman", i);
                list.add(dynamicObject);
            }

            view.returnDataToParent(list);
        } else {
            EntryGrid control = (EntryGrid) view.getControl("yem_entrylinkman");
            int selectRows = control.getEntryState().getFocusRow();
            // No focused row, as in an empty grid, returns nothing.
            DynamicObject dynamicObject = selectRows < 0 ? null : model.getEntryRowEntity("yem_entrylinkman", selectRows);
            view.returnDataToParent(dynamicObject);
        }
        // The view closes right after returning data in either branch.
        view.close();
    }
}
