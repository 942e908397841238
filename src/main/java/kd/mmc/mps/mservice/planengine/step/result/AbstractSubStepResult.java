/*
 * Holds the number of rows a sub-step processed, which callers set and read through the IMPSResult
 * contract; subclasses inherit this count and add their own payload.
 */
package kd.mmc.mps.mservice.planengine.step.result;

import kd.mmc.mps.mservice.planengine.IMPSResult;

/**
 * <pre>
 * 从接口的功能上来说，该类是用来包装子步骤的执行结果，
 * 记录本次执行子步骤所处理的数据量。
 * </pre>
 */
public class AbstractSubStepResult implements IMPSResult {

	private int dataAmount;

	@Override
	public void setDataAmount(final int dataAmount) {

		this.dataAmount = dataAmount;
	}

	@Override
	public int getDataAmount() {

		return this.dataAmount;
	}
}
