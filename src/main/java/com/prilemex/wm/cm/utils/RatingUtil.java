/*
 * Converts a total score into a grade by scanning the yem_dt_gradingscale records. It returns
 * either the grade's name or the value mapped to that name for a combo field.
 */
package com.prilemex.wm.cm.utils;

import com.prilemex.wm.utils.DynamicObjectUtil;
import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RatingUtil {
	
	
	/**
	 * 根据总分totalscore匹配评分等级，返回等级下拉字段level中对应的值
	 * @param dynamicObject
	 * @param totalscore
	 * @param level
	 */
	public static String setLevel(DynamicObject dynamicObject,BigDecimal totalscore,String level){
		return setLevel(dynamicObject, totalscore, level, true);
	}
	
	public static String setLevel(DynamicObject dynamicObject,BigDecimal totalscore,String level, boolean returnKey){
		String value = "";
		String selectfields = DynamicObjectUtil.getSelectfields("yem_dt_gradingscale", false);
		DynamicObject[] gradingScales = BusinessDataServiceHelper.load("yem_dt_gradingscale", selectfields, null);
		look:for(DynamicObject gradingScale : gradingScales){
			String name = gradingScale.getString("name");
			BigDecimal upperLimit = gradingScale.getBigDecimal("yem_upperlimit");
			BigDecimal lowerLimit = gradingScale.getBigDecimal("yem_lowerlimit");
			// The lower bound is exclusive and the upper inclusive: with limits 80 and 90, a score
			// of 90 matches and 80 does not. The first matching record in load order wins.
			if(totalscore.compareTo(upperLimit)<=0 && totalscore.compareTo(lowerLimit) > 0){
				if(returnKey){
					// YEM.getComboProp builds a map from the combo field named by level on the
					// object's type. The scale name is the lookup key, so a name missing from the
					// map yields null.
					Map<String, String> comboProp = YEM.getComboProp(dynamicObject.getDynamicObjectType(), level,false, true);
					value = comboProp.get(name);
				}else{
					value = name;
				}
				break look;
			}
		}
		// Stays "" when no range contains the score.
		return value;
	}
	
}
