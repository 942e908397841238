/*
 * One period of a special merge cycle for batch policy: requirements whose original date falls in
 * [startDate, endDate] are moved to mergeDate. The batch policy sub-step caches these per cycle id,
 * ordered by merge date.
 */
package kd.mmc.mps.mservice.planengine.vo;

import java.util.Date;

/**
 * @description 特殊周期包装类
 */
public class MergeCycleVo {

    private Date startDate;
    private Date endDate;
    private Date mergeDate;

    public MergeCycleVo(Date startDate, Date endDate, Date mergeDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.mergeDate = mergeDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getMergeDate() {
        return mergeDate;
    }
}
