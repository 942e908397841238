/* Stand-in for the MRP application's supply assessment runner (mmc/mrp/IAssRunnerService):
 * assStarter records an assessment run (mrp_asslog) for the organisation and plans, and answers
 * with its id as "logId", or with "errorMsg" when the assessment plan is not stored. */
package apps.mrp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AssRunnerService {

    public Map<String, Object> assStarter(Long orgId, Long planId, Long runLogId, Long bizPlanId) {
        Map<String, Object> ret = new HashMap<>(2);
        if (!QueryServiceHelper.exists("mrp_assplan", new QFilter[] {new QFilter("id", "=", planId)})) {
            ret.put("errorMsg", "supply assessment plan " + planId + " not found");
            return ret;
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mrp_asslog");
        long id = ID.genLongId();
        log.set("id", id);
        log.set("org", orgId);
        log.set("assplan", planId);
        log.set("bizplan", bizPlanId);
        log.set("startdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
        ret.put("logId", id);
        return ret;
    }
}
