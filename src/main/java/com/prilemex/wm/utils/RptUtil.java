/*
 * Static helpers for building report queries. Two methods collect the primary keys of a
 * DynamicObjectCollection, as raw values or as id strings. Another group lists a DataSet's field
 * aliases: the single-argument forms return every alias, and the joinKey forms drop the join key
 * so a joined side does not repeat it. getJoinHint builds a JoinHint carrying the given
 * null-as-zero flag.
 */
package com.prilemex.wm.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinHint;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class RptUtil {
    public static Object[] getBaseDataPkIds(DynamicObjectCollection col) {
        List<Object> list = new ArrayList<>();
        // A null collection yields an empty result instead of failing.
        if (col != null) {
            for (DynamicObject baseData : col) {
                // Collects raw primary-key values; the next method reads the "id" field as a
                // string instead.
                list.add(baseData.getPkValue());
            }
        }
        return list.toArray();
    }
    public static List<String> getBaseDataPkIdStrList(DynamicObjectCollection col) {
        List<String> list = new ArrayList<>();
        if (col != null) {
            for (DynamicObject baseData : col) {
                list.add(baseData.getString("id"));
            }
        }
        return list;
    }

    public static List<String> getDataSetAliasList(DataSet dataSet) {
        // isLeft true keeps every alias, and joinKey is ignored.
        return getDataSetAliasList(dataSet,true,null);
    }
    /**
     * isLeft false removes aliases equal to joinKey; a null joinKey matches nothing, so every
     * alias is kept.
     */
    public static List<String> getDataSetAliasList(DataSet dataSet, String joinKey) {
        return getDataSetAliasList(dataSet,false,joinKey);
    }
    public static String[] getDataSetFiledAlias(DataSet dataSet) {
        return getDataSetAliasList(dataSet,true,null).toArray(new String[]{});
    }
    public static String[] getDataSetFiledAlias(DataSet dataSet, String joinKey) {
        return getDataSetAliasList(dataSet,false,joinKey).toArray(new String[]{});
    }

    private static List<String> getDataSetAliasList(DataSet dataSet, boolean isLeft, String joinKey) {
        // Each field gives exactly one alias, so flatMap here acts as a plain map, in field order.
        Stream<String> flatMap = Stream.of(dataSet.getRowMeta().getFields()).flatMap(v -> Stream.of(v.getAlias()));
        // Example: aliases [id, name, qty] with joinKey "id" and isLeft false give [name, qty].
        return (isLeft ? flatMap : flatMap.filter(v -> !v.equals(joinKey))).collect(Collectors.toList());
    }

    public static JoinHint getJoinHint(boolean nullAsZero){
        JoinHint joinHint = new JoinHint();
        // The flag is passed straight to the hint; the caller decides when it applies.
        joinHint.setNullAsZero(nullAsZero);
        return joinHint;
    }

}
