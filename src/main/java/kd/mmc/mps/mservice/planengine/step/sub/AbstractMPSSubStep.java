/*
 * Base for plan-engine sub-steps: holds the shared environment and routes the final execute
 * through the subclass's executeImpl. The result is passed back unchanged, so a subclass may
 * return null.
 */
package kd.mmc.mps.mservice.planengine.step.sub;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.IMPSResult;
import kd.mmc.mps.mservice.planengine.IMPSSubStep;

public abstract class AbstractMPSSubStep implements IMPSSubStep {

    protected IMPSEnvProvider ctx;
    protected int dataAmount;//数据量

    public AbstractMPSSubStep(IMPSEnvProvider ctx) {
        this.ctx = ctx;
    }

    /**
     * <pre>
     * 由于子步骤的实现有所区别，故把执行子步骤的实现统一起来，
     * 并定义成一个抽象方法
     * </pre>
     * */
    @Override
    public final IMPSResult execute() {
        return executeImpl();
    }

    protected abstract IMPSResult executeImpl();
}
