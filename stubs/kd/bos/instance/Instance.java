/* Stand-in for the platform's instance information. */
package kd.bos.instance;

public class Instance {

    /** Everything runs in this one process, which is what the lightweight deployment is. */
    public static boolean isLightWeightDeploy() {
        return true;
    }
}
