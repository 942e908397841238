/*
 * Carries the safe-inventory statistics produced by the data-balance sub-step, keyed by string.
 * The data amount is not tracked here, so getDataAmount always returns 0.
 */
package kd.mmc.mps.mservice.planengine.step.result;

import java.util.HashMap;
import java.util.Map;

import kd.mmc.mps.mservice.planengine.IMPSResult;

/**
 * <pre>
 *     描述: 数据平衡子步骤结果
 * </pre>
 * */
public class MPSDataBalanceResult implements IMPSResult {
    private Map<String, SafeInvStatistics> safeInvs = new HashMap<>();

    /**
     * Replaces the default empty map with the caller's map as given, so a null argument leaves
     * getSafeInvs returning null.
     */
    public MPSDataBalanceResult(Map<String, SafeInvStatistics> safeInvs) {
        this.safeInvs = safeInvs;
    }

    /**
     * The value passed in is ignored.
     */
    @Override
    public void setDataAmount(int dataAmount) {

    }

    @Override
    public int getDataAmount() {
        return 0;
    }

    public Map<String, SafeInvStatistics> getSafeInvs() {
        return safeInvs;
    }
}
