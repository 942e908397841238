/*
 * Keeps the auxiliary-property values of materials for a plan run and uses them to narrow down
 * which supply rows and BOM rows fit a requirement. Property maps are keyed by flex id and looked
 * up in three tiers: the in-memory flexValues, then the context store's "flexvalues" hash, then
 * the t_bd_flexauxpropdata table. Rows found in the database are written back to the store. Per
 * material, loadAndCacheMaterialExtendPropSettings records which property fields affect planning.
 * findSupplys, findBOM and appendBOMCacheKey then compare only those fields. loadFlexValues should
 * run before supply matching, and loadFlexDatasByBOM after the BOM table is loaded, so that
 * lookups mostly hit memory.
 */
package kd.mmc.mps.mservice.planengine.model.table.res;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheStore;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.integrate.entity.BomDataModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.ResDataModelCollection;
import kd.mmc.mps.mservice.planengine.integrate.entity.SupplyDataModel;
import kd.mmc.mps.mservice.planengine.model.map.LRUCache;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

/**
 *
 * mrp计算时 物料辅助属性类
 *
 */
public class FlexFieldDataTable {

    /**
     * Supplies the plan org for the parameter lookup, the context id that picks the store, the
     * requirement, supply and BOM tables, and the row accessors used during matching.
     */
    private IMPSEnvProvider ctx;                                //运行上下文

    /**
     * Maps a material id string to the names of its fields that affect planning. Empty sets are
     * cached as well, so a material with no settings is not looked up in the store again while its
     * entry is kept.
     */
    private Map<String, Set<String>> materialExtPropMap = new LRUCache<String, Set<String>>(128);       //缓存

    /**
     * Maps a flex id to its parsed property map. reloadFlexPropsFromCache also stores empty maps
     * here for ids the store lacks, which stops repeated store lookups for them.
     */
    private Map<Long, Map<?, ?>> flexValues = new LRUCache<Long, Map<?, ?>>(128);       //缓存

    /**
     * When false, both load methods return at once, and all three matching methods hand back their
     * input unchanged.
     */
    private boolean isEnabled = false;          //标注 自启用辅助属性(isenableauxpty)的物料计算是否参考辅助属性

    /**
     * Read only by findBOM, which decides there whether an empty match falls back to all BOMs.
     */
    private boolean isStrictMatch = true;       //标注 auxpty匹配模式: true:精准计价匹配; false:模糊匹配。模糊匹配时,如果参考辅助属性没有可用的BOM,则不考虑辅助属性匹配。故:模糊匹配必定有可用BOM

    public FlexFieldDataTable(IMPSEnvProvider ctx, boolean isEnabled) {
        this.ctx = ctx;
        this.isEnabled = isEnabled;
        // Loads the app parameters of the plan org from cache; only the materialflexmatchtype
        // entry is read from them.
        AppParam appParam = new AppParam("0MBBBZ1L5IAW", ctx.getPlanOrgId());
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // Only the exact string "1" turns on fuzzy matching. A missing key or any other value
        // keeps strict matching.
        if (mrpParam.get("materialflexmatchtype") != null && "1".equals(mrpParam.get("materialflexmatchtype"))) {
            isStrictMatch = false;
        }
    }

    /**
     *
     * 在第一次运行时初始化所有物料辅助属性
     *
     */
    public void loadFlexValues() {
        // Nothing is preloaded when disabled; getFlexProps can still fetch single ids from the
        // store later.
        if (!isEnabled) {
            return;
        }
        ResDataModelCollection rdmc = ctx.getService(ResDataModelCollection.class);
        RequireDataModel rm = rdmc.getRequire();
        RequirementDataTable rt = rm.getTable();
        SupplyDataModel sm = rdmc.getSupply();
        SupplymentDataTable st = sm.getTable();

        // Sized for the combined row count; a flex id shared by many rows collapses to one entry.
        Set<Long> flexFieldIds = new HashSet<>(rt.size() + st.size()); //物料辅助属性id
        // Requirement rows first, then supply rows. A value that MPSUtil.convert turns into 0
        // means the row has no property set.
        collectFlexIds(flexFieldIds, rt.size(),
                i -> MPSUtil.convert(rt.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName(), i), 0L));
        collectFlexIds(flexFieldIds, st.size(),
                i -> MPSUtil.convert(st.getValue(DefaultField.SupplyField.MATERIALFLEXPROPS.getName(), i), 0L));

        // One batch load for all ids, so per-row lookups during matching hit memory.
        loadFlexValues(flexFieldIds);
    }

    /**
     *
     * 在加载BOM数据后，初始化物料辅助属性
     *
     */
    public void loadFlexDatasByBOM() {
        if (!isEnabled) {
            return;
        }
        ResDataModelCollection rdmc = ctx.getService(ResDataModelCollection.class);
        BomDataModel bdm = rdmc.getBom();
        BOMStructDataTable bt = bdm.getTable();

        // Each BOM row adds up to two ids: the parent material's flex id and the entry material's
        // flex id.
        Set<Long> flexFieldIds = new HashSet<>(bt.size()); //物料辅助属性id

        // 查询主物料基于 辅助属性 的BOM
        collectFlexIds(flexFieldIds, bt.size(),
                i -> MPSUtil.convert(bt.getValue(DefaultField.BOMField.MATERIALFLEXPROPS.getName(), i), 0L));

        // 查询子物料基于 辅助属性 的BOM
        collectFlexIds(flexFieldIds, bt.size(),
                i -> MPSUtil.convert(bt.getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(), i), 0L));

        loadFlexValues(flexFieldIds);

        // The settings that findSupplys, findBOM and appendBOMCacheKey read are written to the
        // store by this class only here.
        loadAndCacheMaterialExtendPropSettings();
    }

    /**
     *
     * 从指定的数据列集合中节点的扩展属性id
     *
     * 如果收集到的flex id非零，则加入到收集集合中
     *
     * @param flexFieldIds 物料辅助属性id的接收集合
     * @param size 数据集的大小
     * @param flexIdExtractor 提取扩展属性id的函数，参数是在数据集上的索引
     */
    private void collectFlexIds(Set<Long> flexFieldIds, int size, IntFunction<Long> flexIdExtractor) {
        Long mFlexId;
        for (int i = 0; i < size; i++) {
            mFlexId = flexIdExtractor.apply(i);
            // Zero is the "no property" default from MPSUtil.convert, so those rows add nothing.
            if (0L != mFlexId) {
                flexFieldIds.add(mFlexId);
            }
        }
    }

    /**
     *
     * 根据请求的flex field id读取对应的扩展属性集合
     *
     * @param flexFieldIds flex field id集合
     */
    private void loadFlexValues(Set<Long> flexFieldIds) {
        // An empty request touches neither the store nor the database.
        if (flexFieldIds.isEmpty()) {
            return;
        }
        MPSCacheStore store = MPSCacheManager.getDStore(ctx.getMPSContextId());

        // 过滤已读取到内存中的扩展属性
        Set<String> notInMemoryIds = filterNotInMemory(flexFieldIds);
        if (notInMemoryIds.isEmpty()) {
            return;
        }

        // 批量读取扩展属性
        Map<String, String> redisContents = store.mapMGet("flexvalues", notInMemoryIds.toArray(new String[0]));

        // 过滤已从redis读取到内存中的扩展属性
        Set<Long> notInCacheIds = loadFromRedisCache(notInMemoryIds, redisContents);
        if (!notInCacheIds.isEmpty()) {
            // 从数据库读取
            loadFromDatabase(notInCacheIds, redisContents);
        }
        // 更新缓存
        store.mapMSet("flexvalues", redisContents);
    }

    /**
     *
     * 过滤未加载到内存中的扩展属性id集合
     *
     * @param flexFieldIds 扩展属性id集合
     * @return 未加载到内存中的扩展属性id集合
     */
    private Set<String> filterNotInMemory(Set<Long> flexFieldIds) {
        Set<String> notInMemoryIds = new HashSet<>();
        for (Long flexFieldId : flexFieldIds) {
            // An empty map cached for an unknown id counts as loaded.
            if (!flexValues.containsKey(flexFieldId)) {
                notInMemoryIds.add(flexFieldId.toString());
            }
        }
        return notInMemoryIds;
    }

    /**
     *
     * 从redis缓存中读取扩展属性
     *
     * @param notInMemoryIds 内存中未加载的扩展属性id
     * @param redisContents redis批量读取结果
     * @return 未从redis缓存的扩展属性id集合
     */
    private Set<Long> loadFromRedisCache(Set<String> notInMemoryIds, Map<String, String> redisContents) {
        Set<Long> notInCacheIds = new HashSet<>();
        String json;
        for (String flexFieldId : notInMemoryIds) {
            json = redisContents.get(flexFieldId);
            if (StringUtils.isEmpty(json)) {
                notInCacheIds.add(Long.valueOf(flexFieldId));
            } else {
                // The stored JSON is parsed into an untyped Map, whose keys are the property field
                // names compared in matchByFlexProps.
                flexValues.put(Long.valueOf(flexFieldId), JSON.parseObject(json, Map.class));
            }
        }
        return notInCacheIds;
    }

    /**
     *
     * 从数据库读取扩展属性
     *
     * @param notInCacheIds 未从redis缓存中读取的扩展属性id集合
     * @param redisContents 批量读取的结果，作为当前数据库读取集合的传出参数
     */
    private void loadFromDatabase(Set<Long> notInCacheIds, Map<String, String> redisContents) {
        // One placeholder per id, e.g. three ids give "in (?, ?, ?)". The caller only gets here
        // with at least one id.
        StringBuilder sql = new StringBuilder("select fid, fvalue from t_bd_flexauxpropdata where fid in (?");
        for (int i = 1; i < notInCacheIds.size(); i++) {
            sql.append(", ?");
        }
        sql.append(")");
        // All placeholders are alike, so the order of the id array does not matter.
        DB.query(new DBRoute("sys"), sql.toString(),
                notInCacheIds.toArray(),
                new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws Exception {
                        while (rs.next()) {
                            long id = rs.getLong("fid");
                            String key = String.valueOf(id);
                            String json = rs.getString("fvalue");
                            // Each row goes both into the map written back to the store and into
                            // memory.
                            redisContents.put(key, json);
                            flexValues.put(id, JSON.parseObject(json, Map.class));
                        }
                        return redisContents;
                    }
                });
    }

    /**
     *
     * 读取并缓存参与计划的物料扩展属性
     *
     */
    private void loadAndCacheMaterialExtendPropSettings() {
        ORM orm = ORM.create();
        MPSCacheStore store = MPSCacheManager.getDStore(ctx.getMPSContextId());
        Map<String, Map<String, Boolean>> materailExtendProps = new HashMap<>(16);
        // Selects materials with isuseauxpty = 1, giving one row per material per
        // auxiliary-property entry.
        try(DataSet ds = orm.queryDataSet(getClass().getName(), "bd_material",
                "id, number, isuseauxpty, auxptyentry.auxpty, auxptyentry.isaffectplan, auxptyentry.auxpty.number, auxptyentry.auxpty.flexfield, auxptyentry.auxpty.name",
                new QFilter[]{new QFilter("isuseauxpty", "=", "1")})) {
            String id;
            Map<String, Boolean> settings;
            String key;
            Boolean isaffectplan;
            while (ds.hasNext()) {
                Row row = ds.next();
                Boolean isuseauxpty = row.getBoolean("isuseauxpty");
                // Rows whose flag is null or false add nothing.
                if(isuseauxpty != null && isuseauxpty.booleanValue()) {
                    //物料id
                    id = String.valueOf(row.getLong("id"));
                    // Gathers all entries of one material under its id.
                    settings = materailExtendProps.computeIfAbsent(id, k -> new HashMap<>());
                    //物料扩展属性
                    key = row.getString("auxptyentry.auxpty.flexfield");
                    //是否影响物料计划
                    isaffectplan = row.getBoolean("auxptyentry.isaffectplan");
                    // Field name maps to its isaffectplan flag. If a material lists the same
                    // flexfield twice, the last row read wins.
                    settings.put(key, isaffectplan);
                }
            }
        }
        // Stored in the "materialExtPropSettings" hash, keyed by material id. Materials without
        // entries get no key.
        store.mapMSet("materialExtPropSettings", materailExtendProps);
    }

    /**
     * 过滤自身辅助属性的供给项
     *
     * @param require 当前需求
     * @param supplys 待匹配的供给项
     * @return 过滤结果
     */
    public List<Integer> findSupplys(RowData require, List<Integer> supplys) {
        MPSCacheStore store = MPSCacheManager.getDStore(ctx.getMPSContextId());

        //如果没有开启使用辅助属性功能  或者 当前物料不参考物料扩展属性匹配供给，直接返回
        if (!isEnabled || !isHavMaterialExtendPropSettings(require, store)) {
            return supplys;
        }

        Long mFlexId = MPSUtil.convert(require.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L); //物料扩展属性
        Long mId = MPSUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);      //主物料id

        // Id 0 yields a new empty map. For other ids it is the cached or store-loaded map.
        Map<?, ?> requireExtendProps = getFlexProps(mFlexId);

        // 物料扩展属性id
        Set<String> effectFields = reloadMaterialExtendPropSettings(store, String.valueOf(mId));
        // For each supply row index, the candidate's flex id is read from the supply table.
        List<Integer> ret = matchByFlexProps(supplys, mFlexId, requireExtendProps, effectFields,
                        idx -> MPSUtil.convert(ctx.supplyDatas().getValue(DefaultField.SupplyField.MATERIALFLEXPROPS.getName(), idx), 0L), false);

        return ret;
    }

    /**
     * 过滤自身辅助属性的BOM
     */
    public List<Integer> findBOM(RowData require, List<Integer> boms) {
        MPSCacheStore store = MPSCacheManager.getDStore(ctx.getMPSContextId());

        //如果没有开启使用辅助属性功能  或者 当前物料不参考物料扩展属性匹配供给，直接返回
        if (!isEnabled || !isHavMaterialExtendPropSettings(require, store)) {
            return boms;
        }

        Long mFlexId = MPSUtil.convert(require.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L); //物料扩展属性
        Long mId = MPSUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);      //主物料id

        Map<?, ?> requireExtendProps = getFlexProps(mFlexId);

        // 物料扩展属性id
        Set<String> effectFields = reloadMaterialExtendPropSettings(store, String.valueOf(mId));

        //匹配BOM
        List<Integer> ret = matchByFlexProps(boms, mFlexId, requireExtendProps, effectFields,
                idx -> MPSUtil.convert(ctx.bomDatas().getValue(DefaultField.BOMField.MATERIALFLEXPROPS.getName(), idx), 0L), false);

        // In fuzzy mode, BOMs [4, 7] that both fail give [4, 7] back unfiltered. Strict mode
        // returns the empty list. Only an empty input list stays empty either way.
        if (!isStrictMatch && ret.isEmpty() && !boms.isEmpty()) {
            // 匹配模式模糊: 如果主物料辅助属性的BOM都不匹配, 则不考虑辅助属性
            return boms;
        }

        return ret;
    }

    /**
     *
     * 按照物料扩展属性过滤
     *
     * @param toMatch 待匹配的集合
     * @param requireFlexId 需求的物料辅助属性id
     * @param requireProps 需求的物料辅助属性值
     * @param effectFields 影响物料计价的物料辅助属性字段
     * @param flexIdExtractor 获取带匹配集合被测对象的辅助属性id
     * @param includeWhenBothNull 未使用
     * @return 匹配结果
     */
    private List<Integer> matchByFlexProps(List<Integer> toMatch, Long requireFlexId, Map<?, ?> requireProps, Set<String> effectFields,
                                                IntFunction<Long> flexIdExtractor, boolean includeWhenBothNull) {
        // Results keep the order of toMatch.
        List<Integer> ret = new ArrayList<>(toMatch.size());
        for (int idx : toMatch) {
            Long candidateFlexId = flexIdExtractor.apply(idx);
            // Equal ids match without loading any properties; this includes both ids being 0.
            if (requireFlexId.equals(candidateFlexId)) {
                // 辅助属性ID一致, 匹配
                ret.add(idx);
                continue;
            }
            // 读取id对应的属性集合
            Map<?, ?> candidateProps = getFlexProps(candidateFlexId);

            // 两边的辅助属性都为空, 匹配
            if (requireProps == null  && candidateProps == null) {
                ret.add(idx);
                continue;
            }

            if (requireProps == null || candidateProps == null) {
                // 一边为空, 一边不为空, 不匹配
                continue;
            }

            // All effect fields must be equal, and a field missing on both sides counts as equal.
            // With effect fields {color}, require {color:red, size:L} matches candidate
            // {color:red, size:M}. With an empty set, any two non-null maps match.
            boolean matched = true;
            for (String field : effectFields) {
                // 比较对应属性是否一致
                if (!Objects.equals(requireProps.get(field), candidateProps.get(field))) {
                    // 不一致, 直接退出
                    matched = false;
                    break;
                }
            }
            if (matched) {
                ret.add(idx);
            }
        }
        return ret;
    }

    /**
     * BOM的key需要考虑影响计价的辅助属性字段
     */
    public void appendBOMCacheKey(RowData require, StringBuilder keyBuffer) {
        // Extends a BOM cache key with the names of the fields that affect planning, not their
        // values. Materials without such fields leave the key unchanged.
        MPSCacheStore store = MPSCacheManager.getDStore(ctx.getMPSContextId());

        //如果没有开启使用辅助属性功能  或者 当前物料不参考物料扩展属性匹配供给，直接返回
        if (!isEnabled || !isHavMaterialExtendPropSettings(require, store)) {
            return;
        }

        Long mId = MPSUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);      //主物料id

        Set<String> effectField = reloadMaterialExtendPropSettings(store, String.valueOf(mId));

        for (String field : effectField) {
            keyBuffer.append(field);
        }
    }

    public Map<?, ?> getFlexProps(Long mFlexId) {
        // Zero means "no property": a fresh empty map is returned and nothing is cached.
        if (0L == mFlexId) {
            return new HashMap<>();
        }
        Map<?, ?> extendProps = flexValues.get(mFlexId);
        if (extendProps == null) {
            // On a memory miss, falls back to a single-key store read instead of the database.
            extendProps = reloadFlexPropsFromCache(mFlexId);
        }
        return extendProps;
    }

    /**
     *
     * flexValues map获取method
     *
     * @param mFlexId 物料扩展属性ID
     * @return 对应的扩展属性
     */
    public Map<?, ?> doMapGet(Long mFlexId) {
        // Same result as getFlexProps, including the store fallback on a memory miss.
        return getFlexProps(mFlexId);
    }

    private Map<?, ?> reloadFlexPropsFromCache(Long mFlexId) {
        MPSCacheStore store = MPSCacheManager.getDStore(ctx.getMPSContextId());
        String id = mFlexId.toString();
        Map<String, String> redisContents = store.mapMGet("flexvalues", id);
        String json = redisContents.get(id);
        Map<?, ?> extendProps;
        if (!StringUtils.isEmpty(json)) {
            extendProps = (Map<?, ?>) JSON.parseObject(json, Map.class);
        } else {
            extendProps = new HashMap<>();
        }
        // Caches the result even when empty, so a later call for this id does not reach the store.
        flexValues.put(mFlexId, extendProps);
        return extendProps;
    }

    /**
     *
     * 从缓存中读取当前物料的扩展属性设置
     *
     * @param store redis连接
     * @param mId 物料id
     * @return 参与计价的物料的辅助属性字段名
     */
    public Set<String> reloadMaterialExtendPropSettings(MPSCacheStore store, String mId) {
        // A hit may be an empty set, meaning the material has no planning fields.
        Set<String> cached = materialExtPropMap.get(mId);
        if (cached != null) {
            return cached;
        }
        // 内存中没有读取到需要的扩展属性参数, 从缓存读取并在内存中冗余缓存结果
        Map<String, Boolean> fields = (Map<String, Boolean>) store.mapGet("materialExtPropSettings", mId);  //参与计价的扩展属性
        Set<String> effectPlanFields = new HashSet<>();
        if (fields != null) {
            fields.forEach((k, v) -> {
                // Only fields flagged true are kept, so a material whose flags are all false
                // yields an empty set.
                if (v) {
                    effectPlanFields.add(k);
                }
            });
        }
        materialExtPropMap.put(mId, effectPlanFields);
        return effectPlanFields;
    }

    @Deprecated
    public Set<String> reloadMterialExtendPropSettings(MPSCacheStore store, String mId) {
        // Delegates unchanged to reloadMaterialExtendPropSettings.
        return reloadMaterialExtendPropSettings(store, mId);
    }

    /**
     *
     * 读取需求物料的扩展属性设置
     *
     * @param store 内存缓存
     * @param require 需求
     * @return 参与计价的物料的辅助属性字段名
     */
    public Set<String> reloadMaterialExtendPropSettings(MPSCacheStore store, RowData require) {
        // Uses String.valueOf of the requirement's raw material value as the key.
        return reloadMaterialExtendPropSettings(store, String.valueOf(require.getValue(DefaultField.RequireField.MATERIAL.getName())));
    }

    @Deprecated
    public Set<String> reloadMterialExtendPropSettings(MPSCacheStore store, RowData require) {
        return reloadMaterialExtendPropSettings(store, require);
    }

    /**
     *
     * 判断物料是否有设置辅助属性测略
     *
     * @param require 需求计算行
     * @param store redis连接
     * @return true:设置了有效的计价扩展属性; false:未设置有效的计价扩展属性
     */
    private boolean isHavMaterialExtendPropSettings(RowData require, MPSCacheStore store) {
        Set<String> materialExtPropSettings = reloadMaterialExtendPropSettings(store, require);
        // True only when the material has at least one field that affects planning. Otherwise the
        // callers skip filtering.
        return materialExtPropSettings != null && !materialExtPropSettings.isEmpty();
    }
}
