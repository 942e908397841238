/*
 * Maps warehouse scope codes "1", "2" and "3" to all, MRP-only and non-MRP warehouses.
 */
package kd.mmc.mps.mservice.planengine.enums;

public enum StockSetUpEnum {

    ALL_WAREHOUSE("1"), IS_MRP_WAREHOUSE("2"), IS_NOT_MRP_WAREHOUSE("3");

    private String value;

    StockSetUpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
