/* Stand-in for the product-data application's configured-BOM query (mmc/pdm/proConfigListQueryService).
 * The real service expands configured BOMs into a shared cache and answers with the cache keys.
 * This stand-in keeps no configured BOMs: it answers "success" with no keys, so configured or
 * variant materials get no expanded BOM; clearing has nothing to clear. */
package apps.pdm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ProConfigListQueryService {

    public JSONObject getBatchProdConfigListByFeature(String paramsJson) {
        return noExpansion();
    }

    public JSONObject getBatchProdConfigListByVarMat(String paramsJson) {
        return noExpansion();
    }

    public JSONObject clearConfigBomExpandCache(String paramsJson) {
        JSONObject ret = new JSONObject();
        ret.put("status", "success");
        return ret;
    }

    private static JSONObject noExpansion() {
        JSONObject data = new JSONObject();
        data.put("configIdKeyList", new JSONArray());
        data.put("redisCachePath", "mmc-pdm-configbomsearch");
        JSONObject ret = new JSONObject();
        ret.put("status", "success");
        ret.put("data", data.toJSONString());
        return ret;
    }
}
