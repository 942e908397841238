/*
 * Builds the capability supply table for an assessment run. It loads the plan's organisation
 * entries and the enabled work-centre capabilities those organisations created, along with their
 * work centres. Each work centre gets one calendar, taken from the work centre, then the org
 * entry, then the plan's base calendar. Each capability entry that begins by the outlook horizon
 * is cut into weekly or monthly buckets. Every bucket records the working-day count and the
 * entry's usable and maximum daily capacity as a split on a CapabilitySupply added to capTable.
 * The table is stored in the environment, and the step log is saved.
 */
package kd.mmc.mps.mservice.capability;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.mservice.capability.model.CapabilitySupply;
import kd.mmc.mps.mservice.capability.model.CapabilitySupplyTable;
import kd.mmc.mps.mservice.capability.model.WorkCalendarModel;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

public class CapInitializeStep implements IMPSCapabilityAssessCalcStep {

    /**
     * Shared by doWork and refreshSplits and replaced on every doWork call.
     */
    private CapabilitySupplyTable capTable;

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        IExecuteLogRecorder logRecorder = env.createLogRecorder();
        logRecorder.findStepLog(stepIdx);
        DynamicObject runlog = env.getRunLog();
        long planId = runlog.getLong("plangram");
        DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache("mps_capability_assess", new QFilter[] {new QFilter("id", "=", planId)});
        DynamicObjectCollection orgEntrys = plan.getDynamicObjectCollection("orgentry");
        // Keyed by requiring org id, so a later entry for the same org replaces an earlier one.
        Map<Long, DynamicObject> orgs = new HashMap<Long, DynamicObject>(3);
        for (DynamicObject orgEntry : orgEntrys) {
            orgs.put(orgEntry.getDynamicObject("requireorg").getLong("id"), orgEntry);
        }
        Set<Long> workcenterIds = new HashSet<>(3);
        // Only capabilities created by one of the plan's orgs and matching the status and enable
        // filters are assessed.
        Map<Object, DynamicObject> abilities = BusinessDataServiceHelper.loadFromCache("mps_wc_capability",
                new QFilter[] {new QFilter("createorg", "in", orgs.keySet()), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
        for (Map.Entry<Object, DynamicObject> ability : abilities.entrySet()) {
            workcenterIds.add(ability.getValue().getDynamicObject("workcenter").getLong("id"));
        }
        Map<Object, DynamicObject> workcenters = BusinessDataServiceHelper.loadFromCache("mpdm_workcentre",
                new QFilter[] {new QFilter("id", "in", workcenterIds)});

        capTable = new CapabilitySupplyTable();
        Map<Long, WorkCalendarModel> calendars = new HashMap<>();

        String assessType = plan.getString("assesstype");
        int outlookrange = plan.getInt("outlookrange");
        // The horizon is midnight of the run start date plus outlookrange days. A run starting at
        // 10:30 on day D with range 30 gives midnight of D+30.
        Date outlookrangedate = getStartOfDay(runlog.getDate("startdate"), outlookrange);

        for (Map.Entry<Object, DynamicObject> ability : abilities.entrySet()) {
            DynamicObject capability = ability.getValue();
            Long id = capability.getLong("id");
            String facType = capability.getString("type");
            DynamicObject fac = capability.getDynamicObject("factory");
            Long facId = fac == null ? 0L : fac.getLong("id");
            String addressType = capability.getString("addresstype");
            DynamicObject addr = capability.getDynamicObject("address");
            Long addressId = addr == null ? 0L : addr.getLong("id");
            // Looked up without a null check, so every capability's work centre must be among
            // those loaded above.
            DynamicObject workCenter = workcenters.get(capability.getDynamicObject("workcenter").getLong("id"));
            // Calendars are cached by work-centre id. The fallback chain runs once per work
            // centre, using the org of the first capability seen for it.
            WorkCalendarModel cal = calendars.get(workCenter.getLong("id"));
            Long orgId = capability.getDynamicObject("createorg").getLong("id");
            Long wcId = workCenter.getLong("id");
            if (cal == null) {
                DynamicObject calendar = workCenter.getDynamicObject("calendar");
                if(calendar == null){
                    DynamicObject orgEntry = orgs.get(orgId);
                    if(orgEntry != null){
                        calendar = orgEntry.getDynamicObject("calendar");
                    }
                    // 采用默认日历
                    if(calendar == null){
                        calendar = plan.getDynamicObject("basecalendar");
                    }
                }
                // When no calendar is found anywhere, the model is built with id 0.
                long calId = calendar == null ? 0 : calendar.getLong("id");
                calendars.put(wcId, cal = new WorkCalendarModel(calId));
            }
            DynamicObjectCollection entrys = capability.getDynamicObjectCollection("entryentity");
            Long begin = 0L;
            Long end = 0L;
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                begin = entry.getDate("begin").getTime();
                // Entries starting after the horizon are skipped. The end of the rest is clipped
                // to the horizon.
                if(begin <= outlookrangedate.getTime()){
                    end = entry.getDate("end").getTime();
                    if(end > outlookrangedate.getTime()){
                        end = outlookrangedate.getTime();
                    }
                    BigDecimal daily = entry.getBigDecimal("usablecap");
                    BigDecimal maxDaily = entry.getBigDecimal("maxcap");

                    if ("W".equals(assessType)) { // 按周评估
                        LocalDate startDate = Instant.ofEpochMilli(begin).atZone(ZoneId.systemDefault()).toLocalDate();
                        LocalDate endDate = Instant.ofEpochMilli(end).atZone(ZoneId.systemDefault()).toLocalDate();
                        List<WeekInfo> weekList = DateUtils.getThursdayWeeksBetween(startDate, endDate);
                        for (WeekInfo week : weekList) {
                            Date weekEnddate = new Date(week.getWeekEnd().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
                            Date weekStartDate = new Date(week.getWeekStart().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
                            // Days counts working days from the calendar sequence, inclusive.
                            // Sequence 12 at week end and 8 at week start gives 12 - 8 + 1 = 5.
                            BigDecimal days = cal.getWorkDaySeq(weekEnddate).subtract(cal.getWorkDaySeq(weekStartDate)).add(BigDecimal.ONE);
                            refreshSplits(new CapabilitySupply(id, orgId, wcId, facType, facId, addressType,
                                    addressId, weekStartDate.getTime(), weekEnddate.getTime(),
                                    DateUtils.getWeekYear(weekEnddate.getTime()), DateUtils.getWeek(weekEnddate.getTime())),
                                    days, daily, maxDaily);
                        }
                    }else if ("M".equals(assessType)) { // 按月评估
                        int month = DateUtils.getMonth(begin);
                        int year = DateUtils.getYear(begin);
                        Long monthEnd = DateUtils.getLastDayByMonth(year, month);
                        // Emits whole months whose last day falls before the entry end. The
                        // remainder is handled after the loop.
                        while (monthEnd < end) {
                            begin = DateUtils.atStartOfDay(new Date(begin)).getTime();
                            monthEnd = DateUtils.atEndOfDay(new Date(monthEnd)).getTime();
                            BigDecimal days = cal.getWorkDaySeq(new Date(monthEnd)).subtract(cal.getWorkDaySeq(new Date(begin))).add(BigDecimal.ONE);
                            refreshSplits(new CapabilitySupply(id, orgId, wcId, facType, facId, addressType, addressId,
                                    begin, monthEnd, DateUtils.getYear(begin), DateUtils.getMonth(begin)), days, daily, maxDaily);
                            begin = monthEnd + DateUtils.ONE_DAY_MILLISECONDS;
                            month = DateUtils.getMonth(begin);
                            year = DateUtils.getYear(begin);
                            monthEnd = DateUtils.getLastDayByMonth(year, month);
                        }
                        begin = DateUtils.atStartOfDay(new Date(begin)).getTime();
                        end = DateUtils.atEndOfDay(new Date(end)).getTime();
                        // The trailing partial month is emitted only when some span remains.
                        if (begin < end) {
                            BigDecimal days = cal.getWorkDaySeq(new Date(end)).subtract(cal.getWorkDaySeq(new Date(begin))).add(BigDecimal.ONE);
                            refreshSplits(new CapabilitySupply(id, orgId, wcId, facType, facId, addressType, addressId,
                                    begin, monthEnd, DateUtils.getYear(begin), DateUtils.getMonth(begin)), days, daily, maxDaily);
                        }
                    }else{
                        // Any assess type other than W or M aborts the step.
                        throw new RuntimeException(String.format("[%s] unknown assess type.", assessType));
                    }
                }
            }
        }
        env.setLocalParam(CapabilitySupplyTable.class.getName(), capTable);
        // 写入步骤日志
        logRecorder.updateStepLog("entrydetailmsg", "log info: ");
        logRecorder.saveStepLog(false);
        return "";
    }

    /**
     * Registers the supply under its org and work centre. If addCapability returns null, a new
     * list is started. Then one triple of days, daily and max daily is appended, and the list is
     * set back on the supply.
     */
    private void refreshSplits(CapabilitySupply supply, BigDecimal days, BigDecimal daily, BigDecimal maxDaily){
        List<Object[]> capabilitySplits = this.capTable.addCapability(supply.getOrgId(), supply.getWcId(), supply);
        if(capabilitySplits == null){
            capabilitySplits = new ArrayList<>(8);
        }
        capabilitySplits.add(new Object[]{ days, daily, maxDaily });
        supply.setSplit(capabilitySplits);
    }

    /**
     * Shifts the date by outlookrange days in the system time zone and truncates it to midnight. A
     * negative range moves the date earlier.
     */
    public Date getStartOfDay(Date date, int outlookrange) {
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        localDate = localDate.plusDays(outlookrange);
        // 转换回Date并设置时间为当天的开始（当天的0点）
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
