/*
 * One safe-inventory requirement collected by the data-balance sub-step for a supply org: the
 * requirement row and the period it covers, from its date to its invalid date (or the plan date
 * when it has none). MPSDataBalanceResult carries these keyed by org.
 */
package kd.mmc.mps.mservice.planengine.step.result;

import java.util.Date;

import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;

/**
 * 安全库存统计
 */
public class SafeInvStatistics {

    /**
     * 安全库存需求行
     */
    private RequireRowData requireData;
    /**
     * 开始日期
     */
    private Date start;
    /**
     * 结束日期
     */
    private Date end;

    public void setRequireData(RequireRowData requireData) {
        this.requireData = requireData;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
