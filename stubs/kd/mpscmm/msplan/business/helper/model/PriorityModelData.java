/*
 * Stand-in for the planning framework's priority model rule: one sort factor of a priority model
 * (msplan_priority_model entry row): the field it reads, its element type (0 value, 1 date) and its
 * sort direction ("0" or empty ascending, "1" descending).
 */
package kd.mpscmm.msplan.business.helper.model;

public class PriorityModelData {

    private final String fieldFlag;
    private final int elementType;
    private final boolean descending;

    public PriorityModelData(String fieldFlag, int elementType, boolean descending) {
        this.fieldFlag = fieldFlag;
        this.elementType = elementType;
        this.descending = descending;
    }

    public String getFieldFlag() {
        return fieldFlag;
    }

    public int getElementType() {
        return elementType;
    }

    public boolean isDescending() {
        return descending;
    }
}
