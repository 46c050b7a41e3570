/*
 * Bill plugin for a company card form. On creation it prefills the linkman and phone from an
 * "operator" custom parameter. The name and bank text fields act as buttons that open the company
 * and bank F7 pickers, and the company picker is limited to the org patterns given by OrgHelper.
 * When fields change, a picked company is spread into other fields by BothCardHelper.fillCoInfo, a
 * picked bank's name is copied as text, and the selected linkmen are joined into name, phone,
 * email, QQ and WeChat strings.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.alibaba.fastjson.JSONObject;
import com.prilemex.wm.sys.utils.BothCardHelper;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.helper.OrgHelper;

public class AddCompanyEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        // The entry is cast to a fastjson JSONObject. If the opener passes no operator, both
        // fields keep their defaults; otherwise its id fills the linkman reference and its phone
        // fills the company phone.
        JSONObject operator = (JSONObject) customParams.get("operator");
        if (operator != null) {
            this.getModel().setValue("yem_companylinkmanf7", operator.getLong("id"));
            this.getModel().setValue("yem_companytel", operator.getString("phone"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners turn these two text fields into triggers for the pickers opened in
        // click. initF7 runs here so the company picker filter is attached before any selection
        // can happen.
        this.addClickListeners("yem_companybank", "yem_companyname");
        initF7();
    }

    private void initF7() {
        BasedataEdit orgF7 = (BasedataEdit) this.getControl("yem_company");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter= (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // setFilter replaces the list filter, so only orgs whose orgpattern is among the
            // values from OrgHelper.getOrgPattern can be chosen. The values are read each time the
            // picker opens.
            QFilter qFilter = new QFilter("orgpattern", "in", OrgHelper.getOrgPattern());
            showParameter.getListFilterParameter().setFilter(qFilter);

        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lowercased before matching. Clicks on any control other than the two
        // registered ones reach default and do nothing.
        String key = c.getKey().toLowerCase();
        BasedataEdit control = null;
        switch (key) {
            case "yem_companyname":
                control = (BasedataEdit) this.getControl("yem_company");
                control.click();
                break;
            case "yem_companybank":
                control = (BasedataEdit) this.getControl("yem_companybankf7");
                control.click();
                break;
            default:

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change row is used.
        Object newValue = changeData[0].getNewValue();
        switch (key) {
            case "yem_company":
                orgChanged(newValue);
                break;
            case "yem_companyname":
                // Clearing the name text to an empty string also clears the company reference. Any
                // other text leaves yem_company unchanged.
                if ("".equals(newValue)) {
                    this.getModel().setValue("yem_company", null);
                }
                break;
            case "yem_companybankf7":
                bankf7Changed(newValue);
                break;
            case "yem_mulcomplinkman":
                setPhone(newValue);
                break;

            default:
        }
    }

    /**
     * 公司参照变更
     */
    private void orgChanged(Object newValue) {
        // A null value, meaning the reference was cleared, does nothing, so fields filled earlier
        // by fillCoInfo keep their values.
        DynamicObject org =  (DynamicObject)newValue;
        if (org != null) {
            BothCardHelper.fillCoInfo(this.getModel(), org);
        }
    }

    private void bankf7Changed(Object newValue) {
        DynamicObject bank =  (DynamicObject)newValue;
        if (bank != null) {
            // The bank's name is taken in the current locale and stored as plain text in
            // yem_companybank.
            this.getModel().setValue("yem_companybank",bank.getLocaleString("name").getLocaleValue());
        }
    }

    private void setPhone(Object newValue) {
        String names = "";
        String phones = "";
        String emails = "";
        String qqnumbers = "";
        String wechats = "";

        // The new value is the multi-select collection. Each row holds the chosen user under
        // fbasedataid, which is unwrapped before its fields are read.
        DynamicObjectCollection users = (DynamicObjectCollection)newValue;
        for (int i = 0; i < users.size(); i++) {
            DynamicObject user = (DynamicObject) users.get(i);
            user = user.getDynamicObject("fbasedataid");
            names += user.getString("name");
            phones += user.getString("phone");
            emails += user.getString("email");
            qqnumbers += user.getString("yem_qqnumber");
            wechats += user.getString("yem_wechat");
            // A separator follows every user except the last. For example, users A and B give
            // "A；B" with a full-width semicolon, and a single user gets no separator.
            if ((users.size() - 1) != i) {
                names = names + "；";
                phones = phones + "；";
                emails = emails + "；";
                qqnumbers = qqnumbers + "；";
                wechats = wechats + "；";
            }

        }

        // All five fields are overwritten, so an empty selection writes empty strings into each of
        // them.
        this.getModel().setValue("yem_companylinkman",names);
        this.getModel().setValue("yem_companytel",phones);
        this.getModel().setValue("yem_companyemail",emails);
        this.getModel().setValue("yem_companyqq",qqnumbers);
        this.getModel().setValue("yem_companyvx",wechats);
    }
}
