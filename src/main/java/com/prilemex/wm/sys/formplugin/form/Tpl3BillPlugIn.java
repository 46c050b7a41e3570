/*
 * Keeps the amounts on a bill's material entry rows and its header totals in step as users edit
 * them. Editing quantity or price recomputes each changed row's amount (quantity times price) and
 * base amount (amount times the header exchange rate). Editing the amount instead derives the
 * price back from amount and quantity. After row edits, sumAmounts writes four column totals to
 * the header, and TotalAmountQtyUtil is called with the quantity column and "yem_amount". The same
 * two TotalAmountQtyUtil calls also run after binding a bill in status "A" and after material rows
 * are deleted.
 */
package com.prilemex.wm.sys.formplugin.form;

import com.prilemex.wm.sys.utils.TotalAmountQtyUtil;
import com.prilemex.wm.utils.BigDecimalUtils;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

public class Tpl3BillPlugIn extends AbstractBillPlugIn  {



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // The header entity supplies both the exchange rate and the material entry collection that
        // the change-set row indexes point into.
        DynamicObject dataEntity = model.getDataEntity(true);
        switch (key) {
            case "yem_qty":
            case "yem_price":
                DynamicObjectCollection yem_materialentry = dataEntity.getDynamicObjectCollection("yem_materialentry");
                // Every entry in the change set is read, so each changed row is recalculated.
                for (ChangeData changeData : e.getChangeSet()) {
                // The change's row index is used directly as the position in the collection read
                // just above.
                int rowIndex = changeData.getRowIndex();
                DynamicObject rowObject = yem_materialentry.get(rowIndex);

                // The exchange rate is a header field, so every changed row uses the same rate.
                BigDecimal yem_exchangerate = dataEntity.getBigDecimal("yem_exchangerate");
                BigDecimal yem_qty =rowObject.getBigDecimal("yem_qty");
                BigDecimal yem_price = rowObject.getBigDecimal("yem_price");
                // The base amount is computed from the amount before it is rounded. For example,
                // quantity 3 and price 0.335 give 1.005, which rounds to 1.01. At a rate of 7 the
                // base amount is 7.035, which rounds to 7.04 rather than 1.01 × 7 = 7.07.
                BigDecimal yem_amt = BigDecimalUtils.multiply(yem_qty, yem_price, 10);

                BigDecimal yem_amtbase = BigDecimalUtils.multiply(yem_amt, yem_exchangerate, 10);
                yem_amt = yem_amt.setScale(2,BigDecimal.ROUND_HALF_UP);
                yem_amtbase = yem_amtbase.setScale(2,BigDecimal.ROUND_HALF_UP);

                // The values are written onto the row object, not through the model, so each cell
                // is refreshed on screen with updateView by field and row index.
                rowObject.set("yem_amt", yem_amt);
                view.updateView("yem_amt", rowIndex);
                rowObject.set("yem_amtbase", yem_amtbase);
                view.updateView("yem_amtbase", rowIndex);
                }

                // Totals are rebuilt once, after the loop, from every row rather than only from
                // the changed ones.
                sumAmounts(yem_materialentry);
                TotalAmountQtyUtil.sumQty(model, yem_materialentry, "yem_qty");
                break;
            // When the amount is typed in, the price is derived from it. For example, amount 10
            // with quantity 3 gives a price of 3.33 after HALF_UP rounding. The base amount is
            // then taken from the typed amount, not from the rounded price.
            case "yem_amt":
                DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("yem_materialentry");
                for (ChangeData changeData : e.getChangeSet()) {
                int rowIndex1 = changeData.getRowIndex();
                DynamicObject rowObject1 = materialentry.get(rowIndex1);
                BigDecimal qty = rowObject1.getBigDecimal("yem_qty");
                BigDecimal amt = rowObject1.getBigDecimal("yem_amt");
                BigDecimal price = BigDecimalUtils.div(amt, qty,10);
                price = price.setScale(2, BigDecimal.ROUND_HALF_UP);

                rowObject1.set("yem_price",price);
                view.updateView("yem_price",rowIndex1);
                BigDecimal amtbase = BigDecimalUtils.multiply(amt, dataEntity.getBigDecimal("yem_exchangerate"), 10);
                rowObject1.set("yem_amtbase", amtbase.setScale(2, BigDecimal.ROUND_HALF_UP));
                view.updateView("yem_amtbase", rowIndex1);
                }

                // Quantities are not touched by this edit, so only the amount totals are summed
                // again.
                sumAmounts(materialentry);
                break;
            // A change to a header total reruns the TotalAmountQtyUtil.price step against
            // "yem_amount".
            case "yem_totalqty":
            case "yem_amount":
                TotalAmountQtyUtil.price(model, "yem_amount");
                break;
            default:
                break;

        }

    }

    /**
     * Sums the amount, base, RMB and USD columns over all rows and writes the four header totals.
     * An empty collection yields zeros. Totals are truncated with ROUND_DOWN rather than rounded,
     * so a sum of 1.239 is stored as 1.23. The RMB and USD columns are only summed here and are
     * never computed in this class.
     */
    private void sumAmounts(DynamicObjectCollection entryentity) {
        IDataModel model = getModel();
        BigDecimal yem_amount =BigDecimal.ZERO;
        BigDecimal yem_amountbase =BigDecimal.ZERO;
        BigDecimal yem_amountrmb =BigDecimal.ZERO;
        BigDecimal yem_amountusd =BigDecimal.ZERO;
        for (DynamicObject row : entryentity) {
            yem_amount = yem_amount.add(row.getBigDecimal("yem_amt"));
            yem_amountbase = yem_amountbase.add(row.getBigDecimal("yem_amtbase"));
            yem_amountrmb = yem_amountrmb.add(row.getBigDecimal("yem_amtrmb"));
            yem_amountusd = yem_amountusd.add(row.getBigDecimal("yem_amtusd"));


        }
        model.setValue("yem_amount", yem_amount.setScale(2, BigDecimal.ROUND_DOWN));
        model.setValue("yem_amountbase", yem_amountbase.setScale(2,BigDecimal.ROUND_DOWN));
        model.setValue("yem_amountrmb", yem_amountrmb.setScale(2,BigDecimal.ROUND_DOWN));
        model.setValue("yem_amountusd", yem_amountusd.setScale(2,BigDecimal.ROUND_DOWN));


    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        String billstatus = (String)model.getValue("billstatus");
        // Totals are refreshed on load only for bills whose status is "A" and whose form defines
        // yem_totalqty.
        if ("A".equals(billstatus) && model.getProperty("yem_totalqty")!=null) {

            DynamicObjectCollection yem_materialentry = getModel().getEntryEntity("yem_materialentry");
            TotalAmountQtyUtil.sumQty(model, yem_materialentry, "yem_qty");
            TotalAmountQtyUtil.price(model, "yem_amount");


        }

    }

    /**
     * Only deletions from the material entry trigger a refresh of the quantity total and the price
     * step.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

        String name = e.getEntryProp().getName();
        switch (name) {
            case "yem_materialentry":
                DynamicObjectCollection yem_materialentry = getModel().getEntryEntity("yem_materialentry");
                TotalAmountQtyUtil.sumQty(getModel(), yem_materialentry, "yem_qty");
                TotalAmountQtyUtil.price(getModel(), "yem_amount");
                break;
            default:
                break;

        }

    }
}
