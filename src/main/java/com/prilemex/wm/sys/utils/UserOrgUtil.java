/*
 * Builds organization lists from enabled, unfrozen admin orgs in structure view "15", each row
 * carrying its id and its parent in that view. The "able" methods keep the orgs the current user
 * may switch to that also appear in that query, then add every ancestor found in the same rows.
 * The "sort" methods walk those rows depth-first from parent 0 to give a preorder list, optionally
 * limited to the able set. addOrgLevelName runs its own org query and left-joins an indented org
 * name onto a caller's DataSet.
 */
package com.prilemex.wm.sys.utils;

import com.prilemex.wm.utils.RptUtil;
import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class UserOrgUtil {
    /**
     * Sibling order in the sort methods below comes from this ordering by pattern number, because
     * they scan the rows in query order.
     */
    public static DynamicObjectCollection queryOrgData() {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("structure.isfreeze", "=", false));
        qFilters.add(new QFilter("structure.view", "=", "15"));
        String selectFields = "id,structure.viewparent parent, orgpattern.name yem_orgpattern";
        String orderBy = "orgpattern.number";
        return QueryServiceHelper.query("bos_adminorg", selectFields, qFilters.toArray(new QFilter[0]), orderBy);
    }

    public static List<Long> getUserChangeAbleOrgIds() {
        return getUserChangeAbleOrg().getHasPermOrgs();
    }

    public static HasPermOrgResult getUserChangeAbleOrg() {
        return UserServiceHelper.getUserChangeAbleOrg(YEM.getCurrentUserId(), true);
    }

    /**
     * Runs the org query and the permission lookup once each and passes both results to the
     * overload.
     */
    public static List<Long> getAbleOrgIds() {
        return getAbleOrgIds(queryOrgData(), getUserChangeAbleOrgIds());
    }

    /**
     * Maps each org to its parent, then adds each permitted org present in the map followed by its
     * ancestor chain; e.g. rows 10→0, 20→10, 30→20 with permitted [30, 99] give [30, 20, 10],
     * since 99 is not in the query and is skipped.
     */
    public static List<Long> getAbleOrgIds(DynamicObjectCollection queryOrgData, List<Long> userChangeAbleOrgIds) {
        List<Long> userAbleOrgIds = new ArrayList<>();
        Map<Long, Long> map = new HashMap<>();
        for(DynamicObject row: queryOrgData) {
            long id = row.getLong("id");
            long parent = row.getLong("parent");
            map.put(id, parent);
        }
        for(Long userChangeAbleOrgId: userChangeAbleOrgIds) {
            if(map.containsKey(userChangeAbleOrgId)) {
                userAbleOrgIds.add(userChangeAbleOrgId);
                // The parent is passed rather than the org itself; the climb ends at the first id
                // missing from the map, so a top-level org whose parent is 0 ends the chain.
                userAbleOrgIds.addAll(getOrgParentIds(map, map.get(userChangeAbleOrgId)));
            }
        }
        // Ancestors shared by several permitted orgs are added once per org, so distinct keeps
        // only the first occurrence of each.
        return userAbleOrgIds.stream().distinct().collect(Collectors.toList());
    }

    public static List<Long> getSortAbleOrgIds() {
        return getSortAbleOrgIds(queryOrgData(), getUserChangeAbleOrgIds());
    }

    public static List<Long> getSortAbleOrgIds(DynamicObjectCollection queryOrgData, List<Long> userChangeAbleOrgIds) {
        // Starts at parent 0, so only orgs whose parent chain reaches a top-level row can appear.
        return getSortAbleOrgIds(queryOrgData, 0L, getAbleOrgIds(queryOrgData, userChangeAbleOrgIds));
    }

    private static List<Long> getOrgParentIds(Map<Long, Long> orgMap, Long parent) {
        List<Long> list = new ArrayList<>();
        if(orgMap.containsKey(parent) && !list.contains(parent)) {
            list.add(parent);
            list.addAll(getOrgParentIds(orgMap, orgMap.get(parent)));
        }
        return list;
    }

    /**
     * A row outside the able set is not descended into, so its subtree is skipped; getAbleOrgIds
     * adds ancestors so that permitted orgs stay reachable from the top.
     */
    private static List<Long> getSortAbleOrgIds(DynamicObjectCollection queryData, Long orgId, List<Long> userAbleOrgIds) {
        List<Long> list = new ArrayList<>();
        for(DynamicObject row: queryData) {
            long id = row.getLong("id");
            long parent = row.getLong("parent");
            if(parent == orgId && !list.contains(id) && userAbleOrgIds.contains(id)) {
                list.add(id);
                list.addAll(getSortAbleOrgIds(queryData, id, userAbleOrgIds));
            }
        }
        return list;
    }

    public static List<Long> getSortOrgIds() {
        return getSortOrgIds(queryOrgData(), 0L);
    }

    /**
     * Preorder walk: rows (1,0), (2,1), (3,0), (4,2) with orgId 0 give [1, 2, 4, 3]; each
     * recursive call rescans every row.
     */
    public static List<Long> getSortOrgIds(DynamicObjectCollection queryData, Long orgId) {
        List<Long> list = new ArrayList<>();
        for(DynamicObject row: queryData) {
            long id = row.getLong("id");
            long parent = row.getLong("parent");
            if(parent == orgId && !list.contains(id)) {
                list.add(id);
                list.addAll(getSortOrgIds(queryData, id));
            }
        }
        return list;
    }

    public static DataSet addOrgLevelName(DataSet dateSet, String leftKey, String rightKey) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("structure.isfreeze", "=", false));
        qFilters.add(new QFilter("structure.view", "=", "15"));
        String selectFields = "id,structure.vieworg org, structure.vieworg.name orgname, structure.level level";
        DataSet queryDataSet = ORM.create().queryDataSet(UserOrgUtil.class.getName(), "bos_adminorg", selectFields, qFilters.toArray(new QFilter[0]));
        List<String> dataSetAliasList = RptUtil.getDataSetAliasList(queryDataSet);
        // 按组织层级在名称前加破折号缩进
        dataSetAliasList.add("(case when level = 2 then '——' + orgname else (case when level = 3 then '————' + orgname else orgname end) end) " + rightKey);
        // Re-projects the original columns plus the computed name column, which takes the caller's
        // rightKey as its alias.
        queryDataSet = queryDataSet.select(String.join(",", dataSetAliasList));
        // The left join keeps every row of the incoming DataSet, matching leftKey against the view
        // org; unmatched rows get null in rightKey, and only the input's own fields plus rightKey
        // are kept.
        dateSet = dateSet.leftJoin(queryDataSet).on(leftKey, "org").select(RptUtil.getDataSetFiledAlias(dateSet), new String[]{rightKey}).finish();
        return dateSet;
    }
}
