/*
 * Holds the working state for one BOM's child rows during dependent-requirement calculation.
 * Quantities, parent quotas and balance periods are keyed by Integer row index, and replace
 * structures are keyed by string. Every map starts empty, and each setter swaps in the caller's
 * map itself, so later puts through this object land in that shared map. The no-argument
 * constructor leaves children and bomFID null until they are set.
 */
package kd.mmc.mps.mservice.planengine.step.sub;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mps.mservice.planengine.model.struct.ReplaceStruct;

public class DependentRequireContext {
    private Map<Integer, BigDecimal> rQtyMap = new HashMap<>(16);
    private Map<Integer, BigDecimal> parentQuota = new HashMap<>(16);
    private Map<Integer, Integer> parentBalancePeriod = new HashMap<>(16);
    private Map<String, ReplaceStruct> repStructs = new HashMap<>(16);
    //当前子件数据行号
    private List<Integer> children;
    private String bomFID;

    public DependentRequireContext() {
    }

    /**
     * Calling this() changes nothing extra, because the maps are already built by their field
     * initializers.
     */
    public DependentRequireContext(List<Integer> children, String bomFID) {
        this();
        this.children = children;
        this.bomFID = bomFID;
    }

    public Map<Integer, BigDecimal> getRQtyMap() {
        return rQtyMap;
    }

    public void setRQtyMap(Map<Integer, BigDecimal> rQtyMap) {
        this.rQtyMap = rQtyMap;
    }

    public Map<Integer, BigDecimal> getParentQuota() {
        return parentQuota;
    }

    public void setParentQuota(Map<Integer, BigDecimal> parentQuota) {
        this.parentQuota = parentQuota;
    }

    public Map<Integer, Integer> getParentBalancePeriod() {
        return parentBalancePeriod;
    }

    public void setParentBalancePeriod(Map<Integer, Integer> parentBalancePeriod) {
        this.parentBalancePeriod = parentBalancePeriod;
    }

    public Map<String, ReplaceStruct> getRepStructs() {
        return repStructs;
    }

    public void setRepStructs(Map<String, ReplaceStruct> repStructs) {
        this.repStructs = repStructs;
    }

    public List<Integer> getChildren() {
        return children;
    }

    public void setChildren(List<Integer> children) {
        this.children = children;
    }

    public String getBomFID() {
        return bomFID;
    }

    public void setBomFID(String bomFID) {
        this.bomFID = bomFID;
    }

    public void putRQty(Integer idx, BigDecimal qty) {
        rQtyMap.put(idx, qty);
    }

    /**
     * Returns null for an index that was never put; use containsRQty to tell a missing entry from
     * a stored null.
     */
    public BigDecimal getRQty(Integer idx) {
        return rQtyMap.get(idx);
    }

    public boolean containsRQty(Integer idx) {
        return rQtyMap.containsKey(idx);
    }

    public void putBalancePeriod(Integer idx, Integer period) {
        parentBalancePeriod.put(idx, period);
    }

    /**
     * A missing index reads as 0, so containsBalancePeriod is the only way to tell "not recorded"
     * from a stored period of 0.
     */
    public Integer getBalancePeriod(Integer idx) {
        return parentBalancePeriod.getOrDefault(idx, 0);
    }

    public boolean containsBalancePeriod(Integer idx) {
        return parentBalancePeriod.containsKey(idx);
    }
}
