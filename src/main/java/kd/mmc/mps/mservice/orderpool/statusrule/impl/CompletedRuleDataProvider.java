/*
 * Writes completion quantities from grouped source rows into matching target orders, then applies
 * the configured update actions and custom status conditions, and saves every loaded order.
 * excuteStatusRule fetches the source rows and groups them by their matchentry columns. It turns
 * the group keys into a filter, loads the target records and indexes them by a "|"-joined key. It
 * then hands each group's quantity to wirteQtyForCandidates. normalizeMatchValue and switchValue
 * must give the same key form for source rows and for loaded records. The two instance maps
 * collect written and updated fields per primary key for the log, and they keep their entries
 * across calls on the same instance.
 */
package kd.mmc.mps.mservice.orderpool.statusrule.impl;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.runtime.CRBizRuleAction;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.track.getvaluemode.GetFormulaValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.mps.common.util.StatusRuleFetchDataUtils;
import kd.mmc.mps.mservice.orderpool.StatusRuleReduceGroupFunction;
import kd.mmc.mps.mservice.orderpool.StausRuleLog;
import kd.mmc.mps.mservice.orderpool.statusrule.IStatusRuleDataProvider;
import kd.mmc.mps.mservice.orderpool.statusrule.StatusRuleContext;

/**
 * Status-rule provider whose only entry point is excuteStatusRule, which records its progress and
 * outcome in the context's status log.
 */
public class CompletedRuleDataProvider implements IStatusRuleDataProvider {
	private static final Log log = LogFactory.getLog(CompletedRuleDataProvider.class);
	/**
	 * Keyed by target primary key; wirteQtyForCandidates fills it with the actsbmtdate and
	 * orderendqty values it writes, and it is serialized as the log's write detail.
	 */
	private Map<Object, Map<String, Object>> writeEntryDataMap = new HashMap<>();
	/**
	 * Keyed by target primary key; maps each field an update action touched to that action's rule
	 * description, serialized as the log's update detail.
	 */
	private Map<Object, Map<String, Object>> updateEntryDataMap = new HashMap<>();

	/**
	 * 执行状态规则
	 * @param context 状态规则上下文
	 * @param srcFilter 原始数据过滤条件
	 */
	@Override
	public void excuteStatusRule(StatusRuleContext context, QFilter srcFilter) {
		// The execution time is set before the try, so success and error logs both carry it.
		StausRuleLog statusLog = context.getStatusLog();
		statusLog.setExcutetime(new Date(System.currentTimeMillis()));
		DataSet dataSet = null;
		DataSet gdataSet = null;
		DataSet copy = null;
		try {
			// The source id is logged only when the filter value is a Long or an array whose first
			// element is a Long; other value types leave it unset.
			if (srcFilter != null) {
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
			// 获取原始数据
			QFilter switchFilter = StatusRuleFetchDataUtils.genSrcEntityQFilter(context.getSrcEntityType(), srcFilter, context.getRuleObj());
			Set<String> currentBillMatchKeys = StatusRuleFetchDataUtils.collectCurrentBillMatchKeys(context.getRuleObj(), srcFilter, context.getDestEntityType());
			dataSet = StatusRuleFetchDataUtils.getDataSetByModel(context.getRuleObj(), switchFilter);
			String[] fieldNames = dataSet.getRowMeta().getFieldNames();
			// Every column whose name contains "matchentry" is a grouping key, so source rows with
			// equal match values are merged into one row by StatusRuleReduceGroupFunction using
			// the rule's merge mapping.
			String[] groupFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).toArray(String[]::new);
			RowMeta rowMeta = dataSet.getRowMeta();
			Map<String, String> mergeFieldMapping = StatusRuleFetchDataUtils.getMergeFieldMapping(context.getRuleObj());
			gdataSet = dataSet.groupBy(groupFields).reduceGroup(new StatusRuleReduceGroupFunction(rowMeta, mergeFieldMapping));

			// The copy is what the allocation loop iterates later, separately from the select over
			// gdataSet that builds the target filter.
			copy = gdataSet.copy();
			// 获取目标单据数据
			QFilter filter = StatusRuleFetchDataUtils.getQFilter(context.getRuleObj(), "desfiltertxt_tag");
			// 2.3 拼接目标过滤条件
			String[] matchEntryFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).toArray(String[]::new);
			context.setMatchEntryFields(matchEntryFields);
			String[] writeEntryFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("writeentry")).toArray(String[]::new);
			context.setWriteEntryFields(writeEntryFields);
			// Everything up to and including the first underscore is dropped, so
			// "matchentry_material" becomes "material", the field name on the destination entity.
			String[] matchFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry"))
					.map(fieldName -> fieldName.substring(fieldName.indexOf("_") + 1)).toArray(String[]::new);
			context.setMatchFields(matchFields);
			String[] writeFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("writeentry"))
					.map(fieldName -> fieldName.substring(fieldName.indexOf("_") + 1)).toArray(String[]::new);
			context.setWriteFields(writeFields);
			QFilter orFilter = null;
			// Each grouped row becomes an AND of field = value over its match columns, and the
			// rows are ORed together; groups (material=1, lot=A) and (material=2, lot=B) give
			// (material=1 and lot=A) or (material=2 and lot=B).
			try (DataSet selectDataSet = gdataSet.select(matchEntryFields)) {
				while (selectDataSet.hasNext()) {
					Row row = selectDataSet.next();
					String[] selectFieldNames = selectDataSet.getRowMeta().getFieldNames();
					QFilter tempFilter = null;
					for (String fieldName : selectFieldNames) {
						if (tempFilter == null) {
							tempFilter = new QFilter(fieldName.replace("matchentry_", ""), "=", row.get(fieldName));
						} else {
							tempFilter.and(new QFilter(fieldName.replace("matchentry_", ""), "=", row.get(fieldName)));
						}
					}
					if (orFilter == null) {
						orFilter = tempFilter;
					} else if (tempFilter != null) {
						orFilter.or(tempFilter);
					}
				}
			}
			// With no grouped rows orFilter stays null, and the method returns before any target
			// is loaded.
			if (orFilter == null) {
				return;
			}
			filter.and(orFilter);

			statusLog.setMatchcondition(filter.toString());

			// 提前查找需要扩展到 select 的所有字段，包括纳入计算公式的
			DynamicObject orderStatusCfg = context.getOrderStatusCfg();
			// These fields are added to the load so the allocation loop and step 3.3 can read
			// status, date and condition variables. A condition that fails to parse only loses its
			// variables here.
			java.util.Set<String> statusSelectFields = new java.util.LinkedHashSet<>();
			if (orderStatusCfg != null) {
				DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
				for (DynamicObject cfgEntry : cfgEntries) {
					String sf = cfgEntry.getString("statusfield");
					if (sf != null && !sf.isEmpty()) statusSelectFields.add(sf);
					String df = cfgEntry.getString("datefield");
					if (df != null && !df.isEmpty()) statusSelectFields.add(df);
					String condJson = cfgEntry.getString("statusconditiontxt_tag");
					if (StringUtils.isNotBlank(condJson)) {
						try {
							CRCondition cond = SerializationUtils.fromJsonString(condJson, CRCondition.class);
							GetFormulaValue gfv = new GetFormulaValue(
								(BillEntityType) context.getDestEntityType(),
								cond.buildFullFormula(context.getDestEntityType()),
								FunctionManage.get());
							gfv.getVars().stream().map(p -> p.getFieldProp().getName()).forEach(statusSelectFields::add);
						} catch (Exception ignored) {
						}
					}
				}
				// orderstatus is always selected when a configuration exists, because candidates
				// are matched on the record's current status number.
				statusSelectFields.add("orderstatus");
			}

			java.util.Set<String> allFields = new java.util.LinkedHashSet<>(java.util.Arrays.asList(context.getAllSelectFields()));
			allFields.addAll(statusSelectFields);
			String entityName = context.getDestEntityType().getName();
			DynamicObject[] load = BusinessDataServiceHelper.load(entityName, String.join(",", allFields), new QFilter[]{filter});
			statusLog.setTarids(Arrays.stream(load).map(l -> l.getString("id")).collect(Collectors.toList()));
			// Loaded records are grouped by their match-field values in matchFields order, joined
			// with "|". For example, material pk 100 and lot "A" give "100|A". The key built at
			// 187 from source rows must come out identical for a group to find its targets.
			Map<String, List<DynamicObject>> dataMap = Arrays.stream(load).collect(Collectors.groupingBy(d -> {
				return Arrays.stream(matchFields)
						.map(m -> {
							return Objects.toString(switchValue(context.getDestEntityType(), d, m), "");
						})
						.collect(Collectors.joining("|"));
			}));

			// Returning here skips the save and the success log entirely.
			if (dataMap.isEmpty()) {
				return;
			}

			List<DynamicObject> sortedCfgEntries = new ArrayList<>();
			// completedSeq is the statusseq of the first entry, in ascending order, whose status
			// number is COMPLETED. It stays -1 when none exists, and no quantity is then
			// allocated.
			int completedSeq = -1;
			if (orderStatusCfg != null) {
				DynamicObjectCollection cfgEntriesForBuild = orderStatusCfg.getDynamicObjectCollection("entryentity");
				sortedCfgEntries = new ArrayList<>(cfgEntriesForBuild);
				sortedCfgEntries.sort(Comparator.comparingInt(e -> e.getInt("statusseq")));
				for (DynamicObject cfgEntry : sortedCfgEntries) {
					DynamicObject cfgStatus = cfgEntry.getDynamicObject("orderstatus");
					if (cfgStatus != null && "COMPLETED".equals(cfgStatus.getString("number"))) {
						completedSeq = cfgEntry.getInt("statusseq");
						break;
					}
				}
			}
			final List<DynamicObject> finalSortedCfgEntries = sortedCfgEntries;
			final int finalCompletedSeq = completedSeq;
			MainEntityType destType = context.getDestEntityType();

			while (copy.hasNext()) {
				Row row = copy.next();
				String dataMapKey = Arrays.stream(matchFields)
						.map(m -> Objects.toString(normalizeMatchValue(destType, m, row.get("matchentry_" + m)), ""))
						.collect(Collectors.joining("|"));
				// When the current bill supplied match keys, groups outside that set are ignored.
				if (!currentBillMatchKeys.isEmpty() && !currentBillMatchKeys.contains(dataMapKey)) {
					continue;
				}

				BigDecimal writeQty = row.getBigDecimal("writeentry_orderendqty");
				java.util.Date bizDate = row.getDate("writeentry_actsbmtdate");

				// 获取匹配的目标单据
				List<DynamicObject> dynamicObjects = dataMap.getOrDefault(dataMapKey, new ArrayList<>(1));
				if (!CollectionUtils.isNotEmpty(dynamicObjects) || orderStatusCfg == null || finalCompletedSeq <= 0) {
					continue;
				}

				if (finalCompletedSeq > 0) {
					  // 按照 seq 从大往小遍历，收集状态匹配且配置了 datefield 的单据
					  // 候选单据按 datefield 日期顺排，日期为空的排在最后，依次写入完成数量
					  List<Map.Entry<DynamicObject, String>> candidateList = new ArrayList<>();
					  // Walks sequences from completedSeq down to 1. For each configured entry
					  // that has a date field and a status, it adds every target whose current
					  // status number matches, paired with that entry's date field. With
					  // completedSeq 3, targets in the statuses of seq 3, 2 and 1 are collected in
					  // that order.
					  for (int seq = finalCompletedSeq; seq >= 1; seq--) {
						  int curSeq = seq;
						  DynamicObject matchCfgEntry = finalSortedCfgEntries.stream().filter(e -> e.getInt("statusseq") == curSeq).findFirst().orElse(null);
						  if (matchCfgEntry == null) { continue; }
						  String dateField = matchCfgEntry.getString("datefield");
						  if (dateField == null || dateField.isEmpty()) { continue; }
						  DynamicObject cfgOrderStatus = matchCfgEntry.getDynamicObject("orderstatus");
						  if (cfgOrderStatus == null) { continue; }
						  String cfgStatusNumber = cfgOrderStatus.getString("number");
						  if (cfgStatusNumber == null || cfgStatusNumber.isEmpty()) { continue; }
						  for (DynamicObject d : dynamicObjects) {
							  DynamicObject poolStatus = d.getDynamicObject("orderstatus");
							  if (poolStatus != null && cfgStatusNumber.equals(poolStatus.getString("number"))) {
								  candidateList.add(new AbstractMap.SimpleEntry<>(d, dateField));
							  }
						  }
					  }

					  if (!candidateList.isEmpty()) {
						  // Candidates are sorted ascending by their own date field, and a missing
						  // date maps to Long.MAX_VALUE so it sorts last. The sort is stable, so
						  // equal dates keep the higher-seq-first order from above.
						  candidateList.sort(Comparator.comparing(e -> {
							  java.util.Date d1 = e.getKey().getDate(e.getValue());
							  return d1 != null ? d1 : new java.util.Date(Long.MAX_VALUE);
						  }));
						  writeQty = wirteQtyForCandidates(candidateList, writeQty, bizDate);
					  }
				}

			}

			// 3.2 开始执行动作
			DynamicObjectCollection updateEntry = (DynamicObjectCollection) context.getRuleFieldValue("updateentry");
			// Every update entry is applied to every loaded record. A missing pre-condition counts
			// as passing, and the matching true or false action runs on the record.
			for (DynamicObject entry : updateEntry) {
				RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
				for (DynamicObject activeRow : load) {
					rowModel.setRowContext(activeRow);
					GetFormulaValue preFormulaValue = context.getPreRuleActionMap().getOrDefault(entry.getPkValue(), null);
					boolean pass = preFormulaValue == null || (Boolean) preFormulaValue.getValue(rowModel);
					if (pass) {
						CRBizRuleAction ruleAction = context.getTrueRuleActionMap().getOrDefault(entry.getPkValue(), null);
						if (ruleAction != null) {
							ruleAction.doAction(rowModel, activeRow);
							Map<String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k -> new HashMap<>(2));
							// Each field the action declares is recorded against the record with
							// the rule's localized description.
							ruleAction.getFieldProps().forEach((fieldName, fieldProp) -> stringObjectMap.put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue()));
						}
					} else {
						CRBizRuleAction ruleAction = context.getFalseRuleActionMap().getOrDefault(entry.getPkValue(), null);
						if (ruleAction != null) {
							ruleAction.doAction(rowModel, activeRow);
							Map<String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k -> new HashMap<>(2));
							ruleAction.getFieldProps().forEach((fieldName, fieldProp) -> stringObjectMap.put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue()));
						}
					}
				}
			}

			// 3.3 自定义业务状态：遍历orderStatusCfg，对每行按 seq 顺序检查条件，命中则打标签记录变更原因
			Map<String, Map<String, String>> statusChangeMap = new LinkedHashMap<>();
			// Entries run in ascending statusseq, so when several hit the same record, the
			// highest-seq status is the one left on it. statusChangeMap still keeps every hit,
			// keyed by status name.
			if (orderStatusCfg != null) {
				DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
				List<DynamicObject> sortedEntries = new ArrayList<>(cfgEntries);
				sortedEntries.sort(Comparator.comparingInt(e -> e.getInt("statusseq")));

				for (DynamicObject cfgEntry : sortedEntries) {
					String statusField = cfgEntry.getString("statusfield");
					if (statusField == null || statusField.isEmpty()) continue;
					DynamicObject orderStatus = cfgEntry.getDynamicObject("orderstatus");
					// 解析条件表达式
					String conditionJson = cfgEntry.getString("statusconditiontxt_tag");
					GetFormulaValue conditionFormula = null;
					// If the condition is blank, conditionFormula stays null and the entry falls
					// back to checking its status field; a condition that cannot be parsed skips the entry.
					if (StringUtils.isNotBlank(conditionJson)) {
						try {
							CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
							conditionFormula = new GetFormulaValue(
								(BillEntityType) context.getDestEntityType(),
								condition.buildFullFormula(context.getDestEntityType()),
								FunctionManage.get());
						} catch (Exception ex) {
							log.error("Status condition could not be parsed, entry skipped: " + cfgEntry.getPkValue(), ex);
							continue;
						}
					}

					for (DynamicObject activeRow : load) {
						// 有条件：计算条件表达式，为true才执行
						if (conditionFormula != null) {
							RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
							rowModel.setRowContext(activeRow);
							Object condResult = conditionFormula.getValue(rowModel);
							// Only a Boolean true result sets the status; null or non-Boolean
							// results are treated as no match.
							if (condResult instanceof Boolean && (Boolean) condResult) {
								activeRow.set("orderstatus", orderStatus);
								statusChangeMap.computeIfAbsent(String.valueOf(activeRow.getPkValue()), k -> new LinkedHashMap<>())
										.put(orderStatus != null ? orderStatus.getString("name") : "", ResManager.loadKDString("条件匹配", "CompletedRuleDataProvider_0", "mmc-mps-mservice", new Object[0]));
							}
						} else {
							// 无条件：状态字段有值则设置状态
							Object fieldValue = activeRow.get(statusField);
							// The status is set only when the field holds a non-blank value; the
							// log records it as field=value through safeLogValue.
							if (fieldValue != null && !fieldValue.toString().isEmpty() && StringUtils.isNotBlank(fieldValue)) {
								activeRow.set("orderstatus", orderStatus);
								statusChangeMap.computeIfAbsent(String.valueOf(activeRow.getPkValue()), k -> new LinkedHashMap<>())
										.put(orderStatus != null ? orderStatus.getString("name") : "", statusField + "=" + safeLogValue(fieldValue));
							}
						}
					}
				}
			}

			// 3.4. save
			SaveServiceHelper.update(load);
			// "1" marks success and "0" failure; on failure the error log is saved before the
			// exception is rethrown wrapped.
			statusLog.setExcutestatus("1");
			statusLog.setStatuschange(SerializationUtils.toJsonString(statusChangeMap));
			statusLog.setWritedetail(SerializationUtils.toJsonString(writeEntryDataMap));
			statusLog.setUpdatedetail(SerializationUtils.toJsonString(updateEntryDataMap));
			statusLog.saveSuccessLogs();
		} catch (Exception e) {
			statusLog.setExcutestatus("0");
			statusLog.setErrors(e);
			statusLog.saveErrorLogs();
			throw new RuntimeException(e);
		} finally {
			if (copy != null) {
				copy.close();
			}
			if (gdataSet != null) {
				gdataSet.close();
			}
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}
	/**
	 * Fills candidates in list order, each up to orderqty minus orderendqty, and returns the
	 * quantity left over. For example, with writeQty 30, A (orderqty 50, end 40) takes 10 and
	 * becomes 50. B (orderqty 100, end 0) then takes the remaining 20, and 0 is returned. Each
	 * filled record also gets actsbmtdate set to bizDate.
	 */
	private BigDecimal wirteQtyForCandidates(List<Map.Entry<DynamicObject, String>> candidates, BigDecimal writeQty, java.util.Date bizDate) {
		for (Map.Entry<DynamicObject, String> entry : candidates) {
			// A zero or negative starting quantity writes nothing.
			if (writeQty.compareTo(BigDecimal.ZERO) <= 0) {
				break;
			}
			DynamicObject data = entry.getKey();
			String dateField = entry.getValue();
			// 日期为空的单据不参与填充
			if (dateField == null || dateField.isEmpty() || data.getDate(dateField) == null) {
				continue;
			}
			BigDecimal orderqty = data.getBigDecimal("orderqty");
			BigDecimal orderendqty = data.getBigDecimal("orderendqty");
			BigDecimal canWrite = orderqty.subtract(orderendqty);
			// Records already at or above orderqty are skipped, so their actsbmtdate is left
			// alone.
			if (canWrite.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			Map<String, Object> fieldMap = writeEntryDataMap.computeIfAbsent(data.getPkValue(), k -> new HashMap<>(2));
			data.set("actsbmtdate", bizDate);
			fieldMap.put("actsbmtdate", bizDate);
			if (canWrite.compareTo(writeQty) >= 0) {
				data.set("orderendqty", orderendqty.add(writeQty));
				fieldMap.put("orderendqty", orderendqty.add(writeQty));
				writeQty = BigDecimal.ZERO;
			} else {
				data.set("orderendqty", orderqty);
				fieldMap.put("orderendqty", orderqty);
				writeQty = writeQty.subtract(canWrite);
			}
		}
		return writeQty;
	}
	/**
	 * Converts a source-row match value to the form switchValue gives for loaded records. A
	 * basedata value becomes its id and a date becomes epoch milliseconds, and a null in either
	 * becomes 0. Any other value is returned unchanged, so a null there becomes "" in the key.
	 */
	private Object normalizeMatchValue(MainEntityType type, String field, Object val) {
		if (type != null && type.getProperty(field) instanceof BasedataProp) {
			if (val == null) {
				return 0;
			}
			if (val instanceof DynamicObject) {
				return ((DynamicObject) val).get("id");
			}
			return val;
		}
		if (type != null && type.getProperty(field) instanceof DateProp) {
			if (val == null) {
				return 0;
			}
			if (val instanceof java.util.Date) {
				return ((java.util.Date) val).getTime();
			}
			return val;
		}
		return val;
	}

	/**
	 * Produces a loaded record's key part. A basedata field gives its primary key and a date gives
	 * epoch milliseconds, and a null in either gives 0. Any other field gives its raw value,
	 * except that a null in a field whose name contains ".id" gives 0.
	 */
	private Object switchValue(MainEntityType type, DynamicObject d, String field) {
		if (type.getProperty(field) instanceof BasedataProp) {
			if (Objects.isNull(d.get(field))) {
				return 0;
			} else {
				return d.getDynamicObject(field).getPkValue();
			}
		} else if (type.getProperty(field) instanceof DateProp) {
			if (Objects.isNull(d.get(field))) {
				return 0;
			} else {
				return d.getDate(field).getTime();
			}
		} else {
			if (Objects.isNull(d.get(field))) {
				if (field.contains(".id")) {
					return 0;
				}
			}
			return d.get(field);
		}
	}

	/**
	 * 将字段值转换为适合日志记录的形式：基础资料取名称、编码或主键，其他复杂对象截断为最多100个字符
	 */
	private Object safeLogValue(Object val) {
		if (val == null) return null;
		if (val instanceof DynamicObject) {
			DynamicObject bdObj = (DynamicObject) val;
			Object name = bdObj.get("name");
			if (name != null && StringUtils.isNotBlank(name)) {
				return name;
			}
			Object number = bdObj.get("number");
			if (number != null && StringUtils.isNotBlank(number)) {
				return number;
			}
			return bdObj.getPkValue();
		}
		// Simple values pass through unchanged; anything else is logged by its string form, so a
		// 150-character string becomes its first 100 characters followed by "...".
		if (val instanceof String || val instanceof Number || val instanceof java.util.Date || val instanceof Boolean) {
			return val;
		}
		String str = val.toString();
		return str.length() > 100 ? str.substring(0, 100) + "..." : str;
	}

}
