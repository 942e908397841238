/*
 * Stand-in for the platform's warning schedule metadata helper: builds a schedule's metadata from
 * its stored bos_warnschedule record (number, name, early-warning object, formula condition).
 */
package kd.bos.servicehelper.earlywarn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.earlywarn.warnschedule.FormulaCondition;
import kd.bos.entity.earlywarn.warnschedule.WarnCondition;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WarnScheduleMetaServiceHelper {

    /**
     * The metadata of the schedule with this id, or null when there is none. The stand-in keeps
     * one version of each schedule, so the runtime flag changes nothing.
     */
    public static WarnScheduleMetadata loadMetaById(String id, boolean runtime) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "bos_warnschedule");
        if (record == null) {
            return null;
        }
        String name = record.getString("name");
        DynamicObject earlyWarn = record.getDynamicObject("earlywarn");
        String formula = record.getString("formulacondition");
        WarnSchedule schedule = new WarnSchedule(
                record.getString("number"),
                name == null || name.isEmpty() ? null : new LocaleString(name),
                earlyWarn == null ? null : String.valueOf(earlyWarn.getPkValue()),
                new WarnCondition(formula == null || formula.isEmpty() ? null : new FormulaCondition(formula)));
        return new WarnScheduleMetadata(schedule);
    }
}
