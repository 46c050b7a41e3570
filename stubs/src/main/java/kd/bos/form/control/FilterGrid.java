// Stand-in for the host platform: a filter grid control (the entity it filters and the condition entered).
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;

/** A filter grid: the condition it shows is the last one set, by code or by the user (the step). */
public class FilterGrid extends Control {

    private FilterCondition condition = new FilterCondition();

    public void setEntityNumber(String entityNumber) {
        record("entityNumber", entityNumber);
    }

    public void SetValue(FilterCondition filterCondition) {
        condition = filterCondition;
        record("filterCondition", filterCondition == null ? null : JSON.toJSON(filterCondition));
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    /** The state of a filter grid as the user left it: the condition entered. */
    public static class FilterGridState {

        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
