/*
 * Maps work calendar approval states, saved, submitted and audited, to letter codes A to C.
 */
package kd.mmc.mps.mservice.planengine.enums.status;

public enum  WorkCalendarStatus {
    SAVED("A"),
    SUBMITED("B"),
    AUDITED("C");

    private String value;

    WorkCalendarStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
