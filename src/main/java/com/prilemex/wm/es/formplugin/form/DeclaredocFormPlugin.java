/*
 * Keeps a declaration bill's header totals in step with its material entry rows, writes this
 * bill's customs details back to its source storage-transfer bill after a successful save, and
 * narrows the choices of six lookup fields. Whenever one of three per-row amount fields changes,
 * all three header totals are recomputed by summing every row of yem_materialentry. After a save,
 * the source bill is loaded by id, and the yem_custdecinfor row whose customs bill number equals
 * this bill's billno is updated, or a new row is appended; then the source bill is saved.
 * registerListener attaches this plugin to seven lookup controls so that beforeF7Select runs for
 * them, and each of six fields is filtered by BillSmallFunctionsUtils.qFilterMaterial with its own
 * code.
 */
package com.prilemex.wm.es.formplugin.form;

import com.prilemex.wm.utils.BillSmallFunctionsUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DeclaredocFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the three per-row amount fields trigger a recompute; any other field change returns
        // early, so the header totals are rewritten only by these edits.
        if (!"yem_fobamt".equals(propertyName) && !"yem_seatransport".equals(propertyName) && !"yem_insupremium".equals(propertyName)) {
            return;
        }
        // Totals are rebuilt from scratch over every row rather than adjusted by the changed
        // value; for example, rows with yem_fobamt 100 and 250 give yem_fobtotal 350.
        DynamicObjectCollection yemMaterialentry = getModel().getEntryEntity("yem_materialentry");
        BigDecimal yemFobamt = BigDecimal.ZERO;
        BigDecimal yemSeatransport = BigDecimal.ZERO;
        BigDecimal yemInsupremium = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : yemMaterialentry) {
            yemFobamt = yemFobamt.add(dynamicObject.getBigDecimal("yem_fobamt"));
            yemSeatransport = yemSeatransport.add(dynamicObject.getBigDecimal("yem_seatransport"));
            yemInsupremium = yemInsupremium.add(dynamicObject.getBigDecimal("yem_insupremium"));
        }
        // The sums land in differently named header fields: yem_fobamt to yem_fobtotal,
        // yem_seatransport to yem_freight, and yem_insupremium to yem_premium.
        getModel().setValue("yem_fobtotal", yemFobamt);
        getModel().setValue("yem_freight", yemSeatransport);
        getModel().setValue("yem_premium", yemInsupremium);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only the save operation writes back, and only when it succeeded, so a failed save leaves
        // the source bill untouched.
        if (!operateKey.equals("save")) {
            return;
        }
        boolean success = e.getOperationResult().isSuccess();
        if (!success) {
            return;
        }
        IDataModel model = getModel();

        String yemSourcebillkey = (String) model.getValue("yem_sourcebillkey");
        // Write-back applies only to bills generated from yem_es_storagetrans; any other source
        // key, including none, stops here.
        if (!"yem_es_storagetrans".equals(yemSourcebillkey)) {
            return;
        }

        Long yemSourcebillid = (Long) model.getValue("yem_sourcebillid");

        // The source bill is loaded fresh by id, so the write-back works on its stored state; if
        // no bill is found, nothing is written.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(yemSourcebillid, "yem_es_storagetrans");
        if (dynamicObject == null) {
            return;
        }

        String yemPickupnumber = (String) model.getValue("yem_pickupnumber");
        String yemExportcustnum = (String) model.getValue("yem_exportcustnum");
        Date yemDecdate = (Date) model.getValue("yem_decdate");
        DynamicObject yemDeclareofficial = (DynamicObject) model.getValue("yem_declareofficial");
        String billno = (String) model.getValue("billno");

        DynamicObjectCollection yemCustdecinfor = dynamicObject.getDynamicObjectCollection("yem_custdecinfor");
        // A matching customs bill number means this bill was written back before: the first such
        // row is updated in place and saved, and the method returns, so repeated saves never add a
        // second row for the same billno.
        if (yemCustdecinfor.size() > 0) {
            for (DynamicObject row : yemCustdecinfor) {
                String customsbillno = row.getString("yem_customsbillno");
                if (customsbillno.equals(billno)) {
                    row.set("yem_billlading", yemPickupnumber);
                    row.set("yem_internet", yemExportcustnum);
                    row.set("yem_decdate", yemDecdate);
                    row.set("yem_custdeclaport", yemDeclareofficial);
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    return;
                }
            }

        }

        // Reached when no row matches, including when the entry is empty; the new row stores
        // billno in yem_customsbillno so that the next save of this bill finds and updates it.
        DynamicObject row = yemCustdecinfor.addNew();
        row.set("yem_billlading", yemPickupnumber);
        row.set("yem_internet", yemExportcustnum);
        row.set("yem_decdate", yemDecdate);
        row.set("yem_custdeclaport", yemDeclareofficial);
        row.set("yem_customsbillno", billno);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key must name a BasedataEdit control on the view, or the cast fails while listeners
        // are being registered.
        BasedataEdit yem_material = (BasedataEdit) this.getView().getControl("yem_material");
        BasedataEdit yem_contractname = (BasedataEdit) this.getView().getControl("yem_contractname");
        BasedataEdit yem_invoicename = (BasedataEdit) this.getView().getControl("yem_invoicename");
        BasedataEdit yem_materialspec = (BasedataEdit) this.getView().getControl("yem_materialspec");
        BasedataEdit yem_texture = (BasedataEdit) this.getView().getControl("yem_texture");
        BasedataEdit yem_producingarea = (BasedataEdit) this.getView().getControl("yem_producingarea");
        BasedataEdit yem_other = (BasedataEdit) this.getView().getControl("yem_other");

        // Registering this plugin on a control is what makes beforeF7Select run for that field;
        // yem_material is registered too, but it matches no case below.
        yem_material.addBeforeF7SelectListener(this);
        yem_contractname.addBeforeF7SelectListener(this);
        yem_invoicename.addBeforeF7SelectListener(this);
        yem_materialspec.addBeforeF7SelectListener(this);
        yem_texture.addBeforeF7SelectListener(this);
        yem_producingarea.addBeforeF7SelectListener(this);
        yem_other.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        IFormView view = this.getView();
        // Each case passes its own code together with the yem_material field key; any name outside
        // the six cases, such as yem_material, opens its lookup without a filter.
        switch (name) {
            case "yem_contractname": // 合同品名
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "001", "yem_material");
                break;
            case "yem_invoicename": // 发票品名
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "002", "yem_material");
                break;
            case "yem_materialspec":  // 规格型号
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "003", "yem_material");
                break;
            case "yem_texture":  // 材质
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "004", "yem_material");
                break;
            case "yem_producingarea": // 产地
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "005", "yem_material");
                break;
            case "yem_other": // 其它
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "006", "yem_material");
                break;
        }
    }
}
