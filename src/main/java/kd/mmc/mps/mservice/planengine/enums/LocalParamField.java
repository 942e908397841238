/*
 * Defines only bare constants, with no fields or methods, so each key is known by its name() or
 * ordinal(). About half the names lack the double-underscore wrapping, for example
 * NO_BENCH_NETDEMAND_QTYS, CONSIST_RECORD_KEYS and the IS_ and POLICY_BATCH_ keys, so they do not
 * carry that marker.
 */
package kd.mmc.mps.mservice.planengine.enums;

/**
 * Renaming a constant breaks any lookup by name(). Reordering or inserting constants shifts every
 * ordinal() after the change.
 */
public enum LocalParamField {
    // 计算过程中传递的公共临时参数字段枚举（以双下划线作为前后缀进行区分，具有特殊的标识作用，运行时会被过滤掉）

    // 是否重新执行物料替代（下阶替代场景）
    __IS_REPLACE_LAST_MATCH__,
    // 是否匹配下阶替代结果
    __IS_NOT_BENCH_LAST_MATCH__,
    // 成品对不参与计划对应的非基准成品的需求汇总
    NO_BENCH_NETDEMAND_QTYS,
    // 成品对不参与计划对应的基准成品对应的子件需求汇总
    CHILD_BENCH_NETDEMAND_QTYS,
    // 计算的时候场景不需要替换后物料需求（用于下阶替代[]中无法使用替代物料子件更替父件，以及产生计划订单后再替代时需要过滤）
    __IS_SKIP_REQUIRE__,
    // 子件替代标识（基于BOM产生需求的时候，需求也要替换成被替换物料，将原始替代半成品的子件及子件需求量全部移至新的替代物料上，属于特殊场景）
    __MRP_PRODUCT_SUBSTITUTE__,
    // 是否匹配供应中心级仓库
    __IS_CENTER_WAREHOUSE_MATCH__,
    // 是否开启查询供应匹配方式（内存与数据库）
    __DATA_MATCH_FIND_SUPPLYS__,
    // 用于设置是否启动替代整组真实执行还是模拟执行
    __IS_WHOLE_REPLACE_CALC__,
    // 是否基准替代，失败匹配下一个(替代时替代失败继续其它替代料拔出一致还相关性低或匹配不平衡继续寻源)
    __IS_BENCH_MARK_NORMAL_MATCH__,
    // 是否是虚拟需求
    __VIR_REQUIRE_NOT_JUMP__,
    // 基准替代时是否是创建相关需求
    __BENCH_MARK_CREATE_DEPENDENTREQUIRE__,
    // 基准替代时，存放的是成品号码
    BENCH_MARK_GROUPNO,

    // 保存数量层次汇总记录，把比例关系合并到第一层的需求(主、物料)为一条，后续层次的需求跟着第一层合并.这样总数和采购建议的采购订单数量匹配
    CONSIST_RECORD_KEYS,

    // 是否进行基准替代物料拔出一致
    IS_BENCH_MARK_BALANCE,
    // 立即保存协同单据标识
    IMMEDIATELY_SAVE_COLLABORATE_BILLS,
    // 物料供应关系图的ID列表
    MPS_MATERIAL_PLANINFO_IDS,
    // 是否重算平衡材料，如果开启拔出一致，那么会清理已经产生的数据重新运算一次
    IS_RE_CALC_BALANCE,
    // 是否清算平衡材料，如果是最后的材料拔出一致不管结果如果，只需要清理后调用结果生成即可
    IS_LAST_RE_CALC_BALANCE,
    // 按汇总计算批量时用于订单数统计
    POLICY_BATCH_ORDER_GEN_COUNT,
    // 按汇总计算批量时，记录已经生成的数量
    POLICY_BATCH_LIMIT_ORDER_RECORD
}
