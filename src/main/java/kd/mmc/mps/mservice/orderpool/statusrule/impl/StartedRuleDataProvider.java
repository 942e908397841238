/*
 * Runs a status rule that writes started quantities back onto target order rows and then
 * recomputes their order status. Source rows come from the rule's data model and are grouped on
 * their match columns. The grouped match values become an OR filter used to load the target rows.
 * Each source row's start quantity is spread across the matching targets whose current status is
 * STARTED or an earlier status, taking the earliest status date first. Configured update actions
 * and status conditions then run on the same loaded objects, which are saved in one call.
 * Everything written, updated or changed is serialized into the status log.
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
import java.util.LinkedHashSet;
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
 * Keeps two per-instance maps that the write-back and update steps fill and the final log step
 * serializes.
 */
public class StartedRuleDataProvider implements IStatusRuleDataProvider {
    private static final Log log= LogFactory.getLog(StartedRuleDataProvider.class);
    /**
     * Key is a target primary key; values map "orderstartqty" and "actualstartdate" to the values
     * written. Only wirteQtyForCandidates adds to it, and its size is compared before and after
     * each source row to tell whether that row wrote anything.
     */
    private Map<Object, Map<String,Object>> writeEntryDataMap = new HashMap<>();
    /**
     * Key is a target primary key; values map each field an update action touched to that action's
     * rule description.
     */
    private Map<Object, Map<String, Object>> updateEntryDataMap = new HashMap<>();

    /**
     * Works in this order: match, load, write back, update actions, status evaluation, save, log.
     * Any exception marks the log as failed, saves the error log and is rethrown wrapped in a
     * RuntimeException.
     */
    @Override
    public void excuteStatusRule(StatusRuleContext context, QFilter srcFilter) {
        StausRuleLog statusLog = context.getStatusLog();
        // The execution time is set before the try, so error logs carry it too.
        statusLog.setExcutetime(new Date(System.currentTimeMillis()));
        DataSet gdataSet = null;
        DataSet copy = null;
        try {
            // srcid is taken from a single Long filter value or from the first element of an array
            // value. Any other value type leaves it unset.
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
            QFilter switchFilter = StatusRuleFetchDataUtils.genSrcEntityQFilter(context.getSrcEntityType(), srcFilter, context.getRuleObj());
            Set<String> currentBillMatchKeys = StatusRuleFetchDataUtils.collectCurrentBillMatchKeys(context.getRuleObj(), srcFilter, context.getDestEntityType());
            DataSet dataSet = StatusRuleFetchDataUtils.getDataSetByModel(context.getRuleObj(), switchFilter);
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            // Source rows with equal values in every match column collapse into one group.
            // StatusRuleReduceGroupFunction merges them using the rule's merge field mapping.
            String[] groupFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).toArray(String[]::new);
            RowMeta rowMeta = dataSet.getRowMeta();
            Map<String, String> mergeFieldMapping = StatusRuleFetchDataUtils.getMergeFieldMapping(context.getRuleObj());
            gdataSet = dataSet.groupBy(groupFields).reduceGroup(new StatusRuleReduceGroupFunction(rowMeta, mergeFieldMapping));
            // gdataSet is read by the select below, so a copy is kept to drive the write-back loop
            // later.
            copy = gdataSet.copy();
            // Starts from the rule's destination filter; the OR of source match values is added to
            // it below.
            QFilter filter = StatusRuleFetchDataUtils.getQFilter(context.getRuleObj(), "desfiltertxt_tag");
            String[] matchEntryFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).toArray(String[]::new);
            context.setMatchEntryFields(matchEntryFields);
            String[] writeEntryFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("writeentry")).toArray(String[]::new);
            context.setWriteEntryFields(writeEntryFields);
            // Everything up to and including the first underscore is stripped, giving the target
            // field name. For example, "matchentry_material" becomes "material" and
            // "matchentry_a_b" becomes "a_b".
            String[] matchFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).map(fieldName -> fieldName.substring(fieldName.indexOf("_") + 1)).toArray(String[]::new);
            context.setMatchFields(matchFields);
            String[] writeFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("writeentry")).map(fieldName -> fieldName.substring(fieldName.indexOf("_") + 1)).toArray(String[]::new);
            context.setWriteFields(writeFields);
            QFilter orFilter = null;
            // Each grouped row yields an AND of field = value terms, and rows are joined by OR.
            // Two rows give (a=1 and b=2) or (a=3 and b=4). The try-with-resources closes the
            // selected DataSet.
            try (DataSet selectDataSet = gdataSet.select(matchEntryFields)) {
                while (selectDataSet.hasNext()) {
                    Row row = selectDataSet.next();
                    String[] selectFieldNames = selectDataSet.getRowMeta().getFieldNames();
                    QFilter tempFilter = null;
                    for (String fieldName : selectFieldNames) {
                        if (tempFilter == null) {
                            // Removing the "matchentry_" prefix turns the source column name into
                            // the target field name.
                            tempFilter = new QFilter(fieldName.replace("matchentry_", ""), "=", row.get(fieldName));
                        } else {
                            tempFilter.and(new QFilter(fieldName.replace("matchentry_", ""), "=", row.get(fieldName)));
                        }
                    }
                    if (orFilter == null) {
                        orFilter = tempFilter;
                    } else {
                        if (tempFilter != null) {
                            orFilter.or(tempFilter);
                        }
                    }
                }
            }
            // With no grouped source rows orFilter stays null, and the method saves the success
            // log with the no-source-row reason and returns before any target is loaded.
            if (orFilter == null) {
                String reasonMsg = ResManager.loadKDString("反写规则未触发:无来源行参与反写", "StartedRuleDataProvider_1", "mmc-mps-mservice");
                statusLog.setExcutestatus("1");
                statusLog.setErrors(reasonMsg);
                log.warn(reasonMsg);
                statusLog.saveSuccessLogs();
                return;
            }
            filter.and(orFilter);
            statusLog.setMatchcondition(filter.toString());
            DynamicObject orderStatusCfg = context.getOrderStatusCfg();
            // A LinkedHashSet removes duplicate field names and keeps the order of the config
            // entries.
            Set<String> statusSelectFields = new LinkedHashSet<>();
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
                    // Fields used by a status condition formula are added so the formula can be
                    // evaluated on the loaded objects. A condition that fails to parse adds no
                    // fields here, and the status step skips its entry.
                    String condJson = cfgEntry.getString("statusconditiontxt_tag");
                    if (StringUtils.isNotBlank(condJson)) {
                        try {
                            CRCondition cond = SerializationUtils.fromJsonString(condJson, CRCondition.class);
                            GetFormulaValue gfv = new GetFormulaValue((BillEntityType) context.getDestEntityType(), cond.buildFullFormula(context.getDestEntityType()), FunctionManage.get());
                            gfv.getVars().stream().map(p -> p.getFieldProp().getName()).forEach(statusSelectFields::add);
                        } catch (Exception ignored) {
                        }
                    }
                }
                // orderstatus is needed later to pick candidates and to set new statuses, but it
                // is added only when a status config exists.
                statusSelectFields.add("orderstatus");
            }
            Set<String> allFields = new LinkedHashSet<>(Arrays.asList(context.getAllSelectFields()));
            allFields.addAll(statusSelectFields);
            String entityName = context.getDestEntityType().getName();
            DynamicObject[] load = BusinessDataServiceHelper.load(entityName, String.join(",", allFields), new QFilter[]{filter});
            statusLog.setTarids(Arrays.stream(load).map(l -> l.getString("id")).collect(Collectors.toList()));
            // The grouping key joins the match field values with "|". Basedata is stored as its
            // primary key, a date as epoch milliseconds, and a null basedata or date as 0. A row
            // with material pk 1001 and an empty date gets the key "1001|0".
            Map<String, List<DynamicObject>> dataMap = Arrays.stream(load).collect(Collectors.groupingBy(
                    d -> Arrays.stream(matchFields)
                            .map(m -> Objects.toString(switchValue(context.getDestEntityType(), d, m), ""))
                            .collect(Collectors.joining("|"))));
            List<DynamicObject> sortedCfgEntries = new ArrayList<>();
            // Stays -1 when no config entry has the status number STARTED. Each source row is then
            // skipped by the check further down.
            int startedSeq = -1;
            findStarted:{
                if (orderStatusCfg != null) {
                    DynamicObjectCollection cfgEntriesForBuild = orderStatusCfg.getDynamicObjectCollection("entryentity");
                    sortedCfgEntries = new ArrayList<>(cfgEntriesForBuild);
                    // The labeled block is exited at the first STARTED entry in ascending
                    // statusseq order, so the lowest such sequence wins.
                    sortedCfgEntries.sort(Comparator.comparingInt(entry -> entry.getInt("statusseq")));
                    for (DynamicObject cfgEntry : sortedCfgEntries) {
                        DynamicObject cfgStatus = cfgEntry.getDynamicObject("orderstatus");
                        if (cfgStatus != null && "STARTED".equals(cfgStatus.getString("number"))) {
                            startedSeq = cfgEntry.getInt("statusseq");
                            break findStarted;
                        }
                    }
                }
            }
            // Effectively final copies so the lambdas below can read them.
            List<DynamicObject> finalSortedCfgEntries = sortedCfgEntries;
            int finalStartedSeq = startedSeq;
            MainEntityType destType = context.getDestEntityType();
            List<String> writeBackSkipReasons = new ArrayList<>();
            while (copy.hasNext()) {
                Row row = copy.next();
                // The source-side key uses normalizeMatchValue so it is formatted like the
                // target-side key built by switchValue. Without this, the two keys would not
                // compare equal.
                String dataMapKey = Arrays.stream(matchFields)
                        .map(m -> Objects.toString(normalizeMatchValue(destType, m, row.get("matchentry_" + m)), ""))
                        .collect(Collectors.joining("|"));
                // An empty set of current-bill keys means no restriction. Otherwise only source
                // rows belonging to the current bill are written back.
                if (!currentBillMatchKeys.isEmpty() && !currentBillMatchKeys.contains(dataMapKey)) {
                    continue;
                }
                BigDecimal startQty = row.getBigDecimal("writeentry_orderstartqty");
                java.util.Date startDate = row.getDate("writeentry_actualstartdate");
                // A source row with no target under the same key is skipped and the reason is
                // recorded.
                List<DynamicObject> dynamicObjects = dataMap.getOrDefault(dataMapKey, new ArrayList<>(1));
                if (CollectionUtils.isEmpty(dynamicObjects)) {
                    String matchKeyDetail = Arrays.stream(matchFields)
                            .map(m -> m + "=" + Objects.toString(normalizeMatchValue(destType, m, row.get("matchentry_" + m)), ""))
                            .collect(Collectors.joining(", "));
                    writeBackSkipReasons.add(ResManager.loadKDString("来源行[匹配字段={0}][匹配Key={1}]未匹配到目标数据", "StartedRuleDataProvider_2", "mmc-mps-mservice", new Object[]{matchKeyDetail, dataMapKey}));
                    continue;
                }
                if (orderStatusCfg == null) {
                    writeBackSkipReasons.add(ResManager.loadKDString("来源行[匹配Key={0}]订单状态配置未配置(orderStatusCfg为空)", "StartedRuleDataProvider_3", "mmc-mps-mservice", new Object[]{dataMapKey}));
                    continue;
                }
                // A STARTED sequence of 0 or below, including the -1 left when none was found,
                // makes every source row skip.
                if (finalStartedSeq <= 0) {
                    writeBackSkipReasons.add(ResManager.loadKDString("来源行[匹配Key={0}]订单状态配置中未找到STARTED状态的状态顺序号", "StartedRuleDataProvider_4", "mmc-mps-mservice", new Object[]{dataMapKey}));
                    continue;
                }
                // Collect target rows whose current status is STARTED or a preceding status, together with that status's date field
                List<Map.Entry<DynamicObject, String>> candidateList = new ArrayList<>();
                // Walks from the STARTED sequence down to 1 and pairs each target whose status
                // number equals that entry's status with that entry's date field. Sequences with
                // no entry, no date field or no status number add nothing.
                for (int seq = finalStartedSeq; seq >= 1; seq--) {
                    int curSeq = seq;
                    DynamicObject matchCfgEntry = finalSortedCfgEntries.stream()
                            .filter(entry -> entry.getInt("statusseq") == curSeq)
                            .findFirst().orElse(null);
                    if (matchCfgEntry == null) continue;
                    String dateField = matchCfgEntry.getString("datefield");
                    if (dateField == null || dateField.isEmpty()) continue;
                    DynamicObject cfgOrderStatus = matchCfgEntry.getDynamicObject("orderstatus");
                    if (cfgOrderStatus == null) continue;
                    String cfgStatusNumber = cfgOrderStatus.getString("number");
                    if (cfgStatusNumber == null || cfgStatusNumber.isEmpty()) continue;
                    for (DynamicObject d : dynamicObjects) {
                        DynamicObject poolStatus = d.getDynamicObject("orderstatus");
                        if (poolStatus != null && cfgStatusNumber.equals(poolStatus.getString("number"))) {
                            candidateList.add(new AbstractMap.SimpleEntry<>(d, dateField));
                        }
                    }
                }
                // The candidate check comes before the quantity check, so a row with neither
                // candidates nor quantity is reported as having no candidates.
                if (candidateList.isEmpty()) {
                    writeBackSkipReasons.add(ResManager.loadKDString("来源行[匹配Key={0}]未在STARTED之前的前置状态(seq<={1})找到可反写的目标数据", "StartedRuleDataProvider_5", "mmc-mps-mservice", new Object[]{dataMapKey, finalStartedSeq}));
                    continue;
                }
                if (startQty == null || startQty.compareTo(BigDecimal.ZERO) <= 0) {
                    writeBackSkipReasons.add(ResManager.loadKDString("来源行[匹配Key={0}]开工数量(orderstartqty)为空或<=0,无需反写", "StartedRuleDataProvider_6", "mmc-mps-mservice", new Object[]{dataMapKey}));
                    continue;
                }
                // Orders candidates by the date in their own status date field, earliest first,
                // with null dates last. List.sort is stable, so equal dates keep the walk order,
                // with higher sequences first.
                candidateList.sort(Comparator.comparing(entry -> {
                    java.util.Date d = entry.getKey().getDate(entry.getValue());
                    return d != null ? d : new java.util.Date(Long.MAX_VALUE);
                }));
                // If the map has the same size after the call, no new target key was added. That
                // is reported as every candidate having no remaining quantity.
                int beforeWriteCount = writeEntryDataMap.size();
                BigDecimal beforeStartQty = startQty;
                startQty = wirteQtyForCandidates(candidateList, startQty, startDate);
                if (writeEntryDataMap.size() == beforeWriteCount) {
                    writeBackSkipReasons.add(ResManager.loadKDString("来源行[匹配Key={0}]全部{1}条候选目标行可反写数量(orderqty-orderstartqty)均<=0,未反写(待反写开工数量={2})", "StartedRuleDataProvider_7", "mmc-mps-mservice", new Object[]{dataMapKey, candidateList.size(), beforeStartQty.toPlainString()}));
                }
            }
            // Runs every update entry against every loaded target. The entry's pre-condition
            // formula picks the true action or the false action, and a missing pre-condition
            // counts as true.
            DynamicObjectCollection updateEntry = (DynamicObjectCollection) context.getRuleFieldValue("updateentry");
            for (DynamicObject entry : updateEntry) {
                RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
                for (DynamicObject activeRow : load) {
                    rowModel.setRowContext(activeRow);
                    GetFormulaValue preFormulaValue = context.getPreRuleActionMap().getOrDefault(entry.getPkValue(), null);
                    boolean pass = preFormulaValue == null || (boolean) preFormulaValue.getValue(rowModel);
                    if (pass) {
                        CRBizRuleAction ruleAction = context.getTrueRuleActionMap().getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null) {
                            ruleAction.doAction(rowModel, activeRow);
                            // Records which fields the action set on this target, each mapped to
                            // the action's rule description, for the update detail log.
                            Map<String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k -> new HashMap(2));
                            ruleAction.getFieldProps().forEach((fieldName,fieldProp)->{
                                stringObjectMap.put(fieldName,ruleAction.getBizRule().getDescription().getLocaleValue());
                            });
                        }
                    } else {
                        // When the pre-condition is false, the false-branch action runs instead. A
                        // missing action leaves the row untouched.
                        CRBizRuleAction ruleAction = context.getFalseRuleActionMap().getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null) {
                            ruleAction.doAction(rowModel, activeRow);
                            Map<String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k -> new HashMap(2));
                            ruleAction.getFieldProps().forEach((fieldName,fieldProp)->{
                                stringObjectMap.put(fieldName,ruleAction.getBizRule().getDescription().getLocaleValue());
                            });
                        }
                    }
                }
            }
            // Key is a target primary key as a string; values map each status name assigned to the
            // reason it was assigned.
            Map<String, Map<String, String>> statusChangeMap = new LinkedHashMap<>();
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
                List<DynamicObject> sortedEntries = new ArrayList<>(cfgEntries);
                // Entries run in ascending statusseq and each match overwrites orderstatus, so the
                // highest matching sequence decides the final status. If entries 1 and 3 both
                // match a row, it ends with status 3, and both are recorded in the change map.
                sortedEntries.sort(Comparator.comparingInt(entry -> entry.getInt("statusseq")));
                for (DynamicObject cfgEntry : sortedEntries) {
                    String statusField = cfgEntry.getString("statusfield");
                    // Entries without a status field are skipped entirely, even when they have a
                    // condition.
                    if (statusField == null || statusField.isEmpty()) {
                        continue;
                    }
                    DynamicObject orderStatus = cfgEntry.getDynamicObject("orderstatus");
                    String conditionJson = cfgEntry.getString("statusconditiontxt_tag");
                    GetFormulaValue conditionFormula = null;
                    // A condition formula, when present, replaces the status field check. If it
                    // fails to parse, the error is logged and the entry is skipped.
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
                        if (conditionFormula != null) {
                            RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
                            rowModel.setRowContext(activeRow);
                            Object condResult = conditionFormula.getValue(rowModel);
                            // Only a Boolean true result changes the status; any other result type
                            // leaves the row unchanged.
                            if (condResult instanceof Boolean && (Boolean) condResult) {
                                activeRow.set("orderstatus", orderStatus);
                                statusChangeMap.computeIfAbsent(String.valueOf(activeRow.getPkValue()), k -> new LinkedHashMap<>())
                                        .put(orderStatus != null ? orderStatus.getString("name") : "",
                                                ResManager.loadKDString("条件匹配", "StartedRuleDataProvider_0", "mmc-mps-mservice"));
                            }
                        } else {
                            Object fieldValue = activeRow.get(statusField);
                            // The status field counts as filled only when its text is neither
                            // empty nor blank. The value is logged through safeLogValue to keep
                            // the log readable.
                            if (fieldValue != null && !fieldValue.toString().isEmpty()) {
                                if (StringUtils.isNotBlank(fieldValue)) {
                                    activeRow.set("orderstatus", orderStatus);
                                    statusChangeMap.computeIfAbsent(String.valueOf(activeRow.getPkValue()), k -> new LinkedHashMap<>())
                                            .put(orderStatus != null ? orderStatus.getString("name") : "",
                                                    statusField + "=" + safeLogValue(fieldValue));
                                }
                            }
                        }
                    }
                }
            }
            // One save persists the written quantities and dates, the update actions and the
            // status changes on every loaded target.
            SaveServiceHelper.update(load);
            // "1" marks success here and "0" marks failure in the catch.
            statusLog.setExcutestatus("1");
            statusLog.setStatuschange(SerializationUtils.toJsonString(statusChangeMap));
            statusLog.setWritedetail(SerializationUtils.toJsonString(writeEntryDataMap));
            statusLog.setUpdatedetail(SerializationUtils.toJsonString(updateEntryDataMap));
            // When nothing was written back, the log still records success but also gets the skip
            // reasons, one per line. If no source row reached the checks, a generic message is
            // used instead.
            if (writeEntryDataMap.isEmpty()) {
                String reasonMsg = writeBackSkipReasons.isEmpty()
                        ? ResManager.loadKDString("反写规则未触发:无来源行参与反写", "StartedRuleDataProvider_1", "mmc-mps-mservice")
                        : ResManager.loadKDString("反写规则未触发:{0}", "StartedRuleDataProvider_8", "mmc-mps-mservice", String.join("\n", writeBackSkipReasons));
                statusLog.setErrors(reasonMsg);
                log.warn(reasonMsg);
            }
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
        }
    }

    /**
     * Fills candidates in order until the start quantity is used up and returns what is left. For
     * example, with 50 to start, candidate A (orderqty 30, started 10) takes 20 and ends at 30.
     * Candidate B (orderqty 100, started 0) then takes the remaining 30. The result is 0.
     */
    private BigDecimal wirteQtyForCandidates(List<Map.Entry<DynamicObject, String>> candidates, BigDecimal startQty, java.util.Date startDate) {
        for (Map.Entry<DynamicObject, String> entry : candidates) {
            // Stops as soon as the start quantity is used up, leaving later candidates unchanged.
            if (startQty.compareTo(BigDecimal.ZERO) <= 0) break;
            DynamicObject data = entry.getKey();
            String dateField = entry.getValue();
            // A candidate whose status date field is empty on the row gets nothing. Because of the
            // sort, these are the candidates at the end of the list.
            if (dateField == null || dateField.isEmpty() || data.getDate(dateField) == null) continue;
            BigDecimal orderqty = data.getBigDecimal("orderqty");
            BigDecimal orderstartqty = data.getBigDecimal("orderstartqty");
            BigDecimal canWrite = orderqty.subtract(orderstartqty);
            // Rows already started up to their order quantity are passed over. Their map entry is
            // not created, so the size check in the caller still sees no write.
            if (canWrite.compareTo(BigDecimal.ZERO) <= 0) continue;
            Map<String, Object> fieldMap = writeEntryDataMap.computeIfAbsent(data.getPkValue(), k -> new HashMap(2));
            // If this row can absorb all that remains, everything is added here. Otherwise the row
            // is capped at orderqty and the difference is carried over to the next candidate.
            if (canWrite.compareTo(startQty) >= 0) {
                data.set("orderstartqty", orderstartqty.add(startQty));
                fieldMap.put("orderstartqty", orderstartqty.add(startQty));
                startQty = BigDecimal.ZERO;
            } else {
                data.set("orderstartqty", orderqty);
                fieldMap.put("orderstartqty", orderqty);
                startQty = startQty.subtract(canWrite);
            }
            // An actual start date already on the row is kept. The source date is written only
            // when the row has a positive started quantity and no start date yet.
            if (data.getBigDecimal("orderstartqty").compareTo(BigDecimal.ZERO) > 0
                    && data.getDate("actualstartdate") == null) {
                data.set("actualstartdate", startDate);
                fieldMap.put("actualstartdate", startDate);
            }
        }
        return startQty;
    }

    /**
     * Turns a grouped source value into the same form switchValue produces for targets. A basedata
     * object becomes its "id", while a value that is already an id is kept. A date becomes epoch
     * milliseconds, and a null basedata or date becomes 0. For any other field, or when no entity
     * type is given, the value passes through unchanged.
     */
    private Object normalizeMatchValue(MainEntityType type, String field, Object val) {
        if (type != null && type.getProperty(field) instanceof BasedataProp) {
            if (val == null) return 0;
            if (val instanceof DynamicObject) return ((DynamicObject) val).get("id");
            return val;
        }
        if (type != null && type.getProperty(field) instanceof DateProp) {
            if (val == null) return 0;
            if (val instanceof java.util.Date) return ((java.util.Date) val).getTime();
            return val;
        }
        return val;
    }

    /**
     * Builds one part of a target's grouping key. A basedata field gives its primary key and a
     * date gives epoch milliseconds, with null giving 0 in both cases. A null value on a field
     * path containing ".id" also gives 0, so it lines up with a null source value.
     */
    private Object switchValue(MainEntityType type, DynamicObject d, String field) {
        if (type.getProperty(field) instanceof BasedataProp) {
            if (Objects.isNull(d.get(field))) return 0;
            return d.getDynamicObject(field).getPkValue();
        }
        if (type.getProperty(field) instanceof DateProp) {
            if (Objects.isNull(d.get(field))) return 0;
            return d.getDate(field).getTime();
        }
        if (Objects.isNull(d.get(field)) && field.contains(".id")) {
            return 0;
        }
        return d.get(field);
    }

    /**
     * Makes a status field value readable for the change log. Basedata gives its name, else its
     * number, else its primary key. Strings, numbers, dates and booleans pass through. Anything
     * else is converted to text and cut to 100 characters plus "...".
     */
    private Object safeLogValue(Object val) {
        if (val == null) return null;
        if (val instanceof DynamicObject) {
            DynamicObject bdObj = (DynamicObject) val;
            Object name = bdObj.get("name");
            if (name != null && StringUtils.isNotBlank(name)) return name;
            Object number = bdObj.get("number");
            if (number != null && StringUtils.isNotBlank(number)) return number;
            return bdObj.getPkValue();
        }
        if (val instanceof String || val instanceof Number || val instanceof java.util.Date || val instanceof Boolean) {
            return val;
        }
        String str = val.toString();
        return str.length() > 100 ? str.substring(0, 100) + "..." : str;
    }
}
