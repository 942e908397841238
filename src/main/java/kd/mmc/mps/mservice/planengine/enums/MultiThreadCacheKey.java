/*
 * Lists the keys under which plan-calculation context values are stored and read. These values
 * include scheme and model IDs, low-level codes, filters, material rows, log handles and
 * simulation reply fields. The enum holds no data itself. The code that stores a value under a key
 * and the code that reads it must agree on its type, since nothing here records it.
 */
package kd.mmc.mps.mservice.planengine.enums;

import kd.sdk.annotation.SdkDeprecated;

/**
 * The kd.sdk SdkDeprecated marker covers the whole enum and every constant in it.
 */
@SdkDeprecated
public enum MultiThreadCacheKey {
    // 计算方案ID
    KEY_CTX_ID,
    // 资源模型ID
    KEY_MODEL_ID,
    // 物料低阶码
    KEY_LLC,
    // 公共过滤条件
    KEY_COMMON_FILTER,
    // 需求过滤条件
    KEY_REQUIRE_FILTER,
    // 供应过滤条件
    KEY_SUPPLY_FILTER,
    // 映射头表开始索引
    KEY_MAPPING_START_IDX,
    // 映射头表结束索引
    KEY_MAPPING_END_IDX,
    // 物料行
    KEY_MATERIAL_ROWS,
    // 物料ID
    KEY_MATERIAL_ID,
    // 物料组ID、物料ID
    KEY_MATERIAL_ID_BY_GROUP,
    // 是否是物料替代
    IS_INDEPENDENT_REPLACE,

    // 是否是基准替代成品拔出一致(基准成品之间替代，然后非基准成品再拔出一致拔出一致)
    IS_BENCH_MARK_MATERIAL_BY_GROUP,
    // 是否是基准替代成品拔出一致(基准成品之间替代，然后非基准成品再拔出一致拔出一致) 真实替代的组号和多个物料
    BENCH_MARK_GROUP_NO,

    // kd.mmc.mps.mservice.planengine.MRPWriteResultService#service执行结果, 用于传给ReplyRscRecord中的KEY_SERVICE_OK字段
    KEY_SERVICE_OK,
    // kd.mmc.mps.business.helper.ApplyLog#getPlanExceptionMark, 用于传给ReplyRscRecord中的KEY_SERVICE_EXCEPTION字段
    KEY_SERVICE_EXCEPTION,
    // kd.mmc.mps.business.helper.ApplyLog#getLogId, 用于传给ReplyRscRecord中的KEY_CALC_DETAIL_ID字段
    KEY_CALC_DETAIL_ID,
    /**
     * Belongs with KEY_SERVICE_OK, KEY_SERVICE_EXCEPTION and KEY_CALC_DETAIL_ID among the
     * service-result keys. The comment lines below it describe KEY_REPLY_TS, not this constant.
     */
    KEY_SERVICE_EXCEPTION_DETAIL,
    // kd.mmc.mps.mservice.planengine.handler.AbstactResultHandler#executePlan
    // 仿真开始的时间戳
    KEY_REPLY_TS,
    // 计划方案ID
    KEY_PLAN_ID,
    // kd.mmc.mps.mservice.planengine.SimulateService#executePlan
    // 此方法有关逻辑涉及到了模拟场景，模拟场景下随机数需要传给ReplyRscRecord中的KEY_REPLY_RANDOM字段
    KEY_REPLY_RANDOM,
    // 同kd.mmc.mps.mservice.planengine.handler.AbstactResultHandler#updateRuntimeCache方法里的KEY_REPLY_RANDOM字段
    KEY_REPLY_RC,
    // kd.mmc.mps.mservice.planengine.SimulateService#calcSimulation, 用于传给ReplyRscRecord中的KEY_REPLY_SC字段
    KEY_REPLY_SC,
    // kd.mmc.mps.mservice.planengine.handler.resultwrite.AbstractSimulateResultHandler#writeResult
    // 此字段表示是否取仿真逻辑的标记
    KEY_REPLY_DC,
    // 释放计划对应生成的计划订单内码(因为涉及物料替代,可能会给释放计划订单生成一个下阶替代面板的单据，所以用一个专门的字段存储该面板的内码)
    KEY_PO_HEAD_ID,
    // 用于存储释放计划对应替代物料生成的下阶替代面板的单据id。
    KEY_REPLACE_OBP_HEAD_ID,
    // kd.mmc.mps.mservice.planengine.SimulateService#calcSimulation,
    // kd.mmc.mps.mservice.planengine.SimulateService#recalcSimulation, 用作仿真逻辑的ReplyRscRecord中的KEY_PLAN_TAG字段
    KEY_PLAN_TAG,
    //kd.mmc.mps.mservice.planengine.handler.AbstactResultHandler#saveReplyRscRecord时保存多少次的ReplyRsr记录，默认1次
    KEY_REPLY_SAVE_COUNT,
    //计算方案自定义参数的key
    KEY_RELOAD_CUSTOM_PARAMS,
    // 自定义类名称
    KEY_CUSTOM_CLASS_NAME,
    // 需求单头信息ID
    KEY_REQUIRE_HEAD_ID,
    // 可供应数据头信息ID
    KEY_SUPPLY_HEAD_ID,
    // 记录行信息集合
    KEY_DETAILS,
    /**
     * KEY_EVENT_STARTTIME, KEY_STEP_LOG_ID and KEY_SUB_STEP_LOG_ID have no description here. What
     * each one holds is set only by the code that stores and reads it, so check both ends before
     * changing it.
     */
    KEY_EVENT_STARTTIME,
    /**
     * Sits beside KEY_SUB_STEP_LOG_ID and the later KEY_LOG_ID, so keep the three log-id keys
     * apart when storing values.
     */
    KEY_STEP_LOG_ID,
    KEY_SUB_STEP_LOG_ID,
    // 日志ID
    KEY_LOG_ID,
    // 日志实体
    KEY_LOG_ENTITY,
    // 资源自定义过滤条件
    KEY_RES_CUSTOM_FILTER,
    // 是否进行物料计划行的选择
    KEY_IS_SELECT_MATERIAL_PLAN,
    // 资源数据的单据类型(独立或常规)
    KEY_RES_DATA_TYPE,
    // 是否更新日志实体
    KEY_IS_NOT_UPDATE_RUNLOG,
    // 资源实体编码
    KEY_ENTITY_NUMBER,
    //需求分组
    KEY_DEMAND_GROUP,
}
