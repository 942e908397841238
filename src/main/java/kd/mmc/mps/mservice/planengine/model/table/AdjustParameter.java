/*
 * Holds four integer settings for adjusting plans: an advance adjustment, a delay adjustment, and
 * tolerance ranges for delay and for forward shifts. Each starts at 0, and the setters store any
 * int as given, negatives included.
 */
package kd.mmc.mps.mservice.planengine.model.table;

/**
 * 调整参数实体类
 */
public class AdjustParameter {

	/**
	 * 提前调整
	 */
	private int advanceAdjust;
	/**
	 * 延后调整
	 */
	private int delayAdjust;
	/**
	 * 延后容差范围
	 */
	private int tolerOfDelay;
	/**
	 * 提前容差范围
	 */
	private int tolerOfForward;

	public int getAdvanceAdjust(){

		return advanceAdjust;
	}
	public void setAdvanceAdjust(int advanceAdjust){
		this.advanceAdjust = advanceAdjust;
	}
	public int getDelayAdjust(){

		return delayAdjust;
	}
	public void setDelayAdjust(int delayAdjust){

		this.delayAdjust = delayAdjust;
	}
	public int getTolerOfDelay(){

		return tolerOfDelay;
	}
	public void setTolerOfDelay(int tolerOfDelay){

		this.tolerOfDelay = tolerOfDelay;
	}
	public int getTolerOfForward(){

		return tolerOfForward;
	}
	public void setTolerOfForward(int tolerOfForward){
		this.tolerOfForward = tolerOfForward;
	}
}
