/*
 * Supplies the plan engine's user-facing text. Every getter calls ResManager.loadKDString with a
 * Chinese literal as the default text, a resource key from Tips_0 to Tips_15, and the
 * mmc-mps-mservice project. Tips_0 to Tips_9 are short labels for calculation steps, such as
 * initialising requirement priority, supply-demand balance, material substitution and creating
 * plan orders. Tips_10 to Tips_15 are full-sentence configuration errors about a missing model, a
 * disabled model, a missing mapping or a formula that failed to parse.
 */
package kd.mmc.mps.mservice.planengine.consts;

import kd.bos.dataentity.resource.ResManager;

public class Tips {
    /**
     * LEFT_BRACE and RIGHT_BRACE are the full-width bracket characters, not ASCII brackets.
     */
    public static final char LEFT_BRACE = '【';
    public static final char RIGHT_BRACE = '】';
    /**
     * COLON holds the full-width comma '，', not a colon.
     */
    public static final char COLON = '，';

    /**
     * Each getter runs the lookup on every call instead of holding the text in a constant.
     */
    public static String getInitRequirePriorityLevel() {
        return ResManager.loadKDString("初始化需求优先级", "Tips_0", "mmc-mps-mservice");
    }

    public static String getDataBalance() {
        return ResManager.loadKDString("供需平衡计算", "Tips_1", "mmc-mps-mservice");
    }

    public static String getCreateDependentReq() {
        return ResManager.loadKDString("产生相关需求", "Tips_2", "mmc-mps-mservice");
    }

    public static String getMaterialReplace() {
        return ResManager.loadKDString("物料替代", "Tips_3", "mmc-mps-mservice");
    }

    public static String getCreatePlanorder() {
        return ResManager.loadKDString("创建计划订单", "Tips_4", "mmc-mps-mservice");
    }

    public static String getBatchPolicy() {
        return ResManager.loadKDString("计算批量", "Tips_5", "mmc-mps-mservice");
    }

    public static String getExecute() {
        return ResManager.loadKDString("执行", "Tips_6", "mmc-mps-mservice");
    }

    public static String getApplyMergeRule() {
        return ResManager.loadKDString("需求合并", "Tips_7", "mmc-mps-mservice");
    }

    public static String getYieldCal() {
        return ResManager.loadKDString("成品率计算", "Tips_8", "mmc-mps-mservice");
    }

    public static String getCalQtySupplyorg() {
        return ResManager.loadKDString("供应网络拆分", "Tips_9", "mmc-mps-mservice");
    }

    /**
     * From here on the texts are complete sentences ending in a full-width period, unlike the step
     * labels above.
     */
    public static String getNosupplymodel() {
        return ResManager.loadKDString("计划方案未设置供应模型。", "Tips_10", "mmc-mps-mservice");
    }

    public static String getNorequiremodel() {
        return ResManager.loadKDString("计划方案未设置需求模型。", "Tips_11", "mmc-mps-mservice");
    }

    public static String getNobommodel() {
        return ResManager.loadKDString("需求模型未设置BOM模型。", "Tips_12", "mmc-mps-mservice");
    }

    public static String getModelDisabled() {
        return ResManager.loadKDString("资源模型未启用，请检查。", "Tips_13", "mmc-mps-mservice");
    }

    public static String getEmptyOuttosupply() {
        return ResManager.loadKDString("计划方案对应的供应模型未设置输出转供应映射。", "Tips_14", "mmc-mps-mservice");
    }

    public static String getErrorParseB2rFormula() {
        return ResManager.loadKDString("BOM、需求字段连线公式解析失败。", "Tips_15", "mmc-mps-mservice");
    }
}
