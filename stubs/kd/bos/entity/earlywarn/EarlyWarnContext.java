/*
 * Stand-in for the platform's early-warning run context: the schedule and the warning object that
 * one run of a data source works for, and the run's time stamp (0 for a query outside a run).
 */
package kd.bos.entity.earlywarn;

import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;

public class EarlyWarnContext {

    private final WarnSchedule warnSchedule;
    private final EarlyWarnElement warnElement;
    private final long runTime;

    public EarlyWarnContext(WarnSchedule warnSchedule, EarlyWarnElement warnElement, long runTime) {
        this.warnSchedule = warnSchedule;
        this.warnElement = warnElement;
        this.runTime = runTime;
    }
}
