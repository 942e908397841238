/*
 * Stand-in for the platform's FilterCondition: a filter as data (read from JSON), a list of rows
 * {"fieldName": "qty", "compareType": ">", "value": 5, "logic": "and"}. compareType is a QFilter
 * operator; value is the compared value (a list for "in"/"not in"); logic ("and" or "or", default
 * "and") joins the row to the rows before it. FilterBuilder turns it into a QFilter.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** One row of the condition. */
    public static class FilterRow {
        private String fieldName;
        private String compareType;
        private Object value;
        private String logic;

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

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }
}
