/*
 * Pairs the manual and calculated ways of creating a plan order with one-letter codes.
 */
package kd.mmc.mps.mservice.planengine.enums.select;

public enum PlanOrderGenType {

    MANUCREATE("A"),

    CALCCREATE("B");

    private String value;

    PlanOrderGenType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
