/* Stand-in for the platform's warning schedule metadata: holds the schedule. */
package kd.bos.metadata.earlywarn.warnschedule;

import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;

public class WarnScheduleMetadata {

    private final WarnSchedule warnSchedule;

    public WarnScheduleMetadata(WarnSchedule warnSchedule) {
        this.warnSchedule = warnSchedule;
    }

    public WarnSchedule getWarnSchedule() {
        return warnSchedule;
    }
}
