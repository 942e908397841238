/*
 * Runs a status rule that copies shipped quantities and ship dates from grouped source rows onto
 * matching target order records, applies the configured update actions, works out each target's
 * order status and writes an execution log. excuteStatusRule builds and groups the source dataset
 * by its matchentry columns. It turns each group into an AND filter and joins them with OR to
 * query the targets, and it also loads the fields the status configuration needs. Source groups
 * and targets are paired through a key made by joining match values with "|", so
 * normalizeMatchValue and switchValue must turn the same record into the same text.
 * wirteQtyForCandidates hands out quantity and records what it wrote in writeEntryDataMap, rule
 * actions record into updateEntryDataMap, and both maps are serialized into the log after the
 * single save.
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
 * 订单内已发货更新主策略
 * */


public class ShippedRuleDataProvider implements IStatusRuleDataProvider {
    private static final Log log = LogFactory.getLog(ShippedRuleDataProvider.class );
    /**
     * Maps a target primary key to the fields the quantity allocation wrote (actshipdate,
     * orderoutqty) and their new values, and is serialized as the log's write detail. Nothing in
     * this class clears it, so entries build up across calls on the same instance.
     */
    private Map<Object, Map<String, Object>> writeEntryDataMap = new HashMap<>();
    /**
     * Maps a target primary key to each field an update-rule action touched, with the rule's
     * localized description as the value instead of the written value. Like writeEntryDataMap,
     * nothing here clears it.
     */
    private Map<Object, Map<String, Object>> updateEntryDataMap = new HashMap<>();

    /**
     * All work runs inside one try block: any exception sets the log status to "0", saves error
     * logs and is rethrown wrapped in RuntimeException. On success every loaded target is saved in
     * one update before the success log is written.
     */
    @Override
    public void excuteStatusRule(StatusRuleContext context,  QFilter srcFilter ) {
        StausRuleLog statusLog = context.getStatusLog();
        // The time is stamped before anything can fail, so error logs also carry it.
        statusLog.setExcutetime(new Date(System.currentTimeMillis()));
        DataSet dataSet = null;
        DataSet gdataSet = null;
        DataSet copy = null;

        try {
            // 获取 srcid 存到log 表
            if (srcFilter != null) {
                // Only a single Long value, or the first element of an Object[] as built by an IN
                // filter, is logged as srcid. For example IN (101, 102) logs 101, and any other
                // value type leaves srcid unset.
                Object val = srcFilter.getValue();
                if (val instanceof Long) {
                    statusLog.setSrcid((Long) val);
                } else if (val instanceof Object[]) {
                    // QFilter  in 语法
                    Object[] arr = (Object[]) val;
                    if (arr.length > 0 && arr[0] instanceof Long) {
                        statusLog.setSrcid((Long) arr[0]);
                    }
                }
            }
            // step1 获取源单的DataSet
            QFilter switchFilter = StatusRuleFetchDataUtils.genSrcEntityQFilter(context.getSrcEntityType(), srcFilter
                    , context.getRuleObj());
            // 当前写入策略命中的目标单身行 key
            Set<String> currentBillMatchKeys = StatusRuleFetchDataUtils.collectCurrentBillMatchKeys(
                    context.getRuleObj(), srcFilter, context.getDestEntityType());
            // Source rows for the rule model are fetched with the filter derived from srcFilter
            // and the rule object.
            dataSet = StatusRuleFetchDataUtils.getDataSetByModel(context.getRuleObj(), switchFilter);
            // step2 按 matchentry 字段分组
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            // Every column whose name contains "matchentry" becomes a group key, so each distinct
            // combination of match values forms one group.
            String[] groupFields = Arrays.stream(fieldNames).filter(field -> field.contains( "matchentry")).toArray(
                    String[]::new);
            RowMeta rowMeta = dataSet.getRowMeta();
            //合并策略字段映射
            Map<String, String> mergeFieldMapping = StatusRuleFetchDataUtils.getMergeFieldMapping(context.getRuleObj());
            // The original row metadata and the merge-field mapping are handed to the reduce
            // function, which combines each group's rows.
            gdataSet = dataSet.groupBy(groupFields).reduceGroup(new StatusRuleReduceGroupFunction(rowMeta,
                    mergeFieldMapping));
            // A second handle on the grouped rows: the select below is read to its end to build
            // the target filter, and this copy is walked on its own later for allocation.
            copy = gdataSet.copy();
            // step3 获取目标单据的QFilter
            QFilter filter = StatusRuleFetchDataUtils.getQFilter(context.getRuleObj(), "desfiltertxt_tag");
            // step 4 选择字段
            String[] matchEntryFields = Arrays.stream(fieldNames).filter(field -> field.contains("matchentry")).toArray(String[]::new);
            // The matchentry and writeentry column lists, with and without their prefix, are
            // stored on the context for use outside this method.
            context.setMatchEntryFields(matchEntryFields);
            String[] writeEntryFields = Arrays.stream(fieldNames).filter(field -> field.contains("writeentry")).toArray(String[]::new);
            context.setWriteEntryFields(writeEntryFields);
            // Drops everything up to the first underscore, so "matchentry_f1" becomes "f1". The
            // order follows matchEntryFields, so the two arrays line up index by index, and the
            // join keys below depend on that order.
            String[] matchFields = Arrays.stream(fieldNames).filter(field -> field.contains("matchentry")).map(
                    field -> field.substring(field.indexOf("_") + 1)).toArray(String[]::new);
            context.setMatchFields(matchFields);
            // Same prefix stripping for writeentry columns. For example "writeentry_orderoutqty"
            // becomes "orderoutqty".
            String[] writeFields = Arrays.stream(fieldNames).filter(field -> field.contains("writeentry")).map(field -> field.substring(field.indexOf("_") + 1)).toArray(String[]::new);
            context.setWriteFields(writeFields);
            QFilter orFilter = null;
            // 每个分组的 matchentry 字段组成 AND 条件，各分组之间用 OR 连接
            try (DataSet selectDataSet = gdataSet.select(matchEntryFields)) {
                // Each grouped row becomes f1=v1 AND f2=v2, and the rows are joined with OR. For
                // example, groups (A,1) and (B,2) give (f1=A AND f2=1) OR (f1=B AND f2=2).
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
            // With no grouped rows orFilter stays null, and the method returns before any
            // target is loaded.
            if (orFilter == null) {
                return;
            }
            filter.and(orFilter);
            // The full target filter is stored on the log so the query can be seen later.
            statusLog.setMatchcondition( filter.toString()); // 匹配条件：用于调试 目标单查询条件

            // ===== 根据订单状态配置单 动态加载目标单字段 =====
            DynamicObject orderStatusCfg = context.getOrderStatusCfg();
            Set<String> statusSelectFields = new LinkedHashSet<>();
            // statusfield, datefield and every field referenced by a condition formula are added
            // to the load list, so the allocation and status checks below find them on the loaded
            // targets.
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
                for (DynamicObject cfgEntry : cfgEntries) {
                    String sf = cfgEntry.getString("statusfield");
                    if (sf != null && !sf.isEmpty()) statusSelectFields.add(sf);
                    String df = cfgEntry.getString("datefield");
                    if (df != null && !df.isEmpty()) statusSelectFields.add(df);
                    // 从条件公式表达式中提取引用的字段名，补位加载（用于后续条件匹配判断）
                    String condJson = cfgEntry.getString("statusconditiontxt_tag");
                    if (StringUtils.isNotBlank(condJson)) {
                        try {
                            // If a condition fails to parse it is ignored here; the entry still
                            // adds its statusfield and datefield.
                            CRCondition cond = SerializationUtils.fromJsonString(condJson, CRCondition.class);
                            GetFormulaValue gfv = new GetFormulaValue(
                                    (BillEntityType) context.getDestEntityType(),
                                    cond.buildFullFormula(context.getDestEntityType()), FunctionManage.get());
                            gfv.getVars().stream()
                                    .map(fieldVar -> fieldVar.getFieldProp().getName())
                                    .forEach(statusSelectFields::add);
                        } catch (Exception ignored) {
                            // 条件解析失败不影响主流程
                        }
                    }
                }
                // orderstatus is always loaded when a config exists, because the allocation reads
                // it and the status step writes it.
                statusSelectFields.add("orderstatus"); // 状态赋值字段基础位
            }
            // A LinkedHashSet keeps the context's field order first and drops duplicates that the
            // configuration adds again.
            Set<String> allFields = new LinkedHashSet<>(Arrays.asList(context.getAllSelectFields()));
            allFields.addAll(statusSelectFields);
            String entityName = context.getDestEntityType().getName();
            // 检索目标单
            DynamicObject[] load = BusinessDataServiceHelper.load(entityName, String.join(",", allFields) , new
                    QFilter[]{filter});
            // All loaded target ids are logged as the targets matched by this run.
            statusLog.setTarids(Arrays.stream(load).map(item -> item.getString("id")).collect(Collectors.toList())); // 目标内码: 源单匹配上的目标单id
            // step4 拿到目标单的数据集 dataMap
            Map<String, List<DynamicObject>> dataMap = Arrays.stream(load).collect(Collectors.groupingBy(
                    data -> Arrays.stream(matchFields).map(matchField -> Objects.toString(switchValue(
                            context.getDestEntityType(), data, matchField), "")).collect(Collectors.joining("|"))));
            // Targets are grouped by the key that switchValue builds. For example, a basedata pk
            // of 1001 and an empty date field give "1001|0". When no target is loaded the method
            // returns before any save and before any log is written.
            if (dataMap.isEmpty()) {
                return;
            }

            // ================================================================
            // 按订单状态配置将发货数量依次分配到目标单
            // ================================================================

            // sortedCfgEntries：按 statusseq 升序排列的状态配置行列表
            // finalShippedSeq：SHIPPED 状态所在的 statusseq 序号，-1 表示未找到
            List<DynamicObject> sortedCfgEntries = new ArrayList<>();
            // shippedSeq stays -1 when there is no config or no entry whose status number is
            // SHIPPED, and then the allocation below is skipped because it needs a value above 0.
            int shippedSeq = -1; // 默认 -1，表示没有 SHIPPED 状态
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntriesForBuild = orderStatusCfg.getDynamicObjectCollection("entryentity");
                sortedCfgEntries = new ArrayList<>(cfgEntriesForBuild);
                // Sorting by statusseq means the loop below takes the first SHIPPED entry in
                // sequence order.
                sortedCfgEntries.sort(Comparator.comparingInt(statusEntry -> statusEntry.getInt("statusseq")));

                for (DynamicObject cfgEntry : sortedCfgEntries) {
                    DynamicObject cfgStatus = cfgEntry.getDynamicObject("orderstatus");
                    if (cfgStatus != null && "SHIPPED".equals(cfgStatus.getString("number"))) {
                        shippedSeq = cfgEntry.getInt("statusseq");
                        break; // 找到 SHIPPED 后立即退出，不再继续遍历
                    }
                }
            }

            // 将局部变量复制到 final（Lambda 要求 final 变量）
            List<DynamicObject> finalSortedCfgEntries = sortedCfgEntries;
            int finalShippedSeq = shippedSeq;

            // 循环 写入字段
            MainEntityType destType = context.getDestEntityType();
            // Each grouped source row is paired with its targets through the same "|" key, built
            // here from the row's matchentry_ values.
            while (copy.hasNext()) {
                Row row = copy.next();
                String dataMapKey = Arrays.stream(matchFields)
                        .map(matchField -> Objects.toString(normalizeMatchValue(destType,
                                matchField, row.get("matchentry_" + matchField)), ""))
                        .collect(Collectors.joining("|"));
                // 只处理当前单据命中的匹配 key
                if (!currentBillMatchKeys.isEmpty() && !currentBillMatchKeys.contains(dataMapKey)) {
                    // When currentBillMatchKeys is empty every group is processed; otherwise only
                    // groups whose key appears in that set are.
                    continue;
                }
                // The group's shipped quantity, to be spread over the targets, and its actual ship
                // date, written onto every target that takes part of the quantity.
                BigDecimal writeQty = row.getBigDecimal("writeentry_orderoutqty"); // 已发货数量
                java.util.Date bizDate = row.getDate("writeentry_actshipdate");     // 实际发货日期（业务写入日期）
                // A key with no loaded targets gets an empty list, and nothing is allocated for
                // that group.
                List<DynamicObject> dynamicObjects = dataMap.getOrDefault(dataMapKey, new ArrayList<>(1));
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    // 从 SHIPPED 状态向前逐级收集订单状态匹配的目标单作为候选
                    if (orderStatusCfg != null && finalShippedSeq > 0) {
                        List<Map.Entry<DynamicObject, String>> candidateList = new ArrayList<>();
                        // Walks the sequence down from SHIPPED to 1. For example, with shippedSeq
                        // 3, targets currently in the status at seq 3 are collected first, then
                        // those at seq 2, then seq 1. Only the first config entry per seq is used,
                        // and entries with no datefield or status number are skipped.
                        for (int seq = finalShippedSeq; seq >= 1; seq--) {
                            final int curSeq = seq;
                            DynamicObject matchCfgEntry = finalSortedCfgEntries.stream()
                                    .filter(statusEntry -> statusEntry.getInt("statusseq") == curSeq)
                                    .findFirst()
                                    .orElse(null);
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
                                    // Each candidate carries the datefield of the status it
                                    // matched, which sets its sort date and decides later whether
                                    // it may take quantity.
                                    candidateList.add(new AbstractMap.SimpleEntry<>(d, dateField));
                                }
                            }
                        }

                        // 候选按配置的日期字段升序，空日期排在最后。
                        if (!candidateList.isEmpty()) {
                            // Candidates sort by their own status date, and a null date is
                            // replaced by the largest possible date so it sorts last. List.sort is
                            // stable, so candidates with equal dates keep their descending-seq
                            // collection order.
                            candidateList.sort(Comparator.comparing(candidate -> {
                                java.util.Date candidateDate = candidate.getKey().getDate(candidate.getValue());
                                return candidateDate != null ? candidateDate : new java.util.Date(Long.MAX_VALUE);
                            }));

                            // The returned value is the amount not allocated; each grouped row
                            // starts again from its own writeentry_orderoutqty.
                            writeQty = wirteQtyForCandidates(candidateList, writeQty, bizDate);
                        }
                    }
                }
            }

            // ================================================================
            // 循环 更新字段
            // ================================================================
            DynamicObjectCollection updateEntry = (DynamicObjectCollection) context.getRuleFieldValue("updateentry");
            // Each update entry is checked against every loaded target: its pre-condition formula
            // chooses the true or false action from the context maps.
            for (DynamicObject entry : updateEntry) {
                RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
                for (DynamicObject activeRow : load) {
                    rowModel.setRowContext(activeRow);
                    GetFormulaValue preFormulaValue = context.getPreRuleActionMap().getOrDefault(entry.getPkValue(), null);
                    // An entry with no pre-condition formula always takes the true branch. A
                    // formula result that is not a Boolean throws here, and the run fails through
                    // the outer catch.
                    boolean pass = preFormulaValue == null || (Boolean) preFormulaValue.getValue(rowModel);
                    if (pass) {
                        CRBizRuleAction ruleAction = context.getTrueRuleActionMap().getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null) {
                            // doAction changes activeRow in memory only; the change is stored by
                            // the single update after the status step.
                            ruleAction.doAction(rowModel, activeRow);
                            Map<String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k -> new HashMap<>(2));
                            // Each field the action covers is recorded with the rule's
                            // description, not with the value written.
                            ruleAction.getFieldProps().forEach((field, fieldProp) -> stringObjectMap.put(field, ruleAction.getBizRule().getDescription().getLocaleValue()));
                        }
                    } else {
                        CRBizRuleAction ruleAction = context.getFalseRuleActionMap().getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null) {
                            ruleAction.doAction(rowModel, activeRow);
                            Map<String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k -> new HashMap<>(2));
                            ruleAction.getFieldProps().forEach((field, fieldProp) -> stringObjectMap.put(field, ruleAction.getBizRule().getDescription().getLocaleValue()));
                        }
                    }
                }
            }

            // ================================================================
            // 根据订单状态配置单 循环设置 orderstatus 字段
            // ================================================================
            // 记录每条目标单的状态变化详情：行pkValue -> { statusName -> 匹配原因 }
            Map<String, Map<String, String>> statusChangeMap = new LinkedHashMap<>();
            // Statuses are checked in ascending statusseq and each match overwrites orderstatus,
            // so the highest-seq entry that matches wins. For example, if seq 1 and seq 3 both
            // match, the row ends in the seq 3 status, and statusChangeMap records both.
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
                // 按 statusseq 升序排列
                List<DynamicObject> sortedEntries = new ArrayList<>(cfgEntries);
                sortedEntries.sort(Comparator.comparingInt(statusEntry -> statusEntry.getInt( "statusseq")));

                for (DynamicObject cfgEntry : sortedEntries) {
                    String statusField = cfgEntry.getString("statusfield"); // 如 billstatus
                    if (statusField == null || statusField.isEmpty()) continue;
                    DynamicObject orderStatus = cfgEntry.getDynamicObject("orderstatus");
                    String conditionJson = cfgEntry.getString("statusconditiontxt_tag"); // 条件/表达式（JSON）
                    // 预编译公式（循环外复用，避免每行重复解析）
                    GetFormulaValue conditionFormula = null;
                    // The condition is parsed once per config entry and reused for every target
                    // row; if it is blank, the statusField check below is used instead, and if it
                    // fails to parse, the error is logged and the entry is skipped.
                    if (StringUtils.isNotBlank(conditionJson)) {
                        try {
                            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                            conditionFormula = new GetFormulaValue(
                                    (BillEntityType) context.getDestEntityType(),
                                    condition.buildFullFormula(context.getDestEntityType()), FunctionManage.get());
                        } catch (Exception parseEx) {
                            log.error("Status condition could not be parsed, entry skipped: " + cfgEntry.getPkValue(), parseEx);
                            continue;
                        }
                    }
                    // 双判断：有条件公式按公式判断，无条件公式时回退 statusField 值判断
                    for (DynamicObject activeRow : load) {
                        if (conditionFormula != null) {
                            RowDataModel rowModel = new RowDataModel(
                                    context.getDestEntityType().getName(), context.getDestEntityType());
                            rowModel.setRowContext(activeRow);
                            Object condResult = conditionFormula.getValue(rowModel);
                            // Only a Boolean true sets the status; null or a result of any other
                            // type leaves the row unchanged.
                            if (condResult instanceof Boolean && (Boolean) condResult) {
                                activeRow.set("orderstatus", orderStatus);
                                statusChangeMap.computeIfAbsent(String.valueOf(activeRow.getPkValue()), k -> new LinkedHashMap<>())
                                        .put(orderStatus != null ? orderStatus.getString("name") : "",
                                                ResManager.loadKDString("条件匹配", "ShippedRuleDataProvider_0", "mmc-mps-mservice", new Object[0]));
                            }
                        } else {
                            // Fallback check: any non-null, non-blank value in statusField sets
                            // the status, and the field and its value are logged.
                            Object fieldValue = activeRow.get(statusField);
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

            // One save stores every target with its allocation, rule-action and status changes
            // together.
            SaveServiceHelper.update(load);
            // "1" is set only on this success path, and the catch block sets "0".
            statusLog.setExcutestatus("1");
            // 记录日志信息， 转换写入明细，至jsonString
            statusLog.setStatuschange(SerializationUtils.toJsonString(statusChangeMap));
            statusLog.setWritedetail(SerializationUtils.toJsonString(writeEntryDataMap));
            statusLog.setUpdatedetail(SerializationUtils.toJsonString(updateEntryDataMap));
            statusLog.saveSuccessLogs();

        } catch (Exception e) {
            statusLog.setExcutestatus("0");
            statusLog.setErrors(e);
            statusLog.saveErrorLogs();
            // Wrapping in RuntimeException passes the failure to the caller after the error log is
            // saved.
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
     * 按候选顺序将剩余数量逐单写入目标单，跳过日期字段为空或已写满的目标单，
     * 每条目标单最多写到订单数量，返回未分配的剩余数量。
     */
    private BigDecimal wirteQtyForCandidates(List<Map.Entry<DynamicObject, String>> candidates, BigDecimal writeQty, java.util.Date bizDate) {
        for (Map.Entry<DynamicObject, String> entry : candidates) {
            // Stops as soon as nothing is left to allocate, so a zero or negative quantity writes
            // nothing.
            if (writeQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }

            DynamicObject data = entry.getKey();
            String dateField = entry.getValue();
            // A target whose status date field is empty gets no quantity even though it is a
            // candidate, which matches it sorting last.
            if (dateField == null || dateField.isEmpty() || data.getDate(dateField) == null) {
                continue;
            }

            BigDecimal orderqty = data.getBigDecimal("orderqty");
            BigDecimal orderoutqty = data.getBigDecimal("orderoutqty");
            // Capacity is orderqty minus orderoutqty. For example 100 - 60 = 40, and a full or
            // over-filled target is skipped.
            BigDecimal canWrite = orderqty.subtract(orderoutqty);
            if (canWrite.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            } else {
                Map<String, Object> fieldMap = writeEntryDataMap.computeIfAbsent(data.getPkValue(), k -> new HashMap<>(2));
                // 写入源单行的实际发货日期
                data.set("actshipdate", bizDate);
                fieldMap.put("actshipdate", bizDate);
                // With capacity 40 and 25 remaining, orderoutqty becomes 85 and nothing remains.
                // With 70 remaining, orderoutqty becomes 100 and 30 carries on to the next
                // candidate.
                if (canWrite.compareTo(writeQty) >= 0) {
                    data.set("orderoutqty", orderoutqty.add(writeQty));
                    fieldMap.put("orderoutqty", orderoutqty.add(writeQty));
                    writeQty = BigDecimal.ZERO;
                } else {
                    data.set("orderoutqty", orderqty);
                    fieldMap.put("orderoutqty", orderqty);
                    writeQty = writeQty.subtract(canWrite);
                }
            }
        }
        return writeQty;
    }

    /**
     * 归一分组后的匹配字段值：基础资料取 id，日期取毫秒数，空值为 0。
     */
    private Object normalizeMatchValue(MainEntityType type, String field, Object val) {
        // With a null type nothing matches and the value comes back unchanged.
        if (type != null && type.getProperty(field) instanceof BasedataProp) {
            if (val == null) {
                // A null basedata or date value becomes Integer 0, which prints as "0" in the key,
                // the same as switchValue's null case.
                return 0;
            }
            if (val instanceof DynamicObject) {
                // The referenced object's "id" is used here, while switchValue uses getPkValue;
                // the two must print the same for keys to meet.
                return ((DynamicObject) val).get("id");
            }
            return val;
        }
        if (type != null && type.getProperty(field) instanceof DateProp) {
            if (val == null) {
                return 0;
            }
            if (val instanceof java.util.Date) {
                // Dates compare as epoch milliseconds, the same form switchValue produces.
                return ((java.util.Date) val).getTime();
            }
            return val;
        }
        return val;
    }

    /**
     * 取目标单匹配字段值：基础资料取主键，日期取毫秒数，空值为 0
     */
    private Object switchValue(MainEntityType type, DynamicObject d, String field) {

        // Unlike normalizeMatchValue, this method expects a non-null type.
        if (type.getProperty(field) instanceof BasedataProp) {
            if (Objects.isNull(d.get(field))) {
                return 0;
            } else {
                // Basedata compares by primary key rather than by the loaded object.
                return d.getDynamicObject(field).getPkValue();
            }
        } else if (type.getProperty(field) instanceof DateProp) {
            if (Objects.isNull(d.get(field))) {
                return 0;
            } else {
                return d.getDate(field).getTime();
            }
        } else if (Objects.isNull(d.get(field)) && field.contains(".id")) {
            return 0;
        }
        return d.get(field);
    }

    /**
     * 将参与状态判断的值安全转换为日志展示文本
     */
    private Object safeLogValue(Object val) {
        if (val == null) return null;
        // Basedata shows in the log by name, then by number, and by primary key when both are
        // blank.
        if (val instanceof DynamicObject) {
            DynamicObject bdObj = (DynamicObject) val;
            Object name = bdObj.get("name");
            if (name != null && StringUtils.isNotBlank(name)) return name;
            Object number = bdObj.get("number");
            if (number != null && StringUtils.isNotBlank(number)) return number;
            return bdObj.getPkValue();
        }
        // Simple values are kept as they are so the JSON log keeps their type.
        if (val instanceof String || val instanceof Number || val instanceof java.util.Date || val instanceof Boolean) {
            return val;
        }
        String text = val.toString();
        // Any other object is logged as text cut to 100 characters with "..." added.
        return text.length() > 100 ? text.substring(0, 100) + "..." : text;
    }

}
