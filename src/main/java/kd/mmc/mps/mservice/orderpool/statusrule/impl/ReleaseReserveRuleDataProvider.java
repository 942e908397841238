/*
 * Releases inventory reservations from order-pool records when reservation record IDs arrive
 * through the source filter. excuteStatusRule reads the IDs and finds pools whose reserveinfo_tag
 * text contains any of them. deductReserveQty then subtracts the matched quantities from
 * invreserveqty and either trims the tag JSON or, at zero, clears the allocation fields. All
 * changed records are saved in one "save" operation. Progress, the match condition, target IDs and
 * the outcome are written to the StausRuleLog taken from the context, which is saved as a success
 * or error log at each exit.
 */
package kd.mmc.mps.mservice.orderpool.statusrule.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.mps.mservice.orderpool.StausRuleLog;
import kd.mmc.mps.mservice.orderpool.statusrule.IStatusRuleDataProvider;
import kd.mmc.mps.mservice.orderpool.statusrule.StatusRuleContext;

/**
 * 释放预留规则 数据提供类
 *
 * 功能描述：
 * - 事件触发后srcFilter传入的是预留记录ID
 * - 根据预留记录ID遍历订单履约单，从reserveinfo_tag的JSON中减去对应部分
 * - 如果预留数量减完后=0，则将分配标记invallocate改为否，并清空reserveinfo_tag
 * - 通过OperationServiceHelper.executeOperate("save", ...)保存订单履约单
 */
public class ReleaseReserveRuleDataProvider implements IStatusRuleDataProvider {

    private static final Log log = LogFactory.getLog(ReleaseReserveRuleDataProvider.class);

    /** 订单履约单 */
    private static final String ENTITY_ORDERPOOLMODEL = "mps_orderpoolmodel";

    /** 字段名 */
    private static final String FIELD_RESERVEINFO_TAG = "reserveinfo_tag";
    /**
     * Field keys used both in the select list passed to load and in the get/set calls, so a field
     * missing from the select string cannot be read or written here.
     */
    private static final String FIELD_INVRESERVEQTY = "invreserveqty";
    private static final String FIELD_INVALLOCATE = "invallocate";
    private static final String FIELD_ORDERPROMISEQTY = "orderpromiseqty";
    private static final String FIELD_ORDERPROMISEDATE = "orderpromisedate";
    private static final String FIELD_EXPECTSBMTDATE = "expectsbmtdate";
    private static final String FIELD_RESERVEDETAIL = "reservedetail";

    /** 模块名 */
    private static final String MODULE_NAME = "mmc-mps-mservice";

    @Override
    public void excuteStatusRule(StatusRuleContext context, QFilter srcFilter) throws Exception {
        StausRuleLog statusLog = context.getStatusLog();
        // The execution time is stamped before any work, so even the early-return and failure
        // paths record when the rule ran.
        statusLog.setExcutetime(new Date(System.currentTimeMillis()));

        try {
            // 1. 提取源ID（预留记录ID列表）
            recordSrcId(statusLog, srcFilter);
            // An unrecognised filter value yields an empty list, which is treated as a successful
            // no-op rather than an error.
            List<Long> reserveRecordIds = extractReserveRecordIds(srcFilter);

            if (reserveRecordIds.isEmpty()) {
                statusLog.setExcutestatus("1"); // 成功
                statusLog.setErrors(ResManager.loadKDString(
                        "未找到有效的预留记录ID", "ReleaseReserveRuleDataProvider_0",
                        MODULE_NAME, new Object[0]));
                statusLog.saveSuccessLogs();
                return;
            }

            // 2. 根据预留记录ID模糊匹配订单履约单
            // reserveinfo_tag是JSON字符串格式 {"预留记录ID": 数量}
            QFilter tagFilter = buildReserveInfoTagFilter(reserveRecordIds);
            // The OR-ed like condition is stored as text so the log shows exactly which pools were
            // targeted.
            statusLog.setMatchcondition(tagFilter.toString());

            String selectFields = "id,reserveinfo_tag,invreserveqty,invallocate,orderpromiseqty,"
                    + "orderpromisedate,expectsbmtdate,reservedetail";

            DynamicObject[] orderPools = BusinessDataServiceHelper.load(
                    ENTITY_ORDERPOOLMODEL, selectFields,
                    new QFilter[] { tagFilter });

            // Finding no matching pool is also logged as success, with an explanatory message in
            // the errors field.
            if (orderPools == null || orderPools.length == 0) {
                statusLog.setExcutestatus("1"); // 成功
                statusLog.setErrors(ResManager.loadKDString(
                        "未找到reserveinfo_tag包含该预留记录ID的订单履约单",
                        "ReleaseReserveRuleDataProvider_1", MODULE_NAME, new Object[0]));
                statusLog.saveSuccessLogs();
                return;
            }

            // 3. 遍历订单履约单，扣减预留数量
            deductReserveQty(orderPools, reserveRecordIds, statusLog);

            // Success is reported once deductReserveQty returns normally; deductReserveQty throws
            // on a failed save, which is then logged as an error below.
            statusLog.setExcutestatus("1"); // 成功
            statusLog.saveSuccessLogs();

        } catch (Exception e) {
            log.error("ReleaseReserveRuleDataProvider执行失败", e);
            // Any exception marks the log as failed ("0") and saves it before being rethrown
            // wrapped as unchecked, so callers still see the failure.
            statusLog.setExcutestatus("0"); // 失败
            statusLog.setErrors(e);
            statusLog.saveErrorLogs();
            throw new RuntimeException(e);
        }
    }

    /**
     * 从QFilter中提取预留记录ID列表
     *
     * @param srcFilter 源过滤条件
     * @return 预留记录ID列表
     */
    private List<Long> extractReserveRecordIds(QFilter srcFilter) {
        List<Long> ids = new ArrayList<>(4);
        if (srcFilter == null) {
            return ids;
        }
        // Accepts either a single Long or an Object array; array elements that are not Long, such
        // as Integer or String, are silently skipped.
        Object val = srcFilter.getValue();
        if (val instanceof Long) {
            ids.add((Long) val);
        } else if (val instanceof Object[]) {
            Object[] arr = (Object[]) val;
            for (Object item : arr) {
                if (item instanceof Long) {
                    ids.add((Long) item);
                }
            }
        }
        return ids;
    }

    /**
     * 构建reserveinfo_tag模糊查询条件
     * reserveinfo_tag是JSON字符串格式 {"预留记录ID": 数量}
     * 使用like模糊匹配包含指定预留记录ID的行
     *
     * @param reserveRecordIds 预留记录ID列表
     * @return QFilter
     */
    private QFilter buildReserveInfoTagFilter(List<Long> reserveRecordIds) {
        // The caller already returns early on an empty list, so this guard only protects other
        // callers.
        if (reserveRecordIds == null || reserveRecordIds.isEmpty()) {
            throw new IllegalArgumentException("reserveRecordIds must not be null or empty");
        }
        // 构建模糊匹配过滤条件：reserveinfo_tag like '%预留记录ID%'
        QFilter filter = new QFilter(FIELD_RESERVEINFO_TAG, "like",
                "%" + reserveRecordIds.get(0) + "%");
        // Each further ID adds one like clause joined by OR; for IDs [101, 202] the filter is tag
        // like '%101%' or tag like '%202%'.
        for (int i = 1; i < reserveRecordIds.size(); i++) {
            QFilter likeFilter = new QFilter(FIELD_RESERVEINFO_TAG, "like",
                    "%" + reserveRecordIds.get(i) + "%");
            filter = filter.or(likeFilter);
        }
        return filter;
    }

    /**
     * 遍历订单履约单，扣减预留数量
     *
     * <p>逻辑：
     * <ol>
     *   <li>遍历每个订单履约单，解析reserveinfo_tag JSON</li>
     *   <li>根据预留记录ID从JSON中减去对应部分</li>
     *   <li>如果预留数量减完后=0，则将分配标记invallocate改为否，并清空reserveinfo_tag</li>
     *   <li>通过OperationServiceHelper.executeOperate("save", ...)保存</li>
     * </ol>
     *
     * @param orderPools       订单履约单集合
     * @param reserveRecordIds 预留记录ID列表
     * @param statusLog        状态规则日志
     */
    private void deductReserveQty(DynamicObject[] orderPools, List<Long> reserveRecordIds,
            StausRuleLog statusLog) {
        List<DynamicObject> sortedPools = new ArrayList<>(orderPools.length);
        for (DynamicObject pool : orderPools) {
            sortedPools.add(pool);
        }
        // Pools are processed in ascending id order, which is also the order of the IDs collected
        // into tarIds.
        sortedPools.sort((a, b) -> Long.compare(a.getLong("id"), b.getLong("id")));

        List<String> tarIds = new ArrayList<>(sortedPools.size());
        for (DynamicObject pool : sortedPools) {
            long poolId = pool.getLong("id");
            String reserveInfoTag = pool.getString(FIELD_RESERVEINFO_TAG);

            // Pools with no tag cannot hold any of the released reservations and are left
            // unchanged.
            if (reserveInfoTag == null || reserveInfoTag.isEmpty()) {
                continue;
            }

            // 解析reserveinfo_tag JSON: {"预留记录ID": 数量}
            Map<String, BigDecimal> reserveMap = parseReserveInfoTag(reserveInfoTag);
            // Unparseable JSON returns null from parseReserveInfoTag, so such a pool is skipped
            // instead of aborting the whole batch.
            if (reserveMap == null || reserveMap.isEmpty()) {
                continue;
            }

            // 计算需要减去的数量
            BigDecimal totalDeductQty = BigDecimal.ZERO;
            // Keys in the tag are strings, so each Long ID is converted before lookup; the
            // deduction is the sum of every released ID present. Example: tag {"101":5,"202":3}
            // and IDs [101] give 5.
            for (Long recordId : reserveRecordIds) {
                BigDecimal qty = reserveMap.get(String.valueOf(recordId));
                if (qty != null) {
                    totalDeductQty = totalDeductQty.add(qty);
                }
            }

            // A text match without a real key in the map, or a zero quantity, means nothing is
            // deducted and the pool is not saved as a target.
            if (totalDeductQty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // 扣减预留数量
            BigDecimal currentReserveQty = pool.getBigDecimal(FIELD_INVRESERVEQTY);
            if (currentReserveQty == null) {
                currentReserveQty = BigDecimal.ZERO;
            }

            // Continuing the example, invreserveqty 8 minus 5 gives 3.
            BigDecimal newReserveQty = currentReserveQty.subtract(totalDeductQty);

            // 防止负数
            if (newReserveQty.compareTo(BigDecimal.ZERO) < 0) {
                // Clamping to zero sends the pool into the fully released branch below; for
                // example current 2 minus deduction 5 gives -3, which becomes 0.
                log.warn("订单履约单(id={})预留数量扣减后为负数，原始值={}，扣减值={}，已修正为0",
                        poolId, currentReserveQty, totalDeductQty);
                newReserveQty = BigDecimal.ZERO;
            }

            pool.set(FIELD_INVRESERVEQTY, newReserveQty);

            // 如果预留数量减完后=0，则将分配标记invallocate改为否，并清空reserveinfo_tag
            if (newReserveQty.compareTo(BigDecimal.ZERO) == 0) {
                // At zero the whole reservation state is reset: allocation flag "N", empty tag and
                // detail, zero promised quantity and null dates.
                pool.set(FIELD_INVALLOCATE, "N"); // 分配标记改为否
                pool.set(FIELD_RESERVEINFO_TAG, ""); // 清空预留信息
                // 同时清空相关字段
                pool.set(FIELD_ORDERPROMISEQTY, BigDecimal.ZERO);
                pool.set(FIELD_ORDERPROMISEDATE, null);
                pool.set(FIELD_EXPECTSBMTDATE, null);
                pool.set(FIELD_RESERVEDETAIL, "");
            } else {
                // 从reserveinfo_tag JSON中删除已释放的记录
                for (Long recordId : reserveRecordIds) {
                    // Only the released keys are removed; for the example the tag becomes
                    // {"202":3}, and the promised quantity is set to 3 below.
                    reserveMap.remove(String.valueOf(recordId));
                }
                // 更新回JSON
                pool.set(FIELD_RESERVEINFO_TAG, JSON.toJSONString(reserveMap));

                // 更新承诺数量为新的预留数量
                pool.set(FIELD_ORDERPROMISEQTY, newReserveQty);
            }

            // Only pools that actually had quantity deducted are recorded as targets.
            tarIds.add(String.valueOf(poolId));
        }

        // The save passes the full loaded array, not just the modified pools, so unchanged records
        // are submitted too.
        if (!tarIds.isEmpty()) {
            // 使用OperationServiceHelper.executeOperate("save", ...) 保存订单履约单
            OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                    ENTITY_ORDERPOOLMODEL,
                    orderPools,
                    OperateOption.create());

            // Save and validation messages are joined into one error log entry, each on its own
            // line.
            if (!saveResult.isSuccess()) {
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("订单履约单保存失败",
                        "ReleaseReserveRuleDataProvider_2", MODULE_NAME, new Object[0]));
                if (saveResult.getAllErrorOrValidateInfo() != null) {
                    for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
                        sb.append("\n").append(info.getMessage());
                    }
                }
                log.error(sb.toString());
                throw new RuntimeException(sb.toString());
            }

            // 记录目标ID
            statusLog.setTarids(tarIds);
        }
    }

    /**
     * 解析reserveinfo_tag字符串为Map
     * 格式: {"预留记录ID": 数量}
     *
     * @param reserveInfoTag reserveinfo_tag字符串
     * @return Map<预留记录ID, 数量>
     */
    private Map<String, BigDecimal> parseReserveInfoTag(String reserveInfoTag) {
        // TypeReference keeps the generic Map<String, BigDecimal> type so quantities parse as
        // BigDecimal rather than default numeric types.
        try {
            return JSON.parseObject(reserveInfoTag,
                    new TypeReference<Map<String, BigDecimal>>() {
                    });
        } catch (Exception e) {
            log.error("解析reserveinfo_tag JSON失败: {}", reserveInfoTag, e);
            return null;
        }
    }

    /**
     * 记录源ID到日志实体
     *
     * @param statusLog 状态规则日志
     * @param srcFilter 源过滤条件
     */
    private void recordSrcId(StausRuleLog statusLog, QFilter srcFilter) {
        if (srcFilter == null) {
            return;
        }
        // 从QFilter的值中提取Long类型的源ID
        Object val = srcFilter.getValue();
        // Only one source ID is stored: the single value, or the first element when the filter
        // holds an array, and only when it is a Long.
        if (val instanceof Long) {
            statusLog.setSrcid((Long) val);
        } else if (val instanceof Object[]) {
            Object[] arr = (Object[]) val;
            if (arr.length > 0 && arr[0] instanceof Long) {
                statusLog.setSrcid((Long) arr[0]);
            }
        }
    }
}
