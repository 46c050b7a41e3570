/*
 * Lets a user pick a field key for a clause-comparison record from the property list of the form
 * chosen in yem_billkey, then copies the chosen property's number, name, data type and full number
 * into the record. Clicking yem_fieldkey opens the picker with the same key as action id, and
 * closedCallBack matches that id to fill the fields. propertyChanged clears the dependent fields
 * whenever yem_billkey changes. yem_fieldtype is required only while yem_fieldkey is empty, which
 * is checked after binding and on each change of yem_fieldkey.
 */
package com.prilemex.wm.cm.formplugin.form;

import com.prilemex.wm.sys.utils.MetaPropertyHelper;
import com.prilemex.wm.utils.YEM;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;

public class ClauseContrastFormPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {

        // Click events for yem_fieldkey reach click only through this registration; without it the
        // picker never opens.
        this.addClickListeners("yem_fieldkey");

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        switch(key){
            case "yem_fieldkey":

                this.clickBillCol(evt, key, "yem_billkey", "number");

                break;
        }
    }

    /**
     * Reads the form number from the childCol property of the base data held in baseCol and opens
     * the property picker with key as action id, so closedCallBack can tell which field the reply
     * is for; nothing opens when getAndCheckF7Value returns null.
     */
    private void clickBillCol(EventObject evt, String key, String baseCol, String childCol){

        DynamicObject requireBill = MetaPropertyHelper.getAndCheckF7Value(this.getView(), baseCol);

        if(requireBill != null){

            String formKey = requireBill.getString(childCol);

            MetaPropertyHelper.showPropertySelect(this, key, formKey, false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        String key = e.getActionId();

        switch (key){
            case "yem_fieldkey":
                this.callBackEntryData(e);

                break;
        }
    }

    private void callBackEntryData(ClosedCallBackEvent e) {
        // Every returned row writes the same header fields, so when several rows come back the
        // last one's values remain.
        DynamicObjectCollection data = (DynamicObjectCollection) e.getReturnData();

        if(YEM.isNotEmpty(data)){
            for (int i=0;i<data.size();i++) {
                DynamicObject info = (DynamicObject) data.get(i);

                String fullnumber = info.getString("yem_number");
                String fullname = info.getString("yem_name");
                String classSimpleName = info.getString("yem_datatype");

                this.getModel().setValue("yem_fieldkey",fullnumber);
                this.getModel().setValue("name",fullname);
                this.getModel().setValue("yem_format",classSimpleName);
                this.getModel().setValue("yem_field",info.getString("yem_fullnumber"));

            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        this.mustInputFieldType();
    }

    /**
     * yem_fieldtype and yem_fieldkey act as alternatives: the type is mandatory only while no
     * field key is set, and an empty string counts as not set.
     */
    private void mustInputFieldType(){
        String yem_fieldkey = (String)this.getModel().getValue("yem_fieldkey");
        BasedataEdit yem_fieldtype = (BasedataEdit)this.getControl("yem_fieldtype");

        if(StringUtils.isNotEmpty(yem_fieldkey)){
            yem_fieldtype.setMustInput(false);
        }else{
            yem_fieldtype.setMustInput(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();

        switch (name){
            case "yem_fieldkey":
                this.mustInputFieldType();
                break;
            case "yem_billkey":
                // These fields came from the previous form's property list, so they are emptied
                // when the source form changes.
                this.getModel().setValue("yem_fieldkey","");
                this.getModel().setValue("yem_format", "");
                this.getModel().setValue("yem_field", "");
                break;
        }
    }

}
