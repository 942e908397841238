/*
 * Holds the planning calendar of each organization for one calculation environment and answers
 * date questions per organization. The constructor registers the instance as a service in the
 * environment. initWorkCalendars must then run once. It loads a calendar for every requiring
 * organization of the plan and sets that calendar's requirement start, supply start and end dates
 * from the run's plan date. Every other query goes through get, which tries the first
 * organization's calendar, then the second's, and otherwise throws a business exception naming
 * both organizations.
 */
package kd.mmc.mps.mservice.planengine.manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.integrate.entity.CacheDatas;
import kd.mmc.mps.mservice.planengine.integrate.entity.MtPlanInfoModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.model.date.OrgBasedCalendarModel;

/**
 * 计划日历管理器
 *
 *
 */
public class MPSWorkCalendarManager {
    //组织->计划日历
    private Map<String, OrgBasedCalendarModel> calendars = new HashMap<>();

    private IMPSEnvProvider ctx;
    public MPSWorkCalendarManager(IMPSEnvProvider ctx) {
        this.ctx = ctx;

        // Registering here lets other components reach this manager through
        // ctx.getService(MPSWorkCalendarManager.class).
        ctx.addService(MPSWorkCalendarManager.class, this);
    }

    /**
     * 设置指定组织的工作日历
     *
     * @param orgId   组织ID
     * @param manager 工作日历
     */
    public void setCalendarUtil(String orgId, OrgBasedCalendarModel manager) {
        // Replaces any calendar already stored for the organization.
        calendars.put(orgId, manager);
    }

    /**
     * 获取指定组织的工作日历
     *
     * @param firstOrg 组织
     * @return 工作日历
     */
    @Deprecated
    public OrgBasedCalendarModel get(String firstOrg) {
        // A null second organization matches nothing in the map, so only firstOrg can supply a
        // calendar.
        return get(firstOrg, null);
    }

    /**
     * 获取指定组织的工作日历
     *
     * @param firstOrg 组织
     * @param secondOrg 组织
     * @return 工作日历
     */
    public OrgBasedCalendarModel get(String firstOrg, String secondOrg) {
        return get(firstOrg, secondOrg, null);
    }

    /**
     * 获取指定组织的工作日历
     *
     * @param firstOrg 组织
     * @param secondOrg 组织
     * @param materialId 物料
     * @return 工作日历
     */
    public OrgBasedCalendarModel get(String firstOrg, String secondOrg, String materialId) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        MtPlanInfoModel planInfoModel = ctx.getService(MtPlanInfoModel.class);
        OrgBasedCalendarModel cal = calendars.get(firstOrg);
        if(cal != null) {
            return cal;
        } else {
            // HashMap accepts a null key, so a null secondOrg simply misses and falls through to
            // the error.
            cal = calendars.get(secondOrg);
            if (cal != null){
                return cal;
            }
            int idx0 = 0;
            int idx1 = 1;
            // Each organization array fills the message placeholders in this order: element 1,
            // then element 0 in parentheses, then the id.
            String[] org = cacheDatas.getOrgById(firstOrg);
            String[] org2 = cacheDatas.getOrgById(secondOrg);
            String msg = ResManager.loadKDString("未找到组织“%1$s(%2$s)”，id：“%3$s”或组织“%4$s(%5$s)”，id：“%6$s”的计划日历。",
                    "MPSWorkCalendarManager_0", "mmc-mps-mservice", new Object[0]);
            // With a material id, the message also names the material; minfo elements 0 and 1 fill
            // its first two placeholders.
            if(!StringUtils.isEmpty(materialId)) {
                msg = ResManager.loadKDString("需求物料“%1$s(%2$s)”, id: “%3$s”未找到组织“%4$s(%5$s)”, id: “%6$s”或组织“%7$s(%8$s)”, id:“%9$s”的计划日历。",
                        "MPSWorkCalendarManager_1", "mmc-mps-mservice", new Object[0]);
                String[] minfo = planInfoModel.getMaterialDataById(materialId);
                throw new KDBizException(new ErrorCode("CALENDAR_NOT_FOUND", msg),
                        minfo[0], minfo[1], materialId, org[idx1], org[idx0], firstOrg, org2[idx1], org2[idx0], secondOrg);
            }

            throw new KDBizException(new ErrorCode("CALENDAR_NOT_FOUND", msg),
                    org[idx1], org[idx0], firstOrg, org2[idx1], org2[idx0], secondOrg);
        }
    }

    /**
     * 初始化并获取组织的工作日历
     */
    public int initWorkCalendars() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        int dataAmount = 0;

        // Building an OrgBasedCalendarModel loads its data through a remote service call. An empty
        // model means nothing usable came back for that organization.
        Iterator<String> it = planModel.getRequirorgs().iterator();
        StringBuilder message = new StringBuilder();
        List<Long> idList = new ArrayList(16);
        while (it.hasNext()) {
            String id = it.next();
            OrgBasedCalendarModel cUtil = new OrgBasedCalendarModel(id);
            if (!cUtil.isEmpty()) {
                // All three dates come from the same plan date. The two start dates are clamped to
                // the calendar's first workday, and the end date to its last workday.
                cUtil.setRequireStartDate(runLogModel.getPlanDate(), planModel.requireDelayPeriod());
                cUtil.setSupplyStartDate(runLogModel.getPlanDate(), planModel.supplyDelayPeriod());
                cUtil.setEndDate(runLogModel.getPlanDate(), planModel.getPlanOutLook());
                this.setCalendarUtil(id, cUtil);
                ++dataAmount;
            } else {
                // The id is parsed as a Long for the organization query below, so a non-numeric id
                // throws NumberFormatException.
                idList.add(Long.valueOf(id));
            }
        }

        // Calendars registered before this point stay in the map even though the method then
        // throws, so a caller that catches the exception sees a partly filled map.
        if(!idList.isEmpty()) { // 配置错误，给出提示
            String selectFields = "id,name,number";
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", idList)};
            DataSet c = null;

            try {
                // This query only serves to build a readable list of the organizations that lack a
                // calendar, in the form name(number),name(number).
                c = ORM.create().queryDataSet(this.getClass().getName(), "bos_org", selectFields, filters);

                while (c.hasNext()) {
                    Row row = c.next();
                    if (message.length() != 0) {
                        message.append(',');
                    }

                    message.append(row.getString("name")).append('(').append(row.getString("number")).append(')');
                }
            } finally {
                // Closing in finally releases the data set even if reading a row fails.
                if (c != null) {
                    c.close();
                }
            }

            message.insert(0, ResManager.loadKDString("以下组织未正确设置计划日历：", "MPSWorkCalendarManager_2",
                    "mmc-mps-mservice", new Object[0]));
            // So the method never returns normally while any requiring organization lacks a
            // calendar; otherwise it returns the count of loaded calendars.
            throw new MPSBizException(Errors.getNoWorkCalendar(), message);
        }

        return dataAmount;
    }

    /**
     * 获取组织的当天的天数
     *
     * @param firstOrg 组织
     * @return 位于排产中的天数
     */
    @Deprecated
    public int getPlanDatePeriod(String firstOrg) {
        return getPlanDatePeriod(firstOrg, null);
    }

    /**
     * 获取组织的当天的天数
     *
     * @param firstOrg 组织
     * @return 位于排产中的天数
     */
    public int getPlanDatePeriod(String firstOrg, String secondOrg) {
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);

        // The result is the plan date's index in that calendar's sorted entries, or an
        // extrapolated index if the plan date lies outside them.
        return get(firstOrg, secondOrg).getWorkDaySeq(runLogModel.getPlanDate());
    }

    /**
     * 获取指定组织的需求开始日期
     *
     * @param firstOrg 组织
     * @return 需求开始日期
     */
    @Deprecated
    public Date getBeginDateRequire(String firstOrg) {
        return getBeginDateRequire(firstOrg, null);
    }

    /**
     * 获取指定组织的需求开始日期
     *
     * @param firstOrg 组织
     * @return 需求开始日期
     */
    public Date getBeginDateRequire(String firstOrg, String secondOrg) {
        // Returns the value set during initWorkCalendars. It is null for a calendar stored through
        // setCalendarUtil whose dates were never set.
        return get(firstOrg, secondOrg).getRequireStartDate();
    }

    /**
     * 获取指定组织的供应开始日期
     *
     * @param firstOrg 组织
     * @return 供应开始日期
     */
    @Deprecated
    public Date getBeginDateSupply(String firstOrg) {
        return getBeginDateSupply(firstOrg, null);
    }

    /**
     * 获取指定组织的供应开始日期
     *
     * @param firstOrg 组织
     * @return 供应开始日期
     */
    public Date getBeginDateSupply(String firstOrg, String secondOrg) {
        return get(firstOrg, secondOrg).getSupplyStartDate();
    }

    /**
     * 获取指定组织的计划结束日期
     *
     * @param firstOrg 组织
     * @return 计划结束日期
     */
    @Deprecated
    public Date getEndDateOutLook(String firstOrg) {
        return getEndDateOutLook(firstOrg, null);
    }

    /**
     * 获取指定组织的计划结束日期
     *
     * @param firstOrg 组织
     * @return 计划结束日期
     */
    public Date getEndDateOutLook(String firstOrg, String secondOrg) {
        return get(firstOrg, secondOrg).getEndDate();
    }
}
