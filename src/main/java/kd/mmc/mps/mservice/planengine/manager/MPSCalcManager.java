/*
 * Keeps a registry of calculation environments, keyed by context id and shared by the whole
 * process, so code anywhere can fetch the environment for a run by its context id or its plan id.
 * An entry stays until removeContext is called with the same id.
 */
package kd.mmc.mps.mservice.planengine.manager;

import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;

/**
 * 计算上下文管理
 *
 *
 */
public class MPSCalcManager {
    private MPSCalcManager() {}

    /**
     * Shared by all threads. ConcurrentHashMap rejects null keys, so putting an environment whose
     * context id is null throws.
     */
    private static final ConcurrentHashMap<String, IMPSEnvProvider> contextCache = new ConcurrentHashMap<>();

    /**
     * 设置计算环境
     *
     * @param ctx 计算环境对象
     */
    public static void setContext(IMPSEnvProvider ctx) {
        contextCache.put(ctx.getMPSContextId(), ctx);
    }

    /**
     * 获取指定的计算环境
     *
     * @param mpsContextId 计算环境ID
     */
    public static IMPSEnvProvider getContext(String mpsContextId) {
        return contextCache.get(mpsContextId);
    }

    /**
     * 根据计划ID获取计算环境
     *
     * @param planId 计划ID
     */
    public static IMPSEnvProvider getContextByPlanId(String planId) {
        // Scans every entry and returns the first environment whose plan id matches. If several
        // environments share a plan id, which one comes first is unspecified.
        for(IMPSEnvProvider p : contextCache.values()) {
            if(p != null && p.getPlanId().equals(planId)) {
                return p;
            }
        }

        return null;
    }

    /**
     * 移除指定MPS上下文
     *
     * @param mpsContextId 计算环境ID
     */
    public static void removeContext(String mpsContextId) {
        contextCache.remove(mpsContextId);
    }

    /**
     * 初始化计算环境
     *
     * @param ctx 计算环境对象
     */
    public static void setup(IMPSEnvProvider ctx) {
        contextCache.put(ctx.getMPSContextId(), ctx);
    }
}
