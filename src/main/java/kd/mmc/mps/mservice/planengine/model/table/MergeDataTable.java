/*
 * Holds the settings of one merge rule as a serializable bean. These are the fields to merge on, a
 * batch-split quantity, a cycle type with dynamic, fixed and chosen cycle values, the merge type,
 * a date offset in days and a flag about handling the source demand. It has no logic: every getter
 * returns the stored reference and every setter replaces it.
 */
package kd.mmc.mps.mservice.planengine.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MergeDataTable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 合并字段
     */
    private List<String> mergeFields = new ArrayList<>();

    /**
     * 分批数量
     */
    private BigDecimal splitBatch;
    /**
     * 周期类型
     */
    private String cycleType;
    /**
     * 动态周期
     */
    private Integer dynamicCycle;
    /**
     * 固定周期
     */
    private Integer fixedCycle;
    /**
     * 选单周期值设置
     */
    private List<ChooseCycleData> chooseCycleDatas = new ArrayList<>();
    /**
     * 合并类型
     */
    private String mergeType;
    /**
     * 日期偏移天数
     */
    private Integer dateOffsetDay;
    /**
     * 处理原需求是否应处理
     */
    private boolean IsRequireSource = false;


    /**
     * Returns the live list, so callers can add fields without calling the setter. The list starts
     * empty rather than null.
     */
    public List<String> getMergeFields() {
        return mergeFields;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through; null replaces the
     * empty default.
     */
    public void setMergeFields(List<String> mergeFields) {
        this.mergeFields = mergeFields;
    }

    /**
     * The split quantity, the cycle values and the date offset are boxed and stay null until a
     * setter runs.
     */
    public BigDecimal getSplitBatch() {
        return splitBatch;
    }

    public void setSplitBatch(BigDecimal splitBatch) {
        this.splitBatch = splitBatch;
    }

    public String getCycleType() {
        return cycleType;
    }

    public void setCycleType(String cycleType) {
        this.cycleType = cycleType;
    }

    public Integer getDynamicCycle() {
        return dynamicCycle;
    }

    public void setDynamicCycle(Integer dynamicCycle) {
        this.dynamicCycle = dynamicCycle;
    }

    public Integer getFixedCycle() {
        return fixedCycle;
    }

    public void setFixedCycle(Integer fixedCycle) {
        this.fixedCycle = fixedCycle;
    }

    public List<ChooseCycleData> getChooseCycleDatas() {
        return chooseCycleDatas;
    }

    public void setChooseCycleDatas(List<ChooseCycleData> chooseCycleDatas) {
        this.chooseCycleDatas = chooseCycleDatas;
    }

    public String getMergeType() {
        return mergeType;
    }

    public void setMergeType(String mergeType) {
        this.mergeType = mergeType;
    }

    public Integer getDateOffsetDay() {
        return dateOffsetDay;
    }

    public void setDateOffsetDay(Integer dateOffsetDay) {
        this.dateOffsetDay = dateOffsetDay;
    }

    public boolean isRequireSource() {
        return IsRequireSource;
    }

    public void setRequireSource(boolean requireSource) {
        IsRequireSource = requireSource;
    }
}
