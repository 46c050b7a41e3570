// Stand-in for the host platform: a filter grid control.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    public void setEntityNumber(String entityNumber) {
        throw new UnsupportedOperationException("FilterGrid.setEntityNumber");
    }

    public void SetValue(FilterCondition filterCondition) {
        throw new UnsupportedOperationException("FilterGrid.SetValue");
    }

    public FilterGridState getFilterGridState() {
        throw new UnsupportedOperationException("FilterGrid.getFilterGridState");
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
