/* Stand-in for the platform's AppParam: which application's parameters to read, for which org. */
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final String orgId;

    public AppParam(String appId, String orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    /** Used by SystemParamServiceHelper. */
    public String appId() {
        return appId;
    }
}
