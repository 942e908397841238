/*
 * Shared part of the order pool check steps. A step reads its run log: the run plan through
 * plangram, and the business organization ids the scheduled task stored under "_bizIds" in
 * needrunsteps_tag. The plan's orders are the order pool records whose supply organization is one
 * of those organizations, or the plan's creating organization when no ids were given. The orders
 * are handed to the concrete check through OrderManager's builder, and the step log records how
 * many orders were checked.
 */
package kd.mmc.mps.calcnode.orderpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.mservice.orderpool.OrderManager;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public abstract class AbstractOrderPoolCheckStep implements ICalcStep {

    static final String ORDER_ENTITY = "mps_orderpoolmodel";
    static final String PLAN_ENTITY = "mps_orderpoolrunplan";
    /** Key under which OrderPoolCheckTask stores the business organization ids in needrunsteps_tag. */
    static final String BIZIDS_KEY = "_bizIds";

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        IExecuteLogRecorder logRecorder = env.createLogRecorder();
        logRecorder.findStepLog(stepIdx);
        DynamicObject runlog = env.getRunLog();

        DynamicObject runPlan = BusinessDataServiceHelper.loadSingle(runlog.getLong("plangram"), PLAN_ENTITY);
        Set<Long> orgIds = parseBizIds(runlog.getString("needrunsteps_tag"));
        if (orgIds.isEmpty()) {
            orgIds.add(runPlan.getDynamicObject("createorg").getLong("id"));
        }

        List<DynamicObject> checked = check(new OrderManager.OrderManagerBuilder().setOrders(loadOrders(orgIds)), runPlan)
                .build().getOrders();

        logRecorder.updateStepLog("entryprocessdata", checked.size());
        logRecorder.updateStepLog("associateform", ORDER_ENTITY);
        logRecorder.saveStepLog(false);
        return "";
    }

    /** Runs this step's check on the builder that holds the plan's orders. */
    protected abstract OrderManager.OrderManagerBuilder check(OrderManager.OrderManagerBuilder builder, DynamicObject runPlan);

    /** The ids under "_bizIds" in the run log's step tag; empty when the tag or the key is absent. */
    static Set<Long> parseBizIds(String needRunStepsTag) {
        Set<Long> ids = new LinkedHashSet<>();
        if (needRunStepsTag == null || needRunStepsTag.trim().isEmpty()) {
            return ids;
        }
        JSONObject tag = JSON.parseObject(needRunStepsTag);
        JSONArray bizIds = tag.getJSONArray(BIZIDS_KEY);
        if (bizIds != null) {
            for (int i = 0; i < bizIds.size(); i++) {
                ids.add(bizIds.getLong(i));
            }
        }
        return ids;
    }

    private List<DynamicObject> loadOrders(Set<Long> orgIds) {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(ORDER_ENTITY,
                new QFilter("supplyorg.id", "in", orgIds).toArray(), "id", 999999);
        DynamicObject[] orders = BusinessDataServiceHelper.load(pks.toArray(),
                EntityMetadataCache.getDataEntityType(ORDER_ENTITY));
        return new ArrayList<>(Arrays.asList(orders));
    }
}
