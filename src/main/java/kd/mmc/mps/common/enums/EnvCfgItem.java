/*
 * Configuration items of the planning engine, read through getCfgValue. An item's key is its
 * constant name, which is the number of its mps_runconfig row; MPSDefaultSysConfigProvider converts
 * the row's text parameter to the item's value type and falls back to the default value here.
 * Defaults follow the callers: where a caller has its own fallback (batch sizes, the grid settings
 * of GridData(String)) the default is that value, switches are off unless noted, and settings
 * whose callers compare against one keyword default to null (no setting).
 */
package kd.mmc.mps.common.enums;

/**
 * 运行配置项
 */
public enum EnvCfgItem {
    /**
     * 记录详细运行日志，"1" 开启
     */
    RECORD_DETAIL_LOG(ConfigItemDataType.VT_STRING, "0"),
    /**
     * 表格数据存储方式：MEM-ONLY、MEM-ROW-COMPRESS、MEM-COMPRESS
     */
    MRP_DATA_STORAGE_TYPE(ConfigItemDataType.VT_STRING, "MEM-ONLY"),
    /**
     * 每个内存块的行数
     */
    MEM_DATA_STORE_CNT(ConfigItemDataType.VT_INT, 6000),
    /**
     * 差量压缩存储的压缩比
     */
    DATATABLE_COMPRESS_RATIO(ConfigItemDataType.VT_INT, 50),
    /**
     * 压缩存储跟踪
     */
    ENABLE_COMPRESS_STORAGE_TRACE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 需求行压缩存储
     */
    ENABLE_REQUIRE_COMPRESS_STORAGE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 供给行压缩存储
     */
    ENABLE_SUPPLY_COMPRESS_STORAGE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * BOM压缩存储
     */
    ENABLE_BOM_COMPRESS_STORAGE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * BOM按需动态恢复
     */
    DYNAMIC_BOM_RESTORE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 过滤外购件的BOM数据
     */
    FILTER_PURCHASEDPART_BOMDATA(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 按需求物料过滤BOM
     */
    FILTER_BOM_BY_REQUIRE_MATERIAL(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * BOM展开日期设置，GET_NOW 表示早于计划日期的需求按计划日期展开
     */
    BOM_EXPAND_SETTINGS(ConfigItemDataType.VT_STRING, null),
    /**
     * 启用物料扩展属性（辅助属性）匹配
     */
    ENABLE_MATERIAL_EXT_PROPS(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 安全库存考虑扩展属性
     */
    SAFE_INV_CONSIDER_MATERIAL_EXT_PROPS(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 安全库存提前的起始日期，EARLIEST_REQUIREDATE 表示最早需求日期
     */
    SAFE_INV_ADVANCE_START_DATE(ConfigItemDataType.VT_STRING, null),
    /**
     * 物料计划信息取数设置，IGNORE 表示不过滤状态与启用
     */
    MATERIAL_PLAN_INFO_SETTINGS(ConfigItemDataType.VT_STRING, null),
    /**
     * 物料计划信息分批查询的批量
     */
    MPS_MATERIAL_PLANINFO_BATCH(ConfigItemDataType.VT_INT, 5000),
    /**
     * 并行线程数
     */
    MRP_THREAD_COUNT(ConfigItemDataType.VT_INT, 4),
    /**
     * 等待并行任务结束的秒数
     */
    MRP_EVENT_WAIT_TIME(ConfigItemDataType.VT_LONG, 3600L),
    /**
     * 容器实例并行数
     */
    MRP_CONTAINER_INSTANCE_QTY(ConfigItemDataType.VT_INT, 1),
    /**
     * 计算事件的最大并发度
     */
    MPS_CALC_EVENT_MAX_CONCURRENT(ConfigItemDataType.VT_INT, 4),
    /**
     * 净需求计算按批分发事件
     */
    NET_DEMAND_CALC_ENABLE_BATCH_DISTRIBUTE_EVENT(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 净需求计算每个事件的物料数
     */
    NET_DEMAND_CALC_EVENT_BATCH(ConfigItemDataType.VT_INT, 2000),
    /**
     * 明细保存方式，BY_SPLIT 表示分批保存
     */
    DETAIL_SAVING_MODE(ConfigItemDataType.VT_STRING, null),
    /**
     * 明细分批保存的批量
     */
    DETAIL_SAVING_BATCH(ConfigItemDataType.VT_INT, 5000),
    /**
     * 合并明细中的供给
     */
    MERGE_DETAIL_DATA(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 需求日期调整方式，SYSDATE 表示早于计划日期的按计划日期
     */
    REQUIRE_BILL_DATE_ADJUST_TYPE(ConfigItemDataType.VT_STRING, null),
    /**
     * 计划订单编码批量获取数，0 表示逐张获取
     */
    GEN_PLAN_ORDER_CODE_RULE_BATCH(ConfigItemDataType.VT_INT, 0),
    /**
     * 生成计划订单时直接写缓存
     */
    IS_CREATE_PO_WRITE_REDIS(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 计划订单写缓存的批量
     */
    PO_REDIS_DATA_BATCH(ConfigItemDataType.VT_INT, 1000),
    /**
     * 计划订单保存的批量
     */
    PLAN_ORDER_SAVE_BATCH(ConfigItemDataType.VT_INT, 1000),
    /**
     * 计划订单清理的批量
     */
    PLAN_ORDER_CLEAR_BATCH(ConfigItemDataType.VT_INT, 5000),
    /**
     * 清理失败时的重试计数
     */
    RETRY_CNT_BY_CLEAR_FAILURE(ConfigItemDataType.VT_INT, 3),
    /**
     * 批量政策匹配使用缓存
     */
    BATCH_ALGO_USE_CACHE(ConfigItemDataType.VT_BOOLEAN, Boolean.TRUE),
    /**
     * 成品率取自BOM
     */
    YIELD_FROM_BOM(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 供给轮询匹配
     */
    SUPPLY_ROLL_OVER_ENABLED(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 供给快速查找模式
     */
    ENABLE_FAST_SUPLLY_SEARCH_MODE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 供给快速查找的批量
     */
    FAST_SUPLLY_SEARCH_CNT(ConfigItemDataType.VT_INT, 1000),
    /**
     * 供给快速查找调试的物料ID
     */
    FAST_SUPLLY_SEARCH_MATERIAL_ID(ConfigItemDataType.VT_STRING, null),
    /**
     * 需求按优先级重新匹配供给
     */
    OPT_REQUIRE_RE_MATCH_SUPPLY_BY_PRIORITY(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 替代键使用UUID
     */
    REPLACE_KEY_USE_UUID(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 替代全局优化考虑特殊需求
     */
    REPLACE_OPT_CONSIDERED_SPECIAL_REQUIRE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 替代全局优化启用取消供给调整
     */
    REPLACE_OPT_ENABLE_CANCEL_SP_ADJUST(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 替代全局优化按需求日期分批
     */
    ENABLE_SPLIT_REPLACE_OPT_BY_REQUIRE_DATE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 替代全局优化按任意替代
     */
    ENABLE_REPLACE_OPT_BY_ANY(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 替代全局优化每批需求数
     */
    REPLACE_OPT_REQUIRE_BATCH(ConfigItemDataType.VT_INT, 50),
    /**
     * 配置号展开循环调用服务
     */
    IS_CALL_CIRCULAR_CONFIG_SERVICE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /**
     * 展开的订单BOM记录到表
     */
    IS_RECORD_BOM_TO_TABLE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE);

    private final ConfigItemDataType valueType;
    private final Object defaultValue;

    EnvCfgItem(ConfigItemDataType valueType, Object defaultValue) {
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }

    public ConfigItemDataType getValueType() {
        return valueType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
