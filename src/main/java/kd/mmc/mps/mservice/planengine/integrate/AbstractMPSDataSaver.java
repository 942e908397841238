/*
 * Turns balance-table mappings into planned-order maps, and either returns them as a list or
 * writes them to the cache in per-material batches. Both entry points go through saveMappingImpl,
 * which filters each mapping, delegates building the map to the subclass through resolveMapping,
 * and then checks the order quantity. The cache path also counts the orders it creates, in a field
 * that keeps growing for the life of the instance.
 */
package kd.mmc.mps.mservice.planengine.integrate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSDataSaveResolver;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.wrapper.FieldMapping;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

public abstract class AbstractMPSDataSaver implements IMPSDataSaveResolver {

    /**
     * Final, so subclasses cannot skip the filtering. The environment status is checked before
     * every mapping, and mappings that yield null are dropped, so the list may be shorter than the
     * input.
     */
    @Override
    public final List<Map<String, Object>> saveMapping(IMPSEnvProvider provider,
                                                       List<DataBalanceTable.RSMapping> mappings) {
        List<Map<String, Object>> poList = new ArrayList<>();
        RequireDataModel requireModel = provider.getService(RequireDataModel.class);
        List<FieldMapping> outputMappings = requireModel.getOutputMapping();
        for (int i = 0; i < mappings.size(); i++) {
            provider.testEnvStatus();
            DataBalanceTable.RSMapping mapping = mappings.get(i);
            Map<String, Object> po = saveMappingImpl(provider, mapping, outputMappings);
            if (po != null) {
                poList.add(po);
            }
        }
        return poList;
    }

    /**
     * Returns null, skipping the mapping, when its require row carries an exception number, when
     * its quantity is null or not positive, when the subclass returns null, or when the mapping is
     * not flagged to generate a plan order.
     */
    private Map<String, Object> saveMappingImpl(IMPSEnvProvider provider, DataBalanceTable.RSMapping mapping, List<FieldMapping> outputMappings) {
        RequireRowData rowData = mapping.getRequire();
        String exp = rowData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) == null ? "" : String.valueOf(rowData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
        if (MPSUtil.hasException(exp)) {
            return null;
        }
        // A null quantity is written back to the mapping as zero, which the check below then
        // rejects.
        if (mapping.getrQty() == null) {
            mapping.setrQty(BigDecimal.ZERO);
        }
        if (mapping.getrQty().compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        Map<String, Object> po = this.resolveMapping(provider, mapping, outputMappings);
        if (po != null && mapping.isGenPlanOrder()) {
            BigDecimal orderQty = MPSUtil.convert(po.get("orderqty"), BigDecimal.ZERO);
            String mid = MPSUtil.convert(po.get("material"), "");
            // An order quantity over the limit aborts the whole run instead of skipping this
            // order. The error message carries the first entry of the material data, the demand
            // bill, the sequence and the quantity.
            if (MPSUtil.isExceededQty(orderQty)) {
                String[] strings = provider.getMaterialDataById(mid);
                throw new MPSBizException(Errors.getDetailExceededQtyError(), strings[0],
                        po.get("demandbill"),
                        po.get("demandseq"),
                        orderQty.toPlainString());
            }
            return po;
        }
        return null;
    }

    /**
     * Counts orders produced by saveMappingAndWriteRedis. It is never reset, so repeated calls on
     * one instance add up, and saveMapping leaves it unchanged.
     */
    private int poCnt = 0;

    @Override
    public int getCreatePoCount() {
        return poCnt;
    }

    @Override
    public void saveMappingAndWriteRedis(IMPSEnvProvider provider, List<DataBalanceTable.RSMapping> mappings) {
        RequireDataModel requireModel = provider.getService(RequireDataModel.class);
        List<FieldMapping> outputMappings = requireModel.getOutputMapping();
        Map<String, List<Map<String, Object>>> m2Po = new HashMap<>(2);
        // The configured batch size must be present, since the cast unboxes it.
        int batchSize = (Integer) provider.getCfgValue(EnvCfgItem.PO_REDIS_DATA_BATCH);
        Map<String, Integer> m2PoRound = new HashMap<>(2);
        Map<String, Integer> po2Size = new HashMap<>(2);
        for (int i = 0; i < mappings.size(); i++) {
            provider.testEnvStatus();
            DataBalanceTable.RSMapping mapping = mappings.get(i);
            Map<String, Object> po = this.saveMappingImpl(provider, mapping, outputMappings);
            if (po != null) {
                ++poCnt;
                po = MPSCacheManager.getInst().zipPlanOrderMap(po);
                // Materials are keyed by their string form, so a null material groups under
                // "null".
                String material = String.valueOf(po.get("material"));
                int round = m2PoRound.getOrDefault(material, 0);
                List<Map<String, Object>> poList = m2Po.computeIfAbsent(material, k -> new ArrayList<>(batchSize));
                poList.add(po);
                po2Size.put(material, po2Size.getOrDefault(material, 0) + 1);
                // flush a full batch per material and move on to the next round
                if (batchSize == poList.size()) {
                    MPSCacheManager.getInst().setPlanOrders3(provider, material, poList, batchSize, round);
                    poList.clear();
                    round++;
                    m2PoRound.put(material, round);
                }
            }
        }
        // po2Size holds every material with at least one order, so the order count and the round
        // are written once per material even when no leftover batch remains.
        for (Map.Entry<String, Integer> entry : po2Size.entrySet()) {
            List<Map<String, Object>> poList = m2Po.get(entry.getKey());
            int round = m2PoRound.getOrDefault(entry.getKey(), 0);
            if (poList != null && !poList.isEmpty()) {
                MPSCacheManager.getInst().setPlanOrders3(provider, entry.getKey(), poList, batchSize, round);
            }
            // The round in the summary counts only full batches: 4 orders with a batch size of 2
            // give "2", and so do 5.
            MPSCacheManager.getInst().putData(provider, MPSRuntimeConsts.getPlanOrderSplitKey(provider.getMPSContextId(), entry.getKey()), String.valueOf(entry.getValue()));
            MPSCacheManager.getInst().putSubData(provider, "mps-batch-size-summarize", MPSRuntimeConsts.getMaterial2PlanOrderKey(provider.getMPSContextId(), entry.getKey()), String.valueOf(round));
        }
    }

    /**
     * Subclass hook that builds the output map for one mapping from the output field mappings,
     * returning null to skip it. The caller reads orderqty, material, demandbill and demandseq
     * from the result.
     */
    protected abstract Map<String, Object> resolveMapping(IMPSEnvProvider provider, DataBalanceTable.RSMapping mapping, List<FieldMapping> outputMappings);
}
