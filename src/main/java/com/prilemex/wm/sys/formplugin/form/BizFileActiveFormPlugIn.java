/*
 * When the bizfile toolbar item is clicked, it gathers the bill numbers linked to the current bill
 * and opens the quick file collection form in a new tab. The form receives the entity number, the
 * bill number, and the distinct related numbers under "nodeId". The numbers come from the bill's
 * own number, its core and source bill number fields, and the main and source bill numbers of each
 * billentry row. Each optional field is read only when the entity's metadata declares it.
 */
package com.prilemex.wm.sys.formplugin.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;

public class BizFileActiveFormPlugIn extends AbstractBillPlugIn {
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "yem_bizfile":
                clickActive2BizFile();
                break;
        }
    }

    private void clickActive2BizFile() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("entityNumber", model.getDataEntityType().getName());
        String billno = (String) model.getValue("billno");
        customParams.put("billno", billno);
        List<String> billIds = new ArrayList<>();
        addBillno(billIds, billno);
        String entityNumber = model.getDataEntityType().getName();
        MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainType.getProperties();
        // The metadata is checked first, so bills without these fields are handled without reading
        // them.
        if (properties.containsKey("yem_corebillno")) {
            String no = (String) model.getValue("yem_corebillno");
            addBillno(billIds, no);
        }
        if (properties.containsKey("yem_sourcebillno")) {
            String no = (String) model.getValue("yem_sourcebillno");
            addBillno(billIds, no);
        }
        Map<String, EntityType> entities = mainType.getAllEntities();
        // Row fields are looked up on the entry's type once, but they are read from every row.
        if (entities.containsKey("billentry")) {
            DynamicObjectCollection entryEntities = model.getEntryEntity("billentry");
            DataEntityPropertyCollection properties2 = entryEntities.getDynamicObjectType().getProperties();
            for (DynamicObject entryEntity : entryEntities) {
                if (properties2.containsKey("mainbillnumber")) {
                    String no = entryEntity.getString("mainbillnumber");
                    addBillno(billIds, no);
                }
                if (properties2.containsKey("srcbillnumber")) {
                    String no = entryEntity.getString("srcbillnumber");
                    addBillno(billIds, no);
                }
            }
        }
        // The list keeps first-seen order. For example, billno "A1", core "A1" and rows with "B2"
        // and "A1" give ["A1", "B2"].
        customParams.put("nodeId", billIds);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("yem_tpl_filecollectquick");
        showParameter.setCustomParams(customParams);
        view.showForm(showParameter);
    }

    /**
     * Skips empty numbers and numbers already collected, so each number appears only once.
     */
    private void addBillno(List<String> billIds, String no) {
        if (!no.isEmpty() && !billIds.contains(no)) {
            billIds.add(no);
        }
    }
}
