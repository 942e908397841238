/*
 * Serializable holder of an organization's supply settings: a ratio, a BillSupplyStrategy,
 * transfer days defaulting to 0, and the set of material ids it covers. contains checks membership
 * in that set.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;

import kd.mmc.mps.mservice.planengine.enums.strategy.BillSupplyStrategy;

public class OrgSupplyStruct implements Serializable {
    private static final long serialVersionUID = 1L;
    private BigDecimal ratio;

    private BillSupplyStrategy strategy;

    private int transDays = 0;

    /**
     * Starts empty and mutable. The getter hands out this instance, so additions made through it
     * affect contains.
     */
    private HashSet<String> materialIds = new HashSet<>();

    public BigDecimal getRatio() {
        return ratio;
    }

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }

    public BillSupplyStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(BillSupplyStrategy strategy) {
        this.strategy = strategy;
    }

    public HashSet<String> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(HashSet<String> materialIds) {
        this.materialIds = materialIds;
    }

    public boolean contains(String materialId) {
        // Exact string match on the current set.
        return this.materialIds.contains(materialId);
    }

    public void setTransDays(int transDays) {
        this.transDays = transDays;
    }

    public int getTransDays() {
        return transDays;
    }
}
