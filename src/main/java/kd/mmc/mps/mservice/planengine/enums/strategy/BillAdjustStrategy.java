/*
 * Lists the adjustments a bill may receive, from no change through advancing, delaying or
 * cancelling. Each adjustment has an integer code and a localized label, and parseInt turns a
 * stored code back into its constant.
 */
package kd.mmc.mps.mservice.planengine.enums.strategy;

import kd.mmc.mps.common.enums.MultiLangEnumBridge;

public enum BillAdjustStrategy {
    /**
     * Codes are spaced in steps of five, with CANCEL set apart at 1000.
     */
    NONE(0, new MultiLangEnumBridge("不调整", "BillAdjustStrategy_0", "mmc-mps-mservice")),
    ADVANCE(5, new MultiLangEnumBridge("建议提前", "BillAdjustStrategy_1", "mmc-mps-mservice")),
    ADVANCE_OCCUPY(10, new MultiLangEnumBridge("提前占用", "BillAdjustStrategy_2", "mmc-mps-mservice")),
    DELAY(15, new MultiLangEnumBridge("建议延后", "BillAdjustStrategy_3", "mmc-mps-mservice")),
    DELAY_OCCUPY(20, new MultiLangEnumBridge("延后占用", "BillAdjustStrategy_4", "mmc-mps-mservice")),
    CANCEL(1000, new MultiLangEnumBridge("建议取消", "BillAdjustStrategy_5", "mmc-mps-mservice"));

    private int value;
    private MultiLangEnumBridge alias;


    BillAdjustStrategy(int value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    public int getValue() {
        return value;
    }

    public String getAlias() {
        return alias.loadString();
    }

    /**
     * Matches exact values only, so a code such as 7 is not rounded to the nearest constant.
     */
    public static BillAdjustStrategy parseInt(int value) {
        for (BillAdjustStrategy s : BillAdjustStrategy.values()) {
            if (s.getValue() == value) {
                return s;
            }
        }
        // Unmatched codes fall back to NONE instead of raising an error, so parseInt(7) yields
        // NONE.
        return NONE;
    }
}
