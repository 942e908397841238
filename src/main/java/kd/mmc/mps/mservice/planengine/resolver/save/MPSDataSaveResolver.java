/*
 * Writes the results of one plan-engine task to the database; the task message's model id metadata
 * chooses the action: insert plan orders, insert calculation details plus optimization details, or
 * delete bills left by a failed run. Plan orders are read from MPSCacheManager in batches,
 * filtered by plan tag and plan mode, and turned into ORM DynamicObjects with their entries before
 * a bulk insert. Detail rows skip the ORM: SqlBatchBuilder builds plain INSERT statements per
 * table and runs them as JDBC batches with entry ids generated in advance. Calculation details
 * also feed RequireRunRecordCollector, which updates or creates mps_reqcalc_record rows. Each
 * action reports its count and timing through IntellExceBizMetricsHelper.
 */
package kd.mmc.mps.mservice.planengine.resolver.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.mmc.mps.business.helper.IntellExceBizMetricsHelper;
import kd.mmc.mps.business.info.IntellExceBizMetricsRecord;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.resolver.AbstractMPSBaseResolver;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mmc.mps.mservice.planengine.utils.TXUtil;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;

/**
 * 保存结果数据
 */

public class MPSDataSaveResolver extends AbstractMPSBaseResolver {
	/**
	 * 保存计划订单
	 */
	private static final String METHOD_PO = "po";
	/**
	 * 保存计算明细
	 */
	private static final String METHOD_DETAIL = "detail";
	/**
	 * 清理计划订单失败数据
	 */
	private static final String METHOD_PO_CLEAR = "po-clear";
	/**
	 * 清理协同计划单失败数据
	 */
	private static final String METHOD_COL_PLAN_BILL_CLEAR = "colPlanBill-clear";

	/**
	 * 详细日志开关
	 */
	private static final String DETAIL_LOG_ENABLED = "1";
	/**
	 * BigDecimal类型的精度
	 */
	private static final int BIGDECIMAL_SCALE = 10;
	/**
	 * 刷新SQL的批量, 尽量不爆内存
	 */
	private static final int SQL_BATCH_FLUSH_SIZE = 5000;

	/**
	 * String.valueOf turns a null map value into this text, so comparing with it treats a missing
	 * value as empty.
	 */
	private static final String NULL_STRING = "null";
	/**
	 * A plan order with no plan tag is checked against the list as tag 0.
	 */
	private static final String DEFAULT_TAG = "0";
	/**
	 * planMode = C 仅生成MPS计划
	 */
	private static final String PLAN_MODE_MPS = "C";

	private static final String APP_PARAM_ID = "0MBBBZ1L5IAW";
	private static final String UPDATE_REQCALC_SQL = "update t_mps_reqcalc_record set flast_runlogno = ? , flast_runtime = ? where fid = ?";

	/**
	 * 保存并行处理结果，返回保存的记录数
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected DataAmountResult innerHandle(TaskMessage taskMessage) {
		// Stores the message in the inherited event field; the switch below and logDetail then
		// read from that shared state.
		event = taskMessage;
		DataAmountResult result = null;
		// All work runs under the handle from TXUtil.notSupported, which try-with-resources closes
		// on every exit path, including exceptions.
		try (TXHandle h = TXUtil.notSupported("MPSDataSaveResolver.execute")) {
			// The model id metadata carries the action name, for example "po" or "po-clear"; an
			// unknown name matches no case and returns null.
			String method = String.valueOf(event.getMetadata(MultiThreadCacheKey.KEY_MODEL_ID.name()));
			RequireDataModel require = ctx.getService(RequireDataModel.class);
			String outputType = require.getOutputType();
			String outputCollaborativeorder = require.getOutputCollaborativeorder();
			logDetail("mpsrunner-MPSDataSaveResolver: " + method);
			// Only the po and detail actions set a result; both clear actions and the default
			// leave it null.
			switch (method) {
				case METHOD_PO:
					result = savePO(event, ctx);
					break;
				case METHOD_DETAIL:
					// 保存计算明细
					result = saveDetail(event, ctx);

					// 优化计算明细
					saveReplaceOptDetail(event, ctx);
					break;
				case METHOD_PO_CLEAR:
					// The bill type to clear comes from the require model: the output type for
					// plan orders, the collaborative-order type for plan bills.
					clearBills(ctx, event, outputType);
					break;
				case METHOD_COL_PLAN_BILL_CLEAR:
					clearBills(ctx, event, outputCollaborativeorder);
					break;
				default:
					break;
			}
		}

		return result;
	}

	/**
	 * 保存计划订单，计划订单存入业务实体
	 */
	private DataAmountResult savePO(TaskMessage event, IMPSEnvProvider ctx) {
		long totalStart = System.currentTimeMillis();
		Date execStartDate = new Date();
		IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
		RunLogModel runLogModel = ctx.getService(RunLogModel.class);
		RequireDataModel require = ctx.getService(RequireDataModel.class);

		String outputType = require.getOutputType();
		metricsRecord.setNumber(runLogModel.getNumber() + "_save_po");
		metricsRecord.setEntity(outputType);
		metricsRecord.recordStartTime();

		// 拼装计划订单实体
		ORM orm = ORM.create();
		String materialId = MPSDataSaveResolver.getMetadataString(event, MultiThreadCacheKey.KEY_MATERIAL_ID);
		// Built once per call and passed to shouldCreatePlanOrder for every cached order.
		List<Long> check = this.buildPlanTagCheckList();
		// 批量, 减少IO与JAVA交互
		int batchSize = ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH);
		// 迭代器
		Iterator<Map<String, Object>> allListIter = MPSCacheManager.getInst()
				.getPlanOrders(ctx, materialId);
		// With nothing cached this returns null, not a zero count; a caller can tell "no data"
		// apart from "all filtered out", which returns a count of 0.
		if (!allListIter.hasNext()) {
			this.logDetail(String.format("mpsrunner-saveplanorders-find-empty, mid: %s", materialId));
			return null;
		}

		// 优化算法替换后的新计划单缓存
		Map<String, String> replaceMap = this.buildReplaceMap(materialId);

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(outputType);
		boolean isPlanOrder = require.isPlanOrderExtendEntity();

		int actSize = 0;
		// Both lists are reused across batches and cleared at the start of each round, so the
		// memory used stays near one batch.
		List<Map<String, Object>> batchPOList = new ArrayList<>(batchSize);
		List<DynamicObject> batchInsertObjectList = new ArrayList<>(batchSize);
		while (allListIter.hasNext()) {
			batchPOList.clear();
			batchInsertObjectList.clear();
			// Moves at most batchSize orders off the iterator; the last round may be shorter, e.g.
			// 2500 orders with batch 1000 give rounds of 1000, 1000 and 500.
			MPSDataSaveResolver.fillBatch(allListIter, batchPOList, batchSize);
			for (Map<String, Object> po : batchPOList) {
				// 参与MPS计划生成的、生成方式包含MPS
				if (!this.shouldCreatePlanOrder(po, check)) {
					continue;
				}

				DynamicObject poHeader = orm.newDynamicObject(outputType);
				// 填写主属性
				this.populatePOHeader(po, poHeader, dataEntityType);

				if (isPlanOrder) {
					this.processPOEntries(po, poHeader, orm, outputType, dataEntityType, replaceMap);
				}

				batchInsertObjectList.add(poHeader);
			}

			// A batch whose orders were all filtered out skips the insert call, and actSize counts
			// only headers actually inserted.
			if (!batchInsertObjectList.isEmpty()) {
				actSize += batchInsertObjectList.size();
				// 批量保存
				orm.insert(batchInsertObjectList);
			}
		}
		this.logDetail(String.format("ctxid: %s, mpsrunner-savePO, mid: %s, resolves: %s",
				ctx.getMPSContextId(), materialId, actSize));

		metricsRecord.calQueryTime();
		metricsRecord.setIdcount(String.valueOf(actSize));
		Map<String, String> labels = metricsRecord.getLabels();
		labels.put("materialid", materialId);
		labels.put("savecount", String.valueOf(actSize));
		labels.put("totaltime", String.valueOf(System.currentTimeMillis() - totalStart));
		IntellExceBizMetricsHelper.bizMetrics("mps_mpscalculate", execStartDate, labels);

		// The count is stored under KEY_REPLY_SAVE_COUNT in the returned result.
		return buildSaveResult(actSize);
	}

	/**
	 * 优化替换后的计划需要保存的计划标签
	 * <p>
	 * 1. 前端无选择, 则全部保存
	 * 2. 前端选择了`无计划标签`则一并保存计划订单
	 */
	private List<Long> buildPlanTagCheckList() {
		// Copies the context's tags so adding 0 below does not change the context's list.
		List<Long> check = new ArrayList<>(ctx.getAllPlanTags());
		// With no tags selected, or with this one tag id in the list, 0 is added so untagged
		// orders pass; otherwise untagged orders are dropped.
		if (check.isEmpty() || check.contains(2233563073183013888L)) {
			// 无计划标签的订单以0参与校验
			check.add(0L);
		}
		return check;
	}

	/**
	 * 构建优化算法替换后的新计划单
	 */
	private Map<String, String> buildReplaceMap(String materialId) {
		// 对第一次计算的结果进行替换
		Map<String, String> subDataMap = MPSCacheManager.getInst().getSubDataMap(ctx, MPSRuntimeConsts.getReplacePlanOrderKey(materialId));
		// Each cached value is a JSON object of string pairs; all of them are merged into one map,
		// and a key found in several values keeps the one read last.
		Map<String, String> map = new HashMap<>(subDataMap.size());
		for (String subValue : subDataMap.values()) {
			Map<String, String> cacheMap = JSON.parseObject(subValue, new TypeReference<Map<String, String>>() {
			});
			map.putAll(cacheMap);
		}
		return map;
	}

	/**
	 * 是否创建计划订单
	 * <p>
	 * 1. 计划标签
	 * 2. 参与MPS计划生成
	 */
	private boolean shouldCreatePlanOrder(Map<String, Object> po, List<Long> check) {
		// A missing tag becomes "null" and a blank tag is also mapped to "0"; the tag text must
		// parse as a Long for Long.valueOf below.
		String tag = String.valueOf(po.get("plantags"));
		if (NULL_STRING.equals(tag) || StringUtils.isBlank(tag)) {
			tag = DEFAULT_TAG;
		}
		if (!check.contains(Long.valueOf(tag))) {
			return false;
		}

		String planMode = String.valueOf(po.get("planmode"));
		// The tag check comes first; an order passes only if its tag is listed and its planmode is
		// exactly "C", e.g. tag null with mode "C" passes only when 0 is in the list.
		return PLAN_MODE_MPS.equals(planMode);
	}

	/**
	 * 填写计划单主属性
	 */
	private void populatePOHeader(Map<String, Object> po, DynamicObject poHeader, MainEntityType dataEntityType) {
		for (Map.Entry<String, Object> entry : po.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();

			// Decimals are cut to 10 places with RoundingMode.DOWN before being set, e.g.
			// 1.23456789012345 becomes 1.2345678901.
			value = scaleIfBigDecimal(value);
			// Entry lists are skipped here and built as child collections in processPOEntries.
			if ("entryentity".equals(key) || "copentry".equals(key)) {
				continue;
			}
			// Empty strings are not set, so the property keeps its default value instead of "".
			if ((value instanceof String) && StringUtils.isEmpty(value.toString())) {
				continue;
			}
			// Keys with no matching property on the entity are dropped, so extra cache fields
			// never reach the object.
			if (dataEntityType.findProperty(key) == null) {
				continue;
			}
			poHeader.set(key, value);
		}

		// 实体存在辅助属性时赋值
		if (dataEntityType.findProperty("auxproperty") != null) {
			poHeader.set("auxproperty", po.get("auxproperty"));
		}
	}

	/**
	 * 处理计划订单主属性下的分录、子分录
	 */
	@SuppressWarnings("unchecked")
	private void processPOEntries(Map<String, Object> po, DynamicObject poHeader, ORM orm,
								  String outputType, MainEntityType dataEntityType, Map<String, String> replaceMap) {
		// The replace key is removed from the order map before the map is passed on, e.g. to
		// createFabPOEntry during a rebuild.
		Object replaceKey = po.remove(DefaultField.RequireField.__PARENT_REPLACE_KEY__.getName());
		// An order is treated as a replacement only when it carries a replace key and the
		// replacement cache is not empty.
		boolean isReplaceOrder = (replaceMap != null) && !replaceMap.isEmpty() && (replaceKey != null);

		List<Map<String, Object>> entrys = (List<Map<String, Object>>) po.get("entryentity");
		if (entrys != null) {
			// The rebuild mutates entrys in place before createPoEntry reads it, so the order of
			// these two calls matters.
			if (isReplaceOrder) {
				// 替换计划: 用缓存的替换结果重建分录
				this.rebuildReplaceEntries(po, entrys, replaceKey, replaceMap);
			}
			this.createPoEntry(entrys, orm, "entryentity", poHeader, outputType, dataEntityType);
		}

		List<Map<String, Object>> copEntrys = (List<Map<String, Object>>) po.get("copentry");
		if (copEntrys != null) {
			this.createPoEntry(copEntrys, orm, "copentry", poHeader, outputType, dataEntityType);
		}
	}

	/**
	 * 构建替换计划单的分录
	 */
	private void rebuildReplaceEntries(Map<String, Object> po, List<Map<String, Object>> entrys,
									   Object replaceKey, Map<String, String> replaceMap) {
		// Collects rows decoded from the cache; they are built from the context's require source
		// data with row index -1.
		List<RequireRowData> result = new ArrayList<>(16);
		// 已使用的计划key
		Set<String> use = new HashSet<>(replaceMap.size());
		// An explicit iterator is used so matched entries can be removed while looping.
		for (Iterator<Map<String, Object>> it = entrys.iterator(); it.hasNext(); ) {
			Map<String, Object> poEntry = it.next();
			// parentKey + childKey
			String poEntryKey = MPSRuntimeConsts.getGroupKey(replaceKey.toString(),
					String.valueOf(poEntry.get("entryreplaceplan")));
			String cacheValue = replaceMap.get(poEntryKey);
			if (cacheValue != null) {
				// Several entries can share one key; only the first one decodes the cached rows,
				// so they are added once, while every matching entry is still removed.
				if (use.add(poEntryKey)) {
					// 设置值
					List<Object[]> values = JSON.parseArray(cacheValue, Object[].class);
					for (Object[] v : values) {
						result.add(new RequireRowData(ctx.requireDatas().getSrcDatas(), -1, ctx.requireDatas().getColIdx(),
								v));
					}
				}

				// 删除对应的分录数据
				it.remove();
			}
		}
		// Receives the order, the entries left unmatched and the decoded rows together; the
		// rebuilt entry list is produced by the mapping saver.
		ctx.createMappingSaver().createFabPOEntry(ctx, po, entrys, result);
	}

	/**
	 * 设置计划单分录, 并加入计划订单主属性中
	 */
	@SuppressWarnings("unchecked")
	private void createPoEntry(List<?> entrys, ORM orm, String entryKey, DynamicObject poHeader,
							   String outputType, MainEntityType dataEntityType) {
		// Creates one child object per map in the list, typed as outputType plus "." plus the
		// entry key, e.g. "x.entryentity".
		for (int j = 0; j < entrys.size(); j++) {
			DynamicObject poEntry = orm.newDynamicObject(outputType + '.' + entryKey);
			Map<?, ?> entry = (Map<?, ?>) entrys.get(j);
			for (Object item : entry.entrySet()) {
				Map.Entry<Object, Object> mapEntry = (Map.Entry<Object, Object>) item;
				Object key = mapEntry.getKey();
				Object value = mapEntry.getValue();

				// Uses the same 10-place DOWN cut as the header fields.
				value = scaleIfBigDecimal(value);
				if ((value instanceof String) && StringUtils.isEmpty(value.toString())) {
					continue;
				}

				// Properties are looked up on the main entity type, so entry fields are found
				// through it and unknown keys are skipped.
				if (dataEntityType.findProperty(String.valueOf(key)) == null) {
					continue;
				}
				poEntry.set(String.valueOf(key), value);
			}

			// 对辅助属性进行了赋值
			setIfPresent(poEntry, entry, "entryauxproperty", dataEntityType);
			setIfPresent(poEntry, entry, "copentryauxproperty", dataEntityType);
			// The new entry is attached to the header's collection named by entryKey, so it is
			// inserted with the header.
			poHeader.getDynamicObjectCollection(entryKey).add(poEntry);
		}
	}

	/**
	 * 设置值
	 */
	private void setIfPresent(DynamicObject target, Map<?, ?> source, String fieldKey,
							  MainEntityType dataEntityType) {
		// Nothing is written when the value is null or the entity lacks the field, so the target
		// keeps its default.
		if ((source.get(fieldKey) != null) && (dataEntityType.findProperty(fieldKey) != null)) {
			target.set(fieldKey, source.get(fieldKey));
		}
	}

	/**
	 * 保存计算明细
	 */
	@SuppressWarnings("unchecked")
	private DataAmountResult saveDetail(TaskMessage event, IMPSEnvProvider ctx) {
		// Delegates with the default detail entity; only this key enables requirement run records,
		// see isGenRequireRunRecord.
		return this.saveDetail(event, ctx, "mps_calcdetail");
	}


	/**
	 * 保存计算明细到指定实体, 并记录统计信息
	 */
	@SuppressWarnings("unchecked")
	private DataAmountResult saveDetail(TaskMessage event, IMPSEnvProvider ctx, String detailEntityKey) {
		long totalStart = System.currentTimeMillis();
		Date execStartDate = new Date();
		IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
		RunLogModel runLogModel = ctx.getService(RunLogModel.class);

		metricsRecord.setNumber(runLogModel.getNumber() + "_save_detail");
		metricsRecord.setEntity(detailEntityKey);
		metricsRecord.recordStartTime();

		String materialId = MPSDataSaveResolver.getMetadataString(event, MultiThreadCacheKey.KEY_MATERIAL_ID);
		// The head id in the metadata must be numeric text; Long.valueOf throws otherwise,
		// including for a missing value, which becomes "null".
		Long headId = Long.valueOf(MPSDataSaveResolver.getMetadataString(event, MultiThreadCacheKey.KEY_PO_HEAD_ID));
		Iterator<Map<String, Object>> datas = MPSCacheManager.getInst().getMaterialDetails(ctx, materialId);
		// The cached count is the number of entry ids to generate; it is read from the balance
		// split key for this context and material.
		String count = MPSCacheManager.getInst().getData(ctx, MPSRuntimeConsts.getBalanceSplitKey(ctx.getMPSContextId(), materialId));
		// Returns null when the detail cache is empty or the count is missing.
		if (!datas.hasNext() || count == null) {
			this.logDetail(String.format("mpsrunner-savedetails-find-empty, mid: %s", materialId));
			return null;
		}
		// Requirement run records are collected only when the target is mps_calcdetail.
		boolean isGenRequireRunRecord = this.isGenRequireRunRecord(detailEntityKey);

		RequireRunRecordCollector recordCollector = new RequireRunRecordCollector();

		DBRoute scmRoute = DBRoute.of("scm");
		ORM orm = ORM.create();
		IDataEntityType dt = orm.newDynamicObject(detailEntityKey
				+ '.' + "entryentity").getDataEntityType();
		SqlBatchBuilder sqlBatch = new SqlBatchBuilder(scmRoute);
		// Ids are generated in one call up front; the loop takes them in order, so the count is
		// assumed to be at least the number of cached rows.
		long[] genLongIds = orm.genLongIds(dt, Integer.parseInt(count));
		int detailSize = 0;
		int x = 0;
		while (datas.hasNext()) {
			Map<String, Object> m = datas.next();
			if (isGenRequireRunRecord) {
				recordCollector.collect(m);
			}
			// x advances once per row, so the n-th cached row gets the n-th id.
			Long entryId = genLongIds[x++];
			sqlBatch.addEntry(ctx, m, dt, headId, entryId);
			detailSize++;
		}
		// addEntry only flushes on every 5000th row, so this final flush sends the rest; without
		// it, up to 4999 rows would never be written.
		sqlBatch.flush();

		// Only runs when at least one top-level row with a bill id was collected.
		if (!recordCollector.isEmpty()) {
			this.saveRequireRunRecords(recordCollector, scmRoute);
		}

		this.logDetail(String.format("ctxid: %s, mpsrunner-saveDetail, mid: %s, resolves: %s",
				ctx.getMPSContextId(), materialId, detailSize));

		metricsRecord.calQueryTime();
		metricsRecord.setIdcount(String.valueOf(detailSize));
		Map<String, String> labels = metricsRecord.getLabels();
		labels.put("materialid", materialId);
		labels.put("savecount", String.valueOf(detailSize));
		labels.put("totaltime", String.valueOf(System.currentTimeMillis() - totalStart));
		IntellExceBizMetricsHelper.bizMetrics("mps_mpscalculate", execStartDate, labels);

		return buildSaveResult(detailSize);
	}

	/**
	 * 保存优化算法明细
	 */
	private void saveReplaceOptDetail(TaskMessage event, IMPSEnvProvider ctx) {

		long totalStart = System.currentTimeMillis();
		Date execStartDate = new Date();
		IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
		RunLogModel runLogModel = ctx.getService(RunLogModel.class);
		metricsRecord.setNumber(runLogModel.getNumber() + "_save_replace_opt_detail");
		metricsRecord.recordStartTime();
		// 保存计算结果
		String materialId = String.valueOf(event.getMetadata(MultiThreadCacheKey.KEY_MATERIAL_ID.name()));
		metricsRecord.setEntity("mps_repalce_globaloptimum");
		// A missing or non-numeric head id becomes 0 through MPSUtil.convert, and the save is
		// skipped.
		Long headId = MPSUtil.convert(event.getMetadata(MultiThreadCacheKey.KEY_REPLACE_OBP_HEAD_ID.name()), 0L);
		// Metrics are sent even when no head id is given; only materialid and totaltime labels are
		// added.
		if (headId > 0L) {
			Iterator<Map<String, Object>> datas = MPSCacheManager.getInst().getReplaceOptimumDetails2(ctx, materialId);
			String count = MPSCacheManager.getInst().getData(ctx, MPSRuntimeConsts.getReplaceOptimumSplitKey(ctx.getMPSContextId(), materialId));
			// Early exit still records metrics, with an id count of "0".
			if (!datas.hasNext() || count == null) {
				metricsRecord.calQueryTime();
				metricsRecord.setIdcount("0");
				Map<String, String> labels = metricsRecord.getLabels();
				labels.put("materialid", materialId);
				labels.put("totaltime", String.valueOf(System.currentTimeMillis() - totalStart));
				IntellExceBizMetricsHelper.bizMetrics("mps_mpscalculate", execStartDate, labels);
				return;
			}

			DBRoute scmRoute = DBRoute.of("scm");
			ORM orm = ORM.create();
			IDataEntityType dt = orm.newDynamicObject("mps_repalce_globaloptimum"
					+ '.' + "entryentity").getDataEntityType();
			SqlBatchBuilder sqlBatch = new SqlBatchBuilder(scmRoute);
			// Same pattern as saveDetail: ids generated from the count stored under the
			// replace-optimum split key.
			long[] genLongIds = orm.genLongIds(dt, Integer.parseInt(count));
			int detailSize = 0;
			int x = 0;
			while (datas.hasNext()) {
				Map<String, Object> m = datas.next();
				Long entryId = genLongIds[x++];
				sqlBatch.addEntry(ctx, m, dt, headId, entryId);
				detailSize++;
			}
			// Sends the rows left after the last automatic flush at 5000.
			sqlBatch.flush();
			// The id count reported is the cached count text, not the number of rows read.
			metricsRecord.setIdcount(count);

		}

		metricsRecord.calQueryTime();
		Map<String, String> labels = metricsRecord.getLabels();
		labels.put("materialid", materialId);
		labels.put("totaltime", String.valueOf(System.currentTimeMillis() - totalStart));
		IntellExceBizMetricsHelper.bizMetrics("mps_mpscalculate", execStartDate, labels);
	}

	/**
	 * Matching is exact and case-sensitive.
	 */
	private boolean isGenRequireRunRecord(String detailEntityKey) {
		return "mps_calcdetail".equals(detailEntityKey);
	}

	/**
	 * 保存并更新【物料需求运算日志】
	 */
	private void saveRequireRunRecords(RequireRunRecordCollector collector, DBRoute scmRoute) {
		// One timestamp is shared by every update and insert in this call.
		Date nowDate = new Date();
		List<Object[]> updateParams = new ArrayList<>(16);
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("mps_reqcalc_record");
		// Looks up existing records by entry id only; the bill id is checked per row below.
		QFilter qFilter = new QFilter("billentry_id", "in", collector.billEntryIds);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
				"mps_reqcalc_record", "id,bill_id,billentry_id,last_runlogno", new QFilter[]{qFilter}, null)) {
			for (Row row : dataSet) {
				Long id = row.getLong("id");
				Long bill_id = row.getLong("bill_id");
				Long billentry_id = row.getLong("billentry_id");
				String last_runlogno = row.getString("last_runlogno");
				// A row counts as existing only when its bill id was also collected, since entry
				// ids alone may come from other bills.
				if (collector.billIds.contains(bill_id)) {
					// The update is queued only when the stored run log number differs from the
					// current one, so a second save in the same run writes nothing.
					if (!ctx.getRunLogNumber().equals(last_runlogno)) {
						updateParams.add(new Object[]{ctx.getRunLogNumber(), nowDate, id});
					}
					// Removing the bill-entry key stops a new record from being inserted for a
					// pair that already exists.
					collector.records.remove(String.format("%s-%s", bill_id, billentry_id));
				}
			}
		}
		// All updates run as one JDBC batch on the scm route, bypassing the ORM.
		if (!updateParams.isEmpty()) {
			DB.executeBatch(scmRoute, UPDATE_REQCALC_SQL, updateParams);
		}

		// Keys still left in the collector had no record and get a new mps_reqcalc_record each.
		List<DynamicObject> saves = new ArrayList<>(16);
		for (Map.Entry<String, Map<String, Object>> recordEntry : collector.records.entrySet()) {
			Map<String, Object> param = recordEntry.getValue();
			// Keys have the form billId-billEntryId, e.g. "100-200" gives bill_id 100 and
			// billentry_id 200.
			String[] keyParts = recordEntry.getKey().split("-");
			if (param != null) {
				DynamicObject bill = (DynamicObject) dataEntityType.createInstance();
				for (Map.Entry<String, Object> entry : param.entrySet()) {
					MPSUtil.setDynamicObjValue(bill, dataEntityType, entry.getKey(), entry.getValue());
				}
				bill.set("bill_id", Long.parseLong(keyParts[0]));
				bill.set("billentry_id", Long.parseLong(keyParts[1]));
				bill.set("last_runlogno", ctx.getRunLogNumber());
				bill.set("last_runtime", nowDate);
				saves.add(bill);
			}
		}
		if (!saves.isEmpty()) {
			SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 删除已保存的单据
	 */
	@SuppressWarnings("unchecked")
	private void clearBills(IMPSEnvProvider ctx, TaskMessage event, String bill) {
		long totalStart = System.currentTimeMillis();
		Date execStartDate = new Date();
		IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
		RunLogModel runLogModel = ctx.getService(RunLogModel.class);
		metricsRecord.setNumber(runLogModel.getNumber() + "_clear_bills");
		metricsRecord.setEntity(bill);
		metricsRecord.recordStartTime();

		// The material rows metadata holds a JSON array of the bill ids to delete.
		String ids = event.getMetadata(MultiThreadCacheKey.KEY_MATERIAL_ROWS.name()).toString();
		Object tableName = EntityMetadataCache.getDataEntityType(bill).getAlias();
		// The table alias is used as the sharding hint table and the ids as an in_range condition
		// on id.
		List<Long> all = JSON.parseArray(ids, Long.class);

		// Both counters start at the configured retry count; the global value is kept to compute
		// the backoff.
		int globalReTryCnt = ctx.getCfgValue(EnvCfgItem.RETRY_CNT_BY_CLEAR_FAILURE),
				reTryCnt = globalReTryCnt;
		// The counter is tested before it is decremented, so a count of 3 allows three tries, at
		// counter values 2, 1 and 0, and a count of 0 or less allows none.
		while (reTryCnt-- > 0) {
			try (ShardingHintContext ignored = ShardingHintContext.createAndSet(tableName.toString(),
					new HintCondition("id", FilterType.in_range, all))) {
				IDataEntityType dt = EntityMetadataCache.getDataEntityType(bill);
				// On success the loop breaks; any Throwable is logged and the next try follows a
				// pause.
				DeleteServiceHelper.delete(dt, all.toArray());
				break;
			} catch (Throwable e) {
				logger.warn(String.format("mpsrunner-delete-bills: %s, %s, %s", bill, reTryCnt, ids), e);
				try {
					// The pause grows linearly: with a count of 3, the first failure waits 100 ms
					// and the second 200 ms.
					Thread.sleep((globalReTryCnt - reTryCnt) * 100L);
				} catch (InterruptedException ex) {
					logger.warn(String.format("mpsrunner-delete-bills-yield: %s, %s, %s", bill, reTryCnt, ids), ex);
				}
			}
		}

		metricsRecord.calQueryTime();
		metricsRecord.setIdcount(String.valueOf(all.size()));
		Map<String, String> labels = metricsRecord.getLabels();
		labels.put("eventid", event.getMessageId());
		labels.put("billtype", bill);
		labels.put("totaltime", String.valueOf(System.currentTimeMillis() - totalStart));
		IntellExceBizMetricsHelper.bizMetrics("mps_mpscalculate", execStartDate, labels);
	}

	/**
	 * Messages are logged at warn level, and only when the detail log setting equals "1".
	 */
	private void logDetail(String message) {
		if (DETAIL_LOG_ENABLED.equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(message);
		}
	}

	/**
	 * Non-decimal values pass through unchanged.
	 */
	private static Object scaleIfBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).setScale(BIGDECIMAL_SCALE, RoundingMode.DOWN);
		}
		return value;
	}

	private static String getMetadataString(TaskMessage event, MultiThreadCacheKey key) {
		return String.valueOf(event.getMetadata(key.name()));
	}

	/**
	 * Stops at batchSize items or when the iterator runs out; items are appended, so the caller
	 * clears the list first.
	 */
	private static <T> void fillBatch(Iterator<T> iter, List<T> batch, int batchSize) {
		for (int j = 0; (j < batchSize) && iter.hasNext(); j++) {
			batch.add(iter.next());
		}
	}

	/**
	 * Both save methods return their row count under KEY_REPLY_SAVE_COUNT.
	 */
	private static DataAmountResult buildSaveResult(int count) {
		DataAmountResult result = new DataAmountResult();
		result.setDataAmount(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT.name(), count);
		return result;
	}

	/**
	 * SQL-DAO(JDBC)批量操作
	 * <p>
	 * 按表拼装插入语句, 直接批量插入明细
	 */
	private static class SqlBatchBuilder {

		/**
		 * All batches built by this instance run on this route.
		 */
		private final DBRoute scmRoute;
		/**
		 * Per-row map from table name to the INSERT text being built; cleared at the start of each
		 * addEntry.
		 */
		private final HashMap<String, StringBuilder> sqls;
		/**
		 * Pending parameters keyed by the full SQL text, so rows with different column sets fall
		 * into separate batches.
		 */
		private final HashMap<String, List<Object[]>> args;
		/**
		 * Per-row map from table name to that row's values, in column order.
		 */
		private final HashMap<String, List<Object>> oneRow;
		/**
		 * 上次刷新后已加入的实体行数
		 */
		private int processedRows = 0;

		/**
		 * One builder serves one save call, and its state is not shared with other threads.
		 */
		SqlBatchBuilder(DBRoute scmRoute) {
			this.sqls = new HashMap<>();
			this.args = new HashMap<>();
			this.oneRow = new HashMap<>();
			this.scmRoute = scmRoute;
		}

		/**
		 * 需要保存的单行实体
		 */
		void addEntry(IMPSEnvProvider ctx, Map<String, Object> m, IDataEntityType dt, Long headId, Long entryId) {
			// Statements are rebuilt for every row, since a row only lists the columns its map
			// holds.
			sqls.clear();
			oneRow.clear();

			// The property collection is read once per row and used to resolve each map key.
			DataEntityPropertyCollection c = dt.getProperties();
			for (Map.Entry<String, Object> stringObjectEntry : m.entrySet()) {
				Object key = stringObjectEntry.getKey();
				Object value = stringObjectEntry.getValue();
				if (value instanceof BigDecimal) {
					value = MPSUtil.toBigDecimal(value);
				}
				// Keys with no property are skipped and, with detail logging on, logged as unknown
				// columns.
				IDataEntityProperty prop = c.get(String.valueOf(key));
				if (prop == null) {
					if (DETAIL_LOG_ENABLED.equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
						logger.warn("mpsrunner-savecalcdetail-unknown-column: " + key);
					}
					continue;
				}
				// Properties with a table group go to a separate table, so one row can produce
				// several INSERT statements.
				String tblName = buildTableName(dt, prop);
				appendColumn(tblName, prop.getAlias());
				appendValue(tblName, convertValue(value, prop));
			}

			// Closes each statement: the key columns fid and fentryid follow, then one placeholder
			// per value, e.g. two values give "(?, ?, ?, ?)".
			for (Map.Entry<String, StringBuilder> entry : sqls.entrySet()) {
				StringBuilder sql = entry.getValue();
				sql.append(", fid, fentryid) values (");
				List<Object> params = oneRow.get(entry.getKey());
				for (int i = 0; i < params.size(); i++) {
					sql.append("?, ");
				}
				// The last two placeholders bind headId and entryId, appended to the values below.
				sql.append("?, ?)");
			}

			// Each table's values, with head and entry ids added, become one parameter array under
			// that table's SQL text.
			for (Map.Entry<String, List<Object>> entry : oneRow.entrySet()) {
				String sqlKey = sqls.get(entry.getKey()).toString();
				// A new batch list is created the first time a SQL text is seen and reused after
				// that.
				List<Object[]> rows = args.computeIfAbsent(sqlKey, k -> new ArrayList<>());
				List<Object> v = entry.getValue();
				v.add(headId);
				v.add(entryId);

				// The array is copied out before the reusable list is cleared for the next row.
				rows.add(v.toArray());
				v.clear();
			}

			// Counts rows, not statements; at 5000 rows all pending batches are sent and the
			// counter resets.
			processedRows++;
			if (processedRows == SQL_BATCH_FLUSH_SIZE) {
				this.flush();
			}
		}

		/**
		 * Runs one executeBatch per distinct SQL text, then drops the sent parameters; the caller
		 * must call it after the last row.
		 */
		void flush() {
			for (Map.Entry<String, List<Object[]>> entry : args.entrySet()) {
				DB.executeBatch(scmRoute, entry.getKey(), entry.getValue());
			}
			args.clear();
			processedRows = 0;
		}

		/**
		 * Grouped properties use the entity alias plus underscore plus group, e.g. alias t_a with
		 * group b gives t_a_b.
		 */
		private String buildTableName(IDataEntityType dt, IDataEntityProperty prop) {
			if (StringUtils.isEmpty(prop.getTableGroup())) {
				return dt.getAlias();
			}
			return dt.getAlias() + "_" + prop.getTableGroup();
		}

		/**
		 * The first column of a table starts the INSERT text; later ones are added with a comma.
		 */
		private void appendColumn(String tblName, String alias) {
			StringBuilder sql = sqls.get(tblName);
			if (sql == null) {
				sql = new StringBuilder(256);
				sql.append("insert into ")
						.append(tblName)
						.append(" (")
						.append(alias);
				sqls.put(tblName, sql);
			} else {
				sql.append(", ").append(alias);
			}
		}

		/**
		 * Values are kept in the same order as the columns added by appendColumn.
		 */
		private void appendValue(String tblName, Object value) {
			List<Object> row = oneRow.computeIfAbsent(tblName, k -> new ArrayList<>());
			row.add(value);
		}

		/**
		 * Dates become JDBC Timestamps both before and after the type conversion for the property.
		 */
		private static Object convertValue(Object value, IDataEntityProperty prop) {
			if (value instanceof Date) {
				return new Timestamp(((Date) value).getTime());
			}
			value = MPSUtil.convert(value, prop);
			if (value instanceof Date) {
				return new Timestamp(((Date) value).getTime());
			}
			// The text "null" left by String.valueOf is stored as an empty string.
			if ((value instanceof String) && NULL_STRING.equals(value)) {
				return "";
			}
			return value;
		}

	}

	/**
	 * 收集物料需求运算记录
	 */
	private static class RequireRunRecordCollector {
		/**
		 * Keyed by billId-billEntryId; each value holds the bill object, bill number and entry
		 * sequence for a new record.
		 */
		final Map<String, Map<String, Object>> records;
		/**
		 * Entry ids used to query existing records.
		 */
		final Set<Long> billEntryIds;
		/**
		 * Bill ids used to confirm that an existing record belongs to a collected bill.
		 */
		final Set<Long> billIds;

		RequireRunRecordCollector() {
			this.records = new HashMap<>(16);
			this.billEntryIds = new HashSet<>(16);
			this.billIds = new HashSet<>(16);
		}

		/**
		 * 收集物料需求明细
		 */
		void collect(Map<String, Object> m) {
			Object billId = m.get("billid");
			Object billEntryId = m.get("billentryid");
			Object billNo = m.get("billno");
			Object billObj = m.get("demandbillf7");
			Object entrySeq = m.get("billentryseq");
			Object parentbomid = m.get("bomid");

			// A missing entry id is written as 0 in the key, e.g. bill 100 with no entry gives
			// "100-0".
			String key = String.format("%s-%s", billId, billEntryId == null ? 0L
					: billEntryId);
			// Only top-level rows, with no or blank bomid, and with a bill id are kept, and the
			// first row for each key wins.
			if (((parentbomid == null) || "".equals(parentbomid.toString())) && (billId != null) &&
					!records.containsKey(key)) {
				Map<String, Object> value = new HashMap<>(4);
				value.put("bill_obj", billObj);
				value.put("bill_no", billNo);
				value.put("billentry_seq", entrySeq);
				records.put(key, value);
				// Ids go through MPSUtil.convert with a default of 0 before being stored.
				billEntryIds.add(MPSUtil.convert(billEntryId, 0L));
				billIds.add(MPSUtil.convert(billId, 0L));
			}
		}

		/**
		 * Emptiness follows the entry id set, which gains one id for every record added.
		 */
		boolean isEmpty() {
			return this.billEntryIds.isEmpty();
		}

	}

}
