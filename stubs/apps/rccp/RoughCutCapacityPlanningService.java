/* Stand-in for the rough-cut capacity application's service (mmc/rccp/roughCutCapacityPlanningService):
 * runRccp records an analysis run (rccp_analysislog) of the evaluation plan for the organisation,
 * and answers with its id as "data", or with "errorMsg" when plan or organisation is not stored. */
package apps.rccp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RoughCutCapacityPlanningService {

    public Map<String, Object> runRccp(String planNumber, String orgNumber, String evaluationParamJson) {
        Map<String, Object> ret = new HashMap<>(2);
        DynamicObject plan = QueryServiceHelper.queryOne("rccp_evaplan", "id",
            new QFilter[] {new QFilter("number", "=", planNumber)});
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id",
            new QFilter[] {new QFilter("number", "=", orgNumber)});
        if (plan == null || org == null) {
            ret.put("errorMsg", "evaluation plan " + planNumber + " or organisation " + orgNumber + " not found");
            return ret;
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rccp_analysislog");
        long id = ID.genLongId();
        log.set("id", id);
        log.set("evaplan", plan.getLong("id"));
        log.set("org", org.getLong("id"));
        log.set("param", evaluationParamJson);
        log.set("startdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
        ret.put("data", id);
        return ret;
    }
}
