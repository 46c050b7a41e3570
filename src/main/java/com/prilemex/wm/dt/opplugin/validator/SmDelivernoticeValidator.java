/*
 * On "submit", it compares what a delivery notice asks for, per material, with the stock of that
 * material in the notice's yem_warehouse. Stock is the summed qty on purchase-in bills with
 * billstatus "C" minus the summed qty on sales-out bills with billstatus "C", both in that
 * warehouse. Each material whose requested quantity exceeds this stock adds a warning with its
 * name. If any material falls short, one notice is then sent through YEM.sendMessage to the bill's
 * creator. Other operation keys skip the check.
 */
package com.prilemex.wm.dt.opplugin.validator;

import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SmDelivernoticeValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String key = this.getOperateKey();
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity bill = dataEntities[i];
            switch (key) {
                case "submit":
                    cloture(bill);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Checks one bill. The totals are recomputed for each material with fresh queries, so a notice
     * with n materials runs two bill queries per material plus one material load for each
     * shortfall.
     */
    private void cloture(ExtendedDataEntity bill) {
        DynamicObject dataEntity = bill.getDataEntity();
        String entityName = dataEntity.getDataEntityType().getName();
        DynamicObject yemWarehouse = dataEntity.getDynamicObject("yem_warehouse");
        DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
        // Collects the materials from all entries. The totals below match entries to each material
        // by primary key, not by object identity.
        HashSet<DynamicObject> hashSet = new HashSet<>();
        for (DynamicObject billentry : billentrys) {
            DynamicObject material = billentry.getDynamicObject("material");
            hashSet.add(material);
        }
        boolean isFlag = false;
        for (DynamicObject dy : hashSet) {
            // The requested quantity is the sum of qty over every notice entry with this material;
            // for example, lines of 30 and 20 give 50.
            BigDecimal totalFH = BigDecimal.ZERO;
            for (DynamicObject billentry : billentrys) {
                DynamicObject material = billentry.getDynamicObject("material");
                long materialPk = (Long) material.getPkValue();
                long dyPk = (Long) dy.getPkValue();
                if (materialPk == dyPk) {
                    BigDecimal qty = billentry.getBigDecimal("qty");
                    totalFH = totalFH.add(qty);
                }
            }

            // The inbound total counts only entries whose material key equals this one, taken from
            // purchase-in bills with status "C" in the same warehouse.
            BigDecimal totalRk = BigDecimal.ZERO;
            //采购入库单
            DynamicObject[] imPurinbills = BusinessDataServiceHelper.load("im_purinbill", "billentry,material,qty",
                    new QFilter[]{new QFilter("billentry.material.id", "=", dy.getPkValue()),
                            new QFilter("yem_warehouse.id", "=", yemWarehouse.getPkValue()),
                            new QFilter("billstatus", "=", "C")});
            // The query returns any bill having at least one entry with this material. Entries are
            // therefore re-checked by key here, so lines for other materials on the same bill are
            // not added.
            for (DynamicObject imPurinbill : imPurinbills) {
                DynamicObjectCollection billentryIs = imPurinbill.getDynamicObjectCollection("billentry");
                for (DynamicObject billentry : billentryIs) {
                    DynamicObject material = billentry.getDynamicObject("material");
                    long materialPk = (Long) material.getPkValue();
                    long dyPk = (Long) dy.getPkValue();
                    if (materialPk == dyPk) {
                        BigDecimal qty = billentry.getBigDecimal("qty");
                        totalRk = totalRk.add(qty);
                    }
                }
            }

            // The outbound total is built the same way from sales-out bills with status "C" in the
            // same warehouse.
            BigDecimal totalCk = BigDecimal.ZERO;
            //销售出库单
            DynamicObject[] imSaloutbills = BusinessDataServiceHelper.load("im_saloutbill", "billentry,material,qty",
                    new QFilter[]{new QFilter("billentry.material.id", "=", dy.getPkValue()),
                            new QFilter("yem_warehouse.id", "=", yemWarehouse.getPkValue()),
                            new QFilter("billstatus", "=", "C")});
            for (DynamicObject imSaloutbill : imSaloutbills) {
                DynamicObjectCollection billentryIs = imSaloutbill.getDynamicObjectCollection("billentry");
                for (DynamicObject billentry : billentryIs) {
                    DynamicObject material = billentry.getDynamicObject("material");
                    long materialPk = (Long) material.getPkValue();
                    long dyPk = (Long) dy.getPkValue();
                    if (materialPk == dyPk) {
                        BigDecimal qty = billentry.getBigDecimal("qty");
                        totalCk = totalCk.add(qty);
                    }
                }
            }

            // Available stock is inbound minus outbound. For example, 100 in and 60 out leave 40,
            // and the 50 requested above exceeds it, so a warning is added. A request exactly
            // equal to the stock passes, because only a greater amount fails.
            BigDecimal decimal = totalRk.subtract(totalCk);
            //比较
            if (totalFH.compareTo(decimal) > 0) {
                isFlag = true;
                // Loads the material record by key so the warning can show its Chinese (zh_CN)
                // name.
                DynamicObject bdMaterial = BusinessDataServiceHelper.loadSingle(dy.getPkValue(), "bd_material");
                ILocaleString localeString = bdMaterial.getLocaleString("name");
                String names = localeString.getLocaleValue_zh_CN();
                addWarningMessage(bill, "物料：" + names + "库存不足！");
            }
        }

        // Only one notice is sent per bill, after all materials are checked, however many of them
        // fall short.
        if (isFlag) {
            List<Long> arrayList = new ArrayList<Long>();
            // The recipient is the bill's creator, read from the creator reference on the header.
            Long pkValue = (Long) dataEntity.getDynamicObject("creator").getPkValue();
            String billno = dataEntity.getString("billno");
            arrayList.add(pkValue);
            YEM.sendMessage(arrayList, "warning", "发货通知单预警", "发货通知单:" + billno + "发货数量超库存数量!", "");
        }

    }
}
