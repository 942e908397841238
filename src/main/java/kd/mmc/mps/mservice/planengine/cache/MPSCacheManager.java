package kd.mmc.mps.mservice.planengine.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.model.map.ArrayBasedHashMap;
import kd.mmc.mps.mservice.planengine.model.table.ColumnDatas;
import kd.mmc.mps.mservice.planengine.model.table.res.BOMStructDataTable;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

public final class MPSCacheManager {
    private final static MPSCacheManager INSTANCE =
            new MPSCacheManager();

    // 缓存区域
    private final static String cacheRegion = "mps";

    public static MPSCacheManager getInst() {
        return INSTANCE;
    }

    private final static ConcurrentHashMap<String, MPSCacheStore> storeMap = new ConcurrentHashMap<String, MPSCacheStore>();

    public static MPSCacheStore getDStore(String ctxId) {
        return storeMap.computeIfAbsent(ctxId, (ctx) -> {
            return new MPSCacheStore(cacheRegion, ctxId);
        });
    }

    private MPSCacheManager() {
    }

    // ------------------------------- 缓存操作 -------------------------------------

    public static void clearCache(IMPSEnvProvider ctx) {
        getDStore(ctx.getMPSContextId()).close();
        storeMap.remove(ctx.getMPSContextId());
    }


    public void putData(IMPSEnvProvider ctx, String cacheKey, String cacheValue) {
        getDStore(ctx.getMPSContextId()).set(cacheKey, cacheValue);
    }

    public String getData(IMPSEnvProvider ctx, String cacheKey) {
        MPSCacheStore ds = getDStore(ctx.getMPSContextId());
        return (String) ds.get(cacheKey);
    }

    public void putSubData(IMPSEnvProvider ctx, String cacheKey, String subCacheKey, String cacheValue) {
        getDStore(ctx.getMPSContextId()).mapSet(cacheKey, subCacheKey, cacheValue);
    }

    public String getSubData(IMPSEnvProvider ctx, String cacheKey, String subCacheKey) {
        return (String) getDStore(ctx.getMPSContextId()).mapGet(cacheKey, subCacheKey);
    }

    public Map<String, String> getSubDataMap(IMPSEnvProvider ctx, String cacheKey) {
        return doGetSubDataMap(ctx, cacheKey);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> doGetSubDataMap(IMPSEnvProvider ctx, String cacheKey) {
        return getDStore(ctx.getMPSContextId()).mapGetAll(cacheKey);
    }


    public void putTypedData(IMPSEnvProvider ctx, String cacheKey, Object cacheValue) {
        getDStore(ctx.getMPSContextId()).set(cacheKey, cacheValue);
    }

    public <T> T getTypedData(IMPSEnvProvider ctx, String cacheKey) {
        return getDStore(ctx.getMPSContextId()).get(cacheKey);
    }

    public void setBOMTableSrcData(IMPSEnvProvider ctx, Iterator<Object[]> iter) {
        setSplitListValue(ctx, MPSRuntimeConsts.getBOMDataKey(ctx.getMPSContextId()), iter, MPSUtil.getCacheSplitSize());
    }

    public Iterator<Object[]> getBOMTableSrcData(IMPSEnvProvider ctx) {
        return new Iterator<Object[]>() {
            Iterator<Object[]> iter;
            int i;

            @Override
            public boolean hasNext() {
                String keyPrefix = MPSRuntimeConsts.getBOMDataKey(ctx.getMPSContextId()) + '#';
                if (iter == null || !iter.hasNext()) {
                    List<Object[]> list = getTypedData(ctx, keyPrefix + i++);
                    if (list == null || list.isEmpty())
                        return false;
                    iter = list.iterator();
                }
                return iter.hasNext();
            }

            @Override
            public Object[] next() {
                return iter.next();
            }
        };
    }

    public void setBOMTableSrcDataByGroup(IMPSEnvProvider ctx, BOMStructDataTable bomTbl) {
        ColumnDatas mCol = bomTbl.getCol(DefaultField.BOMField.MATERIAL.getName());
        Iterator<?> iter = mCol.iterator();
        while (iter.hasNext()) {
            Object mId = iter.next();
            List<Integer> rows = mCol.get(mId);
            setSplitListValue(ctx, MPSRuntimeConsts.getBOMDataKey(ctx.getMPSContextId()) + "\u0001" + mId,
                    new Iterator<Object[]>() {
                        final Iterator<Integer> innerIter = rows.iterator();

                        @Override
                        public boolean hasNext() {
                            return innerIter.hasNext();
                        }

                        @Override
                        public Object[] next() {
                            return bomTbl.getSrcDatas().getDatas().get(innerIter.next());
                        }
                    },
                    MPSUtil.getCacheSplitSize()
            );
        }
    }

    public List<Object[]> getBOMTableSrcDataByGroup(IMPSEnvProvider ctx, String materialId) {
        return getSplitListValue(ctx, MPSRuntimeConsts.getBOMDataKey(ctx.getMPSContextId()) + "\u0001" + materialId);
    }

    public void setPlanOrders(IMPSEnvProvider ctx, String materialId, List<Map<String, Object>> list) {
        setSplitListValue(ctx, MPSRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMPSContextId(), materialId), list, MPSUtil.getCacheSplitSize());
    }

    public void setPlanOrders(IMPSEnvProvider ctx, String materialId, List<Map<String, Object>> list, int batchSize) {
        setSplitListValue(ctx, MPSRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMPSContextId(), materialId), list, batchSize);
    }

    /**
     * 从指定轮次开始分段写入，不记录批次汇总
     */
    public void setPlanOrders3(IMPSEnvProvider ctx, String materialId, List<Map<String, Object>> list, int batchSize, int round) {
        setSplitListValue(ctx, MPSRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMPSContextId(), materialId), list.iterator(), batchSize, round, false);
    }

    public Map<String, Object> zipPlanOrderMap(Map<String, Object> map) {
        if (map instanceof ArrayBasedHashMap)
            return map;
        try (TraceSpan ts = Tracer.create("MPSDataResolver.wrapPo", "wrapPo")) {
            Map<String, Integer> indexes = ArrayBasedHashMap.parseHeader(map);
            map = ArrayBasedHashMap.wrap(indexes, map);
            List<?> entrys = (List<?>) map.get("entryentity");
            if (entrys != null) {
                List<Map<String, Object>> newEntrys = new ArrayList<>(entrys.size());
                for (Object e : entrys) {
                    Map<String, Object> ne = (Map<String, Object>) e;
                    Map<String, Integer> entryIndexes = ArrayBasedHashMap.parseHeader(ne);
                    ne = ArrayBasedHashMap.wrap(entryIndexes, ne);
                    newEntrys.add(ne);
                }
                map.put("entryentity", newEntrys);
            }
        }
        return map;
    }

    public Iterator<Map<String, Object>> getPlanOrders(IMPSEnvProvider ctx, String materialId) {
        String cacheKey = MPSRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMPSContextId(), materialId);
        return new Iterator<Map<String, Object>>() {
            Iterator<Map<String, Object>> iter;
            int i;

            @Override
            public boolean hasNext() {
                String keyPrefix = cacheKey + '#';
                if (iter == null || !iter.hasNext()) {
                    List<Map<String, Object>> list = getTypedData(ctx, keyPrefix + i++);
                    if (list == null || list.isEmpty())
                        return false;
                    iter = list.iterator();
                }
                return iter.hasNext();
            }

            @Override
            public Map<String, Object> next() {
                Map<String, Object> next = iter.next();
                return zipPlanOrderMap(next);
            }
        };
    }

    public void clearPlanOrders(IMPSEnvProvider ctx, String materialId) {
        String subKey = MPSRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMPSContextId(), materialId);
        clearBatchImpl(ctx, subKey);
    }

    private void clearBatchImpl(IMPSEnvProvider ctx, String subKey) {
        String round = getSubData(ctx, "mps-batch-size-summarize", subKey);
        if (StringUtils.isEmpty(round))
            return;
        int count = Integer.parseInt(round);
        String keyPrefix = subKey + '#';
        for (int i = 0; i <= count; i++)
            getDStore(ctx.getMPSContextId()).remove(keyPrefix + i);
        getDStore(ctx.getMPSContextId()).mapRemove("mps-batch-size-summarize", subKey);
    }

    public void setMaterialDetails(IMPSEnvProvider ctx, String materialId, List<Map<String, Object>> list) {
        setSplitListValue(ctx, MPSRuntimeConsts.getMaterialKey4Balance(ctx.getMPSContextId(), materialId), list, MPSUtil.getCacheSplitSize());
    }

    /**
     * 从指定批次开始分段写入，并记录批次汇总
     */
    public void setMaterialDetails2(IMPSEnvProvider ctx, String materialId, List<Map<String, Object>> list, int batchSize, int currentBatch) {
        setSplitListValue(ctx, MPSRuntimeConsts.getMaterialKey4Balance(ctx.getMPSContextId(), materialId), list.iterator(), batchSize, currentBatch, true);
    }

    public void setReplaceOptimumDetails(IMPSEnvProvider ctx, String materialId, List<Map<String, Object>> list) {
        setSplitListValue(ctx, MPSRuntimeConsts.getMaterialKey4ReplaceOptimum(ctx.getMPSContextId(), materialId), list, MPSUtil.getCacheSplitSize());
    }

    public void setReplaceOptimumDetails2(IMPSEnvProvider ctx, String materialId, List<Map<String, Object>> list, int batchSize, int currentBatch) {
        setSplitListValue(ctx, MPSRuntimeConsts.getMaterialKey4ReplaceOptimum(ctx.getMPSContextId(), materialId), list.iterator(), batchSize, currentBatch, true);
    }

    public Iterator<Map<String, Object>> getMaterialDetails(IMPSEnvProvider ctx, String materialId) {
        String cacheKey = MPSRuntimeConsts.getMaterialKey4Balance(ctx.getMPSContextId(), materialId);
        return getMapDataIterator(ctx, cacheKey);
    }

    private Iterator<Map<String, Object>> getMapDataIterator(IMPSEnvProvider ctx, String cacheKey) {
        return new Iterator<Map<String, Object>>() {
            Iterator<Map<String, Object>> iter;
            int i;

            @Override
            public boolean hasNext() {
                String keyPrefix = cacheKey + '#';
                if (iter == null || !iter.hasNext()) {
                    List<Map<String, Object>> list = getTypedData(ctx, keyPrefix + i++);
                    if (list == null || list.isEmpty())
                        return false;
                    iter = list.iterator();
                }
                return iter.hasNext();
            }

            @Override
            public Map<String, Object> next() {
                Map<String, Object> next = iter.next();
                // 包装成ArrayBasedHashMap
                try (TraceSpan ts = Tracer.create("MPSDataResolver.wrapDetail", "wrapDetail")) {
                    Map<String, Integer> indexes = ArrayBasedHashMap.parseHeader(next);
                    next = ArrayBasedHashMap.wrap(indexes, next);
                }
                return next;
            }
        };
    }

    public Iterator<Map<String, Object>> getReplaceOptimumDetails2(IMPSEnvProvider ctx, String materialId) {
        String cacheKey = MPSRuntimeConsts.getMaterialKey4ReplaceOptimum(ctx.getMPSContextId(), materialId);
        return getMapDataIterator(ctx, cacheKey);
    }

    public void clearMaterialDetails(IMPSEnvProvider ctx, String materialId) {
        String subKey = MPSRuntimeConsts.getMaterialKey4Balance(ctx.getMPSContextId(), materialId);
        clearBatchImpl(ctx, subKey);
    }


    public void setBOMTableColIdx(IMPSEnvProvider ctx, Map<String, Integer> indexMap) {
        setBOMTableColIdx(ctx, indexMap, MPSUtil.getCacheSplitSize());
    }

    public void setBOMTableColIdx(IMPSEnvProvider ctx, Map<String, Integer> indexMap, int batchSize) {
        setSplitMapValue(ctx, MPSRuntimeConsts.getBOMMetaKey(ctx.getMPSContextId()), indexMap, batchSize);
    }

    public Map<String, Integer> getBOMTableColIdx(IMPSEnvProvider ctx) {
        return getSplitMapValue(ctx, MPSRuntimeConsts.getBOMMetaKey(ctx.getMPSContextId()));
    }

    private void setSplitListValue(IMPSEnvProvider ctx, String cacheKey, Iterator<?> values, int batchSize) {
        setSplitListValue(ctx, cacheKey, values, batchSize, 0, true);
    }

    private void setSplitListValue(IMPSEnvProvider ctx, String cacheKey, List<?> values, int batchSize) {
        setSplitListValue(ctx, cacheKey, values.iterator(), batchSize, 0, true);
    }

    /**
     * @param round：当前开始的轮次
     */
    private void setSplitListValue(IMPSEnvProvider ctx, String cacheKey, Iterator<?> values, int batchSize, int round, boolean putSummarize) {
        String keyPrefix = cacheKey + '#';

        int i = 0;
        List<Object> roundData = new ArrayList<Object>(batchSize);
        while (values.hasNext()) {
            Object value = values.next();
            roundData.add(value);
            i += 1;

            if (i % batchSize == 0) {
                putTypedData(ctx, keyPrefix + round, roundData);
                roundData.clear();
                round += 1;
            }
        }

        if (!roundData.isEmpty()) {
            putTypedData(ctx, keyPrefix + round, roundData);
        }

        if (putSummarize)
            putSubData(ctx, "mps-batch-size-summarize", cacheKey, String.valueOf(round));
    }

    private <T> List<T> getSplitListValue(IMPSEnvProvider ctx, String cacheKey) {
        String keyPrefix = cacheKey + '#';

        List<T> ret = new LinkedList<T>();
        for (int i = 0; ; ++i) {
            List<T> list = getTypedData(ctx, keyPrefix + i);
            if (list == null || list.isEmpty())
                break;
            ret.addAll(list);
        }
        return ret;
    }

    /**
     * 按批次大小分段写入
     */
    private void setSplitMapValue(IMPSEnvProvider ctx, String cacheKey, Map<String, Integer> values, int batchSize) {
        String keyPrefix = cacheKey + '#';

        int round = 0, i = 0;
        Map<String, Integer> roundData = new HashMap<>(batchSize);
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            roundData.put(entry.getKey(), entry.getValue());

            i += 1;

            if (i % batchSize == 0) {
                putTypedData(ctx, keyPrefix + round, roundData);
                roundData.clear();
                round += 1;
            }
        }

        if (!roundData.isEmpty()) {
            putTypedData(ctx, keyPrefix + round, roundData);
        }
    }

    private <T> Map<String, T> getSplitMapValue(IMPSEnvProvider ctx, String cacheKey) {
        String keyPrefix = cacheKey + '#';

        Map<String, T> ret = new HashMap<>(1024);
        for (int i = 0; ; ++i) {
            Map<String, T> map = getTypedData(ctx, keyPrefix + i);
            if (map == null || map.isEmpty())
                break;
            ret.putAll(map);
        }
        return ret;
    }
}
