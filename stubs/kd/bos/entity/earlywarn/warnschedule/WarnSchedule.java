/* Stand-in for the platform's warning schedule: name, number, the warning object it runs and its condition. */
package kd.bos.entity.earlywarn.warnschedule;

import kd.bos.dataentity.entity.LocaleString;

public class WarnSchedule {

    private final String number;
    private final LocaleString name;
    private final String earlyWarnId;
    private final WarnCondition warnCondition;

    public WarnSchedule(String number, LocaleString name, String earlyWarnId, WarnCondition warnCondition) {
        this.number = number;
        this.name = name;
        this.earlyWarnId = earlyWarnId;
        this.warnCondition = warnCondition;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    /** The id of the early-warning object (bos_earlywarn), or null when none is set. */
    public String getEarlyWarnId() {
        return earlyWarnId;
    }

    public WarnCondition getWarnCondition() {
        return warnCondition;
    }
}
