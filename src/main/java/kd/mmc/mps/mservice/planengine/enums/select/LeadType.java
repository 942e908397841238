/*
 * Pairs each lead kind with the one-letter code that getValue returns.
 */
package kd.mmc.mps.mservice.planengine.enums.select;

public enum LeadType {

    FIXED("A"),

    DYNAMIC("B");

    private String value;

    LeadType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
