/*
 * Mutable holder of a deal time and a ratio, both BigDecimal, with no defaults, so either one
 * reads as null until it is set.
 */
package kd.mmc.mps.mservice.planengine.integrate;

import java.math.BigDecimal;

public class InvTransRatio {

    private BigDecimal dealTime;

    private BigDecimal ratio;

    public BigDecimal getDealTime() {
        return dealTime;
    }

    public void setDealTime(BigDecimal dealTime) {
        this.dealTime = dealTime;
    }

    public BigDecimal getRatio() {
        return ratio;
    }

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }

}
