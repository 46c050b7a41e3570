/*
 * Aggregate function registered as "group_concat" that collects the distinct non-null values of a
 * column within each group and joins them with commas. Each group's list grows row by row, and
 * partial lists are merged without duplicates.
 */
package com.prilemex.wm.sys.report.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * 构建一个自定义列表函数，实现某一列按某一关键字分组本列信息列示
 */
public class GroupConcatFunction extends CustomAggFunction<List<String>> {

    public GroupConcatFunction() {
        super("group_concat", DataType.StringType);
    }

    @Override
    public List<String> newAggValue() {
        return new ArrayList<>();
    }

    @Override
    public List<String> addValue(List<String> values, Object value) {
        // Duplicates are checked by equals, so the rows "a", "b", "a", null end up as the list [a,
        // b].
        if (value != null && !values.contains(value)) {
            values.add((String)value);
        }
        return values;
    }

    @Override
    public List<String> combineAggValue(List<String> target, List<String> source) {
        // Target entries keep their order and only unseen source entries are appended, so merging
        // [a, b] with [b, c] gives [a, b, c].
        for (String s : source) {
            if (!target.contains(s)) {
                target.add(s);
            }
        }
        return target;
    }

    @Override
    public String getResult(List<String> values) {
        // An empty list joins to an empty string.
        return String.join(",", values);
    }

}
