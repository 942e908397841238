/*
 * Runs an unshipped-status rule on destination pool records. It fetches source rows through the
 * rule model, merges them by their match fields, and loads the destination records that match any
 * merged row exactly. For each source row it then subtracts the unwritten outbound quantity from
 * records whose current status sits at or before the SHIPPED step, latest date first. Configured
 * update actions run next, then each record's orderstatus is reassigned from the status
 * configuration, and all records are saved in one call. The two instance maps collect per-record
 * write and update details, which are serialized into the run log.
 */
package kd.mmc.mps.mservice.orderpool.statusrule.impl;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * Holds state between calls: writeEntryDataMap and updateEntryDataMap are filled during
 * excuteStatusRule and by unWirteQtyForCandidates, and nothing here clears them.
 */
public class UnShippedRuleDataProvider implements IStatusRuleDataProvider {

    private static final Log log = LogFactory.getLog(UnShippedRuleDataProvider.class);
	//回写字段数据，按目标单主键
	private Map<Object,Map<String,Object>> writeEntryDataMap=new HashMap<>();
	//更新规则字段数据，按目标单主键
	private Map<Object,Map<String,Object>> updateEntryDataMap=new HashMap<>();

	/**
	 * Steps must stay in this order: quantities are deducted before the update actions run, the
	 * update actions run before status assignment, and all of them change the same loaded objects,
	 * which are saved once at the end.
	 */
	@Override
	public void excuteStatusRule(StatusRuleContext context, QFilter srcFilter) {
		StausRuleLog statusLog = context.getStatusLog();
		statusLog.setExcutetime(new java.sql.Date(System.currentTimeMillis()));
		DataSet dataSet = null;
		DataSet copy = null;
		try {
			// The log's source id comes from the filter value when it is a Long, or from the first
			// element when it is an array whose first element is a Long; otherwise it is left
			// unset.
			if (srcFilter != null) {
				Object val = srcFilter.getValue();
				if (val instanceof Long) {
					statusLog.setSrcid((Long) val);
				} else if (val instanceof Object[]) {
					Object[] arr = (Object[]) val;
					if (arr.length > 0 && (arr[0] instanceof Long)) {
						statusLog.setSrcid((Long) arr[0]);
					}
				}
			}
			dataSet = StatusRuleFetchDataUtils.getDataSetByModel(context.getRuleObj(), srcFilter);
			String[] fieldNames = dataSet.getRowMeta().getFieldNames();
			// Every column whose name contains matchentry becomes a group key, so source rows with
			// equal match values merge into one row, and StatusRuleReduceGroupFunction combines
			// their other columns according to mergeFieldMapping.
			String[] groupFields = Arrays.stream(fieldNames).filter(s -> s.contains("matchentry")).toArray(String[]::new);
			RowMeta rowMeta = dataSet.getRowMeta();
			Map<String, String> mergeFieldMapping = StatusRuleFetchDataUtils.getMergeFieldMapping(context.getRuleObj());
			dataSet = dataSet.groupBy(groupFields).reduceGroup(new StatusRuleReduceGroupFunction(rowMeta, mergeFieldMapping));
			// The copy keeps a second pass over the merged rows available for the quantity loop
			// after the select below has iterated them.
			copy = dataSet.copy();
			QFilter filter = StatusRuleFetchDataUtils.getQFilter(context.getRuleObj(), "desfiltertxt_tag");
			String[] matchEntryFields = Arrays.stream(fieldNames).filter(s -> s.contains("matchentry")).toArray(String[]::new);
			context.setMatchEntryFields(matchEntryFields);
			String[] writeEntryFields = Arrays.stream(fieldNames).filter(s -> s.contains("writeentry")).toArray(String[]::new);
			context.setWriteEntryFields(writeEntryFields);
			// Only the text up to and including the first underscore is removed, so
			// matchentry_material becomes material, and any later underscores stay.
			String[] matchFields = Arrays.stream(fieldNames).filter(s -> s.contains("matchentry")).map(s -> s.substring(s.indexOf("_") + 1)).toArray(String[]::new);
			context.setMatchFields(matchFields);
			String[] writeFields = Arrays.stream(fieldNames).filter(s -> s.contains("writeentry")).map(s -> s.substring(s.indexOf("_") + 1)).toArray(String[]::new);
			context.setWriteFields(writeFields);
			QFilter orFilter = null;
			// Each merged row becomes an AND of equalities on its match fields, and the rows are
			// ORed together; rows (A,1) and (B,2) give (f1=A and f2=1) or (f1=B and f2=2). With no
			// rows, orFilter stays null, and the method returns before any target is loaded.
			try (DataSet selectDataSet = dataSet.select(matchEntryFields)) {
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
			if (orFilter == null) {
				return;
			}
			filter.and(orFilter);
			statusLog.setMatchcondition(filter.toString());
			
			DynamicObject orderStatusCfg = context.getOrderStatusCfg();
			// Adds the status fields, date fields and every field that a status condition formula
			// reads, so the load below returns all values needed later; orderstatus is added only
			// when a configuration exists.
			java.util.Set<String> statusSelectFields = new java.util.LinkedHashSet<>();
			if (orderStatusCfg != null) {
				DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
				for (DynamicObject cfgEntry : cfgEntries) {
					String sf = cfgEntry.getString("statusfield");
					if (sf != null && !sf.isEmpty()) {
						statusSelectFields.add(sf);
					}
					String df = cfgEntry.getString("datefield");
					if (df != null && !df.isEmpty()) {
						statusSelectFields.add(df);
					}
					String condJson = cfgEntry.getString("statusconditiontxt_tag");
					if (StringUtils.isNotBlank(condJson)) {
						try {
							CRCondition cond = SerializationUtils.fromJsonString(condJson, CRCondition.class);
							GetFormulaValue gfv = new GetFormulaValue((BillEntityType) context.getDestEntityType(), cond.buildFullFormula(context.getDestEntityType()), FunctionManage.get());
							// A condition that fails to parse adds no fields, and the status loop
							// later skips that entry.
							gfv.getVars().stream().map(p -> p.getFieldProp().getName()).forEach(statusSelectFields::add);
						} catch (Exception ignore) {
							//条件解析失败时不追加查询字段
						}
					}
				}
				statusSelectFields.add("orderstatus");
			}
			java.util.Set<String> allFields = new java.util.LinkedHashSet<>(java.util.Arrays.asList(context.getAllSelectFields()));
			allFields.addAll(statusSelectFields);
			String entityName = context.getDestEntityType().getName();
			DynamicObject[] load = BusinessDataServiceHelper.load(entityName, String.join(",", allFields), new QFilter[]{filter});
			statusLog.setTarids(Arrays.stream(load).map(l -> l.getString("id")).collect(Collectors.toList()));
			// Groups the loaded records by their match values joined with a pipe; switchValue
			// turns basedata into primary keys, dates into epoch milliseconds and nulls into 0, so
			// this key can equal the one built from the source rows.
			Map<String, java.util.List<DynamicObject>> dataMap = Arrays.stream(load).collect(Collectors.groupingBy(d -> Arrays.stream(matchFields).map(m -> Objects.toString(switchValue(context.getDestEntityType(), d, m), "")).collect(Collectors.joining("|"))));
			// When nothing matches, the method returns before saving anything and before the
			// success log is written.
			if (dataMap.isEmpty()) {
				return;
			}
			List<DynamicObject> sortedCfgEntries = new ArrayList<>();
			// Stays -1 when no configuration entry has status number SHIPPED, which turns off the
			// quantity deduction below because it requires a value above zero.
			int shippedSeq = -1;
			if (orderStatusCfg != null) {
				DynamicObjectCollection cfgEntriesForBuild = orderStatusCfg.getDynamicObjectCollection("entryentity");
				sortedCfgEntries = new ArrayList<>(cfgEntriesForBuild);
				sortedCfgEntries.sort(Comparator.comparingInt(e -> e.getInt("statusseq")));
				for (DynamicObject cfgEntry : sortedCfgEntries) {
					DynamicObject cfgStatus = cfgEntry.getDynamicObject("orderstatus");
					if (cfgStatus != null && "SHIPPED".equals(cfgStatus.getString("number"))) {
						shippedSeq = cfgEntry.getInt("statusseq");
						break;
					}
				}
			}
			List<DynamicObject> finalSortedCfgEntries = sortedCfgEntries;
			final int finalShippedSeq = shippedSeq;
			final MainEntityType destType = context.getDestEntityType();
			BigDecimal unWriteQty;
			while (copy.hasNext()) {
				Row row = copy.next();
				// This key has to be built exactly like the key at the load-grouping step;
				// normalizeMatchValue converts the source values the same way switchValue converts
				// the record values.
				String dataMapKey = Arrays.stream(matchFields).map(m -> Objects.toString(normalizeMatchValue(destType, m, row.get("matchentry_" + m)), "")).collect(Collectors.joining("|"));
				// Reset for each source row: any quantity still left after the candidates are used
				// up is not carried over to the next row.
				unWriteQty = row.getBigDecimal("writeentry_orderoutqty");
				List<DynamicObject> dynamicObjects = dataMap.getOrDefault(dataMapKey, new ArrayList<>(1));
				if (CollectionUtils.isNotEmpty(dynamicObjects)) {
					if (orderStatusCfg != null && finalShippedSeq > 0) {
						List<java.util.Map.Entry<DynamicObject, String>> candidateList = new ArrayList<>();
						// Walks the sequences from SHIPPED down to 1. Sequences with no entry, no
						// date field or no status number are skipped. Each record whose current
						// status equals that step's status becomes a candidate, together with that
						// step's date field.
						for (int seq = finalShippedSeq; seq >= 1; seq--) {
							int curSeq = seq;
							DynamicObject matchCfgEntry = finalSortedCfgEntries.stream().filter(e -> e.getInt("statusseq") == curSeq).findFirst().orElse(null);
							if (matchCfgEntry == null) {
								continue;
							}
							String dateField = matchCfgEntry.getString("datefield");
							if (dateField == null || dateField.isEmpty()) {
								continue;
							}
							DynamicObject cfgOrderStatus = matchCfgEntry.getDynamicObject("orderstatus");
							if (cfgOrderStatus == null) {
								continue;
							}
							String cfgStatusNumber = cfgOrderStatus.getString("number");
							if (cfgStatusNumber == null || cfgStatusNumber.isEmpty()) {
								continue;
							}
							for (DynamicObject d : dynamicObjects) {
								DynamicObject poolStatus = d.getDynamicObject("orderstatus");
								if (poolStatus != null && cfgStatusNumber.equals(poolStatus.getString("number"))) {
									candidateList.add(new AbstractMap.SimpleEntry<>(d, dateField));
								}
							}
						}
						if (!candidateList.isEmpty()) {
							// Sorts by each candidate's own date field, newest first, with null
							// dates last; dates of March 5, March 1 and null give that same order.
							candidateList.sort((a, b) -> {
								java.util.Date da = a.getKey().getDate(a.getValue());
								java.util.Date db = b.getKey().getDate(b.getValue());
								if (da == null && db == null) {
									return 0;
								}
								if (da == null) {
									return 1;
								}
								if (db == null) {
                                    return -1;
                                }
                                return db.compareTo(da);
                            });
							unWriteQty = unWirteQtyForCandidates(candidateList, unWriteQty);
						}
					}
				}
			}
			// Each update entry decides per record: with no pre-condition, or one that evaluates
			// true, the true action runs; otherwise the false action runs. Each changed field is
			// logged with the rule's description.
			DynamicObjectCollection updateEntry = (DynamicObjectCollection) context.getRuleFieldValue("updateentry");
			for (DynamicObject entry : updateEntry) {
				RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
				for (DynamicObject activeRow : load) {
					rowModel.setRowContext(activeRow);
					GetFormulaValue preFormulaValue = context.getPreRuleActionMap().getOrDefault(entry.getPkValue(), null);
					// The pre-condition result is cast directly, so it must evaluate to a Boolean.
					boolean pass = preFormulaValue == null || (Boolean)preFormulaValue.getValue(rowModel);
					if (pass) {
						CRBizRuleAction ruleAction = context.getTrueRuleActionMap().getOrDefault(entry.getPkValue(), null);
						if (ruleAction != null) {
							ruleAction.doAction(rowModel, activeRow);
							Map<String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k -> new HashMap<String, Object>(2));
							ruleAction.getFieldProps().forEach((fieldName, fieldProp) -> stringObjectMap.put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue()));
						}
					} else {
						CRBizRuleAction ruleAction = context.getFalseRuleActionMap().getOrDefault(entry.getPkValue(), null);
						if (ruleAction != null) {
							ruleAction.doAction(rowModel, activeRow);
							Map<String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k -> new HashMap<String, Object>(2));
							ruleAction.getFieldProps().forEach((fieldName, fieldProp) -> stringObjectMap.put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue()));
						}
					}
				}
			}

			// Entries run in ascending statusseq, and each match overwrites orderstatus, so the
			// highest matching step decides the final status. statusChangeMap still records every
			// matching step per record, keyed by status name.
			Map<String, Map<String, String>> statusChangeMap = new LinkedHashMap<>();
			if (orderStatusCfg != null) {
				DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
				List<DynamicObject> sortedEntries = new ArrayList<>(cfgEntries);
				sortedEntries.sort(Comparator.comparingInt(e -> e.getInt("statusseq")));
				for (DynamicObject cfgEntry : sortedEntries) {
					String statusField = cfgEntry.getString("statusfield");
					if (statusField == null || statusField.isEmpty()) {
						continue;
					}
					DynamicObject orderStatus = cfgEntry.getDynamicObject("orderstatus");
					String conditionJson = cfgEntry.getString("statusconditiontxt_tag");
					GetFormulaValue conditionFormula = null;
					// When a condition parses, it alone decides the match; the status field is
					// checked only when there is no condition. A condition that fails to parse is
					// logged and its entry skipped.
					if (StringUtils.isNotBlank(conditionJson)) {
						try {
							CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
							conditionFormula = new GetFormulaValue((BillEntityType) context.getDestEntityType(), condition.buildFullFormula(context.getDestEntityType()), FunctionManage.get());
						} catch (Exception e) {
							log.error("Status condition could not be parsed, entry skipped: " + cfgEntry.getPkValue(), e);
							continue;
						}
					}
					for (DynamicObject activeRow : load) {
						if (conditionFormula != null) {
							RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
							rowModel.setRowContext(activeRow);
							Object condResult = conditionFormula.getValue(rowModel);
							// Only a true Boolean counts as a match; null or any other result
							// leaves the record unchanged.
							if (condResult instanceof Boolean && (Boolean) condResult) {
								activeRow.set("orderstatus", orderStatus);
								statusChangeMap.computeIfAbsent(String.valueOf(activeRow.getPkValue()), k -> new LinkedHashMap<>()).put(orderStatus != null ? orderStatus.getString("name") : "", ResManager.loadKDString("条件匹配", "UnShippedRuleDataProvider_0", "mmc-mps-mservice"));
							}
						} else {
							Object fieldValue = activeRow.get(statusField);
							// The status field counts as set when its value is present and its
							// text is neither empty nor blank.
							if (fieldValue != null && !fieldValue.toString().isEmpty() && StringUtils.isNotBlank(fieldValue)) {
								activeRow.set("orderstatus", orderStatus);
                                statusChangeMap.computeIfAbsent(String.valueOf(activeRow.getPkValue()), k -> new LinkedHashMap<>())
                                        .put(orderStatus != null ? orderStatus.getString("name") : "",
                                                statusField + "=" + safeLogValue(fieldValue));
							}
						}
					}
				}
			}
			// One save writes the deducted quantities, the rule-action changes and the new
			// statuses together.
			SaveServiceHelper.update(load);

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
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	/**
	 * Uses up the candidates in order until the remaining quantity reaches zero, skipping records
	 * whose orderoutqty is not positive. With 10 to deduct and candidates holding 4 and 8, the
	 * first drops to 0 leaving 6, then the second drops to 2 and 0 is returned. Each new value is
	 * stored on the record and in writeEntryDataMap.
	 */
	private BigDecimal unWirteQtyForCandidates(List<java.util.Map.Entry<DynamicObject, String>> candidates, BigDecimal unWriteQty) {
		for (java.util.Map.Entry<DynamicObject, String> entry : candidates) {
			// A zero or negative starting quantity changes nothing and is returned as is.
			if (unWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
				break;
			}
			DynamicObject data = entry.getKey();
			BigDecimal orderoutqty = data.getBigDecimal("orderoutqty");
			if (orderoutqty.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			Map<String, Object> fieldMap = writeEntryDataMap.computeIfAbsent(data.getPkValue(), k -> new HashMap<>(2));
			if (orderoutqty.compareTo(unWriteQty) >= 0) {
				data.set("orderoutqty", orderoutqty.subtract(unWriteQty));
				fieldMap.put("orderoutqty", orderoutqty.subtract(unWriteQty));
				unWriteQty = BigDecimal.ZERO;
			} else {
				data.set("orderoutqty", BigDecimal.ZERO);
				fieldMap.put("orderoutqty", BigDecimal.ZERO);
				unWriteQty = unWriteQty.subtract(orderoutqty);
			}
		}
		return unWriteQty;
	}


	/**
	 * Brings a source match value into the same form as switchValue gives for destination records:
	 * basedata becomes its id, a date becomes epoch milliseconds, and null becomes 0 for those two
	 * property kinds. Other values pass through unchanged.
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
	 * Reads a destination field in the form used for the match key: basedata gives its primary
	 * key, a date gives epoch milliseconds, and null gives 0 for both.
	 */
	private Object switchValue(MainEntityType type, DynamicObject d, String field) {
		if (type.getProperty(field) instanceof BasedataProp) {
			if (Objects.isNull(d.get(field))) {
				return 0;
			}
			return d.getDynamicObject(field).getPkValue();
		}
		if (type.getProperty(field) instanceof DateProp) {
			if (Objects.isNull(d.get(field))) {
				return 0;
			}
			return d.getDate(field).getTime();
		}
		// A null value on a field path containing .id also becomes 0, so it gives the same key
		// text as a null basedata value.
		if (Objects.isNull(d.get(field)) && field.contains(".id")) {
			return 0;
		}
		return d.get(field);
	}

	/**
	 * Turns a status field value into a short log value: basedata gives its name, else its number,
	 * else its primary key; plain scalar types pass through; anything else becomes its text cut to
	 * 100 characters plus an ellipsis.
	 */
	private Object safeLogValue(Object val) {
		if (val == null) {
			return null;
		}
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
		if (val instanceof String || val instanceof Number || val instanceof java.util.Date || val instanceof Boolean) {
			return val;
		}
		String str = val.toString();
		if (str.length() > 100) {
			return str.substring(0, 100) + "...";
		}
		return str;
	}
}
