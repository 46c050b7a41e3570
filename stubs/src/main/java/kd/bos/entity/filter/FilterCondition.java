// Stand-in for the host platform: the saved condition of a filter grid (turned into filters by FilterBuilder).
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a filter grid, read left to right. Saved as JSON, e.g.
 * {"filterRow": [{"fieldName": "billstatus", "compareType": "in", "value": ["B", "C"]},
 * {"logic": "or", "leftBracket": "(", "fieldName": "billentry.qty", "compareType": ">", "value": [5], "rightBracket": ")"}]}.
 */
public class FilterCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FilterRow> filterRow = new ArrayList<>();

    public FilterCondition() {
    }

    /** Internal (serialized form): the rows. */
    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }

    /**
     * One row: a field of the entity (an entry field with or without its entry's key, or a dotted path), a
     * compare operator as QFilter takes it, its values (a list; "in" and "not in" use them all, the others the
     * first), brackets opened before and closed after it, and "and"/"or" joining it to the rows before.
     */
    public static class FilterRow implements Serializable {

        private static final long serialVersionUID = 1L;

        private String fieldName;
        private String compareType;
        private List<Object> value = new ArrayList<>();
        private String leftBracket = "";
        private String rightBracket = "";
        private String logic = "and";

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public List<Object> getValue() {
            return value;
        }

        public void setValue(List<Object> value) {
            this.value = value == null ? new ArrayList<>() : value;
        }

        public String getLeftBracket() {
            return leftBracket;
        }

        public void setLeftBracket(String leftBracket) {
            this.leftBracket = leftBracket == null ? "" : leftBracket;
        }

        public String getRightBracket() {
            return rightBracket;
        }

        public void setRightBracket(String rightBracket) {
            this.rightBracket = rightBracket == null ? "" : rightBracket;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic == null ? "and" : logic;
        }
    }
}
