/*
 * Stand-in for the planning framework's run status codes: the values a run log's calculatestatus
 * holds. The codes match the product's MPSExecuteStatus (D running, A finished, B failed, C stopped
 * by hand); the runtime also writes the display text into step log rows.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

public enum ExecuteStatus {
    RUNNING("D", "运行中"),
    FINISHED("A", "已完成"),
    ERROR_STOP("B", "异常终止"),
    MANU_STOP("C", "手工终止");

    private final String value;
    private final String text;

    ExecuteStatus(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    /** Display text written into the step log rows by the runtime. */
    String getText() {
        return text;
    }
}
