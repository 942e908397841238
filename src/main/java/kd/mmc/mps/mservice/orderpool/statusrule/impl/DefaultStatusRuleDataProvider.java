/*
 * Runs one status rule. It reads source rows through the rule model and groups them by their match
 * fields. It then uses the grouped match values to build a filter that loads the destination
 * bills. Each grouped row copies its write fields onto bills whose match key (match values joined
 * by "|") equals its own. After that, update entries run their true or false actions per bill, and
 * order-status entries set "orderstatus" in statusseq order. All loaded bills are saved once, and
 * the shared log receives the JSON of the write, update and status details.
 */
package kd.mmc.mps.mservice.orderpool.statusrule.impl;

import java.sql.Date;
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
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.track.getvaluemode.GetFormulaValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.StatusRuleFetchDataUtils;
import kd.mmc.mps.mservice.orderpool.StatusRuleReduceGroupFunction;
import kd.mmc.mps.mservice.orderpool.StausRuleLog;
import kd.mmc.mps.mservice.orderpool.statusrule.IStatusRuleDataProvider;
import kd.mmc.mps.mservice.orderpool.statusrule.StatusRuleContext;

public class DefaultStatusRuleDataProvider implements IStatusRuleDataProvider {

    private final static Log log = LogFactory.getLog(DefaultStatusRuleDataProvider.class);

    /**
     * Write-back detail per destination bill pk: the write field name (head field, or
     * "entry.field") maps to its value as passed through safeLogValue. This map is never cleared,
     * so it keeps entries from earlier calls on the same instance.
     */
    private Map<Object, Map<String, Object>> writeEntryDataMap = new HashMap<>();


    /**
     * Update detail per destination bill pk: each field touched by a rule action maps to that
     * rule's localized description. Like the write map, it keeps entries across calls on the same
     * instance.
     */
    private Map<Object, Map<String, Object>> updateEntryDataMap = new HashMap<>();

    /**
     * Any exception is caught, so the log gets status "0" and its error logs are saved, and then
     * it is rethrown wrapped in a RuntimeException. Success logs are saved only after the bills
     * have been updated.
     */
    @Override
    public void excuteStatusRule(StatusRuleContext context, QFilter srcFilter) {

        StausRuleLog statusLog = context.getStatusLog();
        // The time is set before the try block, so the error log also carries it.
        statusLog.setExcutetime(new Date(System.currentTimeMillis()));
        DataSet dataSet = null;
        DataSet reduceGroup = null;
        DataSet copy = null;
        try {
            // 如果 srcFilter 不为空，则添加到日志中
            if (srcFilter != null && srcFilter.getValue() instanceof Long) {
                // A single Long filter value becomes the logged source id.
                statusLog.setSrcid((Long) srcFilter.getValue());
            } else if (srcFilter != null && srcFilter.getValue() instanceof Object[]) {
                Object[] objects = (Object[]) srcFilter.getValue();
                // For an array filter such as an "in" list, only the first element is logged, and
                // only if it is a Long. Any other value leaves the source id unset.
                if (objects.length > 0 && objects[0] instanceof Long) {
                    statusLog.setSrcid((Long) objects[0]);
                }
            }


            QFilter switchFilter = StatusRuleFetchDataUtils.genSrcEntityQFilter(context.getSrcEntityType(), srcFilter, context.getRuleObj());

            // 收集当前源单的匹配键，用于过滤匹配结果
            Set<String> currentBillMatchKeys = StatusRuleFetchDataUtils.collectCurrentBillMatchKeys(
                    context.getRuleObj(), srcFilter, context.getDestEntityType());

            // 取出字段名中包含 "matchentry" 的字段作为 groupby 字段对数据进行分组，然后对每个分组使用 reduceGroup 方法进行合并。
            dataSet = StatusRuleFetchDataUtils.getDataSetByModel(context.getRuleObj(),switchFilter);
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            // Every field whose name contains "matchentry" is a group key. reduceGroup then merges
            // each group into one row, using the rule's merge field mapping.
            String[] groupFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).toArray(String[]::new);

            RowMeta rowMeta = dataSet.getRowMeta();
            // 将合并字段映射传递给 reduceGroup
            Map<String, String> mergeFieldMapping = StatusRuleFetchDataUtils.getMergeFieldMapping(context.getRuleObj());
            reduceGroup = dataSet.groupBy(groupFields).reduceGroup(
                    new StatusRuleReduceGroupFunction(rowMeta, mergeFieldMapping));
            // 注意这里是消耗型数据集,如果要使用需要进行 复制处理 ，不然使用一次就没了
            copy = reduceGroup.copy();
            // 将查询到的字段保存到 上下文中

            // 将查询到的matchentry字段 保存到上下文中
            String[] matchEntryFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).toArray(String[]::new);
            context.setMatchEntryFields(matchEntryFields);
            // 将writeentry字段 保存到上下文中
            String[] writeEntryFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("writeentry")).toArray(String[]::new);
            context.setWriteEntryFields(writeEntryFields);

            // 将查询到的字段名称 保存到上下文中
            String[] matchFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry")).map(fieldName -> fieldName.substring(fieldName.indexOf("_") + 1)).toArray(String[]::new);
            context.setMatchFields(matchFields);

            // Built by the same filter as writeEntryFields, so writeFields[i] is always the
            // unprefixed name of writeEntryFields[i]. The write-back loop relies on this pairing.
            String[] writeFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("writeentry")).map(fieldName -> fieldName.substring(fieldName.indexOf("_") + 1)).toArray(String[]::new);
            context.setWriteFields(writeFields);

            QFilter or = null;
            // This is the context's own filter object, and the match conditions below are and-ed
            // into it in place.
            QFilter desFilter = context.getDesFilter();
            // 匹配字段的值进行组装成过滤条件
            try (DataSet selectDataSet = reduceGroup.select(matchEntryFields)) {
                // Each reduced row adds one condition, chained onto a single QFilter in field
                // order: an equality per match field plus an "is null" alternative for it. For
                // example, material=1001 and unit=5 give material=1001, or material is null, and
                // unit=5, or unit is null.
                while (selectDataSet.hasNext()) {
                    Row row = selectDataSet.next();
                    String[] fieldNames1 = selectDataSet.getRowMeta().getFieldNames();
                    QFilter qfilter = null;
                    for (String fieldName : fieldNames1) {
                        if (qfilter == null) {
                            qfilter = new QFilter(fieldName.replace("matchentry_", ""), "=", row.get(fieldName));
                            qfilter.or(new QFilter(fieldName.replace("matchentry_", ""), "is null", null));
                        } else {
                            qfilter.and(new QFilter(fieldName.replace("matchentry_", ""), "=", row.get(fieldName)));
                            qfilter.or(new QFilter(fieldName.replace("matchentry_", ""), "is null", null));
                        }
                    }

                    if (or == null) {
                        or = qfilter;
                    } else {
                        // qfilter stays null only when there are no match fields; such rows add
                        // nothing.
                        if (qfilter != null) {
                            or.or(qfilter);
                        }
                    }
                }
            }
            // With no reduced rows or stays null, and the method saves the success log and
            // returns before any bill is loaded.
            if (or == null) {
                statusLog.setExcutestatus("1");
                statusLog.saveSuccessLogs();
                return;
            }
            desFilter.and(or);
            statusLog.setMatchcondition(desFilter.toString());

            // 获取订单状态配置，确定需要查询的订单状态字段
            DynamicObject orderStatusCfg = context.getOrderStatusCfg();
            // A LinkedHashSet drops duplicate field names and keeps the order of first appearance.
            Set<String> statusSelectFields = new LinkedHashSet<>();
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
                for (DynamicObject cfgEntry : cfgEntries) {
                    String sf = cfgEntry.getString("statusfield");
                    if (sf != null && !sf.isEmpty()) {
                        statusSelectFields.add(sf);
                    }
                    // 从条件公式中提取引用字段
                    String condJson = cfgEntry.getString("statusconditiontxt_tag");
                    if (StringUtils.isNotBlank(condJson)) {
                        try {
                            // The fields the condition formula references are added so the
                            // condition can be evaluated on the loaded bills. A parse failure is
                            // ignored, leaving only statusfield for that entry.
                            CRCondition cond = SerializationUtils.fromJsonString(condJson, CRCondition.class);
                            GetFormulaValue gfv = new GetFormulaValue(
                                    (BillEntityType) context.getDestEntityType(),
                                    cond.buildFullFormula(context.getDestEntityType()),
                                    FunctionManage.get());
                            gfv.getVars().stream()
                               .map(prop -> prop.getFieldProp().getName())
                               .forEach(statusSelectFields::add);
                        } catch (Exception ignored) {
                        }
                    }
                }
                // "orderstatus" is loaded only when a status configuration exists, because only
                // the status mapping sets it.
                statusSelectFields.add("orderstatus");
            }

            // The context's select fields come first; status fields not already present are
            // appended.
            Set<String> allFields = new LinkedHashSet<>(Arrays.asList(context.getAllSelectFields()));
            allFields.addAll(statusSelectFields);
            String entityName = context.getDestEntityType().getName();
            // 执行查询
            DynamicObject[] loadedRows = BusinessDataServiceHelper.load(entityName, String.join(",", allFields), new QFilter[]{desFilter});
            Map<String, Map<String, String>> statusChangeMap = new LinkedHashMap<>();
            // Every loaded bill id is logged as a target, whether or not anything is later written
            // to it.
            statusLog.setTarids(Arrays.stream(loadedRows).map(l -> l.getString("id")).collect(Collectors.toList()));

            // Groups loaded bills by the switchValue of each match field joined with "|"; a null
            // result becomes "". For example, material pk 1001, an empty basedata unit and qty 3
            // give "1001|0|3".
            Map<String, List<DynamicObject>> dataMap = Arrays.stream(loadedRows).collect(Collectors.groupingBy(d -> Arrays.stream(matchFields).map(m -> Objects.toString(switchValue(context.getDestEntityType(), d, m), "")).collect(Collectors.joining("|"))));

            MainEntityType destType = context.getDestEntityType();
            while (copy.hasNext()) {
                Row row = copy.next();
                // Builds the same kind of key from the reduced row, so that it can be looked up in
                // dataMap. normalizeMatchValue turns basedata and dates into ids and millis to
                // match switchValue.
                String s = Arrays.stream(matchFields).map(m -> Objects.toString(normalizeMatchValue(destType, m, row.get("matchentry_" + m)), "")).collect(Collectors.joining("|"));
                // An empty key set means no restriction; otherwise, rows outside the current
                // source bill's keys are skipped.
                if (!currentBillMatchKeys.isEmpty() && !currentBillMatchKeys.contains(s)) {
                    continue;
                }
                // A key with no loaded bill yields an empty list, so nothing is written for that
                // row.
                List<DynamicObject> dynamicObjects = dataMap.getOrDefault(s, new ArrayList<>(1));
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // 记录单据级别的回写字段详情
                    Map<String, Object> fieldMap = writeEntryDataMap.computeIfAbsent(dynamicObject.getPkValue(), k -> new HashMap<>(2));
                    for (int i = 0; i < writeEntryFields.length; i++) {
                        String writeField = writeFields[i];
                         // 检查 writeField 是否包含 "."
                        if (writeField.contains(".")) {
                            // 拆分 writeField 并获取 entryField
                            String entryPropField = writeField.split("\\.")[0];

                            // 检查 entryPropField 是否为 EntryProp
                            if (context.getDestEntityType().getProperty(entryPropField) instanceof EntryProp) {
                                DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection(entryPropField);
                                String entryField = writeField.split("\\.")[1];
                                for (DynamicObject entry : entrys) {
                                    entry.set(entryField, row.get(writeEntryFields[i]));
                                    // 记录单据级别的回写字段详情
                                    Object val = row.get(writeEntryFields[i]);
                                    // The same value is logged once per entry row, so the map
                                    // holds it once under "entry.field".
                                    fieldMap.put(writeField, safeLogValue(val));
                                }
                            }
                        } else {
                            // A plain head field is set directly on the bill. A later reduced row
                            // with the same key overwrites it.
                            dynamicObject.set(writeField, row.get(writeEntryFields[i]));
                            Object val = row.get(writeEntryFields[i]);
                            // 记录单据级别的回写字段详情
                            fieldMap.put(writeField, safeLogValue(val));
                        }
                    }
                }
            }
            // 执行处理规则  updateentry 字段
            DynamicObjectCollection updateEntry = (DynamicObjectCollection) context.getRuleFieldValue("updateentry");
            // Update actions run after write-back, so their formulas see the written values.
            // Actions run in updateentry order, and each later action sees earlier changes on the
            // same bill objects.
            for (DynamicObject entry : updateEntry) {
                // One row model per update entry, repointed at each bill in turn.
                RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
                for (DynamicObject activeRow : loadedRows) {
                    rowModel.setRowContext(activeRow);

                    GetFormulaValue preFormulaValue = context.getPreRuleActionMap().getOrDefault(entry.getPkValue(), null);
                    // With no pre-condition formula for this entry, every bill passes. Otherwise
                    // the formula's result is cast to boolean.
                    boolean pass = preFormulaValue == null || (boolean) preFormulaValue.getValue(rowModel);
                    if (pass) {

                        CRBizRuleAction ruleAction = context.getTrueRuleActionMap().getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null) {
                            ruleAction.doAction(rowModel, activeRow);

                            // Every field prop of the action is logged with the rule description;
                            // a later action touching the same field replaces the text.
                            Map<String, Object> updatedFields = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k -> new HashMap<>(2));
                            ruleAction.getFieldProps().forEach((fieldName, fieldProp) -> {
                                // 记录日志
                                updatedFields.put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue());
                            });
                        }


                    } else {
                        // A failing bill runs the false action when one exists, and is logged the
                        // same way.
                        CRBizRuleAction ruleAction = context.getFalseRuleActionMap().getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null) {
                            ruleAction.doAction(rowModel, activeRow);
                            Map<String, Object> updatedFields = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k -> new HashMap<>(2));
                            ruleAction.getFieldProps().forEach((fieldName, fieldProp) -> {
                                // 记录日志
                                updatedFields.put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue());
                            });
                        }

                    }
                }
            }

            // 处理订单状态映射：根据statusseq序号从小到大逐条应用，后面规则会覆盖前面的结果
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
                // 按statusseq从小到大排序，不受配置顺序影响
                List<DynamicObject> sortedEntries = new ArrayList<>(cfgEntries);
                // List.sort is stable, so entries with equal statusseq keep their configured
                // order. A later matching entry overwrites "orderstatus" set by an earlier one.
                sortedEntries.sort(Comparator.comparingInt(cfg -> cfg.getInt("statusseq")));
                for (DynamicObject cfgEntry : sortedEntries) {
                    String statusField = cfgEntry.getString("statusfield");
                    // An entry without a status field is skipped, even if it has a condition.
                    if (statusField == null || statusField.isEmpty()) continue;
                    DynamicObject orderStatus = cfgEntry.getDynamicObject("orderstatus");
                    String conditionJson = cfgEntry.getString("statusconditiontxt_tag");
                    // A null formula here, when there is no text, makes the entry fall back to
                    // checking the status field's value; a parse failure skips the entry.
                    GetFormulaValue conditionFormula = null;
                    if (StringUtils.isNotBlank(conditionJson)) {
                        try {
                            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                            conditionFormula = new GetFormulaValue(
                                    (BillEntityType) context.getDestEntityType(),
                                    condition.buildFullFormula(context.getDestEntityType()),
                                    FunctionManage.get());
                        } catch (Exception e) {
                            log.error("Status condition could not be parsed, entry skipped: " + cfgEntry.getPkValue(), e);
                            continue;
                        }
                    }
                    for (DynamicObject activeRow : loadedRows) {
                        if (conditionFormula != null) {
                            // 如果存在条件公式，使用条件公式进行判断
                            RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
                            rowModel.setRowContext(activeRow);
                            Object condResult = conditionFormula.getValue(rowModel);
                            // Only a Boolean true applies the status; any other result leaves the
                            // bill unchanged.
                            if (condResult instanceof Boolean && (Boolean) condResult) {
                                activeRow.set("orderstatus", orderStatus);
                                // The key is the bill pk as a string; the value maps status name
                                // ("" when the status is empty) to the reason. The same name seen
                                // again overwrites its reason.
                                statusChangeMap.computeIfAbsent(activeRow.getPkValue() + "", k -> new LinkedHashMap<>())
                                        .put(orderStatus != null ? orderStatus.getString("name") : "", ResManager.loadKDString("条件匹配", "DefaultStatusRuleDataProvider_0", "mmc-mps-mservice", new Object[0]));
                            }
                        } else {
                            // 根据字段值判断
                            Object fieldValue = activeRow.get(statusField);
                            // For "orderclosestatus", only the value "B" applies the status.
                            if (statusField.equals("orderclosestatus")) { // 关闭状态仅在值为 B 时生效
                                if ("B".equals(fieldValue)) {
                                    activeRow.set("orderstatus", orderStatus);
                                    statusChangeMap.computeIfAbsent(activeRow.getPkValue() + "", k -> new LinkedHashMap<>())
                                            .put(orderStatus != null ? orderStatus.getString("name") : "", statusField + "=B");
                                }
                            } else if (null != fieldValue && !fieldValue.toString().isEmpty() && StringUtils.isNotBlank(fieldValue)) {
                                activeRow.set("orderstatus", orderStatus);
                                statusChangeMap.computeIfAbsent(activeRow.getPkValue() + "", k -> new LinkedHashMap<>())
                                        .put(orderStatus != null ? orderStatus.getString("name") : "", statusField + "=" + safeLogValue(fieldValue));
                            }
                        }
                    }
                }
            }

            // 执行保存操作
            if (loadedRows.length > 0) {
                SaveServiceHelper.update(loadedRows);
            }

            // Shows, per bill pk, each status that matched in application order, with its reason.
            statusLog.setStatuschange(SerializationUtils.toJsonString(statusChangeMap));
            // 记录成功状态
            statusLog.setExcutestatus("1");
            statusLog.setWritedetail(SerializationUtils.toJsonString(writeEntryDataMap));
            statusLog.setUpdatedetail(SerializationUtils.toJsonString(updateEntryDataMap));
            // 保存日志
            statusLog.saveSuccessLogs();

        } catch (Exception e) {
            // 记录失败状态
            statusLog.setExcutestatus("0");
            statusLog.setErrors(e);
            statusLog.saveErrorLogs();
            // The original exception is kept as the cause.
            throw new RuntimeException(e);
        } finally {
            if (copy != null) {
                copy.close();
            }
            if (reduceGroup != null) {
                reduceGroup.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 标准化匹配字段值：基础资料取ID，日期取时间戳，其他原样返回
     */
    private Object normalizeMatchValue(MainEntityType type, String field, Object val) {
        // Basedata becomes its "id" and an empty value becomes 0. A value that is already an id
        // passes through unchanged. Dates become epoch millis, so reduced-row keys match
        // switchValue on loaded bills.
        if (type != null && type.getProperty(field) instanceof BasedataProp) {
            if (val == null) return 0;
            if (val instanceof DynamicObject) {
                return ((DynamicObject) val).get("id");
            }
            return val;
        } else if (type != null && type.getProperty(field) instanceof DateProp) {
            if (val == null) return 0;
            if (val instanceof java.util.Date) return ((java.util.Date) val).getTime();
            return val;
        }
        return val;
    }

    /**
     * Produces a loaded bill's key part for one match field: basedata gives its pk, dates give
     * epoch millis, and both give 0 when empty. Other values are returned raw, except that an
     * empty path containing ".id" gives 0.
     */
    private Object switchValue(MainEntityType type, DynamicObject d, String field) {
        if (type.getProperty(field) instanceof BasedataProp) {
            if (Objects.isNull(d.get(field))) {
                return 0;
            }
            return d.getDynamicObject(field).getPkValue();
        } else if (type.getProperty(field) instanceof DateProp) {
            if (Objects.isNull(d.get(field))) {
                return 0;
            }
            return d.getDate(field).getTime();
        } else {
            if (Objects.isNull(d.get(field)) && field.contains(".id")) {
                return 0;
            }

            return d.get(field);
        }
    }

    /**
     * 安全地获取对象的字符串表示用于日志
     */
    private Object safeLogValue(Object val) {
        // Turns a value into something short and readable for the JSON detail logs.
        if (val == null) {
            return null;
        }

        if (val instanceof DynamicObject) {
            DynamicObject bdObj = (DynamicObject) val;
            // 优先尝试获取name字段（基础资料常用）
            Object name = bdObj.get("name");
            // For a DynamicObject, a non-blank "name" is tried first, then "number", then the pk.
            if (name != null && StringUtils.isNotBlank(name)) {
                return name;
            }
            // 尝试获取number字段
            Object number = bdObj.get("number");
            if (number != null && StringUtils.isNotBlank(number)) {
                return number;
            }
            // 都没有则返回id
            return bdObj.getPkValue();
        }

        // 对于基本类型和字符串，直接返回
        if (val instanceof String || val instanceof Number || val instanceof Date || val instanceof Boolean) {
            return val;
        }

        // 其他复杂对象尝试toString，但限制长度
        String str = val.toString();
        // Long text is cut to 100 characters plus "...". For example, a 150-character string logs
        // its first 100 characters followed by "...".
        return str.length() > 100 ? str.substring(0, 100) + "..." : str;
    }
}
