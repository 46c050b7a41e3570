/*
 * Keeps a processing order's derived fields in step with user edits through propertyChanged.
 * Picking the reference bill copies the vendor and fee settlement method from the matching
 * processing agreement. Changing the vendor or a row's material, spec or processing type reprices
 * the processing fee cost on every type "A" row from the vendor's fee plan. Changing a row's
 * quantity, RMB amount or processing fee recomputes the header totals. registerListener also
 * narrows eight lookups in two entries to the values set up for the chosen material.
 */
package com.prilemex.wm.dt.formplugin.form;

import com.prilemex.wm.utils.BillSmallFunctionsUtils;
import com.prilemex.wm.utils.DynamicObjectUtil;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class JoborderFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only these seven fields trigger work; every other change is ignored.
        switch (propertyName){
            case "yem_refbillfield":
                refbillfield();
                break;
            case "yem_vendor":
            case "yem_materials":
            case "yem_materialspec":
            case "yem_typeprocessing":
                procesfeeic();
                break;
            case "yem_qty":
            case "yem_amtrmb":
            case "yem_procesfeeamt":
                aggregates();
                break;
        }
    }

    /**
     * Sums three columns over all rows of yem_materialentry and writes the totals to the header.
     * For example, quantities 2.5 and 3 give yem_totalweight 5.5. The sum starts from zero, so an
     * empty entry writes zero to all three totals.
     */
    private void aggregates(){
        IDataModel model = this.getModel();
        BigDecimal yemQty = BigDecimal.ZERO;
        BigDecimal yemAmtrmb = BigDecimal.ZERO;
        BigDecimal yemProcesfeeamt = BigDecimal.ZERO;
        DynamicObjectCollection yemMaterialentry = model.getEntryEntity("yem_materialentry");
        for (DynamicObject dynamicObject : yemMaterialentry) {
            yemQty = yemQty.add(dynamicObject.getBigDecimal("yem_qty"));
            yemAmtrmb = yemAmtrmb.add(dynamicObject.getBigDecimal("yem_amtrmb"));
            yemProcesfeeamt = yemProcesfeeamt.add(dynamicObject.getBigDecimal("yem_procesfeeamt"));
        }
        this.getModel().setValue("yem_totalweight",yemQty);
        this.getModel().setValue("yem_totalamtrmb",yemAmtrmb);
        this.getModel().setValue("yem_totalprocesfeeamt",yemProcesfeeamt);
    }

    /*
    *加工费成本带入
    */
    private void procesfeeic(){
        IDataModel model = this.getModel();
        long yemVendorid = 0;
        long yemMaterialsid = 0;
        long yemMaterialspecid = 0;
        //加工单供应商
        DynamicObject yemVendor = (DynamicObject) model.getValue("yem_vendor");
        if (yemVendor!=null) {
            yemVendorid = yemVendor.getLong("id");//供应商主键id
        }
        //加工单的物料明细
        DynamicObjectCollection materialentry = model.getEntryEntity("yem_materialentry");
        for (DynamicObject dynamicObject : materialentry) {
            //开始循环每一行，依次取出行号
            int indexOf = materialentry.indexOf(dynamicObject);
            //加工类型
            String typeprocessing = dynamicObject.getString("yem_typeprocessing");
            //物料查询条件（加工单明细）
            DynamicObject yemMaterials = dynamicObject.getDynamicObject("yem_materials");
            if (yemMaterials!=null) {
                yemMaterialsid = yemMaterials.getLong("id");//物料主键id
            }
            //原材料规格查询条件(加工单明细）
            DynamicObject yemMaterialspec = dynamicObject.getDynamicObject("yem_materialspec");
            if (yemMaterialspec!=null){
                yemMaterialspecid = yemMaterialspec.getLong("id");//规格主键id
            }
            //判断加工类型,如果是A，且已有供应商、原材料、原材料规格信息，就可以去匹配生成加工费的加工成本
            if ("A".equals(typeprocessing) && yemVendor!=null && yemMaterials!=null && yemMaterialspec!=null){


                //加工合作计划中,筛选的加工费
                //拼接加工费合作计划的查询字段
                String selectfields = DynamicObjectUtil.getSelectfields("yem_addfactb", false);
                //拼接分录字段
                String entrySelectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_addfactb", "yem_impjgmon", false);
                //加工费合作计划查询=> 筛选条件
                QFilter qFilter = new QFilter("yem_supplier.id", "=", yemVendorid);//供应商
                // The query selects plans where some entry row matches; the loop below checks each
                // entry row again to take the fee only from rows that match both ids.
                qFilter.and("yem_impjgmon.yem_zymaterieljg.id", "=", yemMaterialsid);
                qFilter.and("yem_impjgmon.yem_materialspecd.id", "=", yemMaterialspecid);
                //加载数据'加工费合作计划'表
                DynamicObject[] load = BusinessDataServiceHelper.load("yem_addfactb",entrySelectfields,qFilter.toArray());
                //加工费设为0号初始值，防止筛选不出数据就没有初始值
                BigDecimal yemJgmon = BigDecimal.ZERO;
                //一个供应商（加工方）有多条数据，遍历所有供应商合作加工费计划与‘物料主键id’，‘规格主键id’
                for (DynamicObject object : load) {
                    //进入原料基本配置，对申请物料进行筛选
                    DynamicObjectCollection yemImpjgmon = object.getDynamicObjectCollection("yem_impjgmon");
                    for (DynamicObject yemImpjgmondy : yemImpjgmon) {
                        DynamicObject yemZymaterieljg = yemImpjgmondy.getDynamicObject("yem_zymaterieljg");//物料
                        DynamicObject yemMaterialspecd = yemImpjgmondy.getDynamicObject("yem_materialspecd");//规格
                        // When several plan rows match, for example two plans with fees 10 and 12,
                        // the one visited last wins, so the result follows load order.
                        if (yemZymaterieljg != null && yemMaterialspecd != null
                                && yemZymaterieljg.getLong("id") == yemMaterialsid
                                && yemMaterialspecd.getLong("id") == yemMaterialspecid) {
                            yemJgmon = yemImpjgmondy.getBigDecimal("yem_jgmon");//加工费
                        }
                    }
                }
                //将筛选出的加工费填充进‘加工费成本’字段
                model.setValue("yem_procesfeeic",yemJgmon,indexOf);
            }
        }


    }

    /*
    * 带入加工合作计划字段
    */
    private void refbillfield(){
        // Looks up yem_oem_procagreem by the bill number of the chosen reference and copies its
        // vendor and fee settlement method to the header. Clearing the reference leaves both
        // fields as they are. If several agreements share the number, the last one loaded wins.
        IDataModel model = this.getModel();
        DynamicObject yemRefbillfields = (DynamicObject) model.getValue("yem_refbillfield");
        if (yemRefbillfields == null) {
            return;
        }
        String billno = yemRefbillfields.getString("billno");
        QFilter qFilter = new QFilter("billno", "=", billno);
        DynamicObject[] load = BusinessDataServiceHelper.load("yem_oem_procagreem", "id,billno,yem_vendor,yem_feesettlement", qFilter.toArray());
        for (DynamicObject yemRefbillfield : load) {
            DynamicObject yemVendor = yemRefbillfield.getDynamicObject("yem_vendor");//加工方
            // A blank vendor on the agreement leaves the order's vendor unchanged, but the
            // settlement method is still overwritten, possibly with null.
            if (yemVendor != null) {
                long aLong = yemVendor.getLong("id");//加工方id
                model.setValue("yem_vendor",aLong);//带入字段加工方
            }
            String feesettlement = yemRefbillfield.getString("yem_feesettlement");//加工计划费结算方式
            model.setValue("yem_feesettlement",feesettlement);//带入字段费结算方式
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 物料、规格、材质、产地
        BasedataEdit unit = (BasedataEdit) this.getView().getControl("yem_material");
        BasedataEdit unita = (BasedataEdit) this.getView().getControl("yem_materialspecs");
        BasedataEdit unitb = (BasedataEdit) this.getView().getControl("yem_textures");
        BasedataEdit unitc = (BasedataEdit) this.getView().getControl("yem_producingareas");
        BasedataEdit unitd = (BasedataEdit) this.getView().getControl("yem_materials");
        BasedataEdit unite = (BasedataEdit) this.getView().getControl("yem_materialspec");
        BasedataEdit unitf = (BasedataEdit) this.getView().getControl("yem_texture");
        BasedataEdit unitg = (BasedataEdit) this.getView().getControl("yem_producingarea");
        // 添加数据过滤侦听事件
        unit.addBeforeF7SelectListener(this);
        unita.addBeforeF7SelectListener(this);
        unitb.addBeforeF7SelectListener(this);
        unitc.addBeforeF7SelectListener(this);
        unitd.addBeforeF7SelectListener(this);
        unite.addBeforeF7SelectListener(this);
        unitf.addBeforeF7SelectListener(this);
        unitg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Each case passes a group number and the material field whose choice limits the list; the
        // same three group numbers serve both entries. Opening the yem_material or yem_materials
        // lookup matches no case, so it adds no filter.
        String name = e.getProperty().getName();
        IFormView view = this.getView();
        switch (name){
            case "yem_materialspecs":
                // '原料数据'子表的字段从原料的基础信息获取
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "003", "yem_material");
                break;
            case "yem_textures":
                BillSmallFunctionsUtils.qFilterMaterial(view,e,"004","yem_material");
                break;
            case "yem_producingareas":
                BillSmallFunctionsUtils.qFilterMaterial(view,e,"005","yem_material");
                break;
            case "yem_materialspec":
                // '投料'子表的字段从原料的基础信息获取
                BillSmallFunctionsUtils.qFilterMaterial(view,e,"003","yem_materials");
                break;
            case "yem_texture":
                BillSmallFunctionsUtils.qFilterMaterial(view,e,"004","yem_materials");
                break;
            case "yem_producingarea":
                BillSmallFunctionsUtils.qFilterMaterial(view,e,"005","yem_materials");
                break;
        }
    }
}
