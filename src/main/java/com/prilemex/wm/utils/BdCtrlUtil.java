/*
 * Resolves any organisation to its "main" organisation, meaning the level-2 node above it in one
 * fixed org view. It uses that result to read base-data control strategies and to find audited
 * merchant-apply bills. getMainOrgId is the hub: the strategy lookups and both bill searches
 * compare or query by the main org rather than the given org. The bill searches load every audited
 * bill matching a filter and return the first one that passes a control-strategy test, or null.
 */
package com.prilemex.wm.utils;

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
    /**
     * The single org view number passed to every OrgUnitServiceHelper call here.
     */
    private static String orgViewNumber = "15";

    public static long getCurrentMainOrgId(){
        return getMainOrgId(YEM.getCurrentOrgId());
    }

    public static DynamicObject getCurrentMainOrg(){
        return getMainOrg(YEM.getCurrentOrgId());
    }


    /**
     * Walks the level-2 orgs and returns the first one equal to orgId or a parent of it. If org
     * 501 sits under level-2 org 100, the result is 100; if no level-2 org covers 501, 501 itself
     * is returned.
     */
    public static long getMainOrgId(long orgId){
        List<Long> orgByLevels = getMainOrgIds();
        for (Long orgByLevel : orgByLevels) {
            if (orgByLevel.longValue()==orgId || OrgUnitServiceHelper.isParentOrg(orgViewNumber, orgByLevel,orgId)){
                return orgByLevel;
            }
        }
        return orgId;
    }

    public static List<Long> getMainOrgIds() {
        return OrgUnitServiceHelper.getOrgByLevel(orgViewNumber, 2, false, false);
    }

    public static List<Long> getSubOrgIds(long orgId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        return OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewNumber, orgIds, true);
    }

    public static DynamicObject getMainOrg(long orgId){
        long mainOrgId = getMainOrgId(orgId);
        // Checks existence first so a missing org yields null instead of a load on an absent id.
        if (QueryServiceHelper.exists(orgEntityName, mainOrgId)) {
            return  BusinessDataServiceHelper.loadSingle(mainOrgId, orgEntityName);
        }else {
            return  null;
        }
    }

    public static boolean isCtrlstrategyFree(long orgId,boolean isSup) {
        // Strategy code "2" is the only value treated as free; any other code, including null,
        // gives false.
        return "2".equals(getBdCtrlStrgy(orgId, isSup ? "bd_supplier" : "bd_customer"));
    }

    public static boolean isCtrlstrategyFree(long orgId,String baseDataKey) {
        return "2".equals(getBdCtrlStrgy(orgId, baseDataKey));
    }

    private static String getBdCtrlStrgy(long orgId , String baseDataKey){
        return BaseDataServiceHelper.getBdCtrlStrgy(baseDataKey, String.valueOf(getMainOrgId(orgId)));
    }

    public static DynamicObject getApplyBill(DynamicObject f7, long orgId){
        if (f7 == null){
            return  null;
        }
        // The entity type name decides the strategy key: "bd_supplier" selects supplier, and every
        // other type is treated as customer.
        return getApplyBill(f7.getString("name"), orgId, "bd_supplier".equals(f7.getDynamicObjectType().getName()));
    }

    public static DynamicObject getApplyBill(String f7Name, long orgId,boolean isSup){
        return getApplyBill(new QFilter("yem_merchantstname","=",f7Name), orgId, isSup);
    }

    public static DynamicObject getApplyBill(QFilter qFilter,long orgId,boolean isSup){
        // Only bills with status "C" are considered; the caller's filter is ANDed onto this
        // condition.
        QFilter hasAudit = new QFilter("billstatus","=","C");
        final long mainOrgId = getMainOrgId(orgId);
        String selectfieldsFast = DynamicObjectUtil.getSelectfieldsFast(applyEntityName, new String[]{"yem_personinfor","yem_bankinfor"});
        DynamicObject[] load = BusinessDataServiceHelper.load(applyEntityName, selectfieldsFast, hasAudit.and(qFilter).toArray());
        // When the caller's org is not free, bills whose own org is free are skipped. When it is
        // free, only bills under the same main org are kept.
        boolean ctrlstrategyFree = isCtrlstrategyFree(orgId,isSup);
        for (DynamicObject bill : load) {
            DynamicObject org = bill.getDynamicObject("org");
            // A bill without an org is checked as org 0.
            final long billOrgId = org == null ? 0: org.getLong("id");
            if (!ctrlstrategyFree){
                if (isCtrlstrategyFree(billOrgId,isSup)){
                    continue;
                }
            }else {
                // billOrgId is resolved to its main org before comparing.
                if (mainOrgId != getMainOrgId(billOrgId)){
                    continue;
                }
            }
            return bill;
        }
        return null;
    }


    //查询黑名单
    public static DynamicObject getApplyBill(QFilter qFilter,long orgId){
        QFilter hasAudit = new QFilter("billstatus","=","C");
        final long mainOrgId = getMainOrgId(orgId);
        String selectfieldsFast = DynamicObjectUtil.getSelectfieldsFast(applyEntityName, new String[]{"yem_personinfor","yem_bankinfor"});
        DynamicObject[] load = BusinessDataServiceHelper.load(applyEntityName, selectfieldsFast, hasAudit.and(qFilter).toArray());
        // Same selection as the overload above, but the strategy is read for the
        // "yem_rm_blacklist" key instead of supplier or customer.
        boolean ctrlstrategyFree = isCtrlstrategyFree(orgId,"yem_rm_blacklist");
        for (DynamicObject bill : load) {
            DynamicObject org = bill.getDynamicObject("org");
            final long billOrgId = org == null ? 0: org.getLong("id");
            if (!ctrlstrategyFree){
                if (isCtrlstrategyFree(billOrgId,"yem_rm_blacklist")){
                    continue;
                }
            }else {
                if (mainOrgId != getMainOrgId(billOrgId)){
                    continue;
                }
            }
            return bill;
        }
        return null;
    }

}
