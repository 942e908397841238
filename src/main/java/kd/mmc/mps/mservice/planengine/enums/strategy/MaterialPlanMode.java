/*
 * Maps material planning modes to letter codes; declaration order differs from code order, so MRP
 * is D and MPS is C.
 */
package kd.mmc.mps.mservice.planengine.enums.strategy;

public enum MaterialPlanMode {
    REORDERPOINT("A"),
    MRP("D"),
    MPS("C"),
    MANUPURCHASE("B"),
    MAXANDMININV("E");

    private String value;

    MaterialPlanMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
