/*
 * Finishes the balance calculation, copies its requirement-to-supply mappings and saves them as
 * plan orders through a mapping saver. The created count is returned in an
 * MPSPlanOrderCreateResult. Depending on configuration, either the saver writes the orders to the
 * cache itself, or the saved orders are grouped by material and written to the cache here.
 */
package kd.mmc.mps.mservice.planengine.step.sub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSDataSaveResolver;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.consts.Tips;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.step.result.MPSPlanOrderCreateResult;

public class MPSCreatePlanOrderSubStep extends AbstractMPSSubStep{

    private static Log logger = LogFactory.getLog(MPSCreatePlanOrderSubStep.class);

    public MPSCreatePlanOrderSubStep(IMPSEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected MPSPlanOrderCreateResult executeImpl() {
        MPSPlanOrderCreateResult ret = new MPSPlanOrderCreateResult();

        // finish() runs before getMappings so that the copied list reflects the completed balance;
        // the copy is what both save paths receive.
        ctx.calcBalanceDetails().finish();

        List<DataBalanceTable.RSMapping> dealMappings = new ArrayList<>(ctx.calcBalanceDetails().getMappings());

        try {
            IMPSDataSaveResolver resolver = createMappingSaver();

            boolean is_create_po_write_redis = (Boolean)ctx.getCfgValue(EnvCfgItem.IS_CREATE_PO_WRITE_REDIS);
            // On this path the count comes from the resolver rather than from a returned list.
            if(is_create_po_write_redis){
                resolver.saveMappingAndWriteRedis(ctx,dealMappings);
                ret.setDataAmount(resolver.getCreatePoCount());
            }else{
                // This path uses the same saver, so an override of createMappingSaver
                // applies to both paths.
                List<Map<String, Object>> result = resolver.saveMapping(ctx, dealMappings);
                putPlanOrders(result);
                ret.setDataAmount(result.size());
            }
        } catch (Throwable e) {
            // Any Throwable, including Errors, is logged and rethrown as MPSBizException carrying
            // the cause's message and stack trace.
            logger.error("mpsrunner-createpo-error: ", e);
            throw new MPSBizException(Errors.getPOCreateError(), e.getMessage(), e.getStackTrace());
        }

        return ret;
    }


    /**
     * Groups orders by String.valueOf of their material, so a missing material is grouped under
     * "null". Each group is written in batches of PO_REDIS_DATA_BATCH, and its count is stored
     * under the split key. For example, two orders for material A and one for B store the counts
     * "2" and "1".
     */
    private void putPlanOrders(List<Map<String, Object>> orders){
        int batchSize = (Integer)ctx.getCfgValue(EnvCfgItem.PO_REDIS_DATA_BATCH);
        Map<String, List<Map<String, Object>>> orderMap = new HashMap<>(1);
        for (Map<String, Object> po : orders){
            String material = String.valueOf(po.get("material"));
            List<Map<String, Object>> order = orderMap.computeIfAbsent(material, k -> new ArrayList<>(16));
            order.add(po);
        }

        for (Map.Entry<String, List<Map<String, Object>>> entry : orderMap.entrySet()){
            MPSCacheManager.getInst().setPlanOrders(ctx, entry.getKey(), entry.getValue(), batchSize);
            MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getPlanOrderSplitKey(ctx.getMPSContextId(), entry.getKey()),
                    String.valueOf(entry.getValue().size()));
        }
    }


    /**
     * Overridable factory for the saver used by both save paths.
     */
    protected  IMPSDataSaveResolver createMappingSaver(){

        return ctx.createMappingSaver();
    }

    @Override
    public String getDesc() {
        return Tips.getCreatePlanorder();
    }
}
