/*
 * Turns a sales-order change bill into one saved mps_batchxorderpoolmodel change bill.
 * excuteStatusRule loads the change bill and picks out the entry lines that were cancelled, or
 * whose quantity or delivery date the change log shows as changed. It then finds the order pool
 * records for those lines and builds one target entry per pool record through buildBatchOrder and
 * createEntry. Three maps keyed by source entry ID carry change type, new quantity and new
 * delivery date from step 4 into createEntry. Every outcome is written to the context's
 * StausRuleLog: early exits save success logs with a message, and exceptions save error logs and
 * are rethrown.
 */
package kd.mmc.mps.mservice.orderpool.statusrule.impl;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.helper.ChangeLogHelper;
import kd.mmc.mps.mservice.orderpool.StausRuleLog;
import kd.mmc.mps.mservice.orderpool.statusrule.IStatusRuleDataProvider;
import kd.mmc.mps.mservice.orderpool.statusrule.StatusRuleContext;

/**
 * 订单变更规则数据提供方
 * 根据销售订单变更单匹配订单池(mps_orderpoolmodel)，生成变更单 mps_batchxorderpoolmodel
 * 变更原因由源销售订单变更单带入，每条分录 changemethod 来自源单 entrychangetype
 */
public class OrderChangeRuleDataProvider implements IStatusRuleDataProvider {

	private static final Log log = LogFactory.getLog(OrderChangeRuleDataProvider.class);

	private static final String ENTITY_SM_XSSALORDER = "sm_xssalorder";
	private static final String ENTITY_MPS_BATCHXORDERPOOLMODEL = "mps_batchxorderpoolmodel";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String MODULE_NAME = "mmc-mps-mservice";

	// 源销售订单分录标识
	private static final String SRC_ENTRY_ENTITY = "billentry";

	// 订单池(mps_orderpoolmodel) -> 目标(mps_batchxorderpoolmodel) 分录公共字段
	private static final String[] COMMON_FIELDS = {
			"material", "reqorg", "supplyorg", "bizdate", "orderno", "orderseq", "lot",
			"priority", "ordertype", "reqtype", "orderstatus", "configuredcode",
			"tracknumber", "materialversion", "orderqty",
			"reqshipdate", "expectshipdate", "actshipdate",
			"reqsbmtdate", "expectsbmtdate", "actsbmtdate",
			"deliverleadtime", "projectcode", "wbscode",
			"planworkcenter", "planstartdate", "planfinishdate",
			"salesman", "srcbillentity", "srcbillid", "srcbillentryid"
	};

	// 加载订单池时的查询字段 = 单据编号 + 公共字段
	private static final String LOAD_SELECT_FIELDS = "billno," + String.join(",", COMMON_FIELDS);

	@Override
	public void excuteStatusRule(StatusRuleContext context, QFilter srcFilter) throws Exception {
		StausRuleLog statusLog = context.getStatusLog();
		// Stamped before any work starts, so both the success log and the error log carry the
		// execution time.
		statusLog.setExcutetime(new Date(System.currentTimeMillis()));
		try {
			// 记录触发ID
			recordSrcId(statusLog, srcFilter);

			// ========== 步骤1: 根据srcFilter查询源销售订单变更单 ==========
			String srcEntityName = context.getSrcEntityType().getName();
			// Step 4 reads only the entry fields listed here, so a new per-entry read there needs
			// its field added to this list.
			String srcSelectFields = "sourcebillid,billno,changereason,billentry.entrysrcid,billentry.entrychangetype,billentry.qty,billentry.deliverydate";
			DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcEntityName, srcSelectFields, new QFilter[] {srcFilter});

			if (srcBills == null || srcBills.length == 0) {
				// An empty match is not treated as a failure: status stays "1" with a message and
				// a success log. Each early return below follows the same pattern.
				statusLog.setExcutestatus("1");
				statusLog.setErrors(ResManager.loadKDString("未找到源销售订单变更单", "OrderChangeRuleDataProvider_0", MODULE_NAME));
				statusLog.saveSuccessLogs();
				return;
			}

			// Only the first loaded bill is processed, even if srcFilter matches several.
			DynamicObject srcBill = srcBills[0];

			// ========== 步骤2: 从源销售订单变更单获取源销售订单ID ==========
			Long sourceBillId = srcBill.getLong("sourcebillid");
			// sourcebillid serves twice: it keys the change-log lookup and it is the srcbillid
			// that order pool records are matched on.
			if (sourceBillId == null || sourceBillId.longValue() == 0L) {
				statusLog.setExcutestatus("1");
				statusLog.setErrors(ResManager.loadKDString("源销售订单变更单中未记录源销售订单ID(sourcebillid)", "OrderChangeRuleDataProvider_1", MODULE_NAME));
				statusLog.saveSuccessLogs();
				return;
			}

			// ========== 步骤3: 查询数量/交货日期实际发生变更的分录ID（ChangeLog记录） ==========
			Map<String, Map<String, List<String>>> logFields = ChangeLogHelper.getLogFields4XBill(sourceBillId, srcBill.getPkValue(), "sm_salorder");
			Set<Long> changedEntryIds = new HashSet<>();
			if (logFields != null) {
				Map<String, List<String>> entryLogMap = logFields.get(SRC_ENTRY_ENTITY);
				if (entryLogMap != null) {
					for (Map.Entry<String, List<String>> rowEntry : entryLogMap.entrySet()) {
						String rowId = rowEntry.getKey();
						List<String> fieldKeys = rowEntry.getValue();
						// A row counts only when qty or deliverydate is among its changed keys.
						// For example, row "1001" with [price] is ignored, while [qty] adds 1001L.
						if (fieldKeys != null && (fieldKeys.contains("qty") || fieldKeys.contains("deliverydate"))) {
							try {
								// A row key that is not numeric is dropped quietly instead of
								// failing the whole run.
								changedEntryIds.add(Long.valueOf(rowId));
							} catch (NumberFormatException ignored) {
							}
						}
					}
				}
			}

			// ========== 步骤4: 从源销售订单变更单收集筛选条件：需处理的源分录ID、变更类型、新数量、新交货日期 ==========
			DynamicObjectCollection billEntries = srcBill.getDynamicObjectCollection(SRC_ENTRY_ENTITY);

			List<Long> srcEntryIds = new ArrayList<>();
			Map<Long, BigDecimal> srcEntryQtyMap = new HashMap<>(); // 源分录ID -> 新数量
			Map<Long, java.util.Date> srcEntryDeliveryDateMap = new HashMap<>(); // 源分录ID -> 新交货日期
			Map<Long, String> srcEntryChangeTypeMap = new HashMap<>(); // 源分录ID -> 变更类型(C取消/B修改)
			for (DynamicObject entry : billEntries) {
				Long entrySrcId = entry.getLong("entrysrcid");
				// Lines without an entrysrcid cannot be matched to an original order entry, so
				// they are skipped.
				if (entrySrcId == null || entrySrcId.longValue() == 0L) {
					continue;
				}

				String changeType = entry.getString("entrychangetype");
				boolean shouldInclude = false;

				// "C" lines are always taken. "B" lines are taken only if the change log flagged
				// them, and any other type never is. For example, type B with source ID 1001 is
				// included only when 1001 is in changedEntryIds.
				if ("C".equals(changeType)) {
					// C=取消，不需要检查数量变更
					shouldInclude = true;
				} else if ("B".equals(changeType) && changedEntryIds.contains(entrySrcId)) {
					// B=变更，仅当ChangeLog记录了此分录的数量或交货日期字段变更时才符合
					shouldInclude = true;
				}

				if (shouldInclude) {
					srcEntryIds.add(entrySrcId);
					srcEntryChangeTypeMap.put(entrySrcId, changeType);

					// Null qty or deliverydate values are not stored, so createEntry's containsKey
					// checks fail and the pool's own values remain.
					BigDecimal qty = entry.getBigDecimal("qty");
					if (qty != null) {
						srcEntryQtyMap.put(entrySrcId, qty);
					}
					java.util.Date deliveryDate = entry.getDate("deliverydate");
					if (deliveryDate != null) {
						srcEntryDeliveryDateMap.put(entrySrcId, deliveryDate);
					}
				}
			}

			// Also reached when every line is "B" but none had a logged qty or deliverydate
			// change.
			if (srcEntryIds.isEmpty()) {
				statusLog.setExcutestatus("1");
				statusLog.setErrors(ResManager.loadKDString("销售订单变更单中无有效的分录数据(entrysrcid)", "OrderChangeRuleDataProvider_2", MODULE_NAME));
				statusLog.saveSuccessLogs();
				return;
			}

			// ========== 步骤5: 查询订单池 (同一张源单下所有需处理的分录) ==========
			QFilter matchFilter = new QFilter("srcbillid", "=", sourceBillId)
					.and(new QFilter("srcbillentryid", "in", srcEntryIds));
			// Recorded before the load, so the condition appears in the log even when nothing
			// matches.
			statusLog.setMatchcondition(matchFilter.toString());

			// Each returned pool record becomes its own entry. Several pool records sharing one
			// srcbillentryid therefore produce several entries with the same change data.
			DynamicObject[] orderPools = BusinessDataServiceHelper.load("mps_orderpoolmodel", LOAD_SELECT_FIELDS, new QFilter[] {matchFilter});

			if (orderPools == null || orderPools.length == 0) {
				statusLog.setExcutestatus("1");
				statusLog.setErrors(ResManager.loadKDString("未找到匹配的订单履约单", "OrderChangeRuleDataProvider_3", MODULE_NAME));
				statusLog.saveSuccessLogs();
				return;
			}

			// ========== 步骤6: 创建目标单 ==========
			DynamicObject batchOrder = buildBatchOrder(srcBill, orderPools,
					srcEntryQtyMap, srcEntryDeliveryDateMap, srcEntryChangeTypeMap);

			// The header and all its entries are saved in one call.
			Object[] saved = SaveServiceHelper.save(new DynamicObject[] {batchOrder});

			// 保存后再执行一次保存操作
			if (saved != null && saved.length > 0 && saved[0] instanceof DynamicObject) {
				// After the direct save, the entity's "save" operation is run again on the
				// persisted bill by its primary key.
				Long pkValue = (Long) ((DynamicObject) saved[0]).getPkValue();
				OperationResult opResult = OperationServiceHelper.executeOperate("save", ENTITY_MPS_BATCHXORDERPOOLMODEL, new Object[] {pkValue});
				if (opResult != null && !opResult.isSuccess()) {
					throw new RuntimeException(ResManager.loadKDString("目标单保存操作执行失败：", "OrderChangeRuleDataProvider_5", MODULE_NAME) + opResult.getMessage());
				}
			}

			List<String> tarIds = new ArrayList<>();
			// tarIds stays empty if the save returned nothing usable, so the log then records no
			// target ID.
			if (saved != null && saved.length > 0 && saved[0] instanceof DynamicObject) {
				tarIds.add(String.valueOf(((DynamicObject) saved[0]).getPkValue()));
			}
			statusLog.setTarids(tarIds);

			statusLog.setExcutestatus("1");
			statusLog.saveSuccessLogs();
		} catch (Exception e) {
			log.error("OrderChangeRuleDataProvider执行失败", e);
			statusLog.setExcutestatus("0");
			statusLog.setErrors(e);
			statusLog.saveErrorLogs();
			// Wrapped after the error log is saved, so the caller also sees the failure.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A source ID is recorded only when the filter value is a Long, or an array whose first
	 * element is a Long. For example, {5L, 6L} records 5, and any other value leaves srcid unset.
	 */
	private void recordSrcId(StausRuleLog statusLog, QFilter srcFilter) {
		if (srcFilter == null) {
			return;
		}
		Object val = srcFilter.getValue();
		if (val instanceof Long) {
			statusLog.setSrcid((Long) val);
		} else if (val instanceof Object[]) {
			Object[] arr = (Object[]) val;
			if (arr.length > 0 && arr[0] instanceof Long) {
				statusLog.setSrcid((Long) arr[0]);
			}
		}
	}

	/**
	 * 构建批量订单变更单
	 * 每个订单池生成一条分录，设置特殊字段：
	 * 1. xsbillno/xsbillid → 指向订单池
	 * 2. changemethod → 来自源单 entrychangetype (C=cancel, 其他=modify)，C类型的orderqty设为0
	 * 3. orderqty/reqshipdate → 来自源单 qty/deliverydate (C类型不设orderqty)
	 * changereason 由源订单变更单带入
	 */
	private DynamicObject buildBatchOrder(DynamicObject srcBill, DynamicObject[] orderPools,
	                                       Map<Long, BigDecimal> srcEntryQtyMap,
	                                       Map<Long, java.util.Date> srcEntryDeliveryDateMap,
	                                       Map<Long, String> srcEntryChangeTypeMap) {
		DynamicObject batchOrder = BusinessDataServiceHelper.newDynamicObject(ENTITY_MPS_BATCHXORDERPOOLMODEL);

		// 主表字段设值
		batchOrder.set("billno", "CHG_" + System.currentTimeMillis());
		batchOrder.set("billstatus", "A");
		// The organization comes from the current request context, not from the source bill.
		batchOrder.set("org", RequestContext.get().getOrgId());
		batchOrder.set("changedate", new java.util.Date());
		batchOrder.set("changesource", "customer"); // 客户变更
		// changereason 由源订单变更单带入
		batchOrder.set("changereason", srcBill.get("changereason"));
		// Creator and modifier are both the current user, and they share one timestamp.
		long currentUserId = RequestContext.get().getCurrUserId();
		java.util.Date now = new java.util.Date();
		batchOrder.set("creator", currentUserId);
		batchOrder.set("createtime", now);
		batchOrder.set("modifier", currentUserId);
		batchOrder.set("modifytime", now);

		DynamicObjectCollection entryCollection = batchOrder.getDynamicObjectCollection(ENTRY_ENTITY);

		// Sequence numbers start at 1 and follow the order of orderPools. createEntry also writes
		// each one to xsbillentryseq.
		for (int i = 0; i < orderPools.length; i++) {
			DynamicObject entry = createEntry(orderPools[i], i + 1,
					srcEntryQtyMap, srcEntryDeliveryDateMap, srcEntryChangeTypeMap);
			entryCollection.add(entry);
		}

		return batchOrder;
	}

	/**
	 * 创建单条分录
	 * 先设置关联与变更方式字段，再复制订单池公共字段，最后用源变更单的新值覆盖数量和交货日期
	 */
	private DynamicObject createEntry(DynamicObject orderPool, int seq,
	                                   Map<Long, BigDecimal> srcEntryQtyMap,
	                                   Map<Long, java.util.Date> srcEntryDeliveryDateMap,
	                                   Map<Long, String> srcEntryChangeTypeMap) {
		// 使用分录类型创建
		DynamicObjectType entryType = getEntryEntityType();
		// The entry is built from the metadata entry type so that its field names can be collected
		// and checked before any value is set.
		DynamicObject entry = new DynamicObject(entryType);
		Set<String> entryFields = getFieldNames(entryType);

		// 基本信息
		entry.set("seq", seq);

		// 关联订单池信息
		safeSet(entry, entryFields, "xsbillno", orderPool.get("orderno"));
		// xsbillid and xsbillno link the entry back to the pool record's primary key and order
		// number.
		safeSet(entry, entryFields, "xsbillid", orderPool.getPkValue());
		// xsbillentryseq 赋值为序号seq
		safeSet(entry, entryFields, "xsbillentryseq", seq);

		// 确定当前分录的变更类型
		Long srcBillEntryId = orderPool.getLong("srcbillentryid");
		// Pool records were filtered on srcEntryIds, so this lookup normally finds a type. A
		// missing key yields null, which falls through to "modify".
		String srcChangeType = srcEntryChangeTypeMap.get(srcBillEntryId);
		boolean isCancel = "C".equals(srcChangeType);

		// For a cancel, the zero quantity is set here and the copy loop below skips orderqty, so
		// the zero survives.
		if (isCancel) {
			safeSet(entry, entryFields, "changemethod", "cancel");
			// 取消时数量预设为0
			safeSet(entry, entryFields, "orderqty", java.math.BigDecimal.ZERO);
		} else {
			safeSet(entry, entryFields, "changemethod", "modify");
		}

		// 仅复制目标分录中存在的公共字段，取消时保留预设的数量0
		for (String fieldKey : COMMON_FIELDS) {
			// Fields absent from the entry metadata and null pool values are skipped here without
			// the warning that safeSet logs.
			if (entryFields.contains(fieldKey) && !(isCancel && "orderqty".equals(fieldKey))) {
				Object value = orderPool.get(fieldKey);
				if (value != null) {
					entry.set(fieldKey, value);
				}
			}
		}

		// 覆盖特定字段：来自源销售订单变更单的最新值（C类型不设orderqty，保持预设的0）
		if (!isCancel && srcBillEntryId != null && srcEntryQtyMap.containsKey(srcBillEntryId)
				&& entryFields.contains("orderqty")) {
			// For a modify, the change bill's quantity replaces the copied pool quantity. For
			// example, a pool orderqty of 100 with a new qty of 80 gives an entry of 80.
			BigDecimal srcQty = srcEntryQtyMap.get(srcBillEntryId);
			if (srcQty != null) {
				entry.set("orderqty", srcQty);
			}
		}
		// reqshipdate 覆盖为源单新交货日期
		if (srcBillEntryId != null && srcEntryDeliveryDateMap.containsKey(srcBillEntryId)
				&& entryFields.contains("reqshipdate")) {
			// Unlike the quantity, the new delivery date is applied to cancel entries as well.
			java.util.Date srcDeliveryDate = srcEntryDeliveryDateMap.get(srcBillEntryId);
			if (srcDeliveryDate != null) {
				entry.set("reqshipdate", srcDeliveryDate);
			}
		}

		return entry;
	}

	/**
	 * 安全设置字段值：仅当字段值非空且实体定义包含该字段时才设值
	 */
	private void safeSet(DynamicObject obj, Set<String> fields, String fieldKey, Object value) {
		// Null values are dropped silently, while a missing field is logged as a warning; in
		// neither case is an exception thrown.
		if (value == null) return;
		if (!fields.contains(fieldKey)) {
			log.warn("safeSet 跳过不存在的字段: {}", fieldKey);
			return;
		}
		obj.set(fieldKey, value);
	}

	/** 获取实体类型的所有字段名称集合 */
	private Set<String> getFieldNames(DynamicObjectType type) {
		Set<String> names = new HashSet<>();
		for (IDataEntityProperty prop : type.getProperties()) {
			names.add(prop.getName());
		}
		return names;
	}

	private DynamicObjectType getEntryEntityType() {
		// The metadata is looked up again on every call, which means once per entry created.
		MainEntityType batchType = MetadataServiceHelper.getDataEntityType(ENTITY_MPS_BATCHXORDERPOOLMODEL);
		DynamicProperty property = batchType.getProperty(ENTRY_ENTITY);
		// A non-entry property throws. excuteStatusRule catches that exception, logs it as a
		// failure and rethrows it.
		if ((Object) property instanceof EntryProp) {
			return ((EntryProp) (Object) property).getDynamicCollectionItemPropertyType();
		}
		throw new RuntimeException(String.format(ResManager.loadKDString("无法获取目标实体分录类型: %1$s.%2$s", "OrderChangeRuleDataProvider_4", MODULE_NAME), ENTITY_MPS_BATCHXORDERPOOLMODEL, ENTRY_ENTITY));
	}
}
