/*
 * Expands configured product BOMs and writes them into the shared BOM structure table, in two
 * modes: by configuration code and by variant material. Each public entry point groups its ids by
 * organisation and makes one remote pdm service call per organisation, either serially or on a
 * thread pool. The service leaves each expanded tree in a distributed cache and returns only the
 * cache keys. For each key the tree is read, grouped by parent id and rebuilt as TreeNode objects
 * by initTree/initNodes, which patch or append rows in the table; loadTree then rewrites each
 * row's BOM id, parent material and configuration code. All writes to the table and to the
 * used-entry set go through one static lock, because the organisations may run concurrently
 * against the same table.
 */
package kd.mmc.mps.mservice.planengine.step.algo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.model.table.ColumnDatas;
import kd.mmc.mps.mservice.planengine.model.table.GridData.Grid;
import kd.mmc.mps.mservice.planengine.model.table.res.BOMStructDataTable;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

/**
 * @Description: 生成当前订单BOM
 */
public class GenOrderBomService {

    private final static Log logger = LogFactory.getLog(GenOrderBomService.class);

    /**
     * One process-wide monitor shared by every worker thread. It serialises all bomTable updates
     * and the entryId2Use check-and-add, so parallel organisations cannot interleave row edits or
     * both claim the same source entry as first use.
     */
    private static final Object lock = new Object();

    /**
     * Entry point for configuration-code expansion, keyed by organisation id with that
     * organisation's configuration code ids. The grid, the entry-id index, the used-entry set and
     * the table are shared by every organisation's run and are changed in place; nothing is
     * returned.
     */
    public static void genOrderBomByConfigCode(final IMPSEnvProvider ctx, final Map<Long, Set<Long>> org2configs, Grid superBomDatas,
                                               Map<Long, Integer> entryId2SuperBom, Set<Long> entryId2Use, final BOMStructDataTable bomTable, Map<String, Integer> colIdx) {
        // A null or empty map has nothing to expand, so the method only logs and returns.
        if (org2configs == null || org2configs.isEmpty()) {
            logger.warn("genOrderBomByConfigCode config isEmpty");
            return;
        }

        // An empty super BOM grid stops the run only when the table's source rows are empty as
        // well. initNodes can still find entries through the table's ENTRYID column when the grid
        // has none.
        if (superBomDatas.isEmpty()) {
            logger.warn(String.format("genOrderBomByConfigCode superBomDatas isEmpty, configId:%s, superBomSize:%s", org2configs, superBomDatas.size()));
            if (bomTable.getSrcDatas().getDatas().isEmpty()) {
                return;
            }
        }

        // A missing or unconvertible setting falls back to false, which selects serial processing.
        boolean is_call_circular_config_service = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.IS_CALL_CIRCULAR_CONFIG_SERVICE), Boolean.FALSE);

        if (!is_call_circular_config_service) {
            // 串行调用
            for (Map.Entry<Long, Set<Long>> entry : org2configs.entrySet()) {
                // Model is fixed to "model_mmc", and material and BOM id are passed as null, so
                // the request is driven only by organisation and configuration codes. The per-call
                // result map is discarded here.
                GenOrderBomService.genOrderBomBySingleConfigCode(ctx,"model_mmc",entry.getKey(), null,null, new ArrayList<>(entry.getValue()), superBomDatas, entryId2SuperBom, bomTable, colIdx, entryId2Use);
            }
        } else {
            // 并发调用
            ExecutorService service = ThreadPools.newExecutorService("mpsrunner-configurecode-expand-pool: " + ctx.getMPSContextId(), (Integer) ctx.getCfgValue(EnvCfgItem.MRP_THREAD_COUNT));
            // One task per organisation on a pool named with the context id, sized by
            // MRP_THREAD_COUNT. All tasks share the same mutable table and sets, which is why the
            // row edits further down are synchronised.
            List<Future<?>> futures = new ArrayList<>(org2configs.size());
            for (Map.Entry<Long, Set<Long>> entry : org2configs.entrySet()) {
                futures.add(service.submit(new Runnable() {

                    @Override
                    public void run() {
                        GenOrderBomService.genOrderBomBySingleConfigCode(ctx,"model_mmc",entry.getKey(), null,null,new ArrayList<>(entry.getValue()), superBomDatas, entryId2SuperBom, bomTable, colIdx, entryId2Use);
                    }
                }));
            }
            // shutdown stops new submissions but lets queued tasks run. awaitTermination then
            // blocks for at most MRP_EVENT_WAIT_TIME seconds and does not cancel tasks that are
            // still running.
            service.shutdown();
            try {
                if (!service.awaitTermination((long) ctx.getCfgValue(EnvCfgItem.MRP_EVENT_WAIT_TIME), TimeUnit.SECONDS)) {
                    throw new RuntimeException("mpsrunner-configurecode-expand-threadpool-timeout");
                }
                for (Future<?> future : futures) {
                    future.get();
                }
            } catch (InterruptedException e) {
                // An interrupt during the wait is rethrown unchecked, which ends the whole
                // expansion step.
                throw new RuntimeException("mpsrunner-configurecode-expand-threadpool-error", e);
            } catch (ExecutionException e) {
                throw new RuntimeException("mpsrunner-configurecode-expand-threadpool-error", e.getCause());
            }
        }
    }

    /**
     * Wraps the single-call expansion in a trace span that closes even if the body throws. It
     * returns a map from configuration code id to the ids of the root BOM nodes built for it.
     */
    public static Map<Long, List<Long>> genOrderBomBySingleConfigCode(IMPSEnvProvider ctx, String model, Long org, Long matId,Long bomId,List<Long> configIds, Grid superBomDatas,
                                                                      Map<Long, Integer> entryId2SuperBom, BOMStructDataTable bomTable, Map<String, Integer> colIdx, Set<Long> entryId2Use) {
        try (TraceSpan ts = Tracer.create("GenOrderBomService.genOrderBomBySingleConfigCode", "genOrderBomBySingleConfigCode")) {
            return genOrderBomBySingleConfigCodeImpl(ctx, model, org,matId,bomId, configIds, superBomDatas, entryId2SuperBom, bomTable, colIdx, entryId2Use);
        }
    }

    /**
     * Runs one remote batch expansion for one organisation and one list of configuration codes,
     * then loads every cached tree the service reports into the table.
     */
    private static  Map<Long, List<Long>> genOrderBomBySingleConfigCodeImpl(IMPSEnvProvider ctx, String model, Long org,Long matId,Long bomId,List<Long> configIds, Grid superBomDatas,
			Map<Long, Integer> entryId2SuperBom, BOMStructDataTable bomTable, Map<String, Integer> colIdx, Set<Long> entryId2Use) {
    	// Configuration codes with no cached tree or no root node get no entry here, so callers
    	// may find keys missing.
    	Map<Long, List<Long>> config2bomIds = new HashMap<>(configIds.size());
    	// 根据配置代码递归获取配置展开BOM
        JSONObject paramsJson = new JSONObject();
        paramsJson.put("isNeedProRoute", false);
        paramsJson.put("configCodeList", configIds);
        paramsJson.put("model", model);
        //增加bomId,组织orgId,物料matId.
        paramsJson.put("bomId", bomId);
        paramsJson.put("org", org);
        paramsJson.put("matId", matId);
        // A fresh long id makes each request distinct. The same JSON string, uuid included, is
        // sent again to the cache-clear call, so both calls refer to the same request.
        paramsJson.put("uuid",ID.genLongId());//随机uuid

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("genOrderBomByConfigCode paramsJson : %s", paramsJson.toJSONString()));
        }
        // The reply is cast directly to JSONObject. Its "data" field is a JSON string holding the
        // cache keys and the cache region, not the BOM rows themselves.
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("mmc", "pdm", "proConfigListQueryService",
                "getBatchProdConfigListByFeature", new Object[]{paramsJson.toJSONString()});
        String data = result.getString("data"), status = result.getString("status");
        // Accepts "success" or "true" in any letter case; any other status is only logged and
        // yields an empty map.
        if ("success".equalsIgnoreCase(status) || "true".equalsIgnoreCase(status)) {
            JSONObject finalData = null;
            try {
                finalData = JSONObject.parseObject(data);
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("genOrderBomByConfigCode success data: %s", finalData.toJSONString()));
                }
                // 先回写bomtable
                genOrderBom(finalData, org, ctx, superBomDatas, entryId2SuperBom, bomTable, colIdx, entryId2Use,config2bomIds);
            } finally {

                // Runs in finally, so the clear call is made with the same request parameters even
                // when parsing or table loading throws.
                DispatchServiceHelper.invokeBizService("mmc", "pdm", "proConfigListQueryService",
                        "clearConfigBomExpandCache", new Object[]{paramsJson.toJSONString()});

            }
        } else {
            logger.warn(String.format("genOrderBomByConfigCode failed: %s", result.get("msg")));
        }
        return config2bomIds;
	}

    /**
     * Variant-material counterpart of genOrderBomByConfigCode: the map holds material ids per
     * organisation instead of configuration codes. It applies the same empty-input checks and the
     * same serial or pooled dispatch.
     */
    public static void genOrderBomByVitCode(IMPSEnvProvider ctx, Map<Long, Set<Long>> org2Mats, Grid superBomDatas,
                                               Map<Long, Integer> entryId2SuperBom, Set<Long> entryId2Use, final BOMStructDataTable bomTable, Map<String, Integer> colIdx) {
        if (org2Mats == null || org2Mats.isEmpty()) {
            logger.warn("genOrderBomByVitCode org2Mats isEmpty");
            return;
        }

        if (superBomDatas.isEmpty()) {
            logger.warn(String.format("genOrderBomByVitCode superBomDatas isEmpty, org2Mats:%s, superBomSize:%s", org2Mats, superBomDatas.size()));
            if (bomTable.getSrcDatas().getDatas().isEmpty()) {
                return;
            }
        }

        boolean is_call_circular_config_service = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.IS_CALL_CIRCULAR_CONFIG_SERVICE), Boolean.FALSE);

        if (!is_call_circular_config_service) {
            // 串行调用
            for (Map.Entry<Long, Set<Long>> entry : org2Mats.entrySet()) {
                // Calls the ten-argument overload with a null BOM id and the organisation's
                // material ids as a list.
                GenOrderBomService.genOrderBomByVitCode(ctx,"model_mmc",entry.getKey(), null,new ArrayList<>(entry.getValue()), superBomDatas, entryId2SuperBom, bomTable, colIdx, entryId2Use);
            }
        } else {
            // 并发调用
            ExecutorService service = ThreadPools.newExecutorService("mpsrunner-vitcode-expand-pool: " + ctx.getMPSContextId(), (Integer) ctx.getCfgValue(EnvCfgItem.MRP_THREAD_COUNT));
            for (Map.Entry<Long, Set<Long>> entry : org2Mats.entrySet()) {
                service.submit(new Runnable() {

                    @Override
                    public void run() {
                        GenOrderBomService.genOrderBomByVitCode(ctx,"model_mmc",entry.getKey(), null,new ArrayList<>(entry.getValue()), superBomDatas, entryId2SuperBom, bomTable, colIdx, entryId2Use);
                    }
                });
            }
            // Same bounded wait as the configuration-code path: tasks that are still running when
            // the timeout ends are not cancelled.
            service.shutdown();
            try {
                service.awaitTermination((long) ctx.getCfgValue(EnvCfgItem.MRP_EVENT_WAIT_TIME), TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException("mpsrunner-configurecode-expand-threadpool-error", e);
            }
        }
    }

    /**
     * Traced wrapper around the variant-material expansion; returns configuration code id to root
     * BOM node ids.
     */
    public static Map<Long, List<Long>> genOrderBomByVitCode(IMPSEnvProvider ctx, String model, Long org, Long bomId,List<Long> matIds, Grid superBomDatas,
                                                             Map<Long, Integer> entryId2SuperBom, BOMStructDataTable bomTable, Map<String, Integer> colIdx, Set<Long> entryId2Use) {
        try (TraceSpan ts = Tracer.create("GenOrderBomService.genOrderBomByVitCode", "genOrderBomByVitCode")) {
            return genOrderBomByVitCodeImpl(ctx, model, org, bomId, matIds, superBomDatas, entryId2SuperBom, bomTable, colIdx, entryId2Use);
        }
    }

    /**
     * Unlike the configuration-code path, this makes no clear call after loading. The cached
     * entries are removed instead at the end of the private loader.
     */
    private static  Map<Long, List<Long>> genOrderBomByVitCodeImpl(IMPSEnvProvider ctx, String model, Long org,Long bomId,List<Long> matIds, Grid superBomDatas,
                                                                   Map<Long, Integer> entryId2SuperBom, BOMStructDataTable bomTable, Map<String, Integer> colIdx, Set<Long> entryId2Use) {
        Map<Long, List<Long>> config2bomIds = new HashMap<>(matIds.size());
        // 根据物料获取配置展开BOM
        JSONObject paramsJson = new JSONObject();
        paramsJson.put("isNeedProRoute", false);
        paramsJson.put("model", model);
        paramsJson.put("org", org);
        paramsJson.put("bomId", bomId);
        // The whole material id list goes under "matId", and "bomVer" is sent explicitly as null.
        paramsJson.put("matId", matIds);
        paramsJson.put("bomVer", null);
        paramsJson.put("uuid",ID.genLongId());//随机uuid

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("genOrderBomByVitCodeImpl paramsJson : %s", paramsJson.toJSONString()));
        }
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("mmc", "pdm", "proConfigListQueryService",
                "getBatchProdConfigListByVarMat", new Object[]{paramsJson.toJSONString()});
        // Data is parsed before the status is checked, so it is parsed even for a failed reply.
        JSONObject  finalData = JSONObject.parseObject(result.getString("data"));
        String  status = result.getString("status");
        // The status must equal exactly "success", matched case-sensitively; the
        // configuration-code path also accepts "true" in any case.
        if ("success".equals(status)){
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("genOrderBomByVitCodeImpl success data: %s", finalData.toJSONString()));
            }
            // 需要填充到bomtable
            genOrderBomByVitCode(finalData, org, ctx, superBomDatas, entryId2SuperBom, bomTable, colIdx, entryId2Use,config2bomIds);

        } else {
            logger.warn(String.format("genOrderBomByVitCodeImpl failed: %s", result.get("msg")));
        }
        // Empty when the call failed or no cached tree had a root node.
        return config2bomIds;
    }


    /**
     * Loads each cached variant-material tree into the table. Keys are split on "_", taking part 0
     * as the variant material id and part 2 as the configuration code id; for example "100_1_200"
     * gives material "100" and configuration 200. Before the general tree load, the root's direct
     * children get the variant material as their parent material. After the loop, every key the
     * service reported is removed from the cache, including keys whose value was missing.
     */
    private static void genOrderBomByVitCode(final JSONObject resJson, final Long orgId, final IMPSEnvProvider ctx, final Grid superBomDatas,
                                             Map<Long, Integer> entryId2SuperBom, final BOMStructDataTable bomTable, final Map<String, Integer> colIdx, final Set<Long> entryId2Use, Map<Long, List<Long>> config2bomIds){
        boolean is_record_bom_to_table = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.IS_RECORD_BOM_TO_TABLE), Boolean.FALSE);
        List<?> configIdKeyList = resJson.getObject("configIdKeyList", List.class);
        String redisCachePath = resJson.getString("redisCachePath");
        // Uses the cache region named in the reply, falling back to "mmc-pdm-configbomsearch" when
        // the reply leaves it blank.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(StringUtils.isBlank(redisCachePath)
                        ? "mmc-pdm-configbomsearch" : redisCachePath);
        for (Object configIdKey : configIdKeyList) {
            //key = 物料ID_版本号_配置代码ID
            String str = String.valueOf(configIdKey);
            // Requires at least three "_"-separated parts; part 1 is never used here.
            String[] s1  = str.split("_");
            String varmatid = s1[0];
            String configid = s1[2];

            // 取key中的配置代码ID
            Long configId = Long.valueOf(configid);
            // A key with no cached value parses to null and is skipped without logging.
            String cacheValue = (String) cache.get(str);
            JSONObject jsonObject = JSONObject.parseObject(cacheValue);
            if (jsonObject != null) {
                // 缓存中的树状结构，treeentryentity为展开的配置物料BOM
                JSONArray treeEntrys = jsonObject.getJSONArray("treeentryentity");
                if (treeEntrys != null && !treeEntrys.isEmpty()) {
                    // Recording is controlled by IS_RECORD_BOM_TO_TABLE and happens before the
                    // tree is built. It writes every cached entry, including ones that later turn
                    // out to have no root.
                    if (is_record_bom_to_table) {//拉取配置BOM，只做记录，不做其他用途。
                        recordBomToTable(ctx,treeEntrys,configId,str);
                    }
                    // 默认使用的配置BOM的配置代码
                    Map<Long, List<JSONObject>> parentIdMap = groupByParentId(treeEntrys, configId);
                    List<JSONObject> roots = parentIdMap.get(0L);
                    // Without entries whose pid is 0 there is no tree to anchor, so this key adds
                    // nothing to the table or to the result map.
                    if (roots == null){//第一个节点数据为空.
                        continue;
                    }
                    // Several keys can map to the same configuration id, so root ids accumulate in
                    // one shared list rather than replacing each other.
                    List<Long> bomIds = config2bomIds.computeIfAbsent(configId, k -> new ArrayList<>(1));
                    // 找到所有的根节点
                    List<TreeNode> trees = initTree(roots, parentIdMap, superBomDatas, entryId2SuperBom, colIdx, entryId2Use, bomTable);
                    // 从根节点初始化展开配置BOM树
                    for (TreeNode root : trees) {
                        bomIds.add(root.getId());
                        // Must run before loadTree. The roots have no data row (index -1), so
                        // loadTree never sets MATERIAL on their direct children, and the variant
                        // material written here is kept.
                        updateParentMaterial(root,bomTable,varmatid);//更新父项物料
                        loadTree(root, bomTable);
                    }
                } else if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    // treeentryentity 返回为空，记录相关日志提供问题排查
                    String status  =jsonObject.getString("success");
                    String errorMsg  =jsonObject.getString("errorMsg");
                    String StackTrace  =jsonObject.getString("StackTrace");
                    DynamicObject configcode =BusinessDataServiceHelper.loadSingleFromCache(configId, "bd_configuredcode");
                    DynamicObject org =BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
                    logger.warn(String.format("genOrderBomByVitCode configempty, key: %s, configno: %s, orgname: %s, status: %s, errorMsg: %s, StackTrace: %s", str,configcode.getString("number"),org.getString("name"),status, errorMsg, StackTrace));
                }
            }
        }

        // 删除缓存中的数据
        cache.remove(configIdKeyList.toArray(new String[0]));
    }

    /**
     * 父项物料根据毛需求维度，赋值展开BOM的父项.
     *
     */
    private static void updateParentMaterial(TreeNode root, final BOMStructDataTable bomTable,String varmatid) {
        // Only the first level under the root is changed; deeper levels get their parent material
        // from loadTree.
        for(TreeNode child :root.getChildren()){
            int childIdx = child.getDataIdx();
            synchronized (lock) {
                // Skips children without a data row; initNodes only creates child nodes with a
                // resolved index, so this normally always passes.
                if(childIdx >= 0){
                    bomTable.updateValue(DefaultField.BOMField.MATERIAL.getName(), childIdx, varmatid);
                }
            }
        }
    }
    /**
     * Configuration-code version of the cache loader. The configuration id is the text before the
     * first "_" of each key; for example "200_x" gives 200. Unlike the variant path, it neither
     * sets a variant parent material nor removes the keys from the cache, because the caller's
     * clear call does that.
     */
    private static void genOrderBom(final JSONObject resJson, final Long orgId, final IMPSEnvProvider ctx, final Grid superBomDatas,
            Map<Long, Integer> entryId2SuperBom, final BOMStructDataTable bomTable, final Map<String, Integer> colIdx, final Set<Long> entryId2Use, Map<Long, List<Long>> config2bomIds) {
    	boolean is_record_bom_to_table = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.IS_RECORD_BOM_TO_TABLE), Boolean.FALSE);
        List<?> configIdKeyList = resJson.getObject("configIdKeyList", List.class);
        String redisCachePath = resJson.getString("redisCachePath");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(StringUtils.isBlank(redisCachePath)
                        ? "mmc-pdm-configbomsearch" : redisCachePath);
        for (Object configIdKey : configIdKeyList) {
            String str = String.valueOf(configIdKey);
            // A key with no "_" makes indexOf return -1, and substring then throws.
            Long configId = Long.parseLong(str.substring(0, str.indexOf("_")));
            String cacheValue = (String) cache.get(str);
            JSONObject jsonObject = JSONObject.parseObject(cacheValue);
            if (jsonObject != null) {
                // 缓存中的树状结构，treeentryentity为展开的配置物料BOM
                JSONArray treeEntrys = jsonObject.getJSONArray("treeentryentity");
                if (treeEntrys != null && !treeEntrys.isEmpty()) {
                    if (is_record_bom_to_table) {//拉取配置BOM，只做记录，不做其他用途。
                        recordBomToTable(ctx,treeEntrys,configId,str);
                    }
                    // 默认使用的配置BOM的配置代码
                    Map<Long, List<JSONObject>> parentIdMap = groupByParentId(treeEntrys, configId);
                    // Entries at pid 0 are the tops of the expanded trees; groupByParentId has
                    // already given them a default configuration code.
                    List<JSONObject> roots = parentIdMap.get(0L);
                    if (roots == null){//第一个节点数据为空.
                    	continue;
                    }
                    List<Long> bomIds = config2bomIds.computeIfAbsent(configId, k -> new ArrayList<>(1));
                    // 找到所有的根节点
                    List<TreeNode> trees = initTree(roots, parentIdMap, superBomDatas, entryId2SuperBom, colIdx, entryId2Use, bomTable);
                    // 从根节点初始化展开配置BOM树
                    for (TreeNode root : trees) {
                    	bomIds.add(root.getId());
                        // initTree must run first for all roots, because loadTree reads the row
                        // indexes that initNodes assigned.
                        loadTree(root, bomTable);
                    }
                } else if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    // treeentryentity 返回为空，记录相关日志提供问题排查
                    String status  =jsonObject.getString("success");
                    String errorMsg  =jsonObject.getString("errorMsg");
                    String StackTrace  =jsonObject.getString("StackTrace");
                    DynamicObject configcode =BusinessDataServiceHelper.loadSingleFromCache(configId, "bd_configuredcode");
                    DynamicObject org =BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
                    logger.warn(String.format("genOrderBomByConfigCode configempty, key: %s, configno: %s, orgname: %s, status: %s, errorMsg: %s, StackTrace: %s", str,configcode.getString("number"),org.getString("name"),status, errorMsg, StackTrace));
                }
            }
        }
    }

    /**
     * 记录到单据
     * @param ctx 运行环境
     * @param treeEntrys 展开的配置BOM内容
     * @param configId 配置代码的Id
     * @param cacheKey 缓存key
     */
    public static void recordBomToTable(IMPSEnvProvider ctx, JSONArray treeEntrys, Long configId, String cacheKey){
        // Every record from this run carries the run-log number and one shared timestamp, so the
        // rows of one expansion can be grouped.
        String runlog = ctx.getRunLogNumber();// 运行日志编号
        Date date = new Date();
        String MRP_CALCRECORDBOMDATA = "mrp_calcrecordbomdata";
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(MRP_CALCRECORDBOMDATA);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        // Rows are saved in chunks of 5000 to limit the size of each save. For example, 12000
        // entries are saved as 5000, 5000 and then 2000 by the final flush.
        int batch = 5000;
        List<DynamicObject> saves = new ArrayList<>(batch);
        for (Object obj : treeEntrys) {
            if (obj == null) {
                continue;
            }
            DynamicObject data = (DynamicObject)entityType.createInstance();
            data.set("runlogno",runlog);
            data.set("createtime",date);
            data.set("expendconfigcode",configId);
            data.set("cachekey",cacheKey);
            // Elements that are not already JSONObject are converted through their string form, as
            // in groupByParentId.
            JSONObject tree = obj instanceof JSONObject ?  (JSONObject) obj : JSON.parseObject(obj.toString());
            for(Map.Entry<String, Object> entry : tree.entrySet()){
                // The JSON "id" goes to "eid", presumably so it does not overwrite the record's
                // own primary key. Other keys are copied only when the entity defines a field of
                // that name, and all other keys are dropped.
                if (entry.getKey().equals("id")){
                    data.set("eid",entry.getValue());
                }else if (allFields.containsKey(entry.getKey())){
                    data.set(entry.getKey(),entry.getValue());
                }
            }
            saves.add(data);
            if (saves.size() == batch) {
                SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
                saves.clear();
            }
        }
        // Flushes the last partial chunk; with no non-null entries nothing is saved.
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            saves.clear();
        }
    }
    /**
     * 更新current订单bom的值
     *
     */
    private static void loadTree(TreeNode root, BOMStructDataTable bomTable) {
        // Roots built by initTree have index -1, so rows directly under a root keep the parent
        // material and configuration set elsewhere.
        int parentIdx = root.getDataIdx();
        for(TreeNode child :root.getChildren()){
            int childIdx = child.getDataIdx();
            synchronized (lock) {
                // 设置母版BOMID,如果已有根BOMID就使用根bomID，如果没有使用原展开BOMID
                Long superBomId = MPSUtil.convert(bomTable.getValue(DefaultField.BOMField.__SUPER_BOMID__.getName(), childIdx), 0L);
                if(superBomId == null || superBomId <= 0L) {
                    bomTable.updateValue(DefaultField.BOMField.__SUPER_BOMID__.getName(), childIdx, bomTable.getValue(DefaultField.BOMField.BOMID.getName(), childIdx));
                }
                // 子项的展开bom编号更新
                bomTable.updateValue(DefaultField.BOMField.BOMID.getName(), childIdx, root.getId());
                // A child's parent material is the parent row's child material, and its parent
                // configuration code is the parent row's own entry configuration code, which
                // initNodes set from the expansion.
                if(parentIdx >= 0) {
                	//赋值子项的父项物料。
                	bomTable.updateValue(DefaultField.BOMField.MATERIAL.getName(), childIdx, bomTable.getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), parentIdx));
                	//赋值子项的父项配置代码
                	bomTable.updateValue(DefaultField.BOMField.CONFIGUREDCODE.getName(), childIdx, bomTable.getValue(DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName(), parentIdx));
                }
                // Only root nodes get a config from initTree. This therefore overrides the
                // configuration code only for a root's direct children.
                if(root.getConfig() != null) {
                	//赋值子项的父项配置代码
                	bomTable.updateValue(DefaultField.BOMField.CONFIGUREDCODE.getName(), childIdx, root.getConfig());
                }
            }
            // The recursion runs outside the lock, so the lock is held for one row at a time
            // rather than for a whole subtree.
            loadTree(child, bomTable);
        }
    }


    /**
     * 根据节点id加载以当前节点为父亲节点的所有子节点
     *
     * @param roots 根节点
     * @param parentIdMap 父亲节点的展开bom的索引
     * @param superBomDatas sourcebom中的数据
     * @param entryId2SuperBom superBOm entryId与dataIdx的索引
     * @param colIdx 字段索引
     * @param entryId2Use 现有的BOMentryId
     * @param bomTable 展开bom数据表 current_bom
     * @return 所有根节点
     *
     */
	private static List<TreeNode> initTree(List<JSONObject> roots, Map<Long, List<JSONObject>> parentIdMap, Grid superBomDatas,
                                           Map<Long, Integer> entryId2SuperBom, Map<String, Integer> colIdx, Set<Long> entryId2Use, BOMStructDataTable bomTable) {
        // Returns one TreeNode per root entry, in input order, each with its whole subtree already
        // linked and its table rows placed.
        List<TreeNode> allTrees = new ArrayList<>(roots.size());
        for (JSONObject N : roots) {
            Long rootId = N.getLong("id");
            Long config = N.getLong("configcode");
            // Roots take pid 0 and data index -1 because they stand for the BOM itself and have no
            // row of their own in the table.
            TreeNode root = new TreeNode(0L, rootId, -1);
            root.setConfig(config);//对应节点的配置代码
            allTrees.add(root);
            initNodes(root, parentIdMap, superBomDatas, entryId2SuperBom, colIdx, entryId2Use, bomTable);
        }
        return allTrees;
    }

    /**
     * 根据原bom中对应数据进行更新提货展开bom的对应字段
     *
     * @param root 树状结构根节点
     * @param parentIdMap 父亲节点的展开bom的索引
     * @param superBomDatas sourcebom中的数据
     * @param entryId2SuperBom superBOm entryId与dataIdx的索引
     * @param colIdx 字段索引
     * @param entryId2Use 现有的BOMentryId
     * @param bomTable 展开bom数据表 current_bom
     */
    private static void initNodes(TreeNode root, Map<Long, List<JSONObject>> parentIdMap, Grid superBomDatas, Map<Long, Integer> entryId2SuperBom, Map<String, Integer> colIdx, Set<Long> entryId2Use, BOMStructDataTable bomTable) {
        // Child entries point to their parent through "pid", which holds the parent's "id". The
        // lookup therefore uses this node's id, not its row index.
        Long pid = root.getId();
        List<JSONObject> nodes = parentIdMap.get(pid);
        // A leaf has no group in the map, which ends the recursion. A cycle in the pid/id links
        // would not end it.
        if (nodes == null) {
            return;
        }

        for (JSONObject node : nodes) {
            // 获取SuperBomdataIdx
            Long superbomentryId = node.getLong("superbomentryid");
            // First looks for the source row in the super BOM grid through the entry id index.
            Integer dataIdx = entryId2SuperBom.get(superbomentryId);
            // 获取得到原数据行
            Object [] bomData ;
            int origIdx = -1;
            synchronized (lock) {
            // Not in the grid, so the row is searched for in the table itself by its ENTRYID. If
            // neither has it, the entry and its whole subtree are skipped with a warning.
            if (dataIdx == null) {
                ColumnDatas columnDatas = bomTable.getCol(DefaultField.BOMField.ENTRYID.getName());
                origIdx = columnDatas.getFirstNoCheck(superbomentryId);
                if (origIdx < 0) {
                    logger.warn(String.format("genOrderBomByConfigCode not find bomEntry, entryid: %s, node: %s",
                            superbomentryId, node.toJSONString()));
                    continue;
                }
                // A row found in the table already has a valid index, so on first use it is
                // updated in place through updateBomRowData.
                bomData = bomTable.getSrcDatas().getDatas().get(origIdx);
            } else {
                // A row taken from the grid has no table index (origIdx stays -1), so it is
                // appended below through zipFill.
                bomData = superBomDatas.get(dataIdx);
            }
                // 判断是否已被使用,这里拿到的就是rowdata的原数据,是否更新还需判断该数据在current_bom是否已存在其对应的bomentryID
                boolean isFirstAdd = false;
                // Set.add returns true only for the first claim of an entry id. Only that first
                // claim may change the existing row in place; a null set makes every node take the
                // copy branch.
                if(entryId2Use != null && entryId2Use.add(superbomentryId)) {
                	isFirstAdd = true;//之前未出现
                } else {
                	// 已被使用, 复制数据行，并且重置新数据的DataIdx
                    bomData = bomData.clone();
                    origIdx = -1;
                }

                // 根据展开的bom数据，更新和新增的数据行
                // 配置代码
                long configcode = node.getLong("configcode") == null?0L:node.getLong("configcode");
                updateBomRowData(bomTable, bomData, colIdx, origIdx, DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName(), configcode);
                // 子项数量分子
                updateBomRowData(bomTable, bomData, colIdx, origIdx, DefaultField.BOMField.CHILDNUMERATOR.getName(),
                        node.getBigDecimal("entryqtynumerator"));
                // 子项数量分母
                updateBomRowData(bomTable, bomData, colIdx, origIdx, DefaultField.BOMField.CHILDDENOMINATOR.getName(),
                        node.getBigDecimal("entryqtydenominator"));
                // 子项数量 = 数量\分母
                BigDecimal entryqty = node.getBigDecimal("entryqtynumerator")
                        .divide(node.getBigDecimal("entryqtydenominator"), 10, BigDecimal.ROUND_HALF_DOWN);
                // Quantity is numerator divided by denominator at scale 10 with HALF_DOWN
                // rounding; for example 1/3 gives 0.3333333333. Either value missing, or a zero
                // denominator, throws.
                updateBomRowData(bomTable, bomData, colIdx, origIdx, DefaultField.BOMField.CHILDQTY.getName(), entryqty);
                // 子项物料
                long entrymaterial = node.getLong("entrymaterial_id") == null?0L:node.getLong("entrymaterial_id");
                updateBomRowData(bomTable, bomData, colIdx, origIdx, DefaultField.BOMField.CHILDMATERIAL.getName(), entrymaterial);
                // 子项类型B改为A
                String childtype = MPSUtil.convert(bomData[colIdx.get(DefaultField.BOMField.CHILDTYPE.getName())], "");
                // Only type "B" is rewritten to "A"; every other child type is kept as it is.
                if ("B".equals(childtype)) {
                    updateBomRowData(bomTable, bomData, colIdx, origIdx, DefaultField.BOMField.CHILDTYPE.getName(), "A");
                }
                // 将新生成的数据行，填入current_bom中
                if (origIdx < 0) {
                	// pId is passed to zipFill together with the row. On a first claim it stays
                	// -1; on a repeat it is the index of the row that already holds this entry id.
                	int pId = origIdx;
                	if(!isFirstAdd) {//非首次,获取已有行的索引值
                		pId = bomTable.getCol(DefaultField.BOMField.ENTRYID.getName()).getFirstNoCheck(superbomentryId);
                	}
                    // Appends the row, or inserts it relative to pId, and takes the returned
                    // index, so the child node and loadTree can reach the new row.
                    origIdx = bomTable.zipFill(bomData,pId);
                }
            }
            // The child keeps its own expansion id for its subtree lookup, while its index points
            // at the row that was patched or appended.
            Long id = node.getLong("id");
            TreeNode child = new TreeNode(pid, id, origIdx);
            root.addChild(child);
            // Recurses depth-first outside the lock, so each row update is locked briefly on its
            // own.
            initNodes(child,parentIdMap,superBomDatas,entryId2SuperBom,colIdx,entryId2Use, bomTable);
        }
    }


    /**
     * 更新行数据
     * @param bomTable bom表
     */
    private static void updateBomRowData(BOMStructDataTable bomTable, Object[] bomData, Map<String, Integer> colIdx, int origIdx,
                                             String colName, Object value) {
        // The working array is always changed. This is what gets appended later when the row has
        // no table index yet.
        bomData[colIdx.get(colName)] = value;
        // With a real index the table cell is updated too, so an in-place row and its array stay
        // the same.
        if (origIdx >= 0) {
            bomTable.updateValue(colName, origIdx, value);
        }
    }

    /**
     * 按父亲节点id分组，方便查询
     *
     * @param treeEntrys 展开的配置BOM内容
     * @param configId 配置代码的Id
     * @return 按父节点分组的展开的BomtreeEntry
     */
    private static Map<Long, List<JSONObject>> groupByParentId(JSONArray treeEntrys, Long configId) {
        // Groups every expansion entry under its "pid"; the pid 0 group holds the tree roots.
        Map<Long, List<JSONObject>> parentIdMap = new HashMap<>(16);
        for (Object obj : treeEntrys) {
            if (obj == null) {
                continue;
            }
            JSONObject tree = obj instanceof JSONObject ?  (JSONObject) obj : JSON.parseObject(obj.toString());
            // Null entries are skipped; the other entries are converted to JSONObject before
            // grouping.
            Long pid = tree.getLong("pid");
            List<JSONObject> list = parentIdMap.computeIfAbsent(pid, k -> new ArrayList<>());
            list.add(tree);
            // 根BOM节点如果配置为空，将默认的配置代码赋值
            if (pid == 0L && (tree.getLong("configcode") == null || tree.getLong("configcode") <= 0L)) {
                tree.put("configcode", configId);
            }
        }
        return parentIdMap;
    }

    /**
     * 数据类
     */
    public static class TreeNode {
        // bomentryid，在转为树状结构后默认表现为bomid
        private Long id;
        //父项配置代码.如果多配置要按配置来拆分,区分配置，那么需要配置代码.
        private Long config;
        // 父节点bomid
        private final Long pid;
        /**
         * Children are held in a HashSet keyed by id, so a second child with the same id is
         * dropped by addChild. Iteration order is not insertion order.
         */
        private final Set<TreeNode> children;
        /**
         * Index of this node's row in the table; -1 only for roots, which have no row.
         */
        private final int dataIdx;

        /**
         * Config is not set here; only initTree sets it, and only on roots.
         */
        public TreeNode(Long pid, Long id,int dataIdx){
            this.children = new HashSet<>();
            this.pid = pid;
            this.id = id;
            this.dataIdx = dataIdx;
        }

        public Long getConfig() {
			return config;
		}

		public void setConfig(Long config) {
			this.config = config;
		}

		public Long getPid() {
            return pid;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void addChild(TreeNode child){
            this.children.add(child);
        }

        public Set<TreeNode> getChildren(){
            return this.children;
        }

        public int getDataIdx() {
            return dataIdx;
        }

        /**
         * Two nodes are equal when their ids are equal, whatever their parent, config or row
         * index.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            TreeNode treeNode = (TreeNode) o;
            return Objects.equals(id, treeNode.id);
        }

        @Override
        public int hashCode() {

            // Hashes only the id, to match equals, as HashSet membership requires.
            return Objects.hash(id);
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }
}
