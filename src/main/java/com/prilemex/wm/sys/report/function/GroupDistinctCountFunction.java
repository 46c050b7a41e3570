/*
 * Aggregate function that counts the distinct values of a column within each group, skipping nulls
 * and empty strings. Each group keeps a list of the values seen so far, merges partial lists
 * without duplicates, and reports the list's size as an integer.
 */
package com.prilemex.wm.sys.report.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * 某一列按某一关键字分组统计组内元素
 *
 */
public class GroupDistinctCountFunction extends CustomAggFunction<List<Object>> {

    public GroupDistinctCountFunction() {
        super("GroupDistinctCountFunction", DataType.IntegerType);
    }

    @Override
    public List<Object> newAggValue() {
        return new ArrayList<>();
    }

    @Override
    public List<Object> addValue(List<Object> values, Object value) {
        if (value != null) {
            // Empty strings are left out, so for the rows "x", "", "x", null, 5 the group's count
            // is 2.
            if (value instanceof String && ((String)value).isEmpty()) {
               return values;
            }

            // Distinctness follows equals, so an Integer 1 and a Long 1 are counted as two values.
            if (!values.contains(value)) {
                values.add(value);
            }
        }
        return values;
    }

    @Override
    public List<Object> combineAggValue(List<Object> target, List<Object> source) {
        for (Object value : source) {
            if (!target.contains(value)) {
                target.add(value);
            }
        }
        return target;
    }

    @Override
    public Integer getResult(List<Object> values) {
        // A group with only nulls or empty strings yields 0.
        return values.size();
    }
}
