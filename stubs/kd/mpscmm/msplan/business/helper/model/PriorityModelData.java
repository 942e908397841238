/*
 * Stand-in for the planning framework's priority model rule: one sort factor of a priority model
 * (msplan_priority_model entry row): the field it reads and its sort direction ("0" or empty
 * ascending, "1" descending).
 */
package kd.mpscmm.msplan.business.helper.model;

public class PriorityModelData {

    private final String fieldFlag;
    private final boolean descending;

    public PriorityModelData(String fieldFlag, boolean descending) {
        this.fieldFlag = fieldFlag;
        this.descending = descending;
    }

    public String getFieldFlag() {
        return fieldFlag;
    }

    public boolean isDescending() {
        return descending;
    }
}
