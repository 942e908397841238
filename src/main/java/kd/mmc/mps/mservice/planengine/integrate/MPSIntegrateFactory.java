/*
 * Creates the planning engine environment for a run log by picking a provider class from its run
 * type and building it reflectively, always falling back to MPSDefaultEnv.
 */
package kd.mmc.mps.mservice.planengine.integrate;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;

public class MPSIntegrateFactory {

	/**
	 * Maps run type codes to provider classes; only "A" is registered, and it maps to the default
	 * environment.
	 */
	private static final Map<String, Class<? extends IMPSEnvProvider>> envProviders = new HashMap<String, Class<? extends IMPSEnvProvider>>(4);
	private static final Log logger = LogFactory.getLog(MPSIntegrateFactory.class);
	
	static {
		envProviders.put("A", MPSDefaultEnv.class);
	}	
	
	/**
	 * 初始化引擎环境对象
	 */
	public static IMPSEnvProvider createMPSEnv(DynamicObject runLog) {
		return MPSIntegrateFactory.initEnv(runLog);
	}

	public static IMPSEnvProvider initEnv(DynamicObject runLog) {
		try {
			// A missing run type becomes the string "null", which matches no key and selects the
			// default class.
			String runtype = String.valueOf(runLog.get("runtype"));
			Class<? extends IMPSEnvProvider> clazz = envProviders.getOrDefault(runtype, MPSDefaultEnv.class);
			Constructor<?>[] constructors = clazz.getConstructors();
			Constructor<?> con = null;
			for (Constructor<?> constructor : constructors) {
				// Only a public constructor that takes exactly one DynamicObject is accepted,
				// because the run log is the only argument passed.
				if (constructor != null && constructor.getParameterTypes().length == 1 && constructor.getParameterTypes()[0] == DynamicObject.class) {
					con = constructor;
					break;
				}
			}
			if (con != null) {
				return (IMPSEnvProvider) con.newInstance(runLog);
			}
		} catch (Exception e) {
			// Any reflection or constructor failure is logged and handled the same way as finding
			// no matching constructor.
			logger.error("initEnv error", e);
		}
		return new MPSDefaultEnv(runLog);
	}
}
