/* Stand-in for the platform's AppParam: which application's parameters to read (the stand-in's hold for every org). */
package kd.bos.entity.param;

public class AppParam {

    private final String appId;

    public AppParam(String appId, String orgId) {
        this.appId = appId;
    }

    public String appId() {
        return appId;
    }
}
