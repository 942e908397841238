/*
 * Holds the BOM structure table for one planning run and the register record that describes it.
 * The constructor loads the register record and derives its field set, then lays out the table's
 * column indexes in a fixed order: register fields first, then six marker columns, then fixed BOM
 * and substitution columns that are added only if absent. Finally it registers the instance as a
 * service in the environment. restoreBOM later refills an empty table once from the run's cache:
 * column layout, share map, low-level codes, source rows, substitution groups and required
 * materials. compareBomVersionPriority ranks two BOM versions by whether they are in force at a
 * given time.
 */
package kd.mmc.mps.mservice.planengine.integrate.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.common.util.SerializableUtils;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.BOMField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.CommonField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceStruct;
import kd.mmc.mps.mservice.planengine.model.table.res.BOMStructDataTable;
import kd.mmc.mps.mservice.planengine.model.wrapper.FieldMapping;
import kd.mmc.mps.mservice.planengine.resolver.query.MPSBOMDataQueryResolver;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;

public class BomDataModel extends ResDataModel {
    private static Log logger = LogFactory.getLog(BomDataModel.class);

    private String mpsContextId;

    private long resRegId;

    private DynamicObject bomModel;

    private BOMStructDataTable bomDatas;

    private List<FieldMapping> r2b;

    private Set<String> bomFields;

    /**
     * True when there is no register record to load, either because the id is 0 or because the
     * environment-only constructor was used; in that case bomModel and bomFields stay null and
     * only the fixed columns are laid out.
     */
    private boolean isFake;

    /**
     * Sets no table here, so getTable returns null and restoreBOM returns at once for an instance
     * built this way.
     */
    public BomDataModel(IMPSEnvProvider env) {
        super(env);
        isFake = true;
    }

    public BomDataModel(long resRegId, List<FieldMapping> r2b, IMPSEnvProvider env) {
        super(env);
        this.resRegId = resRegId;
        this.isFake = resRegId == 0;
        this.r2b = r2b;
        this.mpsContextId = env.getMPSContextId();
        // init must run before initTableCols because initBomFieldsIdx iterates bomFields; the
        // service is registered only after the table exists.
        init();
        initTableCols();
        env.addService(BomDataModel.class, this);
    }

    private void init() {
        if (!isFake) {
            bomModel = BusinessDataServiceHelper.loadSingle(resRegId, "mrp_resourceregister_cf");
            this.bomFields = buildFields(bomModel);
        }
    }

    @Override
    public Class<? extends TaskMessageHandler> getEventHandler() {
        return MPSBOMDataQueryResolver.class;
    }

    public boolean isFake() {
        return isFake;
    }

    @Override
    public String getCacheKey() {
        return "BOM_MODELS";
    }

    @Override
    public DynamicObject getModel() {
        return this.bomModel;
    }

    @Override
    public BOMStructDataTable getTable() {
        return bomDatas;
    }

    @Override
    public Set<String> getFields() {
        return bomFields;
    }

    private void initTableCols() {
        // Index columns are the targets of every mapping plus the four BOM key columns; as a set,
        // a mapping target that is already a key column is kept once.
        Set<String> indexCols = initIndexCols();
        Set<String> llcCols = initLlcCols();
        this.bomDatas = new BOMStructDataTable(env, indexCols, llcCols);
        int size = initBomFieldsIdx();
        size = initBaseColIdx(size);
        size = initBomColIdx(size);
        initNotNullableColMap();
    }

    private Set<String> initIndexCols() {
        Set<String> indexCols = new HashSet<>();
        if (r2b != null) {
            for (FieldMapping r : r2b) {
                indexCols.add(r.getTo());
            }
        }
        indexCols.add(BOMField.BOMID.getName());
        indexCols.add(BOMField.MATERIAL.getName());
        indexCols.add(BOMField.CHILDMATERIAL.getName());
        indexCols.add(BOMField.ENTRYID.getName());
        return indexCols;
    }

    private Set<String> initLlcCols() {
        Set<String> llcCols = new HashSet<>();
        if (r2b != null) {
            for (FieldMapping r : r2b) {
                // Mappings whose source is the material field (case-insensitive) are left out; for
                // example, with material→material and org→productorg, only productorg becomes an
                // LLC column.
                if (!r.getFrom().equalsIgnoreCase(RequireField.MATERIAL.getName())) {
                    llcCols.add(r.getTo());
                }
            }
        }
        return llcCols;
    }

    /**
     * Register fields get indexes from 0 in the set's iteration order, with names upper-cased; the
     * map's size is returned as the next free index, and for a fake model that is whatever the new
     * table already holds.
     */
    private int initBomFieldsIdx() {
        if (!isFake) {
            Iterator<String> its = bomFields.iterator();
            int index = 0;
            while (its.hasNext()) {
                bomDatas.getColIdx().put(its.next().toUpperCase(), index++);
            }
        }
        return bomDatas.getColIdx().size();
    }

    /**
     * Appends six marker columns one after another; with 10 register fields they take indexes 10
     * to 15 and 16 is returned.
     */
    private int initBaseColIdx(int size) {
        bomDatas.getColIdx().put(CommonField.__MODEL_NUMBER__.name(), size++);
        bomDatas.getColIdx().put(CommonField.__MODEL_ID__.name(), size++);
        bomDatas.getColIdx().put(BOMField.__METRICS_KEY__.name(), size++);
        bomDatas.getColIdx().put(BOMField.__BILL_ENTITY__.getName(), size++);
        bomDatas.getColIdx().put(BOMField.__SUPER_BOMID__.getName(), size++);
        bomDatas.getColIdx().put(BOMField.__EXIST_KEYPART__.getName(), size++);
        return size;
    }

    private int initBomColIdx(int size) {
        size = addColIfAbsent(BOMField.WASTAGERATEFORMULA, size);
        size = addColIfAbsent(BOMField.CTRLSTRATEGY, size);
        size = addColIfAbsent(BOMField.ISPASSREQ, size);
        size = addColIfAbsent(BOMField.ISJUMP, size);
        size = addColIfAbsent(BOMField.COPTYPE, size);
        size = addColIfAbsent(BOMField.COPOPERATION, size);
        size = addColIfAbsent(BOMField.ISCOPDATA, size);
        size = addColIfAbsent(BOMField.ENTRYMATERIALFLEXPROP, size);
        size = addColIfAbsent(BOMField.REMARK, size);
        size = addColIfAbsent(BOMField.MATERIALFLEXPROPS, size);
        size = addColIfAbsent(BOMField.ISSUPERBOM, size);
        size = addColIfAbsent(BOMField.PURPOSE, size);
        size = addColIfAbsent(BOMField.__IS_KEY_MATERIAL__, size);
        size = addColIfAbsent(BOMField.WBS, size);
        size = initReplaceColIdx(size);
        return size;
    }

    private int initReplaceColIdx(int size) {
        size = addColIfAbsent(BOMField.ISRATIOSPLIT, size);
        size = addColIfAbsent(BOMField.REPLACERATIO, size);
        size = addColIfAbsent(BOMField.ISBYQTY, size);
        size = addColIfAbsent(BOMField.CPSREPLACETYPE, size);
        size = addColIfAbsent(BOMField.BENCHMARK, size);
        return size;
    }

    /**
     * A column already present, for example one loaded from the register fields, keeps its index
     * and the counter does not advance, so indexes stay consecutive.
     */
    private int addColIfAbsent(BOMField field, int size) {
        if (!bomDatas.getColIdx().containsKey(field.getName())) {
            bomDatas.getColIdx().put(field.getName(), size++);
        }
        return size;
    }

    /**
     * Records which columns must not be null and the Java type each is expected to hold.
     */
    private void initNotNullableColMap() {
        bomDatas.getNotNullableColMap().put(BOMField.MATERIAL.getName(), Long.class);
        bomDatas.getNotNullableColMap().put(BOMField.PRODUCTORGUNIT.getName(), Long.class);
        bomDatas.getNotNullableColMap().put(BOMField.CHILDMATERIAL.getName(), Long.class);
        bomDatas.getNotNullableColMap().put(BOMField.CHILDQTY.getName(), BigDecimal.class);
        bomDatas.getNotNullableColMap().put(BOMField.CHILDUNIT.getName(), Long.class);
        bomDatas.getNotNullableColMap().put(BOMField.BOMNUMBER.getName(), String.class);
        bomDatas.getNotNullableColMap().put(BOMField.BOMID.getName(), Long.class);
        bomDatas.getNotNullableColMap().put(BOMField.ENTRYID.getName(), Long.class);
        bomDatas.getNotNullableColMap().put(BOMField.CHILDAMTTYPE.getName(), String.class);
        bomDatas.getNotNullableColMap().put(BOMField.CHILDNUMERATOR.getName(), BigDecimal.class);
        bomDatas.getNotNullableColMap().put(BOMField.CHILDDENOMINATOR.getName(), BigDecimal.class);
        bomDatas.getNotNullableColMap().put(BOMField.CTRLSTRATEGY.getName(), String.class);
    }

    public List<FieldMapping> getR2b() {
        return r2b;
    }

    public void loadBOMMaterialExtProps() {
    }

    /**
     * Makes restoreBOM a one-time operation per instance; it is set only after a successful
     * restore.
     */
    private boolean isBOMInitialized = false;

    public void restoreBOM() {
        if (isBOMInitialized) {
            return;
        }
        // Restores only into an existing table that has no source rows yet, so rows already loaded
        // are never overwritten.
        if (bomDatas == null || !bomDatas.getSrcDatas().getDatas().isEmpty()) {
            return;
        }
        Map<String, Integer> bomTableColIdx = MPSCacheManager.getInst().getBOMTableColIdx(env);
        // With no cached column layout there is nothing to map rows onto; the flag stays false so
        // a later call can retry.
        if (bomTableColIdx.isEmpty()) {
            logger.warn(String.format("ctxid: %s, mpsrunner-restoreBOM-colIdx-isNull", mpsContextId));
            return;
        }

        restoreBOM(bomTableColIdx, bomDatas);
        isBOMInitialized = true;
    }

    private void restoreBOM(Map<String, Integer> bomTableColIdx, BOMStructDataTable bomDatas) {
        // An empty table adopts the cached map itself; otherwise the cached entries are merged in
        // and replace the indexes of matching column names.
        if (bomDatas.getColIdx().isEmpty()) {
            bomDatas.setColIdx(bomTableColIdx);
        } else {
            bomDatas.getColIdx().putAll(bomTableColIdx);
        }
        restoreBOM(env, bomDatas);
    }

    /**
     * Each cached part is applied only when its string is non-empty, so a missing entry leaves the
     * table's own default for that part untouched.
     */
    private static void restoreBOM(IMPSEnvProvider env, BOMStructDataTable bomDatas) {
        // 恢复共享缓存信息
        String shareCache = MPSCacheManager.getInst().getData(env, MPSRuntimeConsts.getBOMShareCacheKey(env.getMPSContextId()));
        if (StringUtils.isNotEmpty(shareCache)) {
            // The share map's JSON is read as material ids mapped to sets of ids.
            Map<Long, Set<Long>> shareCacheMap = JSON.parseObject(shareCache, new TypeReference<Map<Long, Set<Long>>>() {
            });
            bomDatas.setShareCache(shareCacheMap);
        }

        // 恢复递归低阶码
        String materialLlcCache = MPSCacheManager.getInst().getData(env, MPSRuntimeConsts.getMaterialLLCCacheKey(env.getMPSContextId()));
        if (StringUtils.isNotEmpty(materialLlcCache)) {
            Map<String, Integer> material2LLC = JSON.parseObject(materialLlcCache, new TypeReference<Map<String, Integer>>() {
            });
            bomDatas.setMaterial2LLC(material2LLC);
        }

        // The original low-level codes are restored separately from the recursive ones above, into
        // their own map on the table.
        String materialOrigLlcCache = MPSCacheManager.getInst().getData(env, MPSRuntimeConsts.getMaterialOrigLLCCacheKey(env.getMPSContextId()));
        if (StringUtils.isNotEmpty(materialOrigLlcCache)) {
            Map<String, Integer> material2LLC = JSON.parseObject(materialOrigLlcCache, new TypeReference<Map<String, Integer>>() {
            });
            bomDatas.setMaterial2OrigLLC(material2LLC);
        }

        // 恢复数据缓存
        Iterator<Object[]> datas = MPSCacheManager.getInst().getBOMTableSrcData(env);
        bomDatas.restoreDatas(datas);

        // 恢复替代组信息
        String replaceCache = MPSCacheManager.getInst().getData(env, MPSRuntimeConsts.getReplaceStructTable(env.getMPSContextId()));
        if (StringUtils.isNotEmpty(replaceCache)) {
            // The cache holds one serialized string per key; each value is turned back into a
            // ReplaceStruct under the same key.
            Map<String, String> replaceGroupCache = JSON.parseObject(replaceCache, Map.class);
            HashMap<String, ReplaceStruct> mainMaterialGroup = null;
            if (replaceGroupCache != null) {
                mainMaterialGroup = new HashMap<>(replaceGroupCache.size());
                for (Entry<String, String> entry : replaceGroupCache.entrySet()) {
                    mainMaterialGroup.put(entry.getKey(),
                            SerializableUtils.fromSerializedString(entry.getValue(), ReplaceStruct.class));
                }
                bomDatas.setMainMaterialGroup(mainMaterialGroup);
            }
        }

        // 恢复需求物料缓存
        String requireMaterialCache = MPSCacheManager.getInst().getData(env, MPSRuntimeConsts.getRequireMaterialKey(env.getMPSContextId()));
        if (StringUtils.isNotEmpty(requireMaterialCache)) {
            // The cached JSON array is copied into a set, so duplicate material keys collapse.
            List<String> list = JSON.parseArray(requireMaterialCache, String.class);
            if (list != null) {
                bomDatas.setRequireMaterials(new HashSet<>(list));
            }
        }
    }

    /**
     * Works like a comparator: 0 if neither version is in force at bomTime, 1 if only version2 is,
     * -1 if only version1 is; if both are, the one with the later effective date wins. For
     * example, with bomTime 300, effective dates 100 and 200, and both in force,
     * 200.compareTo(100) gives 1, so version2 ranks first.
     */
    public Integer compareBomVersionPriority(Long version1, Long version2, Long bomTime) {
        DynamicObject v1 = null, v2 = null;
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        // A null or non-positive id leaves the version null, and it then gets default dates:
        // effective 0 and invalid Long.MAX_VALUE / 2.
        if (version1 != null && version1 > 0) {
            v1 = cacheDatas.reloadDataById("bd_bomversion", version1, "effectdate,invaliddate");
        }
        if (version2 != null && version2 > 0) {
            v2 = cacheDatas.reloadDataById("bd_bomversion", version2, "effectdate,invaliddate");
        }
        // 版本1
        Long valid1 = getDateTime(v1, "effectdate", 0L);
        Long invalid1 = getDateTime(v1, "invaliddate", Long.MAX_VALUE / 2);
        // 版本2
        Long valid2 = getDateTime(v2, "effectdate", 0L);
        Long invalid2 = getDateTime(v2, "invaliddate", Long.MAX_VALUE / 2);
        //对比 bom版本
        boolean isValid1 = isValidVersion(valid1, invalid1, bomTime);
        boolean isValid2 = isValidVersion(valid2, invalid2, bomTime);
        // Invalid versions sort after valid ones; two invalid versions count as equal.
        if(!isValid1 && !isValid2) return 0;
        if(!isValid1) return 1;
        if(!isValid2) return -1;

        return valid2.compareTo(valid1);
    }

    private boolean isValidVersion(Long valid, Long invalid, Long bomTime) {
        // Both bounds are inclusive; bomTime must be non-null because the comparison unboxes it.
        return valid<=bomTime && invalid >= bomTime;
    }

    /**
     * Returns epoch milliseconds from the record's date field, or the given default when the
     * record or the field is null.
     */
    private Long getDateTime(DynamicObject v, String timeName, Long defaultTime) {
        if (v != null && v.getDate(timeName) != null) {
            return v.getDate(timeName).getTime();
        }
        return defaultTime;
    }
}
