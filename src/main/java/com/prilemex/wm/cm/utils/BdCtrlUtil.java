/*
 * Maps an organization to its top-level organization in the view held by orgViewNumber. That
 * top-level organization is then used for base-data control strategy checks and for finding
 * audited merchant apply bills. getMainOrgId is the core: getMainOrg, getBdCtrlStrgy and
 * getApplyBill all resolve through it. getApplyBill combines it with isCtrlstrategyFree to decide
 * which bill an organization may use.
 */
package com.prilemex.wm.cm.utils;

import com.prilemex.wm.utils.DynamicObjectUtil;
import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BdCtrlUtil {
	
	private static String applyEntityName = "yem_cm_merchantapply";
	private static String orgEntityName = "bos_org";
	private static String orgViewNumber = "15";
	
	/**
	 * 获取顶级账套ID
	 * @return
	 */
	public static long getCurrentMainOrgId(){
		return getMainOrgId(YEM.getCurrentOrgId());
	}
	
	/**
	 * 获取顶级账套对象
	 * @return
	 */
	public static DynamicObject getCurrentMainOrg(){
		return getMainOrg(YEM.getCurrentOrgId());
	}
	
	/**
	 * 获取当前账套对应的顶级账套ID
	 * @param orgId
	 * @return
	 */
	public static long getMainOrgId(long orgId){
		List<Long> orgByLevels= getMainOrgIds();
		for(Long orgByLevel : orgByLevels){
			// Returns the first level-2 organization that is the given org itself or a parent of
			// it. The Long unboxes, so == compares values.
			if(orgByLevel == orgId || OrgUnitServiceHelper.isParentOrg(orgViewNumber, orgByLevel, orgId))
				return orgByLevel;
		}
		// An org under none of the level-2 orgs maps to itself.
		return orgId;
	}
	
	/**
	 * 获取顶级账套列表
	 * @return
	 */
	public static List<Long> getMainOrgIds(){
		return OrgUnitServiceHelper.getOrgByLevel(orgViewNumber, 2, false, false);
	}
	
	/**
	 * 获取子级账套
	 * @return
	 */
	public static List<Long> getSubOrgIds(long orgId){
		List<Long> orgIds = new ArrayList<Long>();
		orgIds.add(orgId);
		return OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewNumber, orgIds, true);
	}
	
	/**
	 * 获取当前账套对应的顶级账套
	 * @param orgId
	 * @return
	 */
	public static DynamicObject getMainOrg(long orgId){
		long mainOrgId = getMainOrgId(orgId);
		// Returns null instead of loading when the resolved id has no bos_org record.
		if(QueryServiceHelper.exists(orgEntityName, mainOrgId)){
			return BusinessDataServiceHelper.loadSingle(mainOrgId, orgEntityName);
		}
		return null;
	}
	
	/**
	 * 判断当前账套对应顶级账套的基础资料管控策略是否为"2"
	 * @param orgId
	 * @param isSup
	 * @return
	 */
	public static boolean isCtrlstrategyFree(long orgId,boolean isSup){
		return "2".equals(getBdCtrlStrgy(orgId,isSup ? "bd_supplier" : "bd_customer"));
	}
	
	public static boolean isCtrlstrategyFree(long orgId,String baseDataKey){
		return "2".equals(getBdCtrlStrgy(orgId, baseDataKey));
	}
	
	private static String getBdCtrlStrgy(long orgId,String baseDataKey){
		// The strategy is read for the top-level org, so every org under the same level-2 org gets
		// the same answer.
		return BaseDataServiceHelper.getBdCtrlStrgy(baseDataKey, String.valueOf(getMainOrgId(orgId)));
	}
	
	/**
	 * 获取入驻申请单
	 * @param f7
	 * @param orgId
	 * @return
	 */
	public static DynamicObject getApplyBill(DynamicObject f7,long orgId){
		if(f7==null)
			return null;
		// The f7 object's type name decides supplier versus customer: only bd_supplier counts as
		// supplier, and any other type is treated as customer.
		return getApplyBill(f7.getString("name"), orgId, "bd_supplier".equals(f7.getDynamicObjectType().getName()));
	}
	
	/**
	 * 获取入驻申请单
	 * @param f7Name
	 * @param orgId
	 * @param isSup
	 * @return
	 */
	public static DynamicObject getApplyBill(String f7Name,long orgId,boolean isSup){
		return getApplyBill(new QFilter("yem_merchantstname","=",f7Name), orgId, isSup);
	}
	
	/**
	 * 获取入驻申请单
	 * @param qFilter
	 * @param orgId
	 * @param isSup
	 * @return
	 */
	public static DynamicObject getApplyBill(QFilter qFilter,long orgId,boolean isSup){
		QFilter hasAudit = new QFilter("billstatus", "=", "C");
		long mainOrgId = getMainOrgId(orgId);
		String selectfieldsFast = DynamicObjectUtil.getSelectfieldsFast(applyEntityName,new String[]{"yem_personinfor","yem_bankinfor"});
		// Only bills with billstatus "C" that also match the caller's filter are loaded. The first
		// one passing the loop test is returned, so the result depends on load order.
		DynamicObject[] load = BusinessDataServiceHelper.load(applyEntityName, selectfieldsFast, hasAudit.and(qFilter).toArray());
		boolean ctrlstrategyFree = isCtrlstrategyFree(orgId, isSup);
		for(DynamicObject bill : load){
			DynamicObject org = bill.getDynamicObject("org");
			// A bill without an org is checked as org id 0.
			long billOrgId = org == null ? 0 : org.getLong("id");
			//当前账套管控策略不为"2"
			if(!ctrlstrategyFree){
				//单据组织的管控策略也不为"2"时有效
				if(!isCtrlstrategyFree(billOrgId, isSup)){
					return bill;
				}
			}else{
				//只有同一顶级账套生效则有效
				if(mainOrgId == getMainOrgId(billOrgId))
					return bill;
			}
		}
		// Returns null when no loaded bill qualifies, including when none were loaded.
		return null;
	}
	
}
