/*
 * Tracks a quantity that subQty lowers in place, a separate sum that is only stored, and remaining
 * quantities per requirement index.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ByQtyStruct {

    private BigDecimal qty;

    private BigDecimal sumqty;

    private Map<Integer, BigDecimal> requireRemainQty = new HashMap<>(2);

    public ByQtyStruct(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal subQty(BigDecimal rQty) {
        // Replaces qty and returns the new value, for example 10 minus 3 leaves 7. The result can
        // go below zero.
        this.qty = qty.subtract(rQty);
        return this.qty;
    }

    public BigDecimal getSumqty() {
        return sumqty;
    }

    public void setSumqty(BigDecimal sumqty) {
        this.sumqty = sumqty;
    }

    public BigDecimal getCurRemainQtyByIdx(Integer requireIdx) {
        // An index that was never set reads as zero.
        return this.requireRemainQty.getOrDefault(requireIdx, BigDecimal.ZERO);
    }

    public void setCurRemainQtyByIdx(Integer requireIdx, BigDecimal qty) {
        this.requireRemainQty.put(requireIdx, qty);
    }
}
