/*
 * One period of a special merge cycle for batch policy: requirements whose original date falls in
 * [startDate, endDate] are moved to mergeDate, as a ChooseCycleData of a custom merge cycle. The
 * batch policy sub-step caches these per cycle id, ordered by merge date.
 */
package kd.mmc.mps.mservice.planengine.vo;

import java.util.Date;

import kd.mmc.mps.mservice.planengine.model.table.ChooseCycleData;

/**
 * @description 特殊周期包装类
 */
public class MergeCycleVo extends ChooseCycleData {

    private static final long serialVersionUID = 1L;

    public MergeCycleVo(Date startDate, Date endDate, Date mergeDate) {
        super(startDate, endDate, mergeDate);
    }
}
