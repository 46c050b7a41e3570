/*
 * Aggregate function that keeps the first non-null value it is given in each group and returns
 * that value unchanged, with any data type allowed.
 */
package com.prilemex.wm.sys.report.function;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * 自定义列表函数
 * <p>
 * 实现某一列按某一关键字分组取组内第一个值
 *
 */
public class GroupTopOneFunction extends CustomAggFunction<Object> {

    public GroupTopOneFunction() {
        super("GroupTopOneFunction", DataType.AnyType);
    }

    @Override
    public Object newAggValue() {
        return null;
    }

    @Override
    public Object addValue(Object current, Object value) {
        // Once a value is held, later rows are ignored; a null row leaves the slot open for the
        // next value.
        if (current == null) {
            current = value;
        }
        return current;
    }

    @Override
    public Object combineAggValue(Object current, Object other) {
        // When merging partial results, the left side wins unless it is still null.
        if (current == null) {
            current = other;
        }
        return current;
    }

    @Override
    public Object getResult(Object value) {
        return value;
    }

}
