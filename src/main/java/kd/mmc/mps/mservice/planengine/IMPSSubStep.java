package kd.mmc.mps.mservice.planengine;

/**
 * 子步骤接口
 */
public interface IMPSSubStep {

    /**
     * 子步骤执行方法
     */
    IMPSResult execute();

    /**
     * 子步骤描述
     */
    String getDesc();
}
