/*
 * Checks each entry row against the matching row of the import contract that yem_cobillid points
 * to. For each row, the contract is loaded by id with its entry fields. Its yem_much percentage
 * widens the contract quantity into an upper limit, and the row's own yem_decisionqty sets the
 * lower limit.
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

public class ArrivaldetailbValidator  extends AbstractValidator {

	@Override
	public void validate() {
	ExtendedDataEntity[] bills = getDataEntities();
	for  (int i =  0 ; i < bills.length; i++)  {
	    ExtendedDataEntity bill = bills[i];
	    BigDecimal yemQty = BigDecimal.ZERO ;
	    BigDecimal yemDecisionqty = BigDecimal.ZERO ;
	    long yemCobillid = 0 ;
	    BigDecimal yemMuch = BigDecimal.ZERO ;
	    BigDecimal yemQtys = BigDecimal.ZERO ;
	    BigDecimal multiply = BigDecimal.ZERO ;   
	    int row= 0 ;
	    int rows= 0 ;
	    DynamicObject dataEntity = bill.getDataEntity();

        DynamicObjectCollection yemMaterialentry = dataEntity.getDynamicObjectCollection( "yem_materialentry" );
        for  (DynamicObject dynamicObject : yemMaterialentry) {

             // Rows are numbered from 1, and this number is later compared with the contract row's
             // number, so rows are paired by position.
             row = yemMaterialentry.indexOf(dynamicObject);
            row++;
            yemQty = dynamicObject.getBigDecimal( "yem_qty" );    
            yemDecisionqty = dynamicObject.getBigDecimal("yem_decisionqty");
            yemCobillid=dynamicObject.getLong("yem_cobillid");
        	String selectfields = DynamicObjectUtil.getSelectfields("yem_is_impcontract", false);
			String entrySelectfields = DynamicObjectUtil.getEntrySelectfields(selectfields,
					"yem_is_impcontract", "yem_materialentry", false);
        	QFilter qFilter = new QFilter("id", "=", yemCobillid);
			DynamicObject[] load = BusinessDataServiceHelper.load("yem_is_impcontract",
					entrySelectfields, qFilter.toArray());
			for (DynamicObject dynamicObjects : load) {
				 yemMuch=dynamicObjects.getBigDecimal("yem_much");
		        DynamicObjectCollection  yemMaterialentrys= dynamicObjects.getDynamicObjectCollection( "yem_materialentry" );	
		        for (DynamicObject materialentry : yemMaterialentrys) {
		        	 rows = yemMaterialentrys.indexOf(materialentry);		 
		        	 rows++;
		        	 yemQtys=materialentry.getBigDecimal("yem_qty");
		        	 // Example: yem_much 5 and contract qty 100 give 1.05 × 100 = 105 as the
		        	 // limit; dividing by 100 always terminates, so no rounding mode is needed.
		        	 BigDecimal add = new BigDecimal(1).add(yemMuch.divide(new BigDecimal(100)));
		        	 multiply = add.multiply( yemQtys );
		        	 // Since && binds tighter than ||, rows at other positions are skipped, and a
		        	 // same-position row passes only if decisionqty ≤ qty ≤ limit; qty 106, or qty
		        	 // 90 with decisionqty 95, is reported.
		        	 if(yemQty.compareTo(yemDecisionqty)!=-1 && yemQty.compareTo(multiply)!=1 || row != rows) {
		        		 continue;
		        	 }else{
		        		 addMessage( bill,  "商品分录第" +row+   "变更数量"+"不能大于《进口合同》数量*溢短装" + " 且 "+"不能小于已入库数量!" );
		        	 }
			}
		
		  }
       }
     } 
  }
}
