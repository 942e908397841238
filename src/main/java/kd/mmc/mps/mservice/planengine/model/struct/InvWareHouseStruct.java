/*
 * One warehouse of an inventory supply configuration: warehouse and location ids (either may be
 * null), its supply priority, where zero or less marks the center warehouse, and whether it holds
 * waste stock.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

public class InvWareHouseStruct implements Serializable {
    private static final long serialVersionUID = 1L;
    private String warehouseId;
    private String locationId;
    private BigDecimal priority;
    /**
     * 是否废料仓
     */
    private boolean isWasteWH = false;

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public BigDecimal getPriority() {
        return priority;
    }

    public void setPriority(BigDecimal priority) {
        this.priority = priority;
    }

    public boolean isWasteWH() {
        return isWasteWH;
    }

    public void setWasteWH(boolean wasteWH) {
        isWasteWH = wasteWH;
    }
}
