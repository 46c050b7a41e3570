/*
 * Keeps entry totals on a form model. sumQty adds one decimal field across entry rows into
 * yem_totalqty. price divides a header amount by that total into yem_totalprice. Both do nothing
 * when the model has no yem_totalqty property.
 */
package com.prilemex.wm.sys.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Title:TotalAmountQtyUtil
 * Description:分录数量求和及单价计算工具类
 */
public class TotalAmountQtyUtil {

	
	/** 
	* @Description:分录数量求和
	* @param model
	* @param yem_materialentry
	* @param key
	*/
	public static void sumQty(IDataModel model,DynamicObjectCollection yem_materialentry,String key) {
		BigDecimal yem_amount = BigDecimal.ZERO;
	    for (DynamicObject row : yem_materialentry) {
	    	yem_amount = yem_amount.add(row.getBigDecimal(key));
	    }
	    IDataEntityProperty yem_totalqty = model.getProperty("yem_totalqty");
	    if(yem_totalqty != null) {
	    	model.setValue("yem_totalqty",yem_amount);
	    }
	}
	
	/** 
	* @Description:按总金额与总数量计算单价
	* @param model
	* @param key
	*/
	public static void price(IDataModel model,String key) {
		IDataEntityProperty yem_totalqty = model.getProperty("yem_totalqty");
	    if(yem_totalqty != null) {
		    BigDecimal yem_totalqty1 = (BigDecimal)model.getValue("yem_totalqty");
		    BigDecimal yem_amount = (BigDecimal)model.getValue(key);
		    if(yem_totalqty1.compareTo(BigDecimal.ZERO) > 0) {
		    	// Example: amount 100 over total 3 gives 33.33, rounded half-up to 2 places. A
		    	// zero or negative total leaves the price unchanged.
		    	model.setValue("yem_totalprice",yem_amount.divide(yem_totalqty1, 2, BigDecimal.ROUND_HALF_UP));
		    }
	    }
	}
	
}
