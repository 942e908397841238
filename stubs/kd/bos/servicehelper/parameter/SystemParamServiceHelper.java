/*
 * Stand-in for the platform's SystemParamServiceHelper: application parameters. The start reads
 * them from the data file's "context": {"appParams": {"<app id>": {"<key>": value}}}; they hold
 * for every org. An application without parameters gives an empty map.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.orm.impl.Database;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return new HashMap<>(Database.appParams(param.appId()));
    }
}
