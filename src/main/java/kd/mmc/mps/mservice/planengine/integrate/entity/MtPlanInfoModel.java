package kd.mmc.mps.mservice.planengine.integrate.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.business.helper.IntellExceBizMetricsHelper;
import kd.mmc.mps.business.info.IntellExceBizMetricsRecord;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheStore;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialPlanMode;
import kd.mmc.mps.mservice.planengine.model.map.ArrayBasedHashMap;
import kd.mmc.mps.mservice.planengine.model.map.OptimizedFIFOCache;
import kd.mmc.mps.mservice.planengine.model.table.res.MaterialInfoTable;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.business.framework.mlcache.MultiLevelCache;
import kd.mpscmm.msplan.business.framework.mlcache.SecondaryStorage;
import kd.mpscmm.msplan.business.framework.mlcache.Serializer;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;
import kd.mpscmm.msplan.mservice.framework.mlcache.DistributeCacheStorage;
import kd.mpscmm.msplan.mservice.framework.mlcache.MemoryCache;
import kd.mpscmm.msplan.mservice.framework.mlcache.MultiLevelCacheManager;
import kd.mpscmm.msplan.mservice.framework.mlcache.serializer.key.KeySerializerFactory;
import kd.mpscmm.msplan.mservice.framework.mlcache.serializer.value.ValueSerializerFactory;

public class MtPlanInfoModel {

	private static final Log logger = LogFactory.getLog(MtPlanInfoModel.class);

	// 物料计划信息头字段
	public static final String commonFields = "id, ctrlstrategy, masterid, createorg";

	public static final String materialPlanFields = "id, ctrlstrategy, masterid, createorg, materialattr,"
			+ " leadtimetype, fixedleadtime, changeleadtime, inspectionleadtime, preprocessingtime, postprocessingtime,"
			+ " changebatch, yield, plantag, wastagerate, operator, planmode, plantags,"
			+ " allowleadtime, allowdelayperiod, leadadvance, delaytolerance, wastagerateformula,"
			+ " demandmergerule, lotpolicy, batchqty, batchincrement, minlotsize, maxlotsize, separatorsymbol, intervalperiod, partitionbase, dynamiccycle, fixedperiod, specifiedperiod,"
			+ " supplynetwork, isentrymanustrategy";

	public static final String materialMftFields = "id, ctrlstrategy, masterid, createorg, supplyorgunitid, warehouse, location, inwarorg, inwarehouse, inwarelocation, invinfosrc, isstockallot";

	public static final String materialInvFields = "id, ctrlstrategy, masterid, createorg, manustrategy, manustrategygroup";

	// 含变体标识和产品配置属性
	public static final String materialBaseFields = "id, isvariant, configproperties";

	public static final Map<String, String> REDIS_MP = new HashMap<>(8);
	public static final String SUFFIX_MP_SHARE = "_share";
	public static final String SUFFIX_MP_CTRL_SHARE = "_ctrl_share";

	private Set<String> enabledMaterialPlanIds;

	private Set<String> enabledMaterialIds;

	private Set<String> oriEnabledMaterialIds;

	private final Map<String, Map<String, Object>> materialPlanInfos = new OptimizedFIFOCache<>(256);

	private final Map<String, Map<String, Object>> materialInfos = new OptimizedFIFOCache<>(128);

	private IMPSEnvProvider env;

	private Map<String, Integer> indexes;

	private Map<String, Integer> baseIndexes;

	private MaterialInfoTable materialInfoTable;

	private MultiLevelCache<String, String> mpsCalcMaterialCache;

	static {
		REDIS_MP.put("mpdm_materialplan", "mplanList");
		REDIS_MP.put("bd_material", "mcomList");
		REDIS_MP.put("bd_materialmftinfo", "mproList");
		REDIS_MP.put("bd_materialinventoryinfo", "minvList");
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public MtPlanInfoModel(IMPSEnvProvider env) {

		this.env = env;
		this.materialInfoTable = new MaterialInfoTable(env);

		MemoryCache<String, String> memoryCache = new MemoryCache<>(100, 1024L * 1024L);
		Serializer<String> keySerializer = KeySerializerFactory.getSerializer(String.class);
		Serializer<String> valueSerializer = (Serializer<String>) ValueSerializerFactory.getSerializer();
		String typeKey = "MPS_CALC_MATERIAL_" + env.getMPSContextId();
		SecondaryStorage<String, String> secondaryStorage = (SecondaryStorage<String, String>) new DistributeCacheStorage(
				keySerializer, valueSerializer, "mps", typeKey, 12 * 60 * 60);
		this.mpsCalcMaterialCache =
				(MultiLevelCache<String, String>) new MultiLevelCacheManager(memoryCache, secondaryStorage);

		this.env.addService(MtPlanInfoModel.class, this);
	}

	/**
	 * 按照计划引擎的设置参数构建计划数据
	 *
	 * @return 构建的物料数
	 */
	public int createMaterialTableDatas() {

		return createMaterialTableDatas(null);
	}

	/**
	 * 按照计划引擎的设置参数构建计划数据
	 *
	 * @return 构建的物料数
	 */
	public int createMaterialTableDatas(QFilter outFilter) {

		long totalStartTime = System.currentTimeMillis();
		long startTime = totalStartTime;

		// 生成业务度量记录
		IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
		metricsRecord.setEntity("mpdm_materialplan");
		Date execStartDate = new Date();

		PlanModel planModel = env.getService(PlanModel.class);
		RunLogModel runLogModel = env.getService(RunLogModel.class);

		metricsRecord.setNumber(runLogModel.getNumber() + "_create_material_table");

		Set<String> materialIds = new HashSet<>();
		Set<String> materialPlanIds = new HashSet<>();

		QFilter[] filters = getMaterialPlanFilter();
		StringBuilder sb = new StringBuilder();
		for (QFilter filter : filters) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(filter.toString());
		}
		if (outFilter == null) {
			List<Long> orgIds = new ArrayList<>(planModel.getRequirorgs().size());
			for (String org : planModel.getRequirorgs()) {
				orgIds.add(Long.parseLong(org));
			}
			outFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgIds, false);
		}

		// 将外部过滤条件加入
		if (outFilter != null) {
			QFilter[] newFilters = new QFilter[filters.length + 1];
			System.arraycopy(filters, 0, newFilters, 1, filters.length);
			newFilters[0] = outFilter;
			filters = newFilters;
		}

		metricsRecord.recordStartTime();
		try (DataSet set = ORM.create().queryDataSet(this.getClass().getName(), "mpdm_materialplan",
				"id, masterid, createorg", filters, null);) {
			int rc = 0;
			while (set.hasNext()) {
				rc++;
				Row row = set.next();
				materialIds.add(row.getString("masterid"));
				materialPlanIds.add(row.getString("id"));
			}
			if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(String.format("mpsrunner-init-material-range-by-snap, filter: %s, rc: %s", sb.toString(),
						rc));
			}
		}
		metricsRecord.calQueryTime();
		metricsRecord.setIdcount(String.valueOf(materialPlanIds.size()));
		if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mpsrunner-init-material-query-planinfo, time: %s MS",
					System.currentTimeMillis() - startTime));
		}
		startTime = System.currentTimeMillis();

		// 所有的物料（能取到物料计划信息的物料）
		this.oriEnabledMaterialIds = new HashSet<>(materialIds);
		// 启用了物料计划的物料
		this.enabledMaterialIds = materialIds;
		// 启用了的物料计划
		this.enabledMaterialPlanIds = materialPlanIds;

		MPSCacheManager.getInst().putData(env, MPSRuntimeConsts.getOriMaterialTableKey(env.getMPSContextId()),
				JSON.toJSONString(this.oriEnabledMaterialIds,
						new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
		MPSCacheManager.getInst().putData(env, MPSRuntimeConsts.getMaterialTableKey(env.getMPSContextId()),
				JSON.toJSONString(this.enabledMaterialIds,
						new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
		MPSCacheManager.getInst().putData(env, MPSRuntimeConsts.getMaterialPlanTableKey(env.getMPSContextId()),
				JSON.toJSONString(this.enabledMaterialPlanIds,
						new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));

		long cacheWriteTime = System.currentTimeMillis() - startTime;
		if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mpsrunner-init-material-write-redis, time: %s MS", cacheWriteTime));
		}

		// 记录业务度量
		Map<String, String> labels = metricsRecord.getLabels();
		labels.put("materialcount", String.valueOf(materialIds.size()));
		labels.put("cachewritetime", String.valueOf(cacheWriteTime));
		labels.put("totaltime",
				String.valueOf(System.currentTimeMillis() - totalStartTime));
		IntellExceBizMetricsHelper.bizMetrics("mps_mpscalculate", execStartDate, labels);

		return materialIds.size();
	}

	public void createMaterialTableByMid(Set<String> mIds) {
		Set<String> enabledMaterialIds = getEnabledMaterialIds();
		if (enabledMaterialIds.isEmpty()) {
			createMaterialTableDatas(new QFilter("masterid", "in", MPSUtil.setStringParseLong(mIds)));
			enabledMaterialIds = getEnabledMaterialIds();
		}
		mIds.retainAll(enabledMaterialIds);
		if (mIds.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("选单/选料物料不在计算范围内。", "MtPlanInfoModel_0",
							"mmc-mps-mservice",
							new Object[0]));
		}
		setEnabledMaterialIds(mIds);
		MPSCacheManager.getInst().putData(env, MPSRuntimeConsts.getMaterialTableKey(env.getMPSContextId()),
				JSON.toJSONString(mIds, new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
	}

	private QFilter[] getMaterialPlanFilter() {

		// 下面是物料计划过滤逻辑
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		qFilterStatus.and(new QFilter("enable", "=", "1"));

		QFilter qFilterMode = new QFilter("planmode", "in", getPlanType());

		List<QFilter> qFilterList = new ArrayList<>(3);
		if (!"IGNORE".equals(env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
			qFilterList.add(qFilterStatus);
		}

		qFilterList.add(qFilterMode);

		return qFilterList.toArray(new QFilter[0]);
	}

	/**
	 * 获取计划方案中的计划计算模式（传递到plan查询参数中）
	 *
	 * @return 计划方案
	 */
	public List<String> getPlanType() {

		List<String> planType = new ArrayList<>(3);
		planType.add(MaterialPlanMode.MPS.getValue());
		planType.add(MaterialPlanMode.MRP.getValue());

		return planType;
	}

	public Set<String> getEnabledMaterialPlanIds() {

		if (this.enabledMaterialPlanIds == null) {
			List<String> materialPlanIds = JSON.parseArray(
					MPSCacheManager.getInst().getData(env, MPSRuntimeConsts.getMaterialPlanTableKey(env.getMPSContextId())),
					String.class);
			if (materialPlanIds == null) {
				this.setEnabledMaterialPlanIds(new HashSet<>(0));
			} else {
				this.setEnabledMaterialPlanIds(new HashSet<>(materialPlanIds));
			}
		}
		return enabledMaterialPlanIds;
	}

	public void setEnabledMaterialPlanIds(Set<String> enabledMaterialPlanIds) {

		this.enabledMaterialPlanIds = enabledMaterialPlanIds;
	}

	public Set<String> getEnabledMaterialIds() {

		if (this.enabledMaterialIds == null) {
			List<String> ids = JSON.parseArray(MPSCacheManager.getInst().getData(env, MPSRuntimeConsts.getMaterialTableKey(env.getMPSContextId())),
					String.class);
			if (ids == null) {
				this.setEnabledMaterialIds(new HashSet<>(0));
			} else {
				this.setEnabledMaterialIds(MPSUtil.array2Set(ids));
			}
		}
		return enabledMaterialIds;
	}

	public Set<String> getOriEnabledMaterialIds() {

		if (this.oriEnabledMaterialIds == null) {
			List<String> materialIds = JSON.parseArray(
					MPSCacheManager.getInst().getData(env, MPSRuntimeConsts.getOriMaterialTableKey(env.getMPSContextId())),
					String.class);
			if (materialIds == null) {
				this.oriEnabledMaterialIds = new HashSet<>(0);
			} else {
				this.oriEnabledMaterialIds = new HashSet<>(materialIds);
			}
		}
		return oriEnabledMaterialIds;
	}

	public void setEnabledMaterialIds(Set<String> enabledMaterialIds) {

		this.enabledMaterialIds = enabledMaterialIds;
	}

	public void clearMaterialPlanInfos() {

		this.materialPlanInfos.clear();
		this.materialInfos.clear();
	}

	public void clear() {

		this.clearMaterialPlanInfos();
		if (this.oriEnabledMaterialIds != null) {
			this.oriEnabledMaterialIds.clear();
		}
		this.oriEnabledMaterialIds = null;
		if (this.enabledMaterialIds != null) {
			this.enabledMaterialIds.clear();
		}
		this.enabledMaterialIds = null;
		if (this.enabledMaterialPlanIds != null) {
			this.enabledMaterialPlanIds.clear();
		}
		this.enabledMaterialPlanIds = null;
		this.mpsCalcMaterialCache.clear();
	}

	public String getMaterialAttr(String id, String orgId) {

		Set<String> enabledMaterialIds = getEnabledMaterialIds();
		if (StringUtils.isEmpty(id) || StringUtils.isEmpty(orgId)) {
			return null;
		}

		if (!enabledMaterialIds.contains(id)) {
			return null;
		}

		return getMaterialAttrNoCheckEnable(id, orgId);
	}

	private String getMaterialAttrNoCheckEnable(String id, String orgId) {

		Map<String, Object> info = this.getMaterialPlanInfo(id, orgId);
		return info == null ? null : String.valueOf(info.get("materialattr"));
	}

	public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, boolean ignoreSharePlanInfo) {

		ResDataModelCollection resDataModelCollection = env.getService(ResDataModelCollection.class);
		String key = resDataModelCollection.getMaterialPlanKeys(materialId, orgId);
		if (this.materialPlanInfos.containsKey(key)) {
			return this.materialPlanInfos.get(key);
		}

		MPSCacheStore dstore = MPSCacheManager.getDStore(env.getMPSContextId());
		Map<String, Object> info = this.materialInfoTable.getMaterialInfoByCacheStore(dstore, materialId, orgId, ignoreSharePlanInfo);
		if (info != null) {
			info = zipPlanInfoMap(info);
		}

		this.materialPlanInfos.put(key, info);
		return info;
	}

	public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId) {
		return getMaterialPlanInfo(materialId, orgId, false);
	}

	public Map<String, Map<String, Object>> getMaterialPlanInfos() {

		return this.materialPlanInfos;
	}

	public Map<String, Object> getMaterialBaseInfo(String materialId) {

		if (this.materialInfos.containsKey(materialId)) {
			return this.materialInfos.get(materialId);
		}

		MPSCacheStore dstore = MPSCacheManager.getDStore(env.getMPSContextId());
		Map<String, Object> info = this.materialInfoTable.getMaterialBaseInfoByCacheStore(dstore, materialId);
		if (info != null) {
			if (this.baseIndexes == null) {
				this.baseIndexes = ArrayBasedHashMap.parseHeader(info);
			}
			info = zipPlanInfoMap(info, this.baseIndexes);
		}

		this.materialInfos.put(materialId, info);
		return info;
	}

	/**
	 * 获取物料id对应物料编码、名称
	 *
	 * @param id 物料id
	 * @return String[0]：物料编码， String[1]：物料名称
	 */
	public String[] getMaterialDataById(String id) {
		String[] names = {"", ""};
		if (id == null || DynamicObjDataUtil.isNullStringOr0Long(id)) {
			return names;
		}
		// 从缓存读取物料基础数据
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(id)),
				"bd_material", "number,name");
		if (material != null) {
			names[0] = material.getString("number");
			names[1] = material.getString("name");
		}
		return names;
	}

	public boolean isMPSCalcMaterial(String materialId, String orgId) {
		return mpsCalcMaterialCache.get(String.format("%s\u0001%s", materialId, orgId)) != null;
	}

	public void setMPSCalcMaterial(String materialId, String orgId) {
		mpsCalcMaterialCache.put(String.format("%s\u0001%s", materialId, orgId), "1");
	}

	public Map<String, Object> zipPlanInfoMap(Map<String, Object> info) {
		if (this.indexes == null) {
			this.indexes = ArrayBasedHashMap.parseHeader(info);
		}
		info = zipPlanInfoMap(info, this.indexes);
		return info;
	}

	public Map<String, Object> zipPlanInfoMap(Map<String, Object> info, Map<String, Integer> indexes) {
		if (indexes.size() == info.size()) {
			info = ArrayBasedHashMap.wrap(indexes, info);
		} else {
			info = ArrayBasedHashMap.wrap(ArrayBasedHashMap.parseHeader(info), info);
		}
		return info;
	}

	public MaterialInfoTable getMaterialInfoTable() {
		return materialInfoTable;
	}
}
