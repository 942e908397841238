/*
 * Runs one order-pool status rule against target documents and saves the results. Source rows are
 * loaded and merged per distinct match-field values, then used to build an OR-of-ANDs filter that
 * loads the matching target documents. Each merged source row's writeentry_orderendqty is deducted
 * from target orderendqty. Targets are taken from the COMPLETED stage back to stage 1, newest date
 * first. Next, the updateentry business-rule actions run on every target, and stage conditions
 * from the order-status config set orderstatus. Finally all targets are saved in one batch, and
 * the status changes, written quantities and action details are stored on the status log.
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

public class UnCompletedRuleDataProvider implements IStatusRuleDataProvider {
    private static final Log log = LogFactory.getLog(UnCompletedRuleDataProvider.class);

    /**
     * Target primary key to the orderendqty values set by the deduction step, serialized into the
     * write detail of the log. The class never clears this map, so it keeps entries from every
     * earlier call on the same instance.
     */
    private Map<Object,Map<String,Object>> writeEntryDataMap = new HashMap<>();
    /**
     * Target primary key to the field names changed by an updateentry action, each mapped to that
     * rule's description; serialized as the update detail. Like the write map, it is never cleared
     * here.
     */
    private Map<Object,Map<String,Object>> updateEntryDataMap = new HashMap<>();

    @Override
    public void excuteStatusRule(StatusRuleContext context, QFilter srcFilter) {
        StausRuleLog statusLog = context.getStatusLog();
        // The run time is stamped before any work, so an error log also carries it.
        statusLog.setExcutetime(new Date(System.currentTimeMillis()));
        DataSet dataSet = null;
        DataSet copy = null;
        try {
            // The source id is taken from the filter value when it is a Long, or from the first
            // element of an array of Longs; any other value type leaves it unset.
            if (srcFilter != null){
                Object val = srcFilter.getValue();
                if (val instanceof Long){
                    statusLog.setSrcid((Long)val);
                }else if (val instanceof Object[]){
                    Object[] arr = (Object[]) val;
                    if (arr.length > 0 && arr[0] instanceof Long){
                        statusLog.setSrcid((Long)arr[0]);
                    }
                }
            }
            // 0加载拉单数据信息并计算对冲
            //获取符合来源单据数据信息
            dataSet = StatusRuleFetchDataUtils.getDataSetByModel(context.getRuleObj(), srcFilter);
            //获取来源数据行信息
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            //0.1 计算写入信息
            String[] groupFields = Arrays.stream(fieldNames).filter(l -> l.contains("matchentry")).toArray(String[]::new);
            RowMeta rowMeta = dataSet.getRowMeta();
            Map<String, String> mergeFieldMapping = StatusRuleFetchDataUtils.getMergeFieldMapping(context.getRuleObj());
            // Source rows that share all matchentry_* values are merged into a single row by the
            // reduce function, using the rule's merge-field mapping. Each later step therefore
            // sees one row per distinct match key.
            DataSet gdataSet = dataSet.groupBy(groupFields).reduceGroup(new StatusRuleReduceGroupFunction(rowMeta,
                    mergeFieldMapping));
            // A DataSet can be iterated only once, so this copy is kept for the deduction loop,
            // while gdataSet itself is consumed by the select below.
            copy = gdataSet.copy();
            //1. 构建目标单条件过滤
            //1.1 业务规则传过来的过滤条件
            QFilter filter = StatusRuleFetchDataUtils.getQFilter(context.getRuleObj(), "desfiltertxt_tag");
            //1.2 筛选匹配字段值 拼接筛选条件
            String[] matchEntryFields = Arrays.stream(fieldNames).filter(l -> l.contains("matchentry")).toArray(String[]::new);
            context.setMatchEntryFields(matchEntryFields);
            String[] writeEntryFields = Arrays.stream(fieldNames).filter(l -> l.contains("writeentry")).toArray(String[]::new);
            context.setWriteEntryFields(writeEntryFields);
            // The prefix up to the first underscore is stripped, so a column such as
            // matchentry_material becomes the target field name material.
            String[] matchFields = Arrays.stream(fieldNames).filter(l -> l.contains("matchentry"))
                .map(t -> t.substring(t.indexOf("_") + 1)).toArray(String[]::new);
            context.setMatchFields(matchFields);
            String[] writeFields = Arrays.stream(fieldNames).filter(l -> l.contains("writeentry"))
                .map(t -> t.substring(t.indexOf("_") + 1)).toArray(String[]::new);
            context.setWriteFields(writeFields);
            QFilter orFilter = null;
            // Each merged row adds an AND of equalities on its match fields, and rows are joined
            // by OR. For example, two rows with material 100 and 200 give (material = 100) OR
            // (material = 200). The try-with-resources closes the selection.
            try (DataSet selectDataSet = gdataSet.select(matchEntryFields)) {
                while (selectDataSet.hasNext()) {
                    Row row = selectDataSet.next();
                    String[] selectFieldNames = selectDataSet.getRowMeta().getFieldNames();
                    QFilter tempFilter = null;
                    for (String fieldName : selectFieldNames) {
                        if (tempFilter == null) {
                            tempFilter = new QFilter(fieldName.replace("matchentry_",""), "=", row.get(fieldName));
                        } else {
                            tempFilter.and(new QFilter(fieldName.replace("matchentry_",""), "=", row.get(fieldName)));
                        }
                    }
                    if (orFilter == null) {
                        orFilter = tempFilter;
                    } else if (tempFilter != null) {
                        orFilter.or(tempFilter);
                    }
                }
            }
            // With no source rows orFilter stays null, and the method returns before any target
            // is loaded.
            if (orFilter == null){
                return;
            }
            filter.and(orFilter);
            statusLog.setMatchcondition(filter.toString());

            // 获取阶段配置实体，供后续load和状态修正逻辑共用
            DynamicObject orderStatusCfg = context.getOrderStatusCfg();

            // a) 从orderstatus阶段配置的 statusfield/datefield + statusconditiontxt_tag 中收集所有引用字段
            Set<String> statusSelectFields = new LinkedHashSet<>();
            // The fields named by every stage's statusfield and datefield, and the fields used in
            // its condition formula, are added to the load list. This lets the deduction sort and
            // the status step read them from the loaded documents.
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries0 = orderStatusCfg.getDynamicObjectCollection("entryentity");
                for (DynamicObject cfgEntry : cfgEntries0) {
                    String sf = cfgEntry.getString("statusfield");
                    if (sf != null && !sf.isEmpty()) {
                        statusSelectFields.add(sf);
                    }
                    String df = cfgEntry.getString("datefield");
                    if (df != null && !df.isEmpty()) {
                        statusSelectFields.add(df);
                    }
                    // 解析statusconditiontxt_tag条件中的字段引用
                    String condJson = cfgEntry.getString("statusconditiontxt_tag");
                    if (StringUtils.isNotBlank(condJson)) {
                        try {
                            // A condition that fails to parse adds no fields, because the
                            // exception is dropped here.
                            CRCondition cond = SerializationUtils.fromJsonString(condJson, CRCondition.class);
                            GetFormulaValue gfv = new GetFormulaValue(
                                (BillEntityType) context.getDestEntityType(),
                                cond.buildFullFormula(context.getDestEntityType()),
                                FunctionManage.get());
                            gfv.getVars().stream()
                                .map(prop -> prop.getFieldProp().getName())
                                .forEach(statusSelectFields::add);
                        } catch (Exception ignored) {}
                    }
                }
                // 确保主体字段orderstatus始终被加载，以便状态修正步骤可修改其值
                statusSelectFields.add("orderstatus");
            }

            Set<String> allFields = new LinkedHashSet<>(Arrays.asList(context.getAllSelectFields()));
            allFields.addAll(statusSelectFields);

            //2. 加载目标单信息
            String entityName = context.getDestEntityType().getName();
            // Only the union of the context's select fields and the stage fields is loaded, so any
            // other field read later on these documents has to be in one of the two lists.
            DynamicObject[] load = BusinessDataServiceHelper.load(entityName, String.join(",", allFields), new QFilter[]{filter});
            statusLog.setTarids(Arrays.stream(load).map(l -> l.getString("id")).collect(Collectors.toList()));
            //3. 根据筛选条件对目标单进行分组
            Map<String, List<DynamicObject>> dataMap = Arrays.stream(load).collect(Collectors.
                    groupingBy(t -> Arrays.stream(matchFields).map(f-> Objects.toString(switchValue(context.getDestEntityType(),t, f),"")).collect(Collectors.joining("|"))));
            // With no matching targets the method returns at once: nothing is saved and no success
            // log is written.
            if (dataMap.isEmpty()){
                return;
            }
            //4. 对分组后的目标单根据单据状态配置中的配置顺序进行对冲
            // 找出COMPLETED对应的statusseq作为扣减起点
            List<DynamicObject> sortedCfgEntries = new ArrayList<>();
            // This stays -1 when no stage has status number COMPLETED, and the "> 0" check below
            // then skips deduction entirely. If several stages are COMPLETED, the one with the
            // lowest statusseq is used.
            int completedSeq = -1;
            if (orderStatusCfg != null) {
                // 按statusseq排序阶段配置
                DynamicObjectCollection cfgEntriesForBuild = orderStatusCfg.getDynamicObjectCollection("entryentity");
                sortedCfgEntries = new ArrayList<>(cfgEntriesForBuild);
                sortedCfgEntries.sort(Comparator.comparingInt(e -> e.getInt("statusseq")));
                for (DynamicObject e : sortedCfgEntries) {
                    DynamicObject statusObj2 = e.getDynamicObject("orderstatus");
                    if (statusObj2 != null && "COMPLETED".equals(statusObj2.getString("number"))) {
                        completedSeq = e.getInt("statusseq");
                        break;
                    }
                }
            }
            final List<DynamicObject> finalSortedCfgEntries = sortedCfgEntries;
            final int finalCompletedSeq = completedSeq;
            MainEntityType destType = context.getDestEntityType();
            while (copy.hasNext()){
                Row row = copy.next();
                // 使用与目标单分组键一致的规范化方式构建查找键
                String dataMapKey = Arrays.stream(matchFields).map(f -> {
                    Object srcVal = row.get("matchentry_" + f);
                    return Objects.toString(normalizeMatchValue(destType, f, srcVal), "");
                }).collect(Collectors.joining("|"));
                // This is the merged quantity still to be deducted for this match key.
                BigDecimal unWriteQty = row.getBigDecimal("writeentry_orderendqty");
                // A source key with no matching target gets an empty list and is skipped.
                List<DynamicObject> dynamicObjects = dataMap.getOrDefault(dataMapKey, new ArrayList<>(1));

                // 从COMPLETED对应阶段向前顺序扣减（完工seq → seq-1 → ... → seq 1）
                if (CollectionUtils.isNotEmpty(dynamicObjects) && orderStatusCfg != null && finalCompletedSeq > 0) {
                    // 用seq从高到低（从COMPLETED向上游）构建候选列表
                    List<Map.Entry<DynamicObject, String>> candidateList = new ArrayList<>();
                    // Stages are visited from the COMPLETED sequence down to 1. For each sequence
                    // only the first config entry with that statusseq counts, and a stage without
                    // a date field, status or status number adds nothing. Targets whose current
                    // orderstatus number equals the stage's number become candidates, paired with
                    // that stage's date field.
                    for (int seq = finalCompletedSeq; seq >= 1; seq--) {
                        int curSeq = seq;
                        // 匹配当前seq对应的阶段配置
                        DynamicObject matchCfgEntry = finalSortedCfgEntries.stream()
                            .filter(e -> e.getInt("statusseq") == curSeq)
                            .findFirst().orElse(null);
                        if (matchCfgEntry == null) continue;
                        String dateField = matchCfgEntry.getString("datefield");
                        if (dateField == null || dateField.isEmpty()) continue;
                        DynamicObject cfgOrderStatus = matchCfgEntry.getDynamicObject("orderstatus");
                        if (cfgOrderStatus == null) continue;
                        String cfgStatusNumber = cfgOrderStatus.getString("number");
                        if (cfgStatusNumber == null || cfgStatusNumber.isEmpty()) continue;
                        // 取该阶段匹配分组中状态相同的单据
                        for (DynamicObject d : dynamicObjects) {
                            DynamicObject poolStatus = d.getDynamicObject("orderstatus");
                            if (poolStatus == null) continue;
                            if (!cfgStatusNumber.equals(poolStatus.getString("number"))) continue;
                            candidateList.add(new AbstractMap.SimpleEntry<>(d, dateField));
                        }
                    }
                    if (!candidateList.isEmpty()) {
                        // 候选按日期字段值降序排列（最新日期优先）
                        candidateList.sort((x, y) -> {
                            java.util.Date da = x.getKey().getDate(x.getValue());
                            java.util.Date db = y.getKey().getDate(y.getValue());
                            if (da == null && db == null) return 0;
                            if (da == null) return 1;
                            if (db == null) return -1;
                            return db.compareTo(da); // 降序：最新日期优先扣减
                        });
                        // The remaining quantity is not used after this, so whatever the
                        // candidates cannot absorb is dropped for this source row.
                        unWriteQty = unWirteQtyForCandidates(candidateList, unWriteQty);
                    }
                }
            }
            // 按updateentry执行业务规则动作
            DynamicObjectCollection updateEntry = (DynamicObjectCollection)context.getRuleFieldValue("updateentry");
            // Every updateentry row is applied to every loaded target. One RowDataModel is reused
            // per entry, with its row context switched to each document before the formula runs.
            for (DynamicObject entry : updateEntry){
                RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(), context.getDestEntityType());
                for (DynamicObject activeRow : load){
                    rowModel.setRowContext(activeRow);
                    GetFormulaValue preFormulaValue = context.getPreRuleActionMap().getOrDefault(entry.getPkValue(), null);
                    // A missing pre-condition counts as passed, so only the true-branch action
                    // runs.
                    boolean pass   = preFormulaValue == null || (Boolean)preFormulaValue.getValue(rowModel);
                    if (pass){
                        CRBizRuleAction ruleAction = context.getTrueRuleActionMap().getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null){
                            ruleAction.doAction(rowModel, activeRow);
                            // Each field the action touches is recorded with the rule description.
                            // A later action on the same field of the same document overwrites the
                            // earlier text.
                            Map<String,Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k->new HashMap<>(2));
                            ruleAction.getFieldProps().forEach((fieldName,fieldProp)->{
                                stringObjectMap.put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue());
                            });
                        }
                    }else{
                        CRBizRuleAction ruleAction = context.getFalseRuleActionMap().getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null){
                            ruleAction.doAction(rowModel, activeRow);
                            Map<String,Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(), k->new HashMap<>(2));
                            ruleAction.getFieldProps().forEach((fieldName,fieldProp)->{
                                stringObjectMap.put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue());
                            });
                        }
                    }
                }
            }
            // 5. 根据阶段配置更新目标单状态（按statusseq顺序，条件匹配后修正状态）
            Map<String, Map<String, String>> statusChangeMap = new LinkedHashMap<>();
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries = orderStatusCfg.getDynamicObjectCollection("entryentity");
                List<DynamicObject> sortedEntries = new ArrayList<>(cfgEntries);
                sortedEntries.sort(Comparator.comparingInt(e -> e.getInt("statusseq")));
                // Stages run in ascending statusseq and each one that matches overwrites
                // orderstatus. The highest matching stage therefore decides the final status,
                // while statusChangeMap keeps every stage that matched. A stage with no
                // statusfield is skipped even if it has a condition.
                for (DynamicObject cfgEntry : sortedEntries) {
                    String statusField = cfgEntry.getString("statusfield");
                    if (statusField == null || statusField.isEmpty()) continue;

                    DynamicObject orderStatus = cfgEntry.getDynamicObject("orderstatus");
                    String conditionJson = cfgEntry.getString("statusconditiontxt_tag");
                    // If the condition JSON fails to parse, the error is logged and that stage is
                    // skipped. A stage without a condition uses the plain has-a-value test.
                    GetFormulaValue conditionFormula = null;
                    if (StringUtils.isNotBlank(conditionJson)) {
                        try {
                            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                            conditionFormula = new GetFormulaValue(
                                (BillEntityType) context.getDestEntityType(),
                                condition.buildFullFormula(context.getDestEntityType()),
                                FunctionManage.get());
                        } catch (Exception ex) {
                            log.error("statusconditiontxt_tag parse failed, stage skipped", ex);
                            continue;
                        }
                    }

                    for (DynamicObject activeRow : load) {
                        if (conditionFormula != null) {
                            // 有条件：计算条件值，匹配则修正状态
                            RowDataModel rowModel = new RowDataModel(
                                context.getDestEntityType().getName(),
                                context.getDestEntityType());
                            rowModel.setRowContext(activeRow);
                            Object condResult = conditionFormula.getValue(rowModel);
                            // A result that is not a Boolean counts as no match.
                            if (condResult instanceof Boolean && (Boolean) condResult) {
                                activeRow.set("orderstatus", orderStatus);
                                statusChangeMap.computeIfAbsent(String.valueOf(activeRow.getPkValue()), k -> new LinkedHashMap<>())
                                        .put(orderStatus != null ? orderStatus.getString("name") : "",
                                             ResManager.loadKDString("条件匹配", "UnCompletedRuleDataProvider_0", "mmc-mps-mservice", new Object[0]));
                            }
                        } else {
                            // 无条件：字段有值则直接修正
                            Object fieldValue = activeRow.get(statusField);
                            // A value counts only if it is non-null and its text is neither empty
                            // nor blank. A base-data object therefore counts whenever it is
                            // present.
                            if (fieldValue != null && !fieldValue.toString().isEmpty()
                                    && StringUtils.isNotBlank(fieldValue)) {
                                activeRow.set("orderstatus", orderStatus);
                                statusChangeMap.computeIfAbsent(String.valueOf(activeRow.getPkValue()), k -> new LinkedHashMap<>())
                                        .put(orderStatus != null ? orderStatus.getString("name") : "",
                                             statusField + "=" + safeLogValue(fieldValue));
                            }
                        }
                    }
                }
            }

            // 批量保存订单池数据
            SaveServiceHelper.update(load);
            // "1" marks success here and "0" marks failure in the catch block.
            statusLog.setExcutestatus("1");
            statusLog.setStatuschange(SerializationUtils.toJsonString(statusChangeMap));
            statusLog.setWritedetail(SerializationUtils.toJsonString(writeEntryDataMap));
            statusLog.setUpdatedetail(SerializationUtils.toJsonString(updateEntryDataMap));
            statusLog.saveSuccessLogs();

        } catch (Exception e) {
            // 异常处理，记录错误日志
            statusLog.setExcutestatus("0");
            statusLog.setErrors(e);
            statusLog.saveErrorLogs();
            // The error log is saved before the exception is rethrown wrapped, so the failure is
            // recorded even though the caller still sees it.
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
     * 对冲逻辑
     * @param candidates 按扣减优先级排序的候选对象列表
     * @param unWriteQty 待扣减数量
     * @return 剩余未扣减数量
     */
    private BigDecimal unWirteQtyForCandidates(List<Map.Entry<DynamicObject, String>> candidates, BigDecimal unWriteQty) {
        // Candidates are consumed in list order until the quantity is used up. For example, with
        // 30 to deduct and candidates holding 20 and then 15, the first drops to 0 leaving 10, and
        // the second drops to 5 leaving 0. Candidates whose orderendqty is already zero or below
        // are skipped without being recorded.
        for (Map.Entry<DynamicObject, String> entry : candidates) {
            if (unWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            DynamicObject data = entry.getKey();
            BigDecimal orderendqty = data.getBigDecimal("orderendqty");
            if (orderendqty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // The new value is stored on the document and also in writeEntryDataMap under its
            // primary key for the write-detail log.
            Map<String, Object> fieldMap = writeEntryDataMap.computeIfAbsent(data.getPkValue(), k -> new HashMap<>(2));
            if (orderendqty.compareTo(unWriteQty) >= 0) {
                data.set("orderendqty", orderendqty.subtract(unWriteQty));
                fieldMap.put("orderendqty", orderendqty.subtract(unWriteQty));
                unWriteQty = BigDecimal.ZERO;
            } else {
                data.set("orderendqty", BigDecimal.ZERO);
                fieldMap.put("orderendqty", BigDecimal.ZERO);
                unWriteQty = unWriteQty.subtract(orderendqty);
            }
        }
        return unWriteQty;
    }

    /**
     * 规范化源单匹配值，使其与目标单分组键的取值方式一致
     * 基础数据字段：空值取 0，DynamicObject 取 id
     * 日期字段：空值取 0，Date 取 getTime()
     */
    private Object normalizeMatchValue(MainEntityType type, String field, Object val) {
        // A null type skips both special cases and returns the value unchanged. A non-null
        // base-data or date value that is neither a DynamicObject nor a Date is also returned as
        // is, on the assumption that the source already holds an id or milliseconds.
        if (type != null && type.getProperty(field) instanceof BasedataProp) {
            if (val == null) {
                return 0;
            }
            // 源单写入 DynamicObject 时取其 id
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
     * 获取目标单主体处理字段值
     * @param type 主体实体对象
     * @param d 订单池主体对象
     * @param field 字段
     * @return 字段值
     */
    private Object switchValue(MainEntityType type, DynamicObject d,String field){
        // Base-data fields give the referenced object's primary key and date fields give epoch
        // milliseconds, with 0 for null in both cases. For other fields, a null becomes 0 only
        // when the field path contains ".id"; otherwise the raw value is returned, and a null
        // turns into an empty key segment through Objects.toString.
        if (type.getProperty(field) instanceof BasedataProp) {
            if (Objects.isNull(d.get(field))) {
                return 0;
            } else {
                return d.getDynamicObject(field).getPkValue();
            }
        }else if (type.getProperty(field) instanceof DateProp){
            if (Objects.isNull(d.get(field))) {
                return 0;
            } else {
                return d.getDate(field).getTime();
            }
        }else{
            if (Objects.isNull(d.get(field)) && field.contains(".id")) {
                return 0;
            }
            return d.get(field);
        }
    }

    /**
     * 安全日志值转换，防止基础资料大对象污染日志字段
     * @param val 原始值
     * @return 可读字符串
     */
    private Object safeLogValue(Object val) {
        // A base-data object is logged by its name, then its number, then its primary key,
        // whichever is first non-blank.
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
        // 基础类型直接返回
        if (val instanceof String || val instanceof Number
                || val instanceof java.util.Date || val instanceof Boolean) {
            return val;
        }
        // 其他对象取 toString 并截断
        String str = val.toString();
        // Any other object is logged as its toString text, cut to 100 characters plus "..."; a
        // 250-character text keeps its first 100 characters.
        return str.length() > 100 ? str.substring(0, 100) + "..." : str;
    }
}
