/*
 * Keeps the fee totals of a processing-fee verification bill in step with its material details. On
 * bind, an empty yem_entryentity gets six rows, each linked to an expense item looked up by
 * number, and the bill is saved. Then each of the six rows' yem_amountfees is set to the sum of
 * one fee column over all yem_materialdetails rows. Editing one of those fee fields recomputes
 * only the matching row. The pickers for spec, texture and producing area are filtered by the
 * selected material, and choosing an organisation in the details fills the product and futures
 * managers from it.
 */
package com.prilemex.wm.dt.formplugin.form;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description：复核加工费控制后，自动带出相关信息
 */
public class VerifyProcessFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    //分录
    private static final String ENTITY = "yem_entryentity";
    //物料明细分录
    private static final String MATERIAL_ENTITY = "yem_materialdetails";
    //（分录）商品
    private static final String MATERIAL = "yem_material";
    //（分录）规格
    private static final String NORM = "yem_materialspecs";
    //（分录）材质
    private static final String QUALITY_MATERIAL = "yem_textures";
    //（分录）产地
    private static final String PLACE_ORIGIN = "yem_producingareas";
    //（分录）入仓费
    private static final String ORIGIN_WARE_HOURSEFEE = "yem_warehorsefee";
    //（分录）吊机费
    private static final String ORIGIN_CRANE_FEE = "yem_cranecharges";
    //（组装后）入仓费
    private static final String FINISHED_WARE_HOURSEFEE = "yem_warehousefees";
    //（分录）吊机费
    private static final String FINISHED_CRANE_FEE = "yem_rentcranefees";
    //（分录）加工费
    private static final String FINISHED_PROCESS_FEE = "yem_procesfeeamt";
    //（分录）其他费用
    private static final String FINISHED_OTHER_FEE = "yem_otherfees";
    //（分录）合计费用
    private static final String TOTAL_FEE = "yem_amountfees";
    //（分录）联采费用单价
    private static final String ASSOCIATE_COST = "yem_associatecost";
    //（分录）非联采费用单价
    private static final String UN_ASSOCIATE_COST = "yem_unassociatecost";

    /**
     * The three registrations let beforeF7Select run before the spec, texture and producing-area
     * pickers open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //  添加这一行后，弹出选择页面之前，会触发BeforeF7SelectEvent事件。
        BasedataEdit norm = this.getControl(NORM);
        norm.addBeforeF7SelectListener(this);
        BasedataEdit qualityOfMaterial = this.getControl(QUALITY_MATERIAL);
        qualityOfMaterial.addBeforeF7SelectListener(this);
        BasedataEdit placeOfOrigin = this.getControl(PLACE_ORIGIN);
        placeOfOrigin.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //初始化内容，新增6行数据，并同步“费用项目”
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTITY);
        // Rows are created only when the entry is empty. The save makes them persist, so later
        // opens skip this block.
        if (collection.isEmpty()) {
            for (int i = 0; i < 6; i++) {
                // 自动带出费用项目编码
                DynamicObject itemCost = BusinessDataServiceHelper.loadSingle("er_expenseitemedit"
                        , new QFilter[]{new QFilter("number", "=", "FYXM00" + (67 + i))});

                // createNewEntryRow appends, so index i matches the new row only because the entry
                // started empty.
                this.getModel().createNewEntryRow(ENTITY);
                this.getModel().setValue("yem_itemcost", itemCost, i);
            }
            DynamicObject currentObject = (DynamicObject) this.getModel().getDataEntity(true);
            //保存
            SaveServiceHelper.save(new DynamicObject[]{currentObject});
        }
        // 从物料明细中实时获取费用字段汇算到分录合计费用字段
        this.getModel().setValue(TOTAL_FEE, this.calculateAmount(ORIGIN_WARE_HOURSEFEE), 0);
        // The row order sets the mapping: 0 origin warehouse fee, 1 origin crane fee, 2 processing
        // fee, 3 finished warehouse fee, 4 finished crane fee, 5 other fees. propertyChanged uses
        // the same indexes.
        this.getModel().setValue(TOTAL_FEE, this.calculateAmount(ORIGIN_CRANE_FEE), 1);
        this.getModel().setValue(TOTAL_FEE, this.calculateAmount(FINISHED_PROCESS_FEE), 2);
        this.getModel().setValue(TOTAL_FEE, this.calculateAmount(FINISHED_WARE_HOURSEFEE), 3);
        this.getModel().setValue(TOTAL_FEE, this.calculateAmount(FINISHED_CRANE_FEE), 4);
        this.getModel().setValue(TOTAL_FEE, this.calculateAmount(FINISHED_OTHER_FEE), 5);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //  只有具有“商品”的情况下，规格，材质，产地字段才可以进行选择页面条件的过滤筛选
        DynamicObject material = (DynamicObject) this.getModel().getValue(MATERIAL);
        // With no material selected the picker opens unfiltered.
        if (material != null) {
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Limits the listed base data to records whose yem_material equals the chosen
            // material's key.
            parameter.getListFilterParameter().setFilter(new QFilter(MATERIAL, "=", material.getPkValue()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 将物料明细中的相关费用同步汇总到分录合计费用中
        switch (e.getProperty().getName()) {
            // Each fee field maps to the same fixed row as in afterBindData. An edit in any
            // material-details row re-sums that whole column.
            case ORIGIN_WARE_HOURSEFEE:
                this.getModel().setValue(TOTAL_FEE, this.calculateAmount(ORIGIN_WARE_HOURSEFEE), 0);
                break;
            case ORIGIN_CRANE_FEE:
                this.getModel().setValue(TOTAL_FEE, this.calculateAmount(ORIGIN_CRANE_FEE), 1);
                break;
            case FINISHED_PROCESS_FEE:
                this.getModel().setValue(TOTAL_FEE, this.calculateAmount(FINISHED_PROCESS_FEE), 2);
                break;
            case FINISHED_WARE_HOURSEFEE:
                this.getModel().setValue(TOTAL_FEE, this.calculateAmount(FINISHED_WARE_HOURSEFEE), 3);
                break;
            case FINISHED_CRANE_FEE:
                this.getModel().setValue(TOTAL_FEE, this.calculateAmount(FINISHED_CRANE_FEE), 4);
                break;
            case FINISHED_OTHER_FEE:
                this.getModel().setValue(TOTAL_FEE, this.calculateAmount(FINISHED_OTHER_FEE), 5);
                break;
            //# （物料明细）选择组织, 自动带出产品经理和期货经理
            case "yem_groupcp":
                this.bringOutTheManager(e);
                break;
            default:
                break;
        }
    }

    /**
     * 根据所选组织, 自动带出产品经理和期货经理
     */
    private void bringOutTheManager(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is used. Its row index is the edited material-details row, where
        // the managers are also written.
        int changeRow = changeSet[0].getRowIndex();
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("yem_groupcp", changeRow);
        if (dynamicObject != null) {
            // The organisation is reloaded by its key to read its multi-value yem_productmanager
            // field. If no organisation is found, the result is null.
            dynamicObject = BusinessDataServiceHelper.loadSingle("bos_adminorg", new QFilter[]{
                    new QFilter("id", "=", dynamicObject.getPkValue())
            });
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("yem_productmanager");
            if (!collection.isEmpty()) {
                // The first selected person is taken from fbasedataid and written to both manager
                // fields. An empty collection leaves both fields unchanged.
                DynamicObject person = ((DynamicObject) collection.get(0)).getDynamicObject("fbasedataid");
                this.getModel().setValue("yem_productmanager", person, changeRow);
                this.getModel().setValue("yem_futuresmanager", person, changeRow);
            }
        }
    }

    /**
     * 按照属性名对物料明细求和
     */
    private BigDecimal calculateAmount(String feeSymbol) {
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getDataEntity(true).getDynamicObjectCollection(MATERIAL_ENTITY);
        // Sums the given field over all material-details rows, so values of 100 and 50.5 give
        // 150.5. An empty detail entry gives zero.
        BigDecimal amount = collection.stream().map(u -> ((DynamicObject) u).getBigDecimal(feeSymbol)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        return amount;
    }
}
