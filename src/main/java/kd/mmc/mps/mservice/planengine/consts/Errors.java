/*
 * Factory methods that each build a new ErrorCode for a plan-engine failure, pairing a fixed code
 * constant with a message. The failures cover plan-order creation, calculation locking, unapproved
 * or missing resource models and mappings, calendars, batch and low-level-code limits, BOM and
 * replacement structure, and plan-scope setup. Most messages come from ResManager.loadKDString
 * under a key in the mmc-mps-mservice resource project, so the text follows the current language.
 * A few use literal text instead. The methods keep no state, and each call returns a fresh object.
 */
package kd.mmc.mps.mservice.planengine.consts;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class Errors {

    /**
     * 创建计划订单失败
     */
    public static ErrorCode getPOCreateError() {
        // The template has one %s slot after the failure text, so whoever formats it must supply
        // exactly one value.
        return new ErrorCode("FAILED_TO_CREATE_PLANORDER", ResManager.loadKDString("创建计划订单失败:%s。",
                "Errors_0", "mmc-mps-mservice"));
    }

    /**
     * 请求运算锁定失败
     */
    public static ErrorCode getFailedRequestMutex() {
        // The single %s sits inside the parentheses and names the plan scheme whose calculation is
        // already running.
        return new ErrorCode("FAILED_REQUEST_MUTEX", ResManager.loadKDString("该计划方案(%s)存在正在运行的计划，请等待运算结束或终止运算后再进行计算。",
                "Errors_1", "mmc-mps-mservice"));
    }

    /**
     * 未审核的计划
     */
    public static ErrorCode getUnapprovedPlan() {
        // One %s slot, which takes the code of the plan scheme that is not yet approved.
        return new ErrorCode("UNAPPROVED_PLAN", ResManager.loadKDString("编码“%s”计划方案未审核。",
                "Errors_2", "mmc-mps-mservice"));
    }


    /**
     * 未审核的供应
     */
    public static ErrorCode getUnapprovedSupplyModel() {
        // This template has no placeholder, so the message is the same on every use.
        return new ErrorCode("UNAPPROVED_SUPPLY_MODEL", ResManager.loadKDString("资源模型（供应）未审核。",
                "Errors_3", "mmc-mps-mservice"));
    }

    /**
     * 未审核的需求
     */
    public static ErrorCode getUnapprovedRequireModel() {
        return new ErrorCode("UNAPPROVED_REQUIRE_MODEL", ResManager.loadKDString("资源模型（需求）未审核。",
                "Errors_4", "mmc-mps-mservice"));
    }

    /**
     * 未审核的bom
     */
    public static ErrorCode getUnapprovedBomModel() {
        return new ErrorCode("UNAPPROVED_BOM_MODEL", ResManager.loadKDString("资源模型（BOM）未审核。",
                "Errors_5", "mmc-mps-mservice"));
    }

    /**
     * 没有bom模型
     */
    public static ErrorCode getNoBomModel() {
        return new ErrorCode("NO_BOM_MODEL", ResManager.loadKDString("资源模型（需求）未设置资源模型（BOM）。",
                "Errors_6", "mmc-mps-mservice"));
    }

    /**
     * 没有需求模型
     */
    public static ErrorCode getNoRequireModel() {
        return new ErrorCode("NO_REQUIRE_MODEL", ResManager.loadKDString("未设置资源模型（需求）。",
                "Errors_28", "mmc-mps-mservice"));
    }

    /**
     * 没有供应模型
     */
    public static ErrorCode getNoSupplyModel() {
        return new ErrorCode("NO_SUPPLY_MODEL", ResManager.loadKDString("计划方案未设置资源模型（供应）。",
                "Errors_29", "mmc-mps-mservice"));
    }


    /**
     * 空的bom-需求数据映射关系
     */
    public static ErrorCode getEmptyB2rRelation() {
        // This template has no placeholder; the pair of models is named in the fixed text.
        return new ErrorCode("EMPTY_B2R_RELATION",ResManager.loadKDString("资源模型（BOM）与资源模型（需求）之间未设置映射关系。",
                "Errors_7", "mmc-mps-mservice"));
    }

    /**
     * 空的需求-供应数据映射关系
     */
    public static ErrorCode getEmptyR2sRelation() {
        return new ErrorCode("EMPTY_R2S_RELATION",ResManager.loadKDString("资源模型（需求）与资源模型（供应）之间未设置映射关系。",
                "Errors_8", "mmc-mps-mservice"));
    }


    /**
     * 映射关系解析异常
     */
    public static ErrorCode getParseRelationFailed() {
        // This is fixed text with no slot, so the failing condition itself does not appear in the
        // message.
        return new ErrorCode("PARSE_RELATION_FAILED",ResManager.loadKDString("映射关系生效条件解析异常。",
                "Errors_9", "mmc-mps-mservice"));
    }

    /**
     * 查询数据异常
     */
    public static ErrorCode getExecuteDataQueryFailed() {
        // One %s slot, for the detail of the resource-model query failure.
        return new ErrorCode("EXECUTE_DATA_QUERY_FAILED", ResManager.loadKDString("资源模型取数失败：%s。",
                "Errors_10", "mmc-mps-mservice"));
    }

    public static ErrorCode getNoWorkCalendar() {
        // One %s slot, which identifies what has no planning calendar set.
        return new ErrorCode("NO_WORK_CALENDAR", ResManager.loadKDString("计划日历未设置: %s。",
                "Errors_11", "mmc-mps-mservice"));
    }

    public static ErrorCode getNoWorkDayInCalendar() {
        // This is fixed text for a calendar in which every day is a rest day.
        return new ErrorCode("NO_WORK_DAY_IN_CALENDAR", ResManager.loadKDString("计划日历设置错误 - 每天都是休日。",
                "Errors_12", "mmc-mps-mservice"));
    }

    public static ErrorCode getOverflowMaxBatch() {
        return new ErrorCode("OVERFLOW_MAX_BATCH", ResManager.loadKDString("超出最大批量。",
                "Errors_13", "mmc-mps-mservice"));
    }

    public static ErrorCode getOverflowMaxLlc() {
        // The 99-level limit appears only in the message text; this method does not check any
        // depth.
        return new ErrorCode("OVERFLOW_MAX_LLC", ResManager.loadKDString("低位码计算超过99层。",
                "Errors_14", "mmc-mps-mservice"));
    }

    public static ErrorCode getNoRequireBomMapping() {
        return new ErrorCode("NO_REQUIRE_BOM_MAPPING", ResManager.loadKDString("未设置需求单据与BOM展开匹配关系。",
                "Errors_15", "mmc-mps-mservice"));
    }

    /**
     * This message is not localized: the code and the message are the same literal.
     */
    public static ErrorCode getUnknownDataType() {
        // 未知的数据对象对应info
        return new ErrorCode("UNKNOWN_DATA_TYPE", "UNKNOWN_DATA_TYPE");
    }

    /**
     * The message is a bare %s, so all of its wording comes from the value that is formatted into
     * it.
     */
    public static ErrorCode getMultiTaskError() {
        // 多线程异常
        return new ErrorCode("MULTI_TASK_ERROR", "%s");
    }

    /**
     * This is English literal text with two ordered %s slots: first the resource model, then the
     * field.
     */
    public static ErrorCode getRestoreModelError() {
        // 资源模型还原info
        return new ErrorCode("RESTORE_MODEL_ERROR", "failed to restore resmodel: %s, field: %s");
    }
    
    public static ErrorCode getBomCycleError() {
    	// One %s slot, which describes the nesting found in the BOM.
    	return new ErrorCode("BOM_CYCLE_ERROR", ResManager.loadKDString("BOM嵌套异常: %s。",
    			"Errors_16", "mmc-mps-mservice"));
    }
    
    public static ErrorCode getRequireMergeError() {
    	return new ErrorCode("REQUIRE_MERGE_ERROR", ResManager.loadKDString("需求合并-批量拆分: %s。",
    			"Errors_17", "mmc-mps-mservice"));
    }
    
    public static ErrorCode getDateFormatFailed() {
    	return new ErrorCode("DATE_FORMAT_FAILED", ResManager.loadKDString("日期格式化失败。",
    			"Errors_18", "mmc-mps-mservice"));
    }

    public static ErrorCode getMaterialReplaceFailed() {
        return new ErrorCode("MATERIAL_REPLACE_FAILED", ResManager.loadKDString("物料替代异常: %s。",
                "Errors_19", "mmc-mps-mservice"));
    }
    public static ErrorCode getMaterialReplaceError() {
        return new ErrorCode("MATERIAL_REPLACE_ERROR", ResManager.loadKDString("BOM中主物料和替代物料不允许在不同层级: %s。",
                "Errors_20", "mmc-mps-mservice"));
    }

    /**
     * 标杆计算打包物料数量超过阈值
     */
    public static ErrorCode getBenchMarkReplaceGroupError() {
        // Positional slots %1$s to %3$s take the material count, the packed materials and the
        // replacement plan. Because the slots are indexed, a translation can reorder them while
        // callers keep passing values in that order.
        return new ErrorCode("BENCHMARK_REPLACE_GROUP_ERROR", ResManager.loadKDString("标杆计算打包物料数量超过阈值: 物料数量：%1$s，打包物料：“%2$s”，替代方案：“%3$s”。",
                "Errors_21", "mmc-mps-mservice"));
    }

    /**
     * 数量整数位长度大于13的异常
     */
    public static ErrorCode getDetailExceededQtyError() {
        // Four positional values are expected, in this order: material, require bill number,
        // require bill row number, and the quantity whose integer part is longer than 13 digits.
        return new ErrorCode("DETAIL_EXCEEDED_QTY_ERROR", ResManager.loadKDString("物料：“%1$s”，需求单据编码：“%2$s”，需求单据行号：%3$s，数量整数位超过13位：%4$s。",
                "Errors_22", "mmc-mps-mservice"));
    }

    /**
     * 计划范围为空提示信息
     */
    public static ErrorCode getPlanScopeEmptyError() {
        // One %s slot, which names the demand organization whose plan scope is empty.
        return new ErrorCode("PLAN_SCOPE_EMPTY_ERROR", ResManager.loadKDString("需求组织：%s，计划范围为空。",
                "Errors_23", "mmc-mps-mservice"));
    }

    /**
     * 库存供应策略为空提示信息
     */
    public static ErrorCode getInvSupplyStrategyEmptyError() {
        return new ErrorCode("INV_SUPPLY_STRATEGY_EMPTY_ERROR", ResManager.loadKDString("需求组织：%s，库存供应策略为空。",
                "Errors_24", "mmc-mps-mservice"));
    }

    /**
     * 计划范围无数据
     */
    public static ErrorCode getPlanScopeNoDataError() {
        // One %s slot, which names the demand organization that lacks business-organization
        // plan-scope warehouse data.
        return new ErrorCode("PLAN_SCOPE_NO_DATA_ERROR", ResManager.loadKDString("需求组织：%s，未维护计划范围类型为“业务组织”的计划范围仓库定义数据。",
                "Errors_25", "mmc-mps-mservice"));
    }

    /**
     * 计划调整分录行异常
     */
    public static ErrorCode getPlanAdjustStrategyIsnullError() {
        // One %s slot, which names the plan scheme that has an adjustment entry row with no bill
        // type.
        return new ErrorCode("PLAN_ADJUST_STRATEGY_ISNULL_ERROR", ResManager.loadKDString("计划方案：%s，调整参数分录存在单据类型为空的分录行，请修改计划方案。",
                "Errors_26", "mmc-mps-mservice"));
    }

    /**
     * BOM替代结构异常
     */
    public static ErrorCode getBomReplaceStructError() {
        // Two positional slots: %1$s is the BOM and %2$s is the replacement plan code.
        return new ErrorCode("BOM_REPLACE_STRUCT_ERROR", ResManager.loadKDString("BOM“%1$s”替代结构存在异常（替代方案编码：%2$s），请检查BOM数据。",
                "Errors_27", "mmc-mps-mservice"));
    }
}
