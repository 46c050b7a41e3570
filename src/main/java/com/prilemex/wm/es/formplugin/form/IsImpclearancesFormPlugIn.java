/*
 * After an import clearance bill built from a yem_is_arrivaldetailbill is successfully saved or
 * submitted, writes this bill's customs details back into the source bill's yem_custdecinfor
 * entry. The row whose yem_customsbillno equals this bill's billno is updated; if no row matches,
 * a new row is appended that also carries the total customs quantity summed over this bill's
 * commodity rows. The source bill is then saved.
 */
package com.prilemex.wm.es.formplugin.form;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IsImpclearancesFormPlugIn extends AbstractBillPlugIn {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Both save and submit trigger the write-back; any other operation key does nothing.
        if (operateKey.equals("save") || operateKey.equals("submit")) {
            boolean success = e.getOperationResult().isSuccess();
            if (!success) {
                return;
            }
            IDataModel model = getModel();

            String yemSourcebillkey = (String) model.getValue("yem_sourcebillkey");
            // Bills from any other source key, or with none, are left alone.
            if (!"yem_is_arrivaldetailbill".equals(yemSourcebillkey)) {
                return;
            }

            Long yemSourcebillid = (Long) model.getValue("yem_sourcebillid");

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(yemSourcebillid, "yem_is_arrivaldetailbill");
            if (dynamicObject == null) {
                return;
            }

            // This bill's yem_delivery, yem_internet and yem_declare feed the source row's
            // yem_billlading, yem_internet and yem_custdeclaport respectively.
            String yemPickupnumber = (String) model.getValue("yem_delivery");
            String yemExportcustnum = (String) model.getValue("yem_internet");
            Date yemDecdate = (Date) model.getValue("yem_decdate");
            DynamicObject yemDeclareofficial = (DynamicObject) model.getValue("yem_declare");
            String billno = (String) model.getValue("billno");

            // The quantity sums yem_customsshopqty over every commodity row; for example, rows of
            // 30 and 45 give 75.
            DynamicObject dataEntity = model.getDataEntity(true);
            BigDecimal customsQty = BigDecimal.ZERO;
            DynamicObjectCollection yemCommodityentrys = dataEntity.getDynamicObjectCollection("yem_commodityentry");
            for (DynamicObject yemCommodityentry : yemCommodityentrys) {
                customsQty = customsQty.add(yemCommodityentry.getBigDecimal("yem_customsshopqty"));
            }

            DynamicObjectCollection yemCustdecinfor = dynamicObject.getDynamicObjectCollection("yem_custdecinfor");
            // Updating an existing matching row leaves its yem_quantity as it was; only the
            // details are refreshed before saving and returning.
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

            // Only a newly appended row receives customsQty, keyed by billno so that a later save
            // of this bill updates this row instead of adding another.
            DynamicObject row = yemCustdecinfor.addNew();
            row.set("yem_billlading", yemPickupnumber);
            row.set("yem_internet", yemExportcustnum);
            row.set("yem_decdate", yemDecdate);
            row.set("yem_custdeclaport", yemDeclareofficial);
            row.set("yem_customsbillno", billno);
            row.set("yem_quantity", customsQty);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }
}
