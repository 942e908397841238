/*
 * Static helpers that read the name and code of the ExceptionInfo CODE_90 entry used for
 * material-not-found errors.
 */
package kd.mmc.mps.mservice.planengine.integrate.entity;

import kd.mmc.mps.common.enums.ExceptionInfo;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;

public class ModelUtil {

    public static String getMaterialNotFoundError(IMPSEnvProvider env) {
        return getMtInfoNf();
    }

    public static String getMtInfoNf() {
        return ExceptionInfo.CODE_90.getName();
    }

    /**
     * Pairs with getMtInfoNf: it reads the same entry, but returns its code instead of its name.
     */
    public static String getMaterialNotFoundNumber(IMPSEnvProvider env) {
        return ExceptionInfo.CODE_90.getCode();
    }

}
