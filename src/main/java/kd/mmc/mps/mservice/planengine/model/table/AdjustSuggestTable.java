/*
 * Records one adjustment suggestion: whether to adjust, an integer adjust flag and the target plan
 * date.
 */
package kd.mmc.mps.mservice.planengine.model.table;

import java.sql.Timestamp;

/**
 * 调整建议
 */
public class AdjustSuggestTable{
	private boolean isAdjust;
	private int adjustFlag;
	/**
	 * Null until setAdjustPlanDate runs, while isAdjust starts false and adjustFlag 0.
	 */
	private Timestamp adjustPlanDate;
	public boolean isAdjust() {
		return isAdjust;
	}
	public void setAdjust(boolean isAdjust) {
		this.isAdjust = isAdjust;
	}
	public int getAdjustFlag() {
		return adjustFlag;
	}
	public void setAdjustFlag(int adjustFlag) {
		this.adjustFlag = adjustFlag;
	}
	public Timestamp getAdjustPlanDate() {
		return adjustPlanDate;
	}
	public void setAdjustPlanDate(Timestamp adjustPlanDate) {
		this.adjustPlanDate = adjustPlanDate;
	}
}
