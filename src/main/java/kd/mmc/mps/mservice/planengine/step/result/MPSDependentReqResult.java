package kd.mmc.mps.mservice.planengine.step.result;

/**
 * <pre>
 * 	计算相关需求的子步骤执行结果
 * </pre>
 */
public class MPSDependentReqResult extends AbstractSubStepResult {

}
