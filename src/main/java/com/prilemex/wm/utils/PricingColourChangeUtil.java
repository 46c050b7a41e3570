/*
 * Colours one policy cell of an entry grid row according to that row's special-offer flag and
 * policy value.
 */
package com.prilemex.wm.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;

public class PricingColourChangeUtil extends AbstractBillPlugIn{
	
public static void setMustEntering(Integer index,IDataModel model,IFormView view,String specialoffer,String policyname,String entieyName){
		
		boolean yemSpecialoffer = (boolean) model.getValue(specialoffer, index);
		DynamicObject yemPolicyname = (DynamicObject)model.getValue(policyname, index);
		AbstractGrid grid = view.getControl(entieyName);
		
		List<CellStyle> csList = new ArrayList<CellStyle>();
		CellStyle cs = new CellStyle();
		
		// A ticked special offer with an empty policy paints the policy cell pink (#FFB6C1); any
		// other combination resets it to white, so the same call also clears earlier highlighting.
		if(yemSpecialoffer&&yemPolicyname==null) {
			cs.setBackColor("#FFB6C1");
			
			cs.setFieldKey(policyname);
			cs.setRow(index);
			csList.add(cs);
			grid.setCellStyle(csList);
		}else {
			cs.setBackColor("#FFFFFF");
			cs.setFieldKey(policyname);
			cs.setRow(index);
			csList.add(cs);
			grid.setCellStyle(csList);
		}
	}

}
