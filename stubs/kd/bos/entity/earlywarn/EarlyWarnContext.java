/*
 * Stand-in for the platform's early-warning run context, made for one run of a data source (the
 * schedule, the warning object, the run's time stamp). Schedules here carry no basic conditions,
 * so the data source reads nothing from it and it keeps nothing.
 */
package kd.bos.entity.earlywarn;

import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;

public class EarlyWarnContext {

    public EarlyWarnContext(WarnSchedule warnSchedule, EarlyWarnElement warnElement, long runTime) {
    }
}
