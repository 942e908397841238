/*
 * One entry of a custom merge cycle: requirements dated from startDate to endDate, both ends
 * included, are merged onto mergeDate. It is part of the serializable MergeDataTable.
 */
package kd.mmc.mps.mservice.planengine.model.table;

import java.io.Serializable;
import java.util.Date;

public class ChooseCycleData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 周期开始日期
     */
    private Date startDate;
    /**
     * 周期结束日期
     */
    private Date endDate;
    /**
     * 合并日期
     */
    private Date mergeDate;

    public ChooseCycleData(Date startDate, Date endDate, Date mergeDate) {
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
