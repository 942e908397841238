/*
 * Lists the states of an MPS run, which are running, finished, stopped on error or stopped by
 * hand. Each state carries a letter code and a localized display name.
 */
package kd.mmc.mps.mservice.planengine.enums.status;

import kd.mmc.mps.common.enums.MultiLangEnumBridge;

public enum MPSExecuteStatus {
    /**
     * Codes do not follow declaration order: RUNNING is D while FINISHED is A, so store the code
     * and not ordinal().
     */
    RUNNING("D", new MultiLangEnumBridge("运行中", "MPSExecuteStatus_0", "mmc-mps-mservice")),
    FINISHED("A", new MultiLangEnumBridge("已完成", "MPSExecuteStatus_1", "mmc-mps-mservice")),
    ERROR_STOP("B", new MultiLangEnumBridge("异常终止", "MPSExecuteStatus_2", "mmc-mps-mservice")),
    MANU_STOP("C", new MultiLangEnumBridge("手工终止", "MPSExecuteStatus_3", "mmc-mps-mservice"));

    private String value;
    /**
     * Holds the default text, resource key and resource project; getAlias asks it for the text on
     * every call rather than keeping a string.
     */
    private MultiLangEnumBridge alias;

    MPSExecuteStatus(String value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return value;
    }

    public String getAlias() {
        return alias.loadString();
    }
}
