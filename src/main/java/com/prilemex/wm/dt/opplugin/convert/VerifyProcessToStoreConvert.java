/*
 * Conversion plugin that appends up to two entry rows to each target outbound bill, one for the
 * yem_wireweights total and one for the yem_differepounds total of the source verify-process bill.
 * afterConvert finds the source bill by the srcbillnumber of the target's first entry row. It
 * totals both fields over all source material rows with calculateAmount and passes each total to
 * increaseRow. increaseRow adds a row only for a positive total, using the material numbered "bs"
 * or "bc", and copies line type, warehouse, owner, keeper and related fields from the target's
 * first row.
 */
package com.prilemex.wm.dt.opplugin.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 利用线重,色差磅 在其他出库单增加两个 线材和色差磅
 */
public class VerifyProcessToStoreConvert extends AbstractConvertPlugIn {
    private static final String MATERIAL_ENTITY = "yem_materialdetails";
    private static final String STORE_MATERIAL = "billentry";
    private static final BigDecimal ZERO = new BigDecimal(0);
    /**
     * Material number looked up in bd_material for the row added from the wire-weight total.
     */
    private static final String WIRE_WEIGHT = "bs";
    /**
     * Material number looked up for the row added from the yem_differepounds total.
     */
    private static final String DIFFERENT_POUND = "bc";
    private static final String ROW_TYPE = "linetype";
    private static final String WIRE_WEIGHTS = "yem_wireweights";
    /**
     * Field key "baseunit", read from the material and written to the new entry row.
     */
    private static final String UNIT = "baseunit";
    private static final String BASE_QUALITITY = "baseqty";
    private static final String DIFFERE_POUNDS = "yem_differepounds";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String name = this.getTgtMainType().getName();
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(name);
        for (ExtendedDataEntity bill : extendedDataEntities){
            DynamicObjectCollection collection = bill.getDataEntity().getDynamicObjectCollection("billentry");

            // The target bill must have at least one entry row, because its source bill number
            // identifies the single source bill for the whole target.
            String srcBillNumber = collection.get(0).getString("srcbillnumber");
            DynamicObject origin = BusinessDataServiceHelper.loadSingle("yem_oem_verifyprocess", new QFilter[]{new QFilter("billno", "=", srcBillNumber)});
            DynamicObjectCollection srcCollection = origin.getDynamicObjectCollection(MATERIAL_ENTITY);
            BigDecimal wireWeights = calculateAmount(WIRE_WEIGHTS, srcCollection);
            BigDecimal differePounds  = calculateAmount(DIFFERE_POUNDS, srcCollection);

            // The wire-weight row is added first, so when both totals are positive the two new
            // rows follow the converted rows in this order.
            increaseRow(collection,wireWeights,WIRE_WEIGHT);

            increaseRow(collection,differePounds,DIFFERENT_POUND);
        }
    }

    private void increaseRow(DynamicObjectCollection collection, BigDecimal wireWeights, String wireWeight) {
        // Only a positive total adds a row: source values 1.5 and 2 give a total of 3.5 and one
        // new row with quantity 3.5, while a zero or negative total adds nothing.
        if (wireWeights.compareTo(ZERO) > 0) {
            DynamicObject newRow = collection.addNew();
            // Index 0 is still the original first row, because addNew appends at the end.
            DynamicObject firstRow = collection.get(0);
            // The material is looked up again on each call, and the added row references the
            // material with the given number.
            DynamicObject wire = BusinessDataServiceHelper.loadSingle("bd_material", new QFilter[]{new QFilter("number", "=", wireWeight)});
            newRow.set(ROW_TYPE,collection.get(0).getDynamicObject(ROW_TYPE));
            newRow.set("material",wire);
            newRow.set("qty",wireWeights);
            // Unit and base unit are both set to the material's base unit, and base quantity
            // equals quantity, so no unit conversion takes place.
            newRow.set("unit",wire.getDynamicObject(UNIT));
            newRow.set("materialname",wire.getString("name"));
            newRow.set(UNIT,wire.getDynamicObject(UNIT));
            newRow.set(BASE_QUALITITY,wireWeights);
            newRow.set("baseqty",wireWeights);

            // The remaining fields are copied from the first converted row, so the added row
            // shares its grouping, storage location and ownership.
            newRow.set("yem_linetype",firstRow.getDynamicObject("yem_linetype"));
            newRow.set("yem_groupcp",firstRow.getDynamicObject("yem_groupcp"));
            newRow.set("yem_productmanager",firstRow.getDynamicObject("yem_productmanager"));
            newRow.set("yem_futuresmanager",firstRow.getDynamicObject("yem_futuresmanager"));
            newRow.set("warehouse",firstRow.getDynamicObject("warehouse"));
            newRow.set("location",firstRow.getDynamicObject("location"));
            newRow.set("invtype",firstRow.getDynamicObject("invtype"));
            newRow.set("invstatus",firstRow.getDynamicObject("invstatus"));
            newRow.set("ownertype",firstRow.getString("ownertype"));
            newRow.set("owner",firstRow.getDynamicObject("owner"));
            newRow.set("keepertype",firstRow.getString("keepertype"));
            newRow.set("keeper",firstRow.getDynamicObject("keeper"));
        }
    }

    private BigDecimal calculateAmount(String symbol, DynamicObjectCollection collection) {
        // Sums the values with reduce. With no source material rows the Optional is empty and get
        // throws NoSuchElementException.
        return collection.stream().map(u -> u.getBigDecimal(symbol)).reduce(BigDecimal::add).get();
    }
}
