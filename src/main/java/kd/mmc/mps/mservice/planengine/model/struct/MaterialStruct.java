/*
 * One material row of an inventory supply configuration: the warehouse and location the material
 * is stocked in (location may be null), its priority and its stock ratio.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

public class MaterialStruct implements Serializable {
    private static final long serialVersionUID = 1L;
    private String warehouseId;
    private String locationId;
    private BigDecimal priority;
    private BigDecimal ratio;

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

    public BigDecimal getRatio() {
        return ratio;
    }

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }
}
