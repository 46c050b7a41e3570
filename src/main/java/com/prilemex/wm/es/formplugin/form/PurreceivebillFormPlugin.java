/*
 * Receipt-bill plugin that keeps each billentry row's warehouse in line with the header field
 * yem_warehouses. propertyChanged rewrites all existing rows when the header warehouse changes,
 * and afterAddRow fills newly added rows from the current header value.
 */
package com.prilemex.wm.es.formplugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class PurreceivebillFormPlugin extends AbstractBillPlugIn {





    /*
     * 主体中的仓库用于给分录中的仓库赋值
     * */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        long wmid = 0L;//仓库id
        // If the header warehouse is cleared, the rows keep their current warehouse, but the view
        // is still fully refreshed.
        if("yem_warehouses".equals(propertyName)) {
            DynamicObject yem_warehouses = (DynamicObject) model.getValue("yem_warehouses");
            DynamicObjectCollection entryCols = model.getEntryEntity("billentry");
            if(null != yem_warehouses){
                wmid=yem_warehouses.getLong("id");
                for (int i=0;i<entryCols.size();i++){
                    model.setValue("warehouse", wmid,i);
                }
            }
            this.getView().updateView();
        }
    }


    /*
     * 当行添加时：判断若主体中的仓库有值，给分录中的仓库赋值
     * */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        IDataModel model = this.getModel();
        this.getView();
        // Unlike propertyChanged, an empty header here still writes a value: each new row gets
        // warehouse id 0.
        long wmid = 0L;//仓库id
        if("billentry".equals(name)) {
            DynamicObject wm = (DynamicObject) model.getValue("yem_warehouses");
            if(null != wm){
                wmid=wm.getLong("id");
            }
            RowDataEntity[] RowDataEntities = e.getRowDataEntities();//获取添加的行
                for (RowDataEntity RowDataEntitie : RowDataEntities) {
                    int rowIndex = RowDataEntitie.getRowIndex();
                    model.setValue("warehouse", wmid, rowIndex);
                }
        }
    }

    /**
     * Left empty, so no work is done when data is bound.
     */
    @Override
    public void afterBindData(EventObject e) {

    }
}
