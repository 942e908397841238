package kd.mmc.mps.mservice.planengine.integrate.entity;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.integrate.DataTranslator;
import kd.mmc.mps.mservice.planengine.model.map.OptimizedFIFOCache;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

public class CacheDatas {

    private static final Log logger = LogFactory.getLog(CacheDatas.class);

    private final IMPSEnvProvider env;

    private final DataTranslator dt = new DataTranslator();

    private final ORM orm = ORM.create();

    private final Map<String, DynamicObject> id2DynamicObjectCache = new OptimizedFIFOCache<>(128);

    private final Map<String, DynamicObject> nullFieldsObjectCache = new OptimizedFIFOCache<>(128);

    private final Map<Long, Long> group2manuStrategyCache = new OptimizedFIFOCache<>(128);

    private static final String REDIS_META = "meta-id";

    private Map<Long, Set<Long>> childByFeatureTypeCache;

    private Map<String, String> resId2BillEntity;

    private Set<String> dependDataSourceIds;

    public CacheDatas(IMPSEnvProvider env) {
        this.env = env;
        env.addService(CacheDatas.class, this);
    }

    public void init() {
    }

    public String getConfigProperties(String materialId) {
        // 从缓存中获取物料信息,包括配置特征属性
        MtPlanInfoModel mtPlanInfoModel = env.getService(MtPlanInfoModel.class);
        Map<String, Object> info = mtPlanInfoModel.getMaterialBaseInfo(materialId);
        return (info == null) ? "" : MPSUtil.convert(info.get("configproperties"),
            "");
    }

    public Boolean getmIsVariantCache(String materialId) {
        MtPlanInfoModel mtPlanInfoModel = env.getService(MtPlanInfoModel.class);
        Map<String, Object> info = mtPlanInfoModel.getMaterialBaseInfo(materialId);
        return (info == null) ? Boolean.FALSE : MPSUtil.convert(info.get("isvariant"),
            Boolean.FALSE);
    }

    /**
     * 获取计划标签的编码和名称
     */
    public String[] getPlanTagInfo(String id) {
        String[] str = new String[] {"", ""};
        if (id != null && !StringUtils.isBlank(id) && !"null".equals(id) && !"0".equals(id)) {
            String select = "id,number,name";
            DynamicObject tag = reloadDataById("mpdm_plantag", Long.valueOf(id), select);
            if (tag == null) {
                return str;
            }
            str[0] = tag.getString("number");
            str[1] = tag.getString("name");
            return str;
        }
        return str;
    }

    /**
     * 根据基础数据id获取完整的基础数据
     */
    public DynamicObject reloadDataById(String metaKey, Object id) {
        return reloadDataById(metaKey, id, null);
    }

    public DynamicObject reloadDataById(String metaKey, Object id, String fields) {

        DynamicObject ret = null;
        StringBuilder sb = new StringBuilder();
        sb.append(metaKey).append('\u0001').append(id).append('\u0001').append(fields);
        String key = sb.toString();
        if (id2DynamicObjectCache.containsKey(key)) {
            return id2DynamicObjectCache.get(key);
        }

        if (fields == null && nullFieldsObjectCache.containsKey(key)) {
            return nullFieldsObjectCache.get(key);
        }

        String cacheKey = MPSRuntimeConsts.getMetaDynamicInfoKey(env.getMPSContextId(), key);
        String cacheVal = MPSCacheManager.getInst().getSubData(env, REDIS_META, cacheKey);

        if (cacheVal != null) {
            Map<String, Object> map = dt.deserialize(cacheVal, HashMap.class);
            ret = orm.newDynamicObject(metaKey);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                ret.set(e.getKey(), e.getValue());
            }
        } else {
            if (fields == null) {
                DynamicObject obj = null;
                if (orm.exists(metaKey, Long.valueOf(id.toString()))) {
                    obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), metaKey);
                }
                nullFieldsObjectCache.put(key, obj);
                return obj;
            }

            Map<String, Object> map = new HashMap<>();
            if (orm.exists(metaKey, Long.valueOf(id.toString()))) {
                ret = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), metaKey, fields);
            }
            if (ret == null) {
                ret = orm.newDynamicObject(metaKey);
                logger.warn(String.format(
                    "mpsrunner-mpsenv-loaddatafailed: metaKey: %s, id: %s, fields: %s", metaKey, id,
                    fields));
                logger.warn("mpsrunner-mpsenv-loaddatafailed-stacktrace",
                    new RuntimeException().fillInStackTrace());
            } else {
                for (String col : fields.split(",")) {
                    String field = col.trim();
                    map.put(field, ret.get(field));
                }
            }
            MPSCacheManager.getInst().putSubData(env, REDIS_META, cacheKey, dt.serialize(map));
        }
        id2DynamicObjectCache.put(key, ret);
        return ret;
    }

    public String[] getOrgById(String orgId) {
        String[] str = new String[] {"", ""};
        DynamicObject org = (StringUtils.isEmpty(orgId) || orgId.equalsIgnoreCase("null")) ? null
            : reloadDataById("bos_org", orgId, "number,name,id");
        if (org != null) {
            str[0] = org.getString("number");
            str[1] = org.getString("name");
        }
        return str;
    }

    public Map<Integer, String> getUnit(Object unitId) {
        Map<Integer, String> unitMap = new HashMap<>();
        unitMap.put(1, "4");
        unitMap.put(2, "1");

        if (unitId == null) {
            return unitMap;
        }

        String selectFields = "id,precisionaccount,precision";
        DynamicObject dUnit = reloadDataById("bd_measureunits", unitId,
            selectFields);
        if (dUnit != null) {
            Object obj = dUnit.get("precision");
            unitMap.put(1,
                (obj == null) ? "4" : obj.toString());
            obj = dUnit.get("precisionaccount");
            unitMap.put(2,
                (obj == null) ? "1" : obj.toString());
        }

        return unitMap;
    }

    /**
     * 找到计划信息时，缺失的字段取默认值：Long类型为0，字符串类型为“”，boolean类型为false；
     * 未找到计划信息时返回的数组元素均为null
     */
    public Object[] getMftData4OrgAndMaterial(Long org, Long material) {
        MtPlanInfoModel mtPlanInfoModel = env.getService(MtPlanInfoModel.class);
        Map<String, Object> info = mtPlanInfoModel.getMaterialPlanInfo(material.toString(), org.toString());
        Object[] datas = new Object[10];
        if (info != null) {
            putMftData(datas, info);
        }
        return datas;
    }

    private void putMftData(Object[] datas, Map<String, Object> info) {

        datas[0] = MPSUtil.convert(info.get("supplyorgunitid"), 0L);
        datas[1] = MPSUtil.convert(info.get("warehouse"), 0L);
        datas[2] = MPSUtil.convert(info.get("location"), 0L);
        datas[3] = MPSUtil.convert(info.get("inwarorg"), 0L);
        datas[4] = MPSUtil.convert(info.get("inwarehouse"), 0L);
        datas[5] = MPSUtil.convert(info.get("inwarelocation"), 0L);
        datas[6] = MPSUtil.convert(info.get("invinfosrc"), "");
        datas[7] = MPSUtil.convert(info.get("bd_materialmftinfo.id"), 0L);
        datas[8] = MPSUtil.convert(info.get("bd_materialmftinfo.createorg"), 0L);
        datas[9] = MPSUtil.convert(info.get("isstockallot"), false);
    }

    public Long getManustrategyId(String materialId, String orgId) {
        // 从缓存中获取物料信息,包括制造策略
        MtPlanInfoModel mtPlanInfoModel = env.getService(MtPlanInfoModel.class);
        Map<String, Object> info = mtPlanInfoModel.getMaterialPlanInfo(materialId, orgId);
        if (info != null) {
            // 获取制造策略
            long manustrategy = MPSUtil.convert(info.get("manustrategy"), 0L);
            long manustrategygroup = MPSUtil.convert(info.get("manustrategygroup"), 0L);

            if (manustrategygroup > 0) {
                if (group2manuStrategyCache.containsKey(manustrategygroup)) {
                    return group2manuStrategyCache.get(manustrategygroup);
                } else {
                    QFilter manustrategyGroupQf = new QFilter("id", "=", manustrategygroup);
                    QFilter[] qfilters = new QFilter[] {manustrategyGroupQf};
                    final String selectField =
                        "id,entryentity.manustrategy,entryentity.priority";
                    try (DataSet strategyGroupDataSet =
                        orm.queryDataSet(ResDataModel.class.getSimpleName(),
                            "bd_manustrategygroup", selectField, qfilters,
                            "entryentity.priority desc", 1)) {

                        if (strategyGroupDataSet.hasNext()) {
                            Row data = strategyGroupDataSet.next();
                            manustrategy = data.getLong("entryentity.manustrategy");
                        }
                    }
                    group2manuStrategyCache.put(manustrategygroup, manustrategy);
                    return manustrategy;
                }
            } else {
                return manustrategy;
            }
        }
        return 0L;
    }


    public Set<Long> getChildByFeatureType(Long featuretype) {
        return getChildByFeatureTypes(Collections.singleton(featuretype));
    }

    public Set<Long> getChildByFeatureTypes(Set<Long> featuretypes) {
        if (childByFeatureTypeCache == null) {
            childByFeatureTypeCache = new HashMap<>(4);
        }

        Set<Long> childs = new HashSet<>(4);
        featuretypes = new HashSet<>(featuretypes);

        Iterator<Long> ites = featuretypes.iterator();
        while (ites.hasNext()) {
            Long featuretype = ites.next();
            if (childByFeatureTypeCache.containsKey(featuretype)) {
                childs.addAll(childByFeatureTypeCache.get(featuretype));
                ites.remove();
            } else {
                childByFeatureTypeCache.put(featuretype, new HashSet<>(2));
            }
        }
        if (!featuretypes.isEmpty()) {

            QFilter filter = new QFilter("featureinfo.featuretype", "in", featuretypes);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(),
                "pdm_proconfigscheme", "id,materielnum," + "featureinfo.featuretype featuretype",
                new QFilter[] {filter}, null)) {
                for (Row row : dataSet) {
                    Long materielnum = row.getLong("materielnum");
                    Long featuretype = row.getLong("featuretype");
                    if (materielnum > 0L) {
                        childs.add(materielnum);
                        Set<Long> newChilds = childByFeatureTypeCache
                            .computeIfAbsent(featuretype, k -> new HashSet<>(2));
                        newChilds.add(materielnum);
                    }
                }
            }
        }

        return childs;
    }

    public String getBillTypeByResId(String resId) {
        if (resId2BillEntity == null) {
            resId2BillEntity = new HashMap<>(4);
        }

        String billEntity = resId2BillEntity.get(resId);
        if (billEntity == null) {

            QFilter qFilter = new QFilter("id", "=", Long.parseLong(resId));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(),
                "mrp_resource_dataconfig", "id,billfieldtransfer.srcbill srcbill",
                new QFilter[] {qFilter}, null, 1)) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    billEntity = row.getString("srcbill");
                }
            }
            billEntity = billEntity == null ? "" : billEntity;
            resId2BillEntity.put(resId, billEntity);
        }
        return billEntity;
    }

    public Set<String> getDependDataSourceIds() {
        if (dependDataSourceIds == null) {
            String json =
                MPSCacheManager.getInst().getData(env, MPSRuntimeConsts.getIsDependRequireDataSourceKey(env.getMPSContextId()));
            dependDataSourceIds = json != null
                ? new HashSet<>(JSON.parseArray(json, String.class)) : new HashSet<>(0);
        }
        return dependDataSourceIds;
    }

    public Long getRequireTypeByManuStrategyId(Long manustrategyId) {
        long requireTypeId = 0L;
        if (manustrategyId <= 0) {
            return requireTypeId;
        }

        final String selectField = "id,requiretype";
        DynamicObject manustrategyObj =
            reloadDataById("bd_manustrategy", manustrategyId, selectField);
        if (manustrategyObj != null && manustrategyObj.getLong("id") > 0) {
            requireTypeId = manustrategyObj.getLong("requiretype.id");
        }

        return requireTypeId;
    }
}
