/*
 * Checks each entry row's changed quantity against the matching row of the upstream arrival detail
 * bill named by yem_srcbillid. For each row, that bill is loaded by id with its entry fields. Its
 * yem_much percentage raises the upstream quantity to a ceiling, and a row above the ceiling adds
 * a message with its 1-based number. Unlike ArrivaldetailbValidator, no lower bound is checked.
 */
package com.prilemex.wm.is.opplugin.validator;

import com.prilemex.wm.utils.DynamicObjectUtil;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 校验变更数量不超过上游收货单数量*溢短装
 *
 */
public class ImpclearancesValidator extends AbstractValidator {

	
	@Override
	public void validate() {
		 ExtendedDataEntity[] bills = getDataEntities();
		 for (int i = 0; i < bills.length; i++) {
			 
				ExtendedDataEntity bill = bills[i];
				
				 BigDecimal yemQty= BigDecimal.ZERO;
				 BigDecimal yemDecisionqty= BigDecimal.ZERO;
                 long yemCobillid=0;	
                 BigDecimal yemMuch=BigDecimal.ZERO;
                 BigDecimal yemQtys = BigDecimal.ZERO;
                 BigDecimal multiply =BigDecimal.ZERO;
                 int row=0;
                 int rows=0; 
                 
      		DynamicObject dataEntity = bill.getDataEntity();
      		DynamicObjectCollection yemMaterialentry = dataEntity.getDynamicObjectCollection( "yem_materialentry" );
      		for (DynamicObject dynamicObject : yemMaterialentry) {
      			row = yemMaterialentry.indexOf(dynamicObject);
      			row++;   	
                yemQty= dynamicObject.getBigDecimal("yem_qty");//变更数量
                // A new load is made for every entry row, so a bill with many rows issues one
                // query per row, even when the rows share a source bill.
                yemCobillid=dynamicObject.getLong("yem_srcbillid");
                
                String selectfields = DynamicObjectUtil.getSelectfields("yem_is_arrivaldetailbill", false);//查询上游单据
				String entrySelectfields = DynamicObjectUtil.getEntrySelectfields(selectfields,
						"yem_is_arrivaldetailbill", "yem_materialentry", false);
                QFilter qFilter = new QFilter("id", "=", yemCobillid);
    			DynamicObject[] load = BusinessDataServiceHelper.load("yem_is_arrivaldetailbill", entrySelectfields,qFilter.toArray());
    			for (DynamicObject dynamicObjects : load) {
    				 yemMuch=dynamicObjects.getBigDecimal("yem_much");//溢短
    		        DynamicObjectCollection  yemMaterialentrys= dynamicObjects.getDynamicObjectCollection( "yem_materialentry" );	
    		        for (DynamicObject materialentry : yemMaterialentrys) {
    		        	 rows = yemMaterialentrys.indexOf(materialentry);		 
    		        	 rows++;
    		        	 yemQtys=materialentry.getBigDecimal("yem_qty");
    		        	 // Example: yem_much 10 and upstream qty 50 give (1 + 10/100) × 50 = 55 as
    		        	 // the ceiling.
    		        	 BigDecimal add = new BigDecimal(1).add(yemMuch.divide(new BigDecimal(100)));//计算溢短装
    		        	 multiply = add.multiply( yemQtys );
    		        	// Rows are paired by position only, so row 2 here is compared with row 2
    		        	// upstream; with the ceiling 55, qty 56 is reported while qty 55 passes.
    		        	if(yemQty.compareTo(multiply) > 0 && row == rows ) {
    		        	    addMessage( bill,  "商品分录第" + row  + "行"+"，变更数量"+"不能大于《进口收货单》数量*溢短装" );	
    		        	}

    		        	
    			}
			
			  }
	       }
	     }
	  }
}
