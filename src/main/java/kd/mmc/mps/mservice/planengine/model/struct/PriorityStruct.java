/*
 * Serializable record pairing a row number with a priority and a flag marking inventory data. The
 * all-args constructor fills every field, while the no-args one leaves priority and row null and
 * invData false.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

public class PriorityStruct implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean invData;
    /**
     * Boxed, so it can be null when built with the no-args constructor.
     */
    private Integer row;

    private BigDecimal priority;

    public boolean getInvData() {
        return invData;
    }

    public BigDecimal getPriority() {
        return priority;
    }

    public void setPriority(BigDecimal priority) {
        this.priority = priority;
    }

    public void setInvData(boolean invData) {
        this.invData = invData;
    }

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public PriorityStruct(boolean invData, Integer row, BigDecimal priority) {
        this.invData = invData;
        this.row = row;
        this.priority = priority;
    }

    public PriorityStruct() {
    }
}
