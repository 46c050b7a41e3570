/*
 * Sets the merchant name type of an entry row from its client type as soon as the client type
 * changes. Type A maps to bd_customer, B or C maps to bd_supplier, and an empty type clears the
 * field.
 */
package com.prilemex.wm.rm.formplugin.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;

public class CustomersTypeNameFormPlugIn extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is used, so the row that gets updated is the one
        // reported first.
        int rowIndex = changeSet[0].getRowIndex();
        String name = e.getProperty().getName();
        switch (name)
        {
            case "yem_clienttype":

                setMerchNameType(rowIndex);
                break;
        }
    }

    private void setMerchNameType(int row) {
        IDataModel model = this.getModel();
        String clientType = (String) model.getValue("yem_clienttype", row);
        // A non-empty client type other than A, B or C matches neither branch below and leaves
        // yem_merchantstnametype unchanged.
        if(!StringUtil.isEmpty(clientType)){
            //如果客户类型为A，客商名称类型为客户
            if(clientType.equals("A")){
                model.setValue("yem_merchnametype","bd_customer", row);
            }
            //如果客户类型为B或C，则客商名称类型为供应商
            if(clientType.equals("B") || clientType.equals("C")){
                model.setValue("yem_merchnametype","bd_supplier", row);
            }
        }else {//若客户类型为空，客商名称类型清空。
            model.setValue("yem_merchnametype",null, row);
        }
    }
}
