/*
 * Holds one inventory supply configuration: ratio, priority, materials keyed by a string, the
 * warehouses involved, and whether a center warehouse is included along with its warehouse and
 * location ids. The collections start empty and mutable. Getters return the live instances, so
 * callers can fill them in place, while setters replace them outright. The center ids start null
 * and are set independently of the flag.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InvSupplyStruct implements Serializable {
    private static final long serialVersionUID = 1L;
    private BigDecimal ratio;
    private BigDecimal priority;
    /**
     * Getter and setter work with the concrete HashMap type, and serialization covers the
     * MaterialStruct values.
     */
    private HashMap<String,MaterialStruct> materials = new HashMap<>();
    private List<InvWareHouseStruct> invWareHouses = new ArrayList<>();
    /**
     * Only a flag. It does not check or fill centerWarehouseId or centerLocationId.
     */
    private boolean isContainsCenterWarehouse = false;
    private String centerWarehouseId;
    private String centerLocationId;

    public HashMap<String, MaterialStruct> getMaterials() {
        return materials;
    }

    public void setMaterials(HashMap<String, MaterialStruct> materials) {
        this.materials = materials;
    }

    public BigDecimal getRatio() {
        return ratio;
    }

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }

    public BigDecimal getPriority() {
        return priority;
    }

    public void setPriority(BigDecimal priority) {
        this.priority = priority;
    }

    public List<InvWareHouseStruct> getInvWareHouses() {
        return invWareHouses;
    }

    public void setInvWareHouses(List<InvWareHouseStruct> invWareHouses) {
        this.invWareHouses = invWareHouses;
    }

    public boolean isContainsCenterWarehouse() {
        return isContainsCenterWarehouse;
    }

    public void setContainsCenterWarehouse(boolean containsCenterWarehouse) {
        isContainsCenterWarehouse = containsCenterWarehouse;
    }

    public String getCenterWarehouseId() {
        return centerWarehouseId;
    }

    public void setCenterWarehouseId(String centerWarehouseId) {
        this.centerWarehouseId = centerWarehouseId;
    }

    public String getCenterLocationId() {
        return centerLocationId;
    }

    public void setCenterLocationId(String centerLocationId) {
        this.centerLocationId = centerLocationId;
    }

}
