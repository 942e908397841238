/*
 * Recomputes order-pool rows for the not-started status. It loads source rows and groups them by
 * their matchentry_ columns, merging their values. Each group is used twice: to build the OR
 * filter that loads the matching target documents, and to find those documents in memory by a
 * joined key. For each group, the writeentry_orderstartqty amount is taken off the orderstartqty
 * of candidate documents ordered by date. The configured update rules and the ordered status rules
 * are then applied to every loaded document, all documents are saved in one update call, and the
 * matches and written values go to the status log.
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
 * 未开工状态规则数据提供者
 */
public class UnStartedRuleDataProvider implements IStatusRuleDataProvider {
    private static final Log log = LogFactory.getLog(UnStartedRuleDataProvider.class);
    // 写入字段映射
    private Map <Object,Map<String,Object>> writeEntryDataMap = new HashMap <>();
    // 更新字段映射
    private Map <Object,Map<String,Object>> updateEntryDataMap = new HashMap <>();
    /**
     * Runs the whole rule in one pass and in a fixed order: quantity spreading first, then update
     * actions, then status matching. Later steps therefore see the quantities and fields already
     * changed on the loaded documents, and the save happens only after all three steps.
     */
    @Override
    public void excuteStatusRule(StatusRuleContext context,QFilter srcFilter) {

        // The status log comes from the context and is filled step by step; it is saved only at
        // the end, either as a success log or as an error log.
        StausRuleLog statusLog = context.getStatusLog();
        statusLog.setExcutetime(new Date(System.currentTimeMillis()));
        DataSet dataSet = null, gdataSet = null, copy = null;
        try
        {
             //记录源单主键
            if(srcFilter != null){
                    // The filter value is either a single Long key or an array of keys. For an
                    // array only the first element is kept as the logged source id, and any other
                    // value type leaves srcid unset.
                    Object val = srcFilter.getValue();
                    if(val instanceof Long){
                        statusLog.setSrcid((Long) val);
                    }
                    else if(val instanceof Object[]){
                    Object[] arr = (Object[]) val;
                    if(arr.length>0 && arr[0] instanceof Long){
                        statusLog.setSrcid((Long) arr[0]);
                    }
                }
            }
            //获取源单数据
            dataSet = StatusRuleFetchDataUtils.getDataSetByModel(context.getRuleObj(), srcFilter) ;

            // 1) 读取字段名并分组
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            // Columns whose name contains matchentry are the grouping keys, so source rows that
            // share all match values collapse into one merged row, for example two rows with the
            // same material and date become one group.
            String[] groupFields = Arrays.stream(fieldNames).filter(fieldName -> fieldName.contains("matchentry"))
                    .toArray(String[]::new);

            // The meta of the ungrouped set is captured before grouping and passed to the reduce
            // function together with the merge field mapping.
            RowMeta rowMeta = dataSet.getRowMeta();

            //按匹配字段分组，并按合并字段映射汇总
            Map <String,String> mergeFieldMapping = StatusRuleFetchDataUtils.getMergeFieldMapping(context.getRuleObj()) ;
            gdataSet = dataSet.groupBy(groupFields).reduceGroup(
                    new StatusRuleReduceGroupFunction(rowMeta,mergeFieldMapping));
            //用来缓存
            copy =gdataSet.copy();

            //2) 构建目标单过滤条件
            QFilter filter = StatusRuleFetchDataUtils.getQFilter(context.getRuleObj(),"desfiltertxt_tag") ;
            //找到匹配字段
            String[] matchEntryFields = Arrays.stream(fieldNames)
                    .filter(fieldName ->fieldName.contains("matchentry"))
                    .toArray(String[]::new);
            // The prefixed match and write column names are stored on the context; the match
            // columns are the same set used for grouping above.
            context.setMatchEntryFields(matchEntryFields);
            //找到回写字段
            String[] writeEntryFields = Arrays.stream(fieldNames)
                    .filter(fieldName ->fieldName.contains("writeentry"))
                    .toArray(String[]::new);
            context.setWriteEntryFields(writeEntryFields);
            // 匹配字段名（去掉前缀）
            String[] matchFields = Arrays.stream(fieldNames)
                    .filter(fieldName -> fieldName.contains("matchentry"))
                    .map(
                            fieldName ->fieldName.substring(fieldName.indexOf("_") + 1)
                    ).toArray(String[]::new);
            // Stripping everything up to the first underscore turns matchentry_material into
            // material, the name used for the field on the target entity. The order follows the
            // source columns, which the lookup keys built below depend on.
            context.setMatchFields(matchFields);
            //回写字段名（去掉前缀）
            String[] writeFields = Arrays.stream(fieldNames)
                    .filter(fieldName -> fieldName.contains("writeentry"))
                    .map(
                        fieldName ->fieldName.substring(fieldName.indexOf("_") + 1)
                    ).toArray(String[]::new);
            context.setWriteFields(writeFields);


            //分组匹配字段 是过滤条件
            QFilter orFilter = null;
            // The grouped set is read through a projection of only the match columns, and the try
            // block closes that projection. The same groups are walked again later through copy.
            try (final DataSet selectDataSet = gdataSet.select(matchEntryFields)) {
                while (selectDataSet.hasNext()) {
                    //进行和过滤
                    Row row = selectDataSet.next();
                    String[] selectFieldNames = selectDataSet.getRowMeta().getFieldNames();
                    QFilter tempFilter = null;
                    for (String fieldName : selectFieldNames) {
                        if (tempFilter == null) {
                            // Each match column becomes an equality test on the target field named
                            // without the matchentry_ prefix, and the tests of one group are
                            // AND-ed, for example material = 100 and date = d.
                            tempFilter = new QFilter(fieldName.replace("matchentry_", ""),
                                    "=", row.get(fieldName));
                        } else {
                            tempFilter.and(new QFilter(fieldName.replace("matchentry_", ""),
                                    "=", row.get(fieldName)));
                        }
                    }
                    // The first group's filter becomes the base and later groups are OR-ed onto
                    // it, so targets matching any group are selected. A group with no match
                    // columns gives null and is skipped.
                    if(orFilter == null){
                        orFilter = tempFilter;
                    }
                    else{
                        if(tempFilter != null){
                            orFilter.or(tempFilter);
                        }
                    }
                }
            }
            // With no groups orFilter stays null, and the method saves the success log and
            // returns before any target is loaded.
            if (orFilter == null) {
                statusLog.setExcutestatus("1");
                statusLog.saveSuccessLogs();
                return;
            }
            filter.and(orFilter);
            statusLog.setMatchcondition(filter.toString());

            DynamicObject orderStatusCfg = context.getOrderStatusCfg();
            Set <String> statusSelectFields = new LinkedHashSet <>();
            // Every field the status steps below read must be in the load list, or the loaded
            // objects would not carry it. That means the status field, the date field used to sort
            // candidates, and each variable referenced by the row's condition.
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries = orderStatusCfg
                        .getDynamicObjectCollection("entryentity");
                for (DynamicObject cfgEntry : cfgEntries) {
                    String sf = cfgEntry.getString("statusfield");
                    if (sf != null && !sf.isEmpty()) {
                        statusSelectFields.add(sf);
                    }
                    String df = cfgEntry.getString("datefield");
                    if (df != null && !df.isEmpty()) {
                        statusSelectFields.add(df);
                    }
                    // 提取 statusconditiontxt_tag 中引用的字段，确保条件判定所需字段已加载
                    String condJson = cfgEntry.getString("statusconditiontxt_tag");
                    if (StringUtils.isNotBlank(condJson)) {
                        try {
                            // The condition is compiled against the target entity only to list its
                            // variables' field names. A condition that cannot be parsed adds
                            // nothing here, and the status step skips that row.
                            CRCondition cond = SerializationUtils
                                    .fromJsonString(condJson, CRCondition.class);
                            GetFormulaValue gfv = new GetFormulaValue(
                                    (BillEntityType) context.getDestEntityType(),
                                    cond.buildFullFormula(context.getDestEntityType()),
                                    FunctionManage.get());
                            gfv.getVars().stream().map(p -> p.getFieldProp().getName())
                               .forEach(statusSelectFields::add);
                        } catch (Exception e) {
                            // 条件无法解析时忽略
                        }
                    }
                }
                // orderstatus is needed to pick candidates by their current status and is
                // overwritten in the status step; it is added only when a status configuration
                // exists.
                statusSelectFields.add("orderstatus");
            }
            // The LinkedHashSet keeps the context's select order and drops duplicates between it
            // and the status fields before they are joined into one comma-separated field list.
            Set <String> allFields = new LinkedHashSet <>(Arrays.asList(context.getAllSelectFields())) ;
            allFields.addAll(statusSelectFields);
            String entityName = context.getDestEntityType().getName();
            DynamicObject[] load = BusinessDataServiceHelper.load(entityName,
                    String.join(",", allFields),
                    new QFilter[] {filter});
            // Every loaded target id is logged, whether or not a later step changes it. The
            // targets are then grouped by a key that joins their matchFields values with |, each
            // value normalised by switchValue so it equals the key built from a source group.
            statusLog.setTarids(Arrays.stream(load).map(l -> l.getString("id")).collect(Collectors.toList()));
            //缓存一下数据
            Map <String,List <DynamicObject>> dataMap = Arrays.stream(load).collect(Collectors.groupingBy(d -> Arrays.stream(
                    matchFields).map(m -> Objects.toString(switchValue(context.getDestEntityType(),d,m),""))
                    .collect(Collectors.joining("|"))));


            // 预处理：提前构建按 statusseq 排序的配置行（只做一次）
            List<DynamicObject> sortedCfgEntries = new ArrayList<>();
            // startedSeq stays -1 when there is no configuration or no row whose status number is
            // STARTED, and that turns off the quantity spreading below.
            int startedSeq = -1;
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntriesForBuild = orderStatusCfg
                        .getDynamicObjectCollection("entryentity");
                sortedCfgEntries = new ArrayList<>(cfgEntriesForBuild);
                // Sorting by statusseq means that, when several rows carry STARTED, the first one
                // found is the one with the lowest sequence.
                sortedCfgEntries.sort(Comparator.comparingInt(e -> e.getInt("statusseq")));
                // 找到 STARTED 状态在配置列表中的 statusseq
                for (DynamicObject cfgEntry : sortedCfgEntries) {
                    DynamicObject cfgStatus = cfgEntry.getDynamicObject("orderstatus");
                    if (cfgStatus != null && "STARTED".equals(cfgStatus.getString("number"))) {
                        startedSeq = cfgEntry.getInt("statusseq");
                        break;
                    }
                }
            }
            final List<DynamicObject> finalSortedCfgEntries = sortedCfgEntries;
            final int finalStartedSeq = startedSeq;

            // 内循环前缓存 entityType 引用
            final MainEntityType destType = context.getDestEntityType();

            // Each grouped source row is matched to its targets through dataMap, so no further
            // queries run inside this loop.
            while (copy.hasNext()) {
                Row row = copy.next();
                // 使用 matchFields（源字段名）拼接 key，与 dataMap 构建时一致
                String dataMapKey = Arrays.stream(matchFields)
                        .map(m -> Objects.toString(normalizeMatchValue(destType,m,row.get("matchentry_"+m)),""))
                        .collect(Collectors.joining("|"));
                // writeentry_orderstartqty holds the group's merged not-started quantity, which is
                // taken off the targets' orderstartqty.
                BigDecimal unStartQty = row.getBigDecimal("writeentry_orderstartqty");
                // A key with no loaded targets gives an empty list, and the group is skipped.
                List <DynamicObject> dynamicObjects = dataMap.getOrDefault(dataMapKey, new ArrayList <>(1));
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    //一：从 STARTED 配置行起按 statusseq 向前查找，收集状态匹配的候选记录
                    if (orderStatusCfg != null && finalStartedSeq > 0) {
                        List<Map.Entry<DynamicObject, String>> candidateList = new ArrayList<>();
                        for (int seq = finalStartedSeq; seq >= 1; seq--) {
                            int curSeq = seq;
                            DynamicObject matchCfgEntry = finalSortedCfgEntries.stream()
                                    .filter(e -> e.getInt("statusseq") == curSeq)
                                    .findFirst().orElse(null);
                            // A sequence is skipped if it has no configuration row, no date field
                            // or no status number, since a candidate needs both a status to match
                            // and a date to sort by.
                            if (matchCfgEntry == null) continue;
                            String dateField = matchCfgEntry.getString("datefield");
                            if (dateField == null || dateField.isEmpty()) continue;
                            DynamicObject cfgOrderStatus = matchCfgEntry.getDynamicObject("orderstatus");
                            if (cfgOrderStatus == null) continue;
                            String cfgStatusNumber = cfgOrderStatus.getString("number");
                            if (cfgStatusNumber == null || cfgStatusNumber.isEmpty()) continue;
                            // Every target in the group whose current status number equals this
                            // row's status becomes a candidate, paired with this row's date field.
                            // Candidates from different states are therefore sorted by different
                            // dates.
                            for (DynamicObject d : dynamicObjects) {
                                DynamicObject poolStatus = d.getDynamicObject("orderstatus");
                                if (poolStatus != null && cfgStatusNumber.equals(poolStatus.getString("number"))) {
                                    candidateList.add(new AbstractMap.SimpleEntry<>(d, dateField));
                                }
                            }
                        }
                        if (!candidateList.isEmpty()) {
                            // The candidate list is logged before and after sorting, with dates
                            // and quantities, to show the order used for spreading.
                            log.info("[UnStarted] 排序前 candidateList size={}", candidateList.size());
                            for (Map.Entry<DynamicObject, String> e : candidateList) {
                                java.util.Date dv = e.getKey().getDate(e.getValue());
                                log.info("[UnStarted] id={}, dateField={}, dateVal={}, orderstartqty={}, orderstatus={}",
                                        e.getKey().getPkValue(),
                                        e.getValue(),
                                        dv,
                                        e.getKey().getBigDecimal("orderstartqty"),
                                        e.getKey().getDynamicObject("orderstatus") != null
                                                ? e.getKey().getDynamicObject("orderstatus").getString("number") : null);
                            }
                            // 二：按各自日期字段降序排序，日期为空的排在最后
                            candidateList.sort((a, b) -> {
                                // The comparator reads each candidate's own date field and orders
                                // the newest first, with missing dates last: day 5, null and day 3
                                // sort to day 5, day 3, null.
                                java.util.Date da = a.getKey().getDate(a.getValue());
                                java.util.Date db = b.getKey().getDate(b.getValue());
                                if (da == null && db == null) return 0;
                                if (da == null) return 1;
                                if (db == null) return -1;
                                return db.compareTo(da);
                            });
                            log.info("[UnStarted] 排序后顺序:");
                            for (Map.Entry<DynamicObject, String> e : candidateList) {
                                java.util.Date dv = e.getKey().getDate(e.getValue());
                                log.info("[UnStarted] id={}, dateVal={}",
                                        e.getKey().getPkValue(), dv);
                            }
                            // 三：顺序把未开工数量分摊给候选记录
                            unStartQty = unWirteQtyForCandidates(candidateList, unStartQty);
                        }
                    }

                }
            }

            // Each updateentry row of the rule is applied to every loaded target. The
            // pre-condition, the true action and the false action are all looked up by that row's
            // primary key.
            DynamicObjectCollection updateEntry = (DynamicObjectCollection) context.getRuleFieldValue("updateentry");
            for (DynamicObject entry : updateEntry) {
                RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(),
                        context.getDestEntityType());

                for (DynamicObject activeRow : load) {
                    rowModel.setRowContext(activeRow);
                    //提前条件的获取值
                    GetFormulaValue preFormulaValue = context.getPreRuleActionMap()
                            .getOrDefault(entry.getPkValue(), null);
                    // A row with no pre-condition always takes the true branch; otherwise the
                    // formula result on the current target decides the branch.
                    boolean pass = preFormulaValue == null ||
                            (boolean) preFormulaValue.getValue(rowModel);
                    if (pass) {
                        CRBizRuleAction ruleAction = context.getTrueRuleActionMap()
                                .getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null) {
                            // After the action runs, each field it touches is recorded for this
                            // target with the rule's localized description as the value. The
                            // update log therefore shows which rule set a field, not the new
                            // value.
                            ruleAction.doAction(rowModel, activeRow);
                            Map <String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(),
                                    k -> new HashMap <>(2));
                            ruleAction.getFieldProps().forEach((fieldName, fieldProp) -> stringObjectMap
                                    .put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue()));

                        }
                    } else {
                        // When the pre-condition is false only the false action runs, recorded the
                        // same way; a missing action leaves the target unchanged and unlogged.
                        CRBizRuleAction ruleAction = context.getFalseRuleActionMap()
                                .getOrDefault(entry.getPkValue(), null);
                        if (ruleAction != null) {
                            ruleAction.doAction(rowModel, activeRow);
                            Map <String, Object> stringObjectMap = updateEntryDataMap.computeIfAbsent(activeRow.getPkValue(),
                                    k -> new HashMap <>(2));
                            ruleAction.getFieldProps().forEach((fieldName, fieldProp) -> stringObjectMap
                                    .put(fieldName, ruleAction.getBizRule().getDescription().getLocaleValue()));
                        }
                    }

                }
            }
            // ==================== 状态按顺序 ====================
            // 按 statusseq 升序遍历配置行，同时支持条件表达式和字段判定
            // - statusconditiontxt_tag 可解析 → 条件结果为 true 即命中
            // - 无条件表达式 → 降级到字段判定（statusfield 非空即命中）
            // - 条件无法解析 → 记录错误并跳过该配置行
            // 状态流转追踪：单据主键 → { targetStateName → 命中原因 }
            Map<String, Map<String, String>> statusChangeMap = new LinkedHashMap<>();
            // Status rows are applied in ascending statusseq, and each hit overwrites orderstatus,
            // so a target ends with the status of the last matching row. For example, if rows 1
            // and 3 both match, row 3's status stays.
            if (orderStatusCfg != null) {
                DynamicObjectCollection cfgEntries = orderStatusCfg
                        .getDynamicObjectCollection("entryentity");
                List<DynamicObject> sortedEntries = new ArrayList<>(cfgEntries);
                sortedEntries.sort(Comparator.comparingInt(e -> e.getInt("statusseq")));
                for (DynamicObject cfgEntry : sortedEntries) {
                    String statusField = cfgEntry.getString("statusfield");
                    // Rows without a status field are skipped even when they have a condition, so
                    // a condition alone never sets a status.
                    if (statusField == null || statusField.isEmpty()) {
                        continue;
                    }
                    DynamicObject orderStatus = cfgEntry.getDynamicObject("orderstatus");
                    // 获取条件表达式
                    String conditionJson = cfgEntry.getString("statusconditiontxt_tag");
                    GetFormulaValue conditionFormula = null;
                    // The condition is compiled once per configuration row and reused for every
                    // target. A parse failure is logged and skips that row.
                    if (StringUtils.isNotBlank(conditionJson)) {
                        try {
                            CRCondition condition = SerializationUtils
                                    .fromJsonString(conditionJson, CRCondition.class);
                            conditionFormula = new GetFormulaValue(
                                    (BillEntityType) context.getDestEntityType(),
                                    condition.buildFullFormula(context.getDestEntityType()),
                                    FunctionManage.get());
                        } catch (Exception e) {
                            log.error("Status condition could not be parsed, entry skipped: " + cfgEntry.getPkValue(), e);
                            continue;
                        }
                    }
                    // 按单据逐张判定
                    for (DynamicObject activeRow : load) {
                        boolean condMatched;
                        if (conditionFormula != null) {
                            // 有条件表达式 → 按条件结果判定
                            RowDataModel rowModel = new RowDataModel(context.getDestEntityType().getName(),
                                    context.getDestEntityType());
                            rowModel.setRowContext(activeRow);
                            Object condResult = conditionFormula.getValue(rowModel);
                            // Only a Boolean true counts as a match; a null or non-Boolean result
                            // means no hit.
                            condMatched = (condResult instanceof Boolean && (Boolean) condResult);
                        } else {
                            // 无条件表达式 → 降级到字段判定
                            // statusfield 非空 = 事实已发生
                            Object fieldValue = activeRow.get(statusField);
                            // Without a condition, the status field counts as set when its value
                            // is non-null and its text is neither empty nor blank.
                            condMatched = (fieldValue != null && !fieldValue.toString().isEmpty()
                                    && StringUtils.isNotBlank(fieldValue));
                        }
                        if (condMatched) {
                            // 命中，更新状态字段并记录流转
                            activeRow.set("orderstatus", orderStatus);
                            // The change record is keyed by the target id as text and then by
                            // state name. It stores either the condition text or
                            // statusfield=value, with the value shortened by safeLogValue; a later
                            // hit with the same state name replaces the earlier reason.
                            String targetStateName = orderStatus != null ? orderStatus.getString("name") : "";
                            statusChangeMap.computeIfAbsent(String.valueOf(activeRow.getPkValue()),
                                    k -> new LinkedHashMap<>())
                                    .put(targetStateName, conditionFormula != null
                                            ? ResManager.loadKDString("条件匹配", "UnStartedRuleDataProvider_0", "mmc-mps-mservice")
                                            : statusField + "=" + safeLogValue(activeRow.get(statusField)));
                        }
                    }
                }
            }

            // All loaded targets are saved together, including those that no step changed. Only
            // then is the success log written with the status changes and the serialized write and
            // update maps.
            SaveServiceHelper.update(load);
            statusLog.setExcutestatus("1");
            statusLog.setStatuschange(SerializationUtils.toJsonString(statusChangeMap));
            statusLog.setWritedetail(SerializationUtils.toJsonString(writeEntryDataMap));
            statusLog.setUpdatedetail(SerializationUtils.toJsonString(updateEntryDataMap));
            statusLog.saveSuccessLogs();
        }
        catch(Exception e){
            // On any exception the error is logged with status 0 and rethrown wrapped in a
            // RuntimeException, so the caller fails as well.
            statusLog.setExcutestatus("0");
            statusLog.setErrors(e);
            statusLog.saveErrorLogs();
            throw new RuntimeException(e);
        }
        finally{
            if(copy != null) copy.close();
            if(gdataSet != null) gdataSet.close();
            if(dataSet != null) dataSet.close();
        }
    }

    /**
     * Takes the not-started quantity off the candidates in list order and returns what is left. A
     * candidate with orderstartqty of zero or less is skipped. One that covers the rest is reduced
     * by it and ends the spreading; otherwise it drops to zero and the rest carries on. Example:
     * 10 over candidates holding 4 and 8 sets them to 0 and 2 and returns 0. Each changed value is
     * also recorded under the target's key in writeEntryDataMap.
     */
    private BigDecimal unWirteQtyForCandidates(List <Map.Entry <DynamicObject, String>> candidates,
                                                BigDecimal unStartQty) {
        for(Map.Entry<DynamicObject, String> entry : candidates) {
            // A remaining quantity of zero or less stops the loop at once, so a group with nothing
            // to spread changes no candidate.
            if(unStartQty.compareTo(BigDecimal.ZERO) <= 0)
                break;
            DynamicObject data = entry.getKey();
            BigDecimal orderstartqty = data.getBigDecimal("orderstartqty");
            // 已开工数量不大于0的候选不参与分摊
            if(orderstartqty.compareTo(BigDecimal.ZERO) <= 0) {
                // 不回写任何值到 writeEntryDataMap，跳过该候选
                continue;
            }
            Map<String, Object> fieldMap = writeEntryDataMap.computeIfAbsent(
                    data.getPkValue(), k -> new HashMap<>(2));
            if(orderstartqty.compareTo(unStartQty) >= 0) {
                data.set("orderstartqty", orderstartqty.subtract(unStartQty));
                fieldMap.put("orderstartqty", orderstartqty.subtract(unStartQty));
                unStartQty = BigDecimal.ZERO;
            } else {
                data.set("orderstartqty", BigDecimal.ZERO);
                fieldMap.put("orderstartqty", BigDecimal.ZERO);
                unStartQty = unStartQty.subtract(orderstartqty);
            }
        }
        return unStartQty;
    }

    /**
     * 标准化匹配字段值：
     * - 基础资料类型字段 → 取 id，空值用 0 占位
     * - 日期类型字段 → 取 getTime() 毫秒值，空值用 0 占位
     * - 其他类型 → 原样返回
     */
    private Object normalizeMatchValue(MainEntityType type, String field, Object val){
        // Builds the source side of the lookup key, taking property types from the target entity.
        // A base-data value becomes its id and a date its milliseconds, with 0 for null. A group
        // with material id 100 and no date thus yields key parts 100 and 0, the same parts
        // switchValue builds from a loaded target.
        if(type != null && type.getProperty(field) instanceof BasedataProp){
            if(val == null) return 0;
            if(val instanceof DynamicObject) return ((DynamicObject) val).get("id");
            return val;
        }
        if(type != null && type.getProperty(field) instanceof DateProp){
            if(val == null) return 0;
            if(val instanceof java.util.Date) return ((java.util.Date) val).getTime();
            return val;
        }
        return val;
    }

    /**
     * Builds the target side of the lookup key from a loaded document. A base-data field gives the
     * referenced object's primary key and a date gives its milliseconds, with 0 for null; other
     * fields are returned as stored.
     */
    private Object switchValue(MainEntityType type,DynamicObject d,String field){
        if(type.getProperty(field) instanceof BasedataProp)
            // 基础资料类型：null 值用 0 占位，与 normalizeMatchValue 保持一致
            return Objects.isNull(d.get(field))? 0 : d.getDynamicObject(field).getPkValue();
        else if(type.getProperty(field) instanceof DateProp)
            // 日期字段统一用毫秒值
            return Objects.isNull(d.get(field))? 0 : d.getDate(field).getTime();
        else
            // 基础资料引用子字段（如 xxx.id）：null 值用 0 占位
            return Objects.isNull(d.get(field)) && field.contains(".id") ? 0 : d.get(field);
    }

    /**
     * 安全的字段日志记录值：避免序列化大型对象导致日志膨胀
     * - DynamicObject（基础资料）：依次取 name、number，都为空时取主键
     * - 基础类型：原样返回
     * - 其他类型：转字符串，超过100字符截断
     */
    private Object safeLogValue(Object val) {
        if(val == null) return null;
        if(val instanceof DynamicObject) {
            DynamicObject bdObj = (DynamicObject) val;
            Object name = bdObj.get("name");
            if(name != null && StringUtils.isNotBlank(name)) return name;
            Object number = bdObj.get("number");
            if(number != null && StringUtils.isNotBlank(number)) return number;
            return bdObj.getPkValue();
        }
        // 基础类型直接返回
        if(val instanceof String || val instanceof Number || val instanceof java.util.Date
                || val instanceof Boolean) {
            return val;
        }
        // 其他类型转字符串，长度限制
        String str = val.toString();
        // Longer text keeps its first 100 characters and gets ... appended, so a 150-character
        // value is logged as 103 characters.
        return str.length() > 100 ? str.substring(0, 100) + "..." : str;
    }
}
