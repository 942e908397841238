/*
 * Maps bill supply sources, which are receive, transfer and inventory, to letter codes A to C.
 */
package kd.mmc.mps.mservice.planengine.enums.strategy;

public enum BillSupplyStrategy {
    RECEIVE("A"),
    TRANSFER("B"),
    INVENTORY("C");

    private String value;

    BillSupplyStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static BillSupplyStrategy parseString(String value) {
        for (BillSupplyStrategy s : BillSupplyStrategy.values()) {
            // The constant's own value is never null, so a null input just fails every match and
            // falls through to the RECEIVE default.
            if (s.value.equals(value)) {
                return s;
            }
        }
        return RECEIVE;
    }
}
