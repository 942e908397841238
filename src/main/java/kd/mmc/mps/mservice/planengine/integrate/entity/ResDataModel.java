/*
 * Loads planning source data for a requirement, supply or BOM model and prepares its rows for
 * planning. It publishes one parallel task per data-source configuration and waits for all of
 * them. It then reads what the tasks left in the MPS cache (row counts, per-material key lists,
 * column metas) and either merges it into per-material cache keys or, for BOM models, fills the
 * table directly. Separately, it loads material plan data into the context's distributed store. It
 * then walks table rows to attach plan info, manufacturing strategy, require-type flags and
 * exception tags. Shared services all come from the env registry, so methods must run against the
 * same run context.
 */
package kd.mmc.mps.mservice.planengine.integrate.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.common.enums.ExceptionInfo;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheStore;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mmc.mps.mservice.planengine.enums.status.MPSExecuteStatus;
import kd.mmc.mps.mservice.planengine.enums.strategy.ManustrategyConfirm;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.integrate.MPSDefaultEnv;
import kd.mmc.mps.mservice.planengine.model.struct.MaterialInfoStruct;
import kd.mmc.mps.mservice.planengine.model.table.res.AbstractResModelDataTable;
import kd.mmc.mps.mservice.planengine.model.table.res.MaterialInfoTable;
import kd.mmc.mps.mservice.planengine.model.table.res.RequirementDataTable;
import kd.mmc.mps.mservice.planengine.model.table.res.SupplymentDataTable;
import kd.mmc.mps.mservice.planengine.model.wrapper.FieldMapping;
import kd.mmc.mps.mservice.planengine.step.MPSRunEnd;
import kd.mmc.mps.mservice.planengine.utils.MPSTaskUtil;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.task.DistributeTask;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Subclasses decide which handler runs the fetch tasks, which cache key lists the data sources,
 * which model and table are filled, and which fields are exposed; everything else here works only
 * through those five abstract members.
 */
public abstract class ResDataModel {

	private static Log logger = LogFactory.getLog(ResDataModel.class);
	/**
	 * Used in this class only to look up a data source's name and number when its fetch task left
	 * no row count, so the error message can name it.
	 */
	private static final ORM orm = ORM.create();
    /**
     * Run context shared with subclasses; every service lookup (run log, plan info, caches) and
     * every cache read or write is scoped by it.
     */
    protected IMPSEnvProvider env;

	/**
	 * The provider is kept for the object's lifetime; fetch-related methods also accept an env
	 * argument and use that one for task and log calls.
	 */
	public ResDataModel(IMPSEnvProvider env) {
		this.env = env;
	}

	/**
	 * 按数据源配置id取数
	 *
	 * @param resConfigIds   数据源配置id
	 */
	public int fetchDatas(Set<Long> resConfigIds, IMPSEnvProvider env, IExecuteLogRecorder lr, int stepIdx) {
		// An empty id set yields no rows, yet fetch still starts and ends a task batch, writes an
		// empty id list to the cache and returns 0 from the empty refresh.
		DynamicObjectCollection dqs = QueryServiceHelper.query("mrp_resource_dataconfig",
				"id,name,number", new QFilter[] { new QFilter("id", "in", resConfigIds) });
		return fetch(env, dqs, lr, stepIdx);
	}

	/**
	 * Data sources are found through their link to this model's id; with no model nothing is
	 * queried or published and the row count is 0.
	 */
	public int fetchDatas(IMPSEnvProvider env, IExecuteLogRecorder lr, int stepIdx) {
		if (this.getModel() != null) {
			DynamicObjectCollection dataSrcs = QueryServiceHelper.query("mrp_resource_dataconfig", "id,name,number", new QFilter[] { new QFilter("cgnumber.id", "=", this.getModel().getLong("id")) });

			return fetch(env, dataSrcs, lr, stepIdx);
		}
		return 0;
	}

	/**
	 * Order matters: start the batch, publish per source, record ids, wait, end the batch, update
	 * logs, then read results. Cache reads after the wait depend on every task having finished.
	 */
	private int fetch(IMPSEnvProvider env, DynamicObjectCollection dataSrcs, IExecuteLogRecorder lr, int stepIdx) {
		FetchContext ctx = initFetchContext(env, dataSrcs);

		try {
			// The task id is registered with the environment while tasks run and removed in the
			// finally block, even when publishing or waiting fails.
			ctx.distributeTask.startTask();
			env.addRunTaskId(ctx.distributeTask.getTaskId());

			// 遍历所有数据源，发布任务
			for (DynamicObject dyn : dataSrcs) {
				processDataSource(env, lr, stepIdx, ctx, dyn);
			}

			// 向缓存添加数据
			MPSCacheManager.getInst().putData(env, ctx.cacheKey, JSON.toJSONString(ctx.ids, SerializerFeature.DisableCircularReferenceDetect));

			// 等待并行任务完成
			ctx.distributeTask.waitTaskFinish();
		} catch (Exception e) {
			// Any failure in publishing or waiting first runs end-of-run handling and is then
			// rethrown as an MPSBizException carrying the original stack; the batch is still ended
			// in finally.
			MPSRunEnd.runEndFinal(env);
			throw new MPSBizException(e, e.getStackTrace(), Errors.getMultiTaskError(), e.getMessage());
		} finally {
			env.removeRunTaskId(ctx.distributeTask.getTaskId());
			ctx.distributeTask.taskEnd();
		}

		// 调度结束，更新子步骤日志
		updateSubStepLogsAfterFetch(env, lr, ctx.eventId2ResId, ctx.eventId2subLogIdx);

		// BOM models put rows straight into their table and report no row count; every other model
		// goes through per-material cache aggregation.
		if (this instanceof BomDataModel) {
			mergeBOMQueryDatas(ctx.resId2EventId);
			return 0;
		}

		return cacheRefresh(ctx.resId2EventId, ctx.isRequire);
	}

	/**
	 * 初始化上下文对象
	 */
	private FetchContext initFetchContext(IMPSEnvProvider env, DynamicObjectCollection dataSrcs) {
		// The type checks are made once here; a model that is neither require nor supply has both
		// flags false, so publishTaskForDataSource always takes its regular branch for it.
		String cacheKey = this.getCacheKey();
		boolean isRequire = this instanceof RequireDataModel;
		boolean isSupply = this instanceof SupplyDataModel;
		// 创建一个任务批次对象
		DistributeTask distributeTask = MPSTaskUtil.createTask(env, "MPS_DATA_FETCH_" + env.getMPSContextId(),
				this.getEventHandler());
		return new FetchContext(cacheKey, isRequire, isSupply, distributeTask);
	}

	/**
	 * 处理每个数据源：创建子步骤、发布任务
	 */
	private void processDataSource(IMPSEnvProvider env, IExecuteLogRecorder lr, int stepIdx, FetchContext ctx,
			DynamicObject dyn) throws MessageQueueException {
		// Each source gets a fresh message carrying its config id, the parent step index, the
		// current sub-step index and the run log entity, which the handler reads.
		String id = dyn.getString("id");
		ctx.ids.add(id);
		TaskMessage event = this.getEvent(ctx.distributeTask.getTaskId());
		event.setMetadata(MultiThreadCacheKey.KEY_MODEL_ID.name(), id);
		event.setMetadata(MultiThreadCacheKey.KEY_STEP_LOG_ID.name(), stepIdx);
		event.setMetadata(MultiThreadCacheKey.KEY_SUB_STEP_LOG_ID.name(), ctx.subStepIdx);
		event.setMetadata(MultiThreadCacheKey.KEY_LOG_ENTITY.name(), env.getRunLogEntity());

		// Only published events go into the event maps, so sources skipped for lack of a filter
		// get no log update afterwards; their sub-step log is still created and the index still
		// advances.
		boolean published = publishTaskForDataSource(env, ctx, id, event);
		if (published) {
			// 构建映射表
			ctx.eventId2ResId.put(event.getMessageId(), id);
			ctx.eventId2subLogIdx.put(event.getMessageId(), ctx.subStepIdx);
		}
		// 创建子步骤日志
		String number = dyn.getString("number");
		String name = dyn.getString("name");
		String tip = String.format(
				ResManager.loadKDString("获取【%1$s(%2$s)】实体字段映射数据", "ResDataModel_0", "mmc-mps-mservice", new Object[0]),
				(name == null) ? "" : name, number);
		// The log row is created at subStepIdx + 1 while the message and eventId2subLogIdx carry
		// subStepIdx; for the first source these are 1 and 0.
		lr.createSubStepLog(ctx.subStepIdx + 1, tip, stepIdx);
		lr.saveStepLog(false);
		ctx.subStepIdx++;
	}

	/**
	 * 发布数据源任务，根据需求/供应/选择单据/选择物料等不同场景
	 */
	private boolean publishTaskForDataSource(IMPSEnvProvider env, FetchContext ctx, String id, TaskMessage event) throws MessageQueueException {
		// Only the first calc-scope entry decides the selection mode: scope_seltype "B" selects
		// bills, "M" selects materials, and anything else or an empty scope leaves both false.
		RunLogModel runLogModel = env.getService(RunLogModel.class);
		DynamicObjectCollection calcScopeEntry = runLogModel.getCalcScopeEntry();
		boolean isSelectBillPlan = false;
		boolean isSelectMaterialPlan = false;
		if (calcScopeEntry != null && !calcScopeEntry.isEmpty()) {
			DynamicObject entry = calcScopeEntry.get(0);
			String setType = entry.getString("scope_seltype");
			isSelectBillPlan = "B".equals(setType);
			isSelectMaterialPlan = "M".equals(setType);
		}

		// Decision table: require with bill selection filters by bill; supply with bill selection,
		// or require/supply with material selection, filters by material; all other cases publish
		// unfiltered.
		if (ctx.isRequire && isSelectBillPlan) {
			return publishSelectBillRequireTask(env, ctx, id, event, calcScopeEntry);
		} else if ((ctx.isSupply && isSelectBillPlan) || (isSelectMaterialPlan && (ctx.isRequire || ctx.isSupply))) {
			return publishSelectBillSupplyOrMaterialTask(env, ctx, id, event);
		} else {
			// 常规任务
			ctx.resId2EventId.put(id, event.getMessageId());
			ctx.distributeTask.publishTaskMessage(event);
			return true;
		}
	}

	/**
	 * 需求+选择单据：根据是否转为选择物料做差异过滤
	 */
	private boolean publishSelectBillRequireTask(IMPSEnvProvider env, FetchContext ctx, String id, TaskMessage event,
            DynamicObjectCollection calcScopeEntry) throws MessageQueueException {
		// When the run turned the bill selection into a material selection, requirements are
		// filtered by material ids just like supplies.
		RunLogModel runLogModel = env.getService(RunLogModel.class);
		// 1. 选择单据转为选择物料：按物料过滤
		if (runLogModel.isSelectBillToSelectMaterial()) {
			return publishSelectBillSupplyOrMaterialTask(env, ctx, id, event);
		}
		// 2. 依据单据取数：按 billid / billentryid 过滤
		return publishTaskWithBillFilter(env, ctx, id, event, calcScopeEntry);
	}

	/**
	 * 根据 Billid/Billentryid 构造过滤器并发布任务
	 */
	private boolean publishTaskWithBillFilter(IMPSEnvProvider env, FetchContext ctx, String id, TaskMessage event,
            DynamicObjectCollection calcScopeEntry) throws MessageQueueException {
		// Walks every scope entry but keeps only those whose bill type id equals this data source
		// id. Example: key "entry"; entries (bill 10, entry 0) and (bill 11, entry 5) give billIds
		// [10] and billEntryIds [5]. The filter then matches either, "entry.id in [5] or id in [10]".
		List<Long> billIds = new ArrayList<>(calcScopeEntry.size());
		List<Long> billEntryIds = new ArrayList<>(calcScopeEntry.size());
		String billEntryKey = null;
		for (DynamicObject entry : calcScopeEntry) {
			Long billId = MPSUtil.convert(entry.get("scope_billid"), 0L);
			Long billEntryId = MPSUtil.convert(entry.get("scope_billentryid"), 0L);
			String requireBillType = MPSUtil.convert(entry.get("scope_billtype.id"), "");
			if (!id.equals(requireBillType)) {
				continue;
			}
			// The entry key is taken from the first matching entry that has one and then kept for
			// the rest of the loop.
			if (StringUtils.isEmpty(billEntryKey)) {
				billEntryKey = MPSUtil.convert(entry.get("scope_billentrykey"), "");
			}
			if (StringUtils.isNotEmpty(billEntryKey) && billEntryId > 0L) {
				billEntryIds.add(billEntryId);
			} else if (billId > 0L) {
				billIds.add(billId);
			}
		}
		// A null filter means no matching bill or entry ids, and the source is skipped instead of
		// being fetched unfiltered.
		QFilter qFilter = buildBillIdFilter(billEntryKey, billIds, billEntryIds);
		if (qFilter != null) {
			event.setMetadata(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER.name(), qFilter.toSerializedString());
			ctx.resId2EventId.put(id, event.getMessageId());
			ctx.distributeTask.publishTaskMessage(event);
			return true;
		}
		// 跳过无过滤的任务
		return false;
	}

	/**
	 * Precedence: a non-empty entry key always yields an entry-id filter, even with an empty id
	 * list, joined by "or" with any bill ids; otherwise bill ids are used; with neither, null is
	 * returned.
	 */
	private QFilter buildBillIdFilter(String billEntryKey, List<Long> billIds, List<Long> billEntryIds) {
		if (StringUtils.isNotEmpty(billEntryKey)) {
			QFilter entryFilter = new QFilter(billEntryKey + ".id", "in", billEntryIds);
			if (!billIds.isEmpty()) {
				entryFilter = entryFilter.or(new QFilter("id", "in", billIds));
			}
			return entryFilter;
		}
		if (!billIds.isEmpty()) {
			return new QFilter("id", "in", billIds);
		}
		return null;
	}

	/**
	 * 供应+选择单据 或 选择物料 场景：按物料 ID 过滤
	 */
	private boolean publishSelectBillSupplyOrMaterialTask(IMPSEnvProvider env, FetchContext ctx, String id, TaskMessage event)
            throws MessageQueueException {
		// The material-selection flag is always sent as true from this path, including the
		// supply-plus-bill-selection case.
		boolean isSelectMaterialPlan = true;
		RunLogModel runLogModel = env.getService(RunLogModel.class);
		Set<Long> mIds = runLogModel.getCalcScopeMaterialIds();
		// Supplies filter on the supply material field and all other models on the require
		// material field, both lowercased with the English locale.
		String fieldKey = ctx.isSupply
				? DefaultField.SupplyField.MATERIAL.getName().toLowerCase(Locale.ENGLISH)
				: DefaultField.RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH);
		// A null or empty material set becomes a filter on id 0, so the task still runs but no
		// longer spans the whole range.
		QFilter qFilter = new QFilter(fieldKey, "in",
				(mIds == null || mIds.isEmpty()) ? Collections.singletonList(0L) : mIds);
		event.setMetadata(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER.name(), qFilter.toSerializedString());
		event.setMetadata(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN.name(), isSelectMaterialPlan);
		ctx.resId2EventId.put(id, event.getMessageId());
		ctx.distributeTask.publishTaskMessage(event);
		return true;
	}

	/**
	 * 并行任务完成后，更新子步骤日志
	 */
	private void updateSubStepLogsAfterFetch(IMPSEnvProvider env, IExecuteLogRecorder lr,
			Map<String, String> eventId2ResId, Map<String, Integer> eventId2subLogIdx) {
		// Iterates only published events; a missing row count shows as 0 and a missing time cost
		// as zero, while a non-numeric row count makes parseInt throw.
		for (Map.Entry<String, Integer> e : eventId2subLogIdx.entrySet()) {
			Integer idx = e.getValue();
			String modelId = eventId2ResId.get(e.getKey());
			String rc = MPSCacheManager.getInst().getData(env, MPSRuntimeConsts.getQueryModelRowCountKey(modelId));
			String endTs = MPSCacheManager.getInst().getData(env, MPSRuntimeConsts.getQueryModelTimeCostKey(modelId));
			int rcInt = (rc == null) ? 0 : Integer.parseInt(rc);
			String msg = String.format(
					ResManager.loadKDString("获取数据行数：%1$s。", "ResDataModel_1", "mmc-mps-mservice", new Object[0]),
					rcInt);
			lr.updateSubStepLog(idx, "entryoperatmin", (endTs == null) ? BigDecimal.ZERO : new BigDecimal(endTs));
			lr.updateSubStepLog(idx, "entryresult", MPSExecuteStatus.FINISHED.getAlias());
			lr.updateSubStepLog(idx, "entrydetailmsg", msg);
			lr.saveStepLog(false);
		}
	}

	/**
	 * 用于取数子任务的上下文
	 */
	private static class FetchContext {
		/**
		 * Per-fetch scratch state that lives only for one fetch call; the maps link data source
		 * ids, message ids and sub-step log indices so results and logs can be matched after the
		 * batch ends.
		 */
		String cacheKey;
		boolean isRequire;
		boolean isSupply;
		DistributeTask distributeTask;
		/**
		 * Keyed by data source id; read after the wait to find each source's cache keys.
		 */
		Map<String, String> resId2EventId = new HashMap<>();
		Map<String, String> eventId2ResId = new HashMap<>();
		Map<String, Integer> eventId2subLogIdx = new HashMap<>();
		/**
		 * Holds every processed data source id, including skipped ones, and is written to the
		 * cache as the source list.
		 */
		HashSet<String> ids = new HashSet<>();
		int subStepIdx = 0;

		FetchContext(String cacheKey, boolean isRequire, boolean isSupply, DistributeTask distributeTask) {
			this.cacheKey = cacheKey;
			this.isRequire = isRequire;
			this.isSupply = isSupply;
			this.distributeTask = distributeTask;
		}
	}
	/**
	 * Sums the row counts of all sources and builds a material-to-data-keys map from them. That
	 * map is then written back per material; the first timing log appears only with detailed
	 * logging enabled, the second always.
	 */
	private int cacheRefresh(Map<String, String> resId2EventId, boolean isRequire) {
		long start = System.currentTimeMillis();
		int rowCount = 0;
		HashMap<String, ArrayList<String>> summarize = new HashMap<>();
		for (Map.Entry<String, String> it : resId2EventId.entrySet()) {
			rowCount += processDataSourceRow(it, summarize);
		}
		String mpsContextId = this.env.getMPSContextId();
		if ("1".equals(this.env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("ctxid: %s, mpsrunner-cacheRefresh-merge-datakeys-timecost: %s", new Object[] { mpsContextId, Long.valueOf(System.currentTimeMillis() - start) }));
		}
		start = System.currentTimeMillis();
		refreshMaterialCache(summarize, isRequire, mpsContextId);
		logger.warn(String.format("ctxid: %s, mpsrunner-cacheRefresh-refresh-datakeys-timecost: %s", new Object[] { mpsContextId, Long.valueOf(System.currentTimeMillis() - start) }));
		return rowCount;
	}

	/**
	 * A missing value or the literal text "null" under the row-count key means the task recorded
	 * nothing, and the run stops with the source named. Otherwise the separate key holds a JSON
	 * array of material ids. Example: source 100 via event e1 with ["5","7"] adds one data key to
	 * material 5 and one to 7; a second source also listing 5 appends a second key to material 5.
	 */
	private int processDataSourceRow(Map.Entry<String, String> entry, HashMap<String, ArrayList<String>> summarize) {
		String evtId = entry.getValue();
		String modelId = entry.getKey();
		String val = MPSCacheManager.getInst().getData(this.env, MPSRuntimeConsts.getRowCountKey(evtId, modelId));
		if (val == null || "null".equals(val)) {
			DynamicObject ds = orm.queryOne("mrp_resource_dataconfig", "id,number,name", new QFilter[] { new QFilter("id", "=", Long.valueOf(modelId)) });
			throw new MPSBizException(new ErrorCode("FETCH_DATASOURCE_FAILED",
					String.format(
							ResManager.loadKDString("%1$s(%2$s)数据源取数失败，无法读取取数返回行数。", "ResDataModel_2",
									"mmc-mps-mservice", new Object[0]),
							ds.getString("name"), ds.getString("number"))));
		}
		int rowCount = Integer.parseInt(val);
		val = MPSCacheManager.getInst().getData(this.env, MPSRuntimeConsts.getSeparateKey(evtId, modelId));
		List<String> keys = JSON.parseArray(val, String.class);
		for (String materialId : keys) {
			ArrayList<String> dataKeys = summarize.get(materialId);
			if (dataKeys == null) {
				dataKeys = new ArrayList<>(16);
			}
			dataKeys.add(MPSRuntimeConsts.getDataKey(evtId, modelId, materialId));
			summarize.put(materialId, dataKeys);
		}
		return rowCount;
	}

	/**
	 * Each material's data-key list is written to a require- or supply-specific key for this
	 * context. Requirements register every material as table source data; supplies register only
	 * enabled materials, though their cache entry is still written.
	 */
	private void refreshMaterialCache(HashMap<String, ArrayList<String>> summarize, boolean isRequire, String mpsContextId) {
		MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
		Set<String> enabledMaterialIds = planInfo.getEnabledMaterialIds();
		for (Map.Entry<String, ArrayList<String>> it : summarize.entrySet()) {
			String materialId = it.getKey();
			ArrayList<String> list = it.getValue();
			String key = isRequire
					? MPSRuntimeConsts.getMaterialKey4Require(mpsContextId, materialId)
					: MPSRuntimeConsts.getMaterialKey4Supply(mpsContextId, materialId);
			if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(String.format("mpsrunner-recycle-materials, mid: %s, size: %s",
						new Object[] { materialId, Integer.valueOf(list.size()) }));
			}
			MPSCacheManager.getInst().putData(env, key, JSON.toJSONString(list, SerializerFeature.DisableCircularReferenceDetect));
			if (!isRequire && !enabledMaterialIds.contains(materialId)) {
				continue;
			}
			getTable().getSrcDataKeys().add(materialId);
		}
	}

	/**
	 * For BOM sources the separate key holds a JSON array of meta names. Rows for each are read
	 * from the sub-store "bom-" + meta under a data key with an empty material id. A missing
	 * separate key aborts the run; empty rows for one meta are logged and skipped.
	 */
	private void mergeBOMQueryDatas(Map<String, String> resId2EventId) {
		for (Map.Entry<String, String> it : resId2EventId.entrySet()) {
			String key = it.getKey();
			String value = it.getValue();
			String json = MPSCacheManager.getInst().getData(env, MPSRuntimeConsts.getSeparateKey(value, key));
			if (null == json) {
				if ("1".equals(this.env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
					logger.error("getDataError is null, key=" + MPSRuntimeConsts.getSeparateKey(value, key));
				}
				throw new RuntimeException("getDataError is null, key=" + MPSRuntimeConsts.getSeparateKey(value, key));
			}
			String[] metas = JSON.parseObject(json, String[].class);

			for (String meta : metas) {
				List<Object[]> datas = JSON.parseArray(
						MPSCacheManager.getInst().getSubData(this.env, "bom-" + meta, MPSRuntimeConsts.getDataKey(value, key, "")),
						Object[].class);
				if (datas == null || datas.isEmpty()) {
					logger.warn(String.format("ctxid: %s, mpsrunner-mergeBOMQueryDatas-isEmpty,metas:%s",
							new Object[] { this.env.getMPSContextId(), Arrays.toString(metas) }));
					continue;
				}
				// BOM rows are restored without a group key.
				restoreTableDatas(value, key, null, datas);
			}
		}
	}

	/**
	 * 将缓存中的取数结果按数据源配置的字段映射填充到数据表
	 * @param evtId 取数任务消息ID
	 * @param id 数据源配置ID
	 * @param groupKey 分组键
	 * @param datas 取数返回的行数据
	 */
	public void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas) {
		// The data source and its field-transfer config are cached together as a two-element array
		// per data source id in the shared collection, so later calls skip both reloads.
		ResDataModelCollection resDataModel = env.getService(ResDataModelCollection.class);
		Map<String, DynamicObject[]> dataQueryCache = resDataModel.getDataQueryCache();
		AbstractResModelDataTable table = getTable();
		DynamicObject resModel = getModel();
		DynamicObject[] cache = dataQueryCache.get(id);
		if (cache == null) {
			DynamicObject dataSource = reloadDataById("mrp_resource_dataconfig", id);
			DynamicObject model = dataSource.getDynamicObject("billfieldtransfer");
			model = reloadDataById("mrp_billfieldtransfer", model.getString("id"));
			cache = new DynamicObject[] { dataSource, model };
			dataQueryCache.put(id, cache);
		}

		DynamicObject dataSource = cache[0];
		DynamicObject model = cache[1];
		DynamicObjectCollection entrys = model.getDynamicObjectCollection("entryentity");
		// The field map is cleared and rebuilt on every call. Each uppercased destination flag
		// maps to a list of itself; a flag repeated in the entries is appended again, so "qty"
		// twice gives "QTY" → ["QTY","QTY"].
		table.getFieldsMap().clear();
		for (DynamicObject mapping : entrys) {
			String destField = mapping.getString("destfieldflag").toUpperCase();
			List<String> labels = table.getFieldsMap().computeIfAbsent(destField, k -> new ArrayList<>());
			labels.add(destField);
		}
		// Column names come from the meta key written for this event and source; without them the
		// rows cannot be matched to columns and the run stops.
		List<String> metas = JSON.parseArray(
				MPSCacheManager.getInst().getData(this.env, MPSRuntimeConsts.getMetaKey(evtId, id)),
				String.class);
		if (metas == null) {
			String msg = String.format(
					ResManager.loadKDString(
							"资源注册配置(%1$s) - 数据源配置(%2$s) - 取数列名数组（缓存）为空。", "ResDataModel_3",
							"mmc-mps-mservice", new Object[0]),
					new Object[] { resModel.getString("name"), dataSource.getString("name") });
			throw new MPSBizException(Errors.getExecuteDataQueryFailed(), msg);
		}
		StringBuilder message = new StringBuilder();

		String srcName = dataSource.getString("name");
		String dataSrcId = dataSource.getString("id");
		// A blank data source name falls back to the source bill's name; the source bill id is
		// always read from the field-transfer config.
		if (StringUtils.isEmpty(srcName)) {
			srcName = model.getDynamicObject("srcbill").getString("name");
		}
		String srcId = model.getDynamicObject("srcbill").getString("id");
		// fill returns text for values it found empty; any such text is logged and saved as an
		// error log row, and filling still counts as done.
		StringBuilder fill = table.fill(metas, datas, srcId, dataSrcId, srcName, model.getString("name"));
		message.append(fill);
		// 错误信息需要入库
		if (message.length() > 0) {
			String msg = String.format(ResManager.loadKDString(
					"资源注册配置“%1$s” - 数据源配置“%2$s” - 实体字段映射“%3$s”:%4$s值为空。", "ResDataModel_4",
					"mmc-mps-mservice", new Object[0]), resModel.getString("name"), dataSource.getString("name"), model
					.getString("name"), message.toString());
			logger.warn(
					String.format("ctxid: %s, mpsrunner-restoreTableDatas-error,message:%s", this.env.getMPSContextId(), msg));
			this.writeMRPExceptionInfo(msg);
		}
	}

	/**
	 * 写入错误日志
	 */
	public void writeMRPExceptionInfo(String msg) {
		// Saves one error log row immediately, outside any batch.
		SaveServiceHelper.save(new DynamicObject[] { genErrorLog(msg) });
	}

	/**
	 * Type is "R" for requirement tables, "S" for supply tables and "B" otherwise. The full text
	 * goes to errorinfo_tag, while errorinfo keeps at most the first 250 characters, so a
	 * 300-character message is stored as 250 there.
	 */
	private DynamicObject genErrorLog(String msg) {
		// 错误标志(R 需求 S 供应 B 其他)
		String type = "B";
		if (this.getTable() instanceof RequirementDataTable) {
			type = "R";
		} else if (this.getTable() instanceof SupplymentDataTable) {
			type = "S";
		}
		RunLogModel runLogModel = this.env.getService(RunLogModel.class);
		DynamicObject mrpcalc_errorlog = BusinessDataServiceHelper
				.newDynamicObject("msplan_mrpcalc_errorlog");
		mrpcalc_errorlog.set("id", ID.genLongId());
		mrpcalc_errorlog.set("runlogno", runLogModel.getRunLogNumber());
		mrpcalc_errorlog.set("errorinfo_tag", msg);
		mrpcalc_errorlog.set("type", type);
		if (msg.length() > 250) {
			mrpcalc_errorlog.set("errorinfo", msg.substring(0, 250));
		} else {
			mrpcalc_errorlog.set("errorinfo", msg);
		}
		mrpcalc_errorlog.set("createtime", new Date());
		return mrpcalc_errorlog;
	}

	/**
	 * 批量写入错误日志
	 */
	public void writeMRPExceptionInfoBatch(List<String> msgList) {
		// Builds every row first and saves all of them in a single call; an empty list saves an
		// empty array.
		List<DynamicObject> list = new ArrayList<>(msgList.size());
		for (String msg : msgList) {
			list.add(genErrorLog(msg));
		}
		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}

	/**
	 * Loads the whole entity by id, which restoreTableDatas relies on for the nested srcbill,
	 * billfieldtransfer and entryentity data.
	 */
	protected DynamicObject reloadDataById(String entityName, Object id) {
		return BusinessDataServiceHelper.loadSingle(id, entityName);
	}

	/**
	 * Every call creates a new message, so each data source gets its own message id; the context
	 * id lets the handler resolve the run.
	 */
	public TaskMessage getEvent(String taskId) {
		TaskMessage event = TaskMessage.createTaskMessage(taskId, null);
		event.setMetadata(MultiThreadCacheKey.KEY_CTX_ID.name(), this.env.getMPSContextId());
		return event;
	}

	public abstract Class<? extends TaskMessageHandler> getEventHandler();

	public abstract String getCacheKey();

	public abstract DynamicObject getModel();

	public abstract AbstractResModelDataTable getTable();

	public abstract Set<String> getFields();

	/**
	 * Collects "ENTITY.FIELD" names in upper case for every sub-entity of the business entity and
	 * skips the main entity's own fields. Example: entry "entryentity" with field "qty" gives
	 * "ENTRYENTITY.QTY"; the linked set keeps the first order and drops duplicates.
	 */
	protected Set<String> buildFields(DynamicObject model) {
		Set<String> fields = new LinkedHashSet<>();
		MainEntityType mainType = MetadataServiceHelper
				.getDataEntityType(model.getDynamicObject("businessentity").getString("id"));
		String name = mainType.getName();
		Map<String, EntityType> allEntities = mainType.getAllEntities();
		for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
			EntityType value = entry.getValue();
			String entryName = value.getName();
			if (name.equals(entryName)) {
				continue;
			}
			for (String field : value.getFields().keySet()) {
				String entryField = entryName + '.' + field;
				fields.add(entryField.toUpperCase(Locale.ENGLISH));
			}
		}
		return fields;
	}

	/**
	 * Errors from all relations accumulate in one buffer and are thrown together after the loop,
	 * so one run reports every bad mapping at once.
	 */
	public static List<FieldMapping> buildModelRelation(DynamicObjectCollection relations, Set<String> fromFields,
			boolean isOut) {
		// 源字段
		String fromKey = "sourcefieldflag";
		// 目标字段
		String toKey = "destfieldflag";
		List<FieldMapping> ret = new ArrayList<>();
		StringBuilder message = new StringBuilder();
		for (DynamicObject relation : relations) {
			processFieldMapping(relation, fromFields, isOut, fromKey, toKey, ret, message);
		}
		if (message.length() > 0) {
			throw new MPSBizException(Errors.getParseRelationFailed(), message);
		}
		return ret;
	}

	/**
	 * From and to flags are uppercased to match buildFields. Optional match flags default to false
	 * when the property is absent. The condition is unescaped from Java escapes and written back,
	 * so processConvertType later reads the unescaped text from calculateexc.
	 */
	private static void processFieldMapping(DynamicObject relation, Set<String> fromFields, boolean isOut,
			String fromKey, String toKey, List<FieldMapping> ret, StringBuilder message) {
		FieldMapping mapping = new FieldMapping();
		mapping.setFrom(relation.getString(fromKey).toUpperCase());
		mapping.setTo(relation.getString(toKey).toUpperCase());
		mapping.setConverttype(relation.getString("converttype"));
		String condition = relation.getString("calculateexc");
		boolean isNullMatch = relation.containsProperty("isnullmatch") && relation.getBoolean("isnullmatch");
		mapping.setNullValueMatch(isNullMatch);
		boolean isIncludeMatch = relation.containsProperty("isincludematch") && relation.getBoolean("isincludematch");
		mapping.setIncludeMatch(isIncludeMatch);
		if (StringUtils.isNotEmpty(condition)) {
			condition = StringEscapeUtils.unescapeJava(condition);
			relation.set("calculateexc", condition);
		}
		addFieldMapping(relation, fromFields, isOut, ret, mapping, condition, message);
		processConvertType(relation, mapping, condition, message);
	}

	/**
	 * The mapping is added in every branch; only a source field missing from fromFields with isOut
	 * false has its formula parsed here first.
	 */
	private static void addFieldMapping(DynamicObject relation, Set<String> fromFields, boolean isOut,
			List<FieldMapping> ret, FieldMapping mapping, String condition, StringBuilder message) {
		if (fromFields.contains(mapping.getFrom())) {
			ret.add(mapping);
		} else if (!fromFields.contains(mapping.getFrom()) && !isOut) {
			MPSUtil.parseFormula(mapping, condition, message);
			ret.add(mapping);
		} else {
			ret.add(mapping);
		}
	}

	/**
	 * By convert type: 4 and 5 parse the condition as a formula, 5 also stores it as the flex
	 * metric value, 1 and 3 take the formula from calculateexc, and 2 from calculateexc_tag. A
	 * null type becomes "null" and matches none.
	 */
	private static void processConvertType(DynamicObject relation, FieldMapping mapping, String condition,
			StringBuilder message) {
		String convetType = String.valueOf(relation.get("converttype"));
		if ("4".equals(convetType) || "5".equals(convetType)) {
			MPSUtil.parseFormula(mapping, condition, message);
		}
		if ("5".equals(convetType)) {
			mapping.setFlexMetricValue(condition);
		}
		if ("1".equals(convetType) || "3".equals(convetType)) {
			mapping.setFormulaValue(relation.getString("calculateexc"));
		}
		if ("2".equals(convetType)) {
			mapping.setFormulaValue(relation.getString("calculateexc_tag"));
		}
	}

	String getMRPContextId() {
		return this.env.getMPSContextId();
	}

	/**
	 * Enabled material ids come from the plan info service on each call and are not cached here.
	 */
	Set<String> getEnabledMaterialIds() {
		MtPlanInfoModel planInfo = this.env.getService(MtPlanInfoModel.class);
		return planInfo.getEnabledMaterialIds();
	}

	Set<String> getEnabledMaterialPlanIds() {
		MtPlanInfoModel planInfo = this.env.getService(MtPlanInfoModel.class);
		return planInfo.getEnabledMaterialPlanIds();
	}

	/**
	 * Global variant that uses all enabled materials; synchronized on this instance, as is the
	 * two-argument form.
	 */
	public synchronized void initMaterialPlanInfos() {
		initMaterialPlanInfos(true, getEnabledMaterialIds());
	}

	/**
	 * Loads four material data sets into the context's distributed store, all limited to the
	 * plan's require orgs and the given materials. A global call runs once per context: the first
	 * sets IS_MP_CACHED and later global calls return at once, while non-global calls always load.
	 */
	public synchronized void initMaterialPlanInfos(boolean isGlobalInit, Set<String> enabledMaterialIds) {
		MtPlanInfoModel mtPlanInfoModel = this.env.getService(MtPlanInfoModel.class);
		PlanModel planModel = this.env.getService(PlanModel.class);
		long start = System.currentTimeMillis();
		// 固定条件：已审核 并且 可用
		QFilter dataFilter = new QFilter("status", "=", "C");
		dataFilter.and(new QFilter("enable", "=", "1"));
		if (isGlobalInit && MPSCacheManager.getInst().getData(env, "IS_MP_CACHED") != null) {
			return;
		} else if (isGlobalInit) {
			MPSCacheManager.getInst().putData(env, "IS_MP_CACHED", "1");
		}
		MPSCacheStore dstore = MPSCacheManager.getDStore(this.getMRPContextId());
		// An empty material set stops the run before any load, because every query below is
		// restricted to these ids.
		if (enabledMaterialIds.isEmpty()) {
			StringBuilder msg = new StringBuilder(
					ResManager.loadKDString("mpsrunner-load-material-range, 获取有效物料（缓存）为空, ctxid: ", "ResDataModel_5",
							"mmc-mps-mservice", new Object[0])).append(this.getMRPContextId());
			throw new MPSBizException(Errors.getExecuteDataQueryFailed(), msg.toString());
		}
		Set<Long> requireOrgs = MPSUtil.setStringParseLong(planModel.getRequirorgs());
		String mpSelectFields = getMaterialPlanSelectField();
		MaterialInfoTable materialInfoTable = mtPlanInfoModel.getMaterialInfoTable();
		MaterialInfoStruct materialInfoStruct = new MaterialInfoStruct(
				"mpdm_materialplan",
				MtPlanInfoModel.REDIS_MP.get("mpdm_materialplan"), mpSelectFields,
				requireOrgs, enabledMaterialIds);
		// Only the material plan load is marked as plan info; the manufacturing and inventory
		// loads use the same initMaterialInfos path without that flag.
		materialInfoStruct.setPlanInfo(true);
		materialInfoTable.initMaterialInfos(materialInfoStruct, dstore);

		materialInfoStruct = new MaterialInfoStruct("bd_materialmftinfo",
				MtPlanInfoModel.REDIS_MP.get("bd_materialmftinfo"),
				"id, ctrlstrategy, masterid, createorg, supplyorgunitid, warehouse, location, inwarorg,"
						+ " inwarehouse, inwarelocation, invinfosrc, isstockallot", requireOrgs, enabledMaterialIds);
		materialInfoTable.initMaterialInfos(materialInfoStruct, dstore);
		materialInfoStruct = new MaterialInfoStruct("bd_materialinventoryinfo",
				MtPlanInfoModel.REDIS_MP.get("bd_materialinventoryinfo"),
				"id, ctrlstrategy, masterid, createorg, manustrategy, manustrategygroup", requireOrgs,
				enabledMaterialIds);
		materialInfoTable.initMaterialInfos(materialInfoStruct, dstore);
		// 物料基础信息：是否多属性、配置属性
		materialInfoStruct = new MaterialInfoStruct("bd_material",
				MtPlanInfoModel.REDIS_MP.get("bd_material"),
				"id, isvariant, configproperties", requireOrgs, enabledMaterialIds);
		// Base material data (variant flag and config properties) goes through the separate
		// base-info loader.
		materialInfoTable.initMaterialBaseInfos(materialInfoStruct, dstore);
		logger.warn(String.format("ctxid: %s, mpsrunner-fetchMP-all, timecost: %s(ms)", new Object[] { this.getMRPContextId(), Long.valueOf(System.currentTimeMillis() - start) }));
	}

	/**
	 * Columns read from the material plan entity; isentrymanustrategy here is what
	 * determineManustrategy later compares against SUPERPARENT.
	 */
	private String getMaterialPlanSelectField() {
		return "id, ctrlstrategy, masterid, createorg, materialattr, leadtimetype,"
				+ " fixedleadtime, changeleadtime, inspectionleadtime, preprocessingtime, postprocessingtime,"
				+ " changebatch, yield, plantag, wastagerate, operator, planmode, plantags, allowleadtime, allowdelayperiod,"
				+ " leadadvance, delaytolerance, wastagerateformula, demandmergerule, lotpolicy, batchqty, batchincrement,"
				+ " minlotsize, maxlotsize, separatorsymbol, intervalperiod, partitionbase, dynamiccycle, fixedperiod,"
				+ " specifiedperiod, supplynetwork, isentrymanustrategy";
	}

	/**
	 * Same as the full form, with no fallback org field, so rows with no org are tagged and
	 * skipped.
	 */
	void loadMaterialPlanInfo(AbstractResModelDataTable tableDatas, String materialField, String orgField,
			String requireTypeField, MPSDefaultEnv.IMaterialPlanInfoApply applier) {
		loadMaterialPlanInfo(tableDatas, materialField, orgField, requireTypeField, null, applier);
	}

	// 业务字段加载物料计划属性
	void loadMaterialPlanInfo(AbstractResModelDataTable tableDatas, String materialField, String orgField,
			String requireTypeField, String absentOrgField, MPSDefaultEnv.IMaterialPlanInfoApply applier) {
		// Locked requirement rows are skipped. Plan info for each remaining row is collected in
		// colVals by row index and applied once after the loop. Strategy and material properties
		// are set only for requirement or supply tables, and an empty table returns before the
		// applier is called.
		MtPlanInfoModel planInfo = this.env.getService(MtPlanInfoModel.class);
		ResDataModelCollection resDataModelCollection = this.env.getService(ResDataModelCollection.class);
		Map<String, Map<String, Object>> materialPlanInfos = planInfo.getMaterialPlanInfos();
		String mpsContextId = this.env.getMPSContextId();
		int size = tableDatas.size();
		if (size == 0) {
			return;
		}
		Map<Integer, Map<String, Object>> colVals = new HashMap<Integer, Map<String, Object>>();
		RequirementDataTable requirementDataTable = (tableDatas instanceof RequirementDataTable)
				? (RequirementDataTable) tableDatas
				: null;
		SupplymentDataTable supplymentDataTable = (tableDatas instanceof SupplymentDataTable)
				? (SupplymentDataTable) tableDatas
				: null;
		for (int i = 0; i < size; i++) {
			if (requirementDataTable == null || !requirementDataTable.isLock(i)) {
				MaterialPlanContext ctx = processMaterialPlanRow(tableDatas, materialField, orgField,
						requireTypeField, absentOrgField, applier, planInfo, resDataModelCollection,
						materialPlanInfos, mpsContextId, colVals, i);
				// 初始化管理策略
				if (ctx != null && (requirementDataTable != null || supplymentDataTable != null)) {
					initManustrategy(ctx.materialId, ctx.orgId, ctx.requireTypeId, tableDatas, i);
					initMaterialProperties(ctx.materialId, tableDatas, i);
				}
			}
		}
		applier.apply(colVals);
	}

	/**
	 * 获取物料、物料计划、所需组织，并写入materialPlanInfos和colVals
	 */
	private MaterialPlanContext processMaterialPlanRow(
            AbstractResModelDataTable tableDatas, String materialField, String orgField,
            String requireTypeField, String absentOrgField, MPSDefaultEnv.IMaterialPlanInfoApply applier,
            MtPlanInfoModel planInfo, ResDataModelCollection resDataModelCollection,
            Map<String, Map<String, Object>> materialPlanInfos, String mpsContextId,
            Map<Integer, Map<String, Object>> colVals, int i) {
		// String.valueOf turns a null cell into "null", which still builds a lookup key.
		String materialId = String.valueOf(tableDatas.getValue(materialField, i));
		String orgId = getValidOrgId(tableDatas, orgField, absentOrgField, i);
		if (orgId == null) {
			return null;
		}
		String requireTypeId = String.valueOf(tableDatas.getValue(requireTypeField, i));
		// Plan info is cached per material and org key, so rows sharing both reuse one lookup.
		String key = resDataModelCollection.getMaterialPlanKeys(materialId, orgId);
		if (materialPlanInfos.containsKey(key)) {
			handleCachedPlanInfo(materialPlanInfos, colVals, i, applier, planInfo, materialId, orgId, key);
		} else {
			handleMissingPlanInfo(materialPlanInfos, mpsContextId, colVals, i, applier, planInfo, materialId, orgId, key);
		}
		// The context is returned even when plan info was missing or tagged, so strategy and
		// properties are still set for that row; only a missing org returns null.
		return new MaterialPlanContext(materialId, orgId, requireTypeId);
	}

	private static class MaterialPlanContext {
		String materialId;
		String orgId;
		String requireTypeId;
		MaterialPlanContext(String materialId, String orgId, String requireTypeId) {
			this.materialId = materialId;
			this.orgId = orgId;
			this.requireTypeId = requireTypeId;
		}
	}

	/**
	 * 获取有效的组织ID，若为空则记录异常并返回null
	 */
	private String getValidOrgId(AbstractResModelDataTable tableDatas, String orgField, String absentOrgField, int i) {
		// The main org field is tried first and the fallback field only if it is null or 0; if
		// both are empty the row is tagged and null is returned.
		String orgId = String.valueOf(tableDatas.getValue(orgField, i));
		if (DynamicObjDataUtil.isNullStringOr0Long(orgId)) {
			if (absentOrgField == null) {
				tagDataException(i);
				return null;
			} else {
				orgId = String.valueOf(tableDatas.getValue(absentOrgField, i));
				if (DynamicObjDataUtil.isNullStringOr0Long(orgId)) {
					tagDataException(i);
					return null;
				}
			}
		}
		return orgId;
	}

	/**
	 * 处理缓存中存在物料计划信息的情况
	 */
	private void handleCachedPlanInfo(
            Map<String, Map<String, Object>> materialPlanInfos, Map<Integer, Map<String, Object>> colVals,
            int i, MPSDefaultEnv.IMaterialPlanInfoApply applier, MtPlanInfoModel planInfo,
            String materialId, String orgId, String key) {
		// A key present with a null value means an earlier lookup found nothing; an empty map
		// means plan info exists without content, and each gets its own exception tag.
		Map<String, Object> mp = materialPlanInfos.get(key);
		if (mp == null || mp.isEmpty()) {
			handleEmptyPlanInfo(i, mp);
		} else {
			colValPut(colVals, i, applier, mp);
			// A row can have plan info and still be tagged CODE_90 when the material is not part
			// of the MPS calculation for that org.
			if (!planInfo.isMPSCalcMaterial(materialId, orgId)) {
				tagDataException(i, ExceptionInfo.CODE_90.getName(), ExceptionInfo.CODE_90.getCode());
			}
		}
	}

	/**
	 * 当mp为null或mp为空时处理异常
	 */
	private void handleEmptyPlanInfo(int i, Map<String, Object> mp) {
		// Null is tagged with the default material-not-found error, an empty map with CODE_90.
		if (mp == null) {
			tagDataException(i);
		} else {
			tagDataException(i, ExceptionInfo.CODE_90.getName(), ExceptionInfo.CODE_90.getCode());
		}
	}

	/**
	 * 处理缓存中没有物料计划信息的情况，读取后写入缓存
	 */
	private void handleMissingPlanInfo(
            Map<String, Map<String, Object>> materialPlanInfos, String mpsContextId,
            Map<Integer, Map<String, Object>> colVals, int i, MPSDefaultEnv.IMaterialPlanInfoApply applier,
            MtPlanInfoModel planInfo, String materialId, String orgId, String key) {
		// Materials outside the enabled set are tagged without a lookup. Otherwise plan info is
		// fetched, copied, applied, then zipped for storage. Whatever results, including null or
		// empty, is cached under the key, so later rows with the same key take the cached path.
		Set<String> enabledMaterialIds = getEnabledMaterialIds();
		Map<String, Object> info = null;
		if (!enabledMaterialIds.contains(materialId)) {
			tagDataException(i);
		} else {
			info = planInfo.getMaterialPlanInfo(materialId, orgId);
			if (info != null && !info.isEmpty()) {
				info = new HashMap<>(info);
				colValPut(colVals, i, applier, info);
				if (!planInfo.isMPSCalcMaterial(materialId, orgId)) {
					tagDataException(i, ExceptionInfo.CODE_90.getName(), ExceptionInfo.CODE_90.getCode());
				}
			} else if (info != null) {
				tagDataException(i, ExceptionInfo.CODE_90.getName(), ExceptionInfo.CODE_90.getCode());
			} else {
				tagDataException(i);
			}
		}
		if (info != null && !info.isEmpty()) {
			info = planInfo.zipPlanInfoMap(info);
		}
		if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format(
					"mpsrunner-put-data-material-planinfo-loadMaterialPlanInfo, ctxid: %s, key: %s, mid: %s , info : %s",
					new Object[] { mpsContextId, key, materialId, info }));
		}
		materialPlanInfos.put(key, info);
	}

	protected void colValPut(Map<Integer, Map<String, Object>> colVals, int i,
			MPSDefaultEnv.IMaterialPlanInfoApply applier, Map<String, Object> info) {
		// The entry is keyed by row index and converted by the applier, which receives all entries
		// together at the end of loadMaterialPlanInfo.
		colVals.put(Integer.valueOf(i), applier.toMap(info));
	}

	/** 返回管理策略控制参数 */
	protected boolean[] getManustrategyParam(IMPSEnvProvider env, Long manustrategy) {
		// Returns {isTrackMatch, isInvIsolation}; each is true when traceDim appears among the
		// trace-way or inventory-isolation dimensions. A missing strategy or a negative id leaves
		// both false.
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		String selectField = "id,traceway,invisolation";
		DynamicObject strategyObj = cacheDatas.reloadDataById("bd_manustrategy", manustrategy,
				selectField);
		boolean isTrackMatch = false;
		boolean isInvIsolation = false;
		long traceDim = 1297144009797647360L;
		if (strategyObj != null && strategyObj.getLong("id") >= 0L) {
			DynamicObjectCollection traceway = strategyObj.getDynamicObjectCollection("traceway"); // 追踪维度
			for (DynamicObject trace : traceway) {
				long id = trace.getLong("fbasedataid.id");
				if (id == traceDim) {
					isTrackMatch = true;
					break;
				}
			}
			// 库存隔离维度
			traceway = strategyObj.getDynamicObjectCollection("invisolation");
			for (DynamicObject trace : traceway) {
				long id = trace.getLong("fbasedataid.id");
				if (id == traceDim) {
					isInvIsolation = true;
					break;
				}
			}
		}
		return new boolean[] { isTrackMatch, isInvIsolation };
	}

	/** 根据物料和组织取管理策略 */
	protected Long getManustrategyId(IMPSEnvProvider env, String materialId, String orgId) {
		// Strategy lookup is delegated to the shared CacheDatas service by material and org.
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		return cacheDatas.getManustrategyId(materialId, orgId);
	}

	/** 返回需求类型控制参数 */
	protected boolean[] getRequireTypeParam(IMPSEnvProvider env, Long requireTypeId) {
		// Returns five flags in the order {isTrackMatch, isInvIsolation, allowdrop, isWbsMatch,
		// isProMatch}, which updateManustrategyFields reads by position. allowdrop defaults to
		// true and the rest to false when the require type is missing or has a negative id.
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		String selectField = "id,traceway,invisolation,allowdrop";
		DynamicObject requireTypeObj = cacheDatas.reloadDataById("bd_requiretype", requireTypeId,
				selectField);
		boolean isTrackMatch = false;
		boolean isWbsMatch = false;
		boolean isProMatch = false;
		boolean isInvIsolation = false;
		boolean allowdrop = true;
		long traceDim = 1297144009797647360L;
		long wbsDim = 1986213535264372736L;
		long proDim = 1297144125837025280L;
		if (requireTypeObj != null && requireTypeObj.getLong("id") >= 0L) {
			DynamicObjectCollection traceway = requireTypeObj.getDynamicObjectCollection("traceway"); // 追踪维度
			for (DynamicObject trace : traceway) {
				long id = trace.getLong("fbasedataid.id");
				if (id == traceDim) {
					isTrackMatch = true;
				} else if (id == wbsDim) {
					isWbsMatch = true;
				} else if (id == proDim) {
					isProMatch = true;
				}
			}
			// 库存隔离维度
			traceway = requireTypeObj.getDynamicObjectCollection("invisolation");
			for (DynamicObject trace : traceway) {
				long id = trace.getLong("fbasedataid.id");
				if (id == traceDim) {
					isInvIsolation = true;
					break;
				}
			}
			allowdrop = requireTypeObj.getBoolean("allowdrop");
		}
		return new boolean[] { isTrackMatch, isInvIsolation, allowdrop, isWbsMatch, isProMatch };
	}

	/** 根据管理策略取需求类型 */
	protected Long getRequireTypeId(Long manustrategyId) {
		// The strategy's default require type comes from CacheDatas; determineRequireTypeId uses
		// it only as a last resort.
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		return cacheDatas.getRequireTypeByManuStrategyId(manustrategyId);
	}

	/**
	 * 初始化管理策略、需求类型及其控制参数
	 *
	 * @param materialId        物料ID
	 * @param orgId             组织ID
	 * @param requireTypeStr    需求类型
	 * @param tableDatas        需求/供应数据
	 * @param i                 行索引
	 */
	private void initManustrategy(String materialId, String orgId, String requireTypeStr,
            AbstractResModelDataTable tableDatas, int i) {
		// Order: resolve the strategy, then a parent require type for dependent rows, then the
		// final require type, then its flags, and finally write them to the row.
		MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
		boolean isRequire = (tableDatas instanceof RequirementDataTable);
		Long manustrategy = determineManustrategy(materialId, orgId, tableDatas, i, planInfo, isRequire);
		Long parentRequireType = getParentRequireTypeIfApplicable(tableDatas, i, planInfo, materialId, orgId, isRequire);
		Long requireTypeId = determineRequireTypeId(requireTypeStr, parentRequireType, manustrategy);

		boolean[] param = getRequireTypeParam(env, requireTypeId);
		updateManustrategyFields(tableDatas, i, isRequire, manustrategy, requireTypeId, param);
	}

	/**
	 * 确定管理策略ID
	 */
	private Long determineManustrategy(String materialId, String orgId, AbstractResModelDataTable tableDatas,
			int i, MtPlanInfoModel planInfo, boolean isRequire) {
		// For requirements the result stays 0 when the material has no plan info. With plan info
		// it starts from the row's parent strategy, which is kept only for dependent rows whose
		// plan has isentrymanustrategy equal to SUPERPARENT; all others take the material/org
		// strategy. Supplies always take the material/org strategy.
		Long manustrategy = 0L;
		if (isRequire) {
			Integer isDependent = MPSUtil.convert(tableDatas.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName(), i), 0);
			Map<String, Object> info = planInfo.getMaterialPlanInfo(materialId, orgId);
			if (info != null) {
				manustrategy = MPSUtil.convert(tableDatas.getValue(DefaultField.RequireField.PARENT_STRATEGY.getName(), i), 0L);
				String isEntryManustrategy = MPSUtil.getString(info, "isentrymanustrategy");
				if (!(0 != isDependent
						&& ManustrategyConfirm.SUPERPARENT.getValue().equals(isEntryManustrategy))) {
					manustrategy = getManustrategyId(env, materialId, orgId);
				}
			}
		} else {
			manustrategy = getManustrategyId(env, materialId, orgId);
		}
		return manustrategy;
	}

	/**
	 * 如果适用，获取父需求类型
	 */
	private Long getParentRequireTypeIfApplicable(AbstractResModelDataTable tableDatas, int i, MtPlanInfoModel planInfo,
			String materialId, String orgId, boolean isRequire) {
		// Only dependent requirement rows whose plan info says SUPERPARENT inherit the row's
		// parent require type; every other case returns 0.
		if (!isRequire) {
			return 0L;
		}
		Integer isDependent = MPSUtil.convert(tableDatas.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName(), i), 0);
		Map<String, Object> info = planInfo.getMaterialPlanInfo(materialId, orgId);
		if (info != null) {
			String isEntryManustrategy = MPSUtil.getString(info, "isentrymanustrategy");
			if (isDependent != 0
					&& ManustrategyConfirm.SUPERPARENT.getValue().equals(isEntryManustrategy)) {
				return MPSUtil.convert(tableDatas.getValue(DefaultField.RequireField.PARENT_REQUIRETYPE.getName(), i), 0L);
			}
		}
		return 0L;
	}

	/**
	 * 确定最终的需求类型ID
	 */
	private Long determineRequireTypeId(String requireTypeStr, Long parentRequireType, Long manustrategy) {
		// Priority: the row's own require type, then a positive parent type, then the strategy's
		// default. Example: requireTypeStr "0" with parent 0 falls through to getRequireTypeId.
		if (!DynamicObjDataUtil.isNullStringOr0Long(requireTypeStr)) {
			return Long.valueOf(requireTypeStr);
		}
		if (parentRequireType > 0L) {
			return parentRequireType;
		}
		return getRequireTypeId(manustrategy);
	}

	/**
	 * 更新需求/供应的管理策略相关字段
	 */
	private void updateManustrategyFields(AbstractResModelDataTable tableDatas, int i, boolean isRequire,
			Long manustrategy, Long requireTypeId, boolean[] param) {
		// Positions follow getRequireTypeParam's array; supplies receive the same five flags but
		// use only the first two.
		boolean isTrackMatch = param[0];
		boolean isInvIsolation = param[1];
		boolean allowdrop = param[2];
		boolean isWbsMatch = param[3];
		boolean isProMatch = param[4];

		if (isRequire) {
			// The row's entry require type is filled only when empty, so a value set by the source
			// is never replaced.
			if (MPSUtil.convert(tableDatas.getValue(DefaultField.RequireField.ENTRYREQUIRETYPE.getName(), i), 0L) == 0L) {
				tableDatas.updateValue(DefaultField.RequireField.ENTRYREQUIRETYPE.getName(), i, requireTypeId);
			}
			tableDatas.updateValue(DefaultField.RequireField.IS_TRACK_MATCH.getName(), i, isTrackMatch);
			tableDatas.updateValue(DefaultField.RequireField.IS_WBS_MATCH.getName(), i, isWbsMatch);
			tableDatas.updateValue(DefaultField.RequireField.IS_PROJECT_MATCH.getName(), i, isProMatch);
			tableDatas.updateValue(DefaultField.RequireField.ALLOWDROP.getName(), i, allowdrop);
			// A strategy of 0 or less is written as null.
			tableDatas.updateValue(DefaultField.RequireField.PLAN_STRATEGY.getName(), i,
					(manustrategy > 0L) ? manustrategy : null);
		} else {
			// For supply rows marked as storage data, inventory track matching is set from the
			// inventory isolation flag.
			if (MPSUtil.convert(tableDatas.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), i), 0)
					!= 0) {
				tableDatas.updateValue(DefaultField.SupplyField.INV_IS_TRACK_MATCH.getName(), i, isInvIsolation);
			}
			tableDatas.updateValue(DefaultField.SupplyField.IS_TRACK_MATCH.getName(), i, isTrackMatch);
		}
	}

	/**
	 * 初始化物料的其他属性（配置属性、是否多属性）
	 */
	private void initMaterialProperties(String materialId, AbstractResModelDataTable tableDatas, int i) {
		// Config properties and the variant flag come from CacheDatas by material only and go to
		// the require or supply columns depending on the table type.
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		String configProperties = cacheDatas.getConfigProperties(materialId);
		Boolean isVariant = cacheDatas.getmIsVariantCache(materialId);
		boolean isRequire = (tableDatas instanceof RequirementDataTable);
		if (isRequire) {
			tableDatas.updateValue(DefaultField.RequireField.CONFIGPROPERTIES.getName(), i, configProperties);
			tableDatas.updateValue(DefaultField.RequireField.ISVARIANT.getName(), i, isVariant);
		} else {
			tableDatas.updateValue(DefaultField.SupplyField.CONFIGPROPERTIES.getName(), i, configProperties);
			tableDatas.updateValue(DefaultField.SupplyField.ISVARIANT.getName(), i, isVariant);
		}
	}
	/**
	 * Tags the row with the environment's default material-not-found message and number.
	 */
	protected void tagDataException(int i) {
		String errorMsg = ModelUtil.getMaterialNotFoundError(this.env);
		String errorNumber = ModelUtil.getMaterialNotFoundNumber(this.env);
		tagDataException(i, errorMsg, errorNumber);
	}

	/**
	 * Indices past the end of the table are ignored, and only requirement tables record anything.
	 * New text and number are appended to the row's existing exception values through MPSUtil, so
	 * repeated tags accumulate.
	 */
	protected void tagDataException(int i, String msg, String expNum) {
		AbstractResModelDataTable tableDatas = getTable();
		if (i >= tableDatas.size().intValue()) {
			return;
		}
		if (tableDatas instanceof RequirementDataTable) {
			String expMsgFiled = DefaultField.RequireField.EXCEPTIONMESSAGE.getName();
			String expNumFiled = DefaultField.RequireField.EXCEPTIONNUMBER.getName();
			msg = MPSUtil.appendExceptionMsg(tableDatas.getValue(expMsgFiled, i), msg);
			tableDatas.updateValue(expMsgFiled, i, msg);
			expNum = MPSUtil.appendExceptionNumber(tableDatas.getValue(expNumFiled, i), expNum);
			tableDatas.updateValue(expNumFiled, i, expNum);
		}
	}
}
