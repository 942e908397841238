/*
 * Turns capacity demand rows into capacity-assessment detail rows. Each demand is matched against
 * work-center supplies through enabled UPH definitions, and the results are bulk-inserted into
 * t_mps_assessdentry under one newly saved mps_capassess_detail header. doWork first runs the
 * whole allocation, which fills shared maps: free hours per period, planned quantities, the UPH
 * used per work center, fallback supplies and the periods that had demand. Only after that does it
 * emit rows, in a fixed order of passes: allocations, shortfalls, demands with no work-center
 * capacity, idle supply periods and leftover demands. All the row builders read those maps, and
 * none of the maps is ever cleared.
 */
package kd.mmc.mps.mservice.capability;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.mservice.capability.model.CapabilityRequireTable;
import kd.mmc.mps.mservice.capability.model.CapabilitySupply;
import kd.mmc.mps.mservice.capability.model.CapabilitySupplyTable;
import kd.mmc.mps.mservice.capability.model.Constants;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

/**
 * description: 构建产能评估明细
 * 
 */
@SuppressWarnings({"unchecked"})
public class GenCapabilityDetailRecordStep implements IMPSCapabilityAssessCalcStep {

    private static final Log logger = LogFactory.getLog(GenCapabilityDetailRecordStep.class);

    // pointer starts equal to the array length, so the first genId call fetches a fresh block of
    // 1000 ids and never hands out the zero-filled initial array.
    private int pointer = 1000;
    private long[] entryIds = new long[pointer];
    private ORM orm = ORM.create();
    // Every batch insert of detail rows goes to the "scm" route. entryDt is the entry entity type
    // passed to orm.genLongIds, so fentryid values come from that entity's id generator.
    private DBRoute scmRoute = DBRoute.of("scm");
    private IDataEntityType entryDt = orm.newDynamicObject("mps_capassess_detail.entryentity").getDataEntityType();
    // Set from the execution environment at the start of doWork, before any row builder runs. All
    // builders index it by requirement row number.
    private CapabilityRequireTable requireTbl;
    // Maps work center id to requirement row to the UPH definition that row was allocated with.
    // buildRow and buildNOSupplyRow read it to fill the UPH, order hours and cost columns, and
    // write zeros when no entry exists.
    private Map<Long, Map<Integer, UPHDefine>> wcUsageStats = new HashMap<>(7);
    // Maps each work center to the distinct projects it served. A work center with more than one
    // project gets a two-letter line tag from getLineTag in every row it appears in.
    private Map<Long, Set<Long>> wcProjectMap = new HashMap<>(7);
    // Requirement rows whose quantity is null or zero. The final empty-demand pass skips them, so
    // they produce no detail row at all.
    private Set<Integer> requireModelQtySet = new HashSet<>(7);
    private Map<Long, BigDecimal> capbyhourMap = new HashMap<>(7);
    // Key "org-wc-project-year-period" gives the quantity written to fplanqty. It is fed by
    // consume, by the zero-allocation branch in doWork and by the shortfall pass before rows are
    // built.
    private Map<String, BigDecimal> planqtyMap = new HashMap<>(7);
    // Keys have the same "org-wc-project-year-period" shape and are passed into consume. When a
    // key is already present, the demand gets a zero allocation at that work center and its whole
    // outstanding quantity is added to planqtyMap instead.
    Set<String> noSupplytoWcProjecctData = new HashSet<>(8);
    // Key "wc-year-period" gives the hours still free in that period. A missing key means the
    // period is untouched, and availablehourUse then starts from the supply's getSumAbility. A
    // stored zero marks the period as used up, and doWork stops allocating into it.
    private Map<String, BigDecimal> availablehourUseMap = new HashMap<>(7);
    // Key "org-wc-project-year-period-row" gives the hours one requirement row took from a period.
    // buildRow writes it to fcapbyhour and treats zero as "no supply".
    private Map<String, BigDecimal> availablehourUses = new HashMap<>(7);
    // Fallback supply and UPH per "org-project", taken from the first allocation seen for that
    // pair. Requirements in requireNoWcCapability that have no work center are written against it.
    private Map<String, Map<String, Object>> noWcCapabilityByOrgAndProject = new HashMap<>(7);
    // The same fallback keyed by work center id, used for requirements in requireNoWcCapability
    // that do name a work center.
    private Map<Long, Map<String, Object>> noWcCapabilityByWc = new HashMap<>(7);
    // Key "org-wc" holds two values: "uph", the first UPH row that reached a supply there, and
    // "dateCount", the set of "year-period" strings in which demand hit that work center. The
    // idle-supply pass writes rows for every other period.
    private Map<String, Map<String, Object>> noOrderByOrgAndWc = new HashMap<>(7);
    // Requirement rows that had UPH lines but no supply at any candidate work center, marked with
    // exception 003. Rows with no fallback supply are pruned later.
    private Set<Integer> requireNoWcCapability = new HashSet<>(7);
    // Loaded at the start of doWork. Its assesstype chooses month ("M") or week ("W") as the
    // period in every key and row.
    private DynamicObject plan;
    // Id of the saved header row. It is written into the fid column of every detail row, so it
    // must be set before any builder runs.
    private long headId;
    private Map<String, Object[]> preDefines = new HashMap<>(7);// 库存组织-项目的标准产能
    private Map<String, Object[]> ctrlstrategyDefines = new HashMap<>(7);// 项目-控制策略的标准产能

    // Runs the whole step: allocate every demand, then write detail rows in five passes, then
    // record the row count in the step log. The passes read state that allocation built, so the
    // two halves cannot be reordered.
    @Override
    @SuppressWarnings({"resource"})
    public String doWork(ExecutionEnv env, int stepIdx) {
        IExecuteLogRecorder lr = env.createLogRecorder();
        lr.findStepLog(stepIdx);

        DynamicObject runlog = env.getRunLog();
        Long planId = runlog.getLong("plangram");
        // The assessment plan is found through the run log's plangram id and supplies outlookrange
        // and assesstype.
        plan = BusinessDataServiceHelper.loadSingleFromCache("mps_capability_assess", new QFilter[] { new QFilter("id", "=", planId) });

        // 取资源能力表、产能需求表参数
        CapabilitySupplyTable capTbl = (CapabilitySupplyTable)env.getLocalParam(CapabilitySupplyTable.class.getName());

        requireTbl = (CapabilityRequireTable)env.getLocalParam(CapabilityRequireTable.class.getName());

        // Fills preDefines and ctrlstrategyDefines before allocation, because every row builder
        // looks up standard capacity from them.
        initMaterialDesignAblity();

        int outlookrange = plan.getInt("outlookrange");
        // Horizon cutoff: the run's start date plus outlookrange days, at midnight in the system
        // zone. For example, a start at any time on day D with range 30 gives 00:00 on D+30, and
        // demands are kept only if dated at or before that instant.
        Date outlookrangedate = getStartOfDay(runlog.getDate("startdate"), outlookrange);

        // Requirement rows whose quantity was fully allocated. The final pass skips them.
        List<Integer> noCreateRows = new ArrayList<>(8);

        // Requirement row mapped to {"qty": quantity still unallocated, "supplys": first supply
        // the demand reached, "idx": the row}. Only partly covered demands are recorded here.
        Map<Integer, Map<String, Object>> reqQtymap = new HashMap<>(8);

        // One row per enabled UPH entry, filtered on status "C" and enable "1", carrying work
        // center, uph, cost and priority. It stays open for the whole allocation so that each
        // demand can filter its own copy.
        try (DataSet uphDs = ORM.create().queryDataSet(getClass().getName(), "mps_uph_define",
                "id,createorg,type,classify,baseunit,entryentity.workcenter as workcenter,entryentity.uph as uph,entryentity.stdcost as stdcost,entryentity.priority as priority,entryentity.personcost as personcost",
                new QFilter[] { new QFilter("status", "=", "C"), new QFilter("enable", "=", "1") })) {

            // Classify ids grouped by how many distinct work centers their UPH lines name. The
            // grouping runs on a copy so that uphDs itself stays unconsumed for the per-demand
            // filters below.
            Map<Integer, Set<Long>> groups = new HashMap<>(3);

            try (DataSet ds = uphDs.copy()) {
                DataSet groupDs = ds.groupBy(new String[] { "classify" }).countDistinct(new String[] { "workcenter" }).finish();
                try {
                    while (groupDs.hasNext()) {
                        Row next = groupDs.next();
                        Integer cnt = next.getInteger("workcenter");
                        Long id = next.getLong("classify");
                        Set<Long> ids = groups.get(cnt);
                        if (ids == null) {
                            groups.put(cnt, (ids = new HashSet<>(3)));
                        }
                        ids.add(id);
                    }
                } finally {
                    groupDs.close();
                }
            }

            // Each classify id from every group goes through the same allocation. The grouping
            // only decides which ids are visited, not how they are allocated.
            for (Map.Entry<Integer, Set<Long>> entry : groups.entrySet()) {
                Set<Long> ids = entry.getValue();

                List<Long> sortedIds = new ArrayList<>(ids);

                for (Long id : sortedIds) {
                    // A classify id is first matched against demand rows on the material dimension
                    // and, when none exist, against the project dimension. For example, id 42 with
                    // no material demand uses the demand rows whose project is 42.
                    Constants.RequireModel uphDim = Constants.RequireModel.MATERIAL;
                    Iterator<Integer> rows = requireTbl.getRows(uphDim, id);
                    if (!rows.hasNext()) {
                        uphDim = Constants.RequireModel.PROJECT;
                        rows = requireTbl.getRows(uphDim, id);
                    }
                    // Only demands dated at or before the horizon are kept. They are sorted
                    // ascending by quantity, so that for a classify with demands of 5, 20 and 80
                    // units the 5-unit demand takes capacity first.
                    Map<Integer, BigDecimal> mapSort = new HashMap<Integer, BigDecimal>(8);
                    while (rows.hasNext()) {
                        int i = rows.next();
                        Long date = (Long)requireTbl.getValue(i, Constants.RequireModel.BILL_DATE);
                        if (date <= outlookrangedate.getTime()) {
                            BigDecimal consume = (BigDecimal)requireTbl.getValue(i, Constants.RequireModel.QTY);
                            mapSort.put(i, consume == null ? BigDecimal.ZERO : consume);
                        }
                    }
                    // When no demand falls inside the horizon, rows has already been drained by
                    // the loop above, so the allocation loop below does nothing for this classify.
                    if (mapSort.size() > 0) {
                        rows = mapSort.entrySet().stream().sorted(Map.Entry.comparingByValue()).map(Map.Entry::getKey).collect(Collectors.toList())
                            .iterator();
                    }

                    while (rows.hasNext()) {
                        int i = rows.next();
                        BigDecimal consume = (BigDecimal)requireTbl.getValue(i, Constants.RequireModel.QTY);
                        // A null or zero quantity needs no capacity, so the row is set aside and
                        // only excluded from output later.
                        if (consume == null || consume.compareTo(BigDecimal.ZERO) == 0) {
                            requireModelQtySet.add(i);// 需求数量无计算项
                            continue;
                        }
                        Long orgId = (Long)requireTbl.getValue(i, Constants.RequireModel.ORG); // 需求库存组织
                        Long wcId = (Long)requireTbl.getValue(i, Constants.RequireModel.WORK_CENTER); // 需求工作中心
                        Long date = (Long)requireTbl.getValue(i, Constants.RequireModel.BILL_DATE); // 需求日期
                        // Past demand dates are clamped to now, so the supply lookup and the
                        // period number both refer to the current period rather than an elapsed
                        // one.
                        if (date < System.currentTimeMillis()) {
                            date = System.currentTimeMillis();
                        }
                        CapabilitySupply supply = null;
                        UPHDefine uph = null;
                        CapabilitySupply reqNoSupply = null;// 需求展开后无展开部分的资源
                        String filter = null;
                        // With no work center on the demand, every UPH line for the same org and
                        // classify is a candidate; otherwise only the demand's own work center is.
                        // Ordering by priority descending tries the highest-priority line first.
                        if (wcId == null || wcId == 0) {// 工作中心为空时取同物料或同项目的工作中心来做消耗
                            filter = String.format("createorg = %s and classify = %s", orgId, id);
                        } else {
                            filter = String.format("createorg = %s and workcenter = %s and classify = %s", orgId, wcId, id);
                        }

                        try (DataSet wcDs = uphDs.copy().filter(filter).orderBy(new String[] {"priority desc"})) {
                            boolean isUphExists = false;
                            while (wcDs.hasNext()) {
                                isUphExists = true;
                                Row next = wcDs.next();
                                // wcId is overwritten with the candidate's work center, and every
                                // key built below uses this value rather than the demand's own.
                                wcId = next.getLong("workcenter"); // 需求工作中心
                                // 从资源分配表获取资源
                                CapabilitySupply wcSupply = capTbl.getSupply(orgId, wcId, date);
                                // supply and uph come from the first candidate whose supply is
                                // non-null. While supply stays null, each candidate replaces uph,
                                // so a demand with no supply keeps the last UPH line seen.
                                if (supply == null) {
                                    supply = wcSupply;
                                    uph = new UPHDefine();
                                    uph.id = next.getLong("id");
                                    uph.uph = next.getBigDecimal("uph");
                                    uph.stdCost = next.getBigDecimal("stdcost");
                                    uph.personCost = next.getInteger("personcost");
                                }
                                if (wcSupply != null) {
                                    int dateCount = 0;
                                    // Period number is the month for "M", the week for "W", and 0
                                    // for any other assesstype. It is paired with the year in
                                    // every period key.
                                    if ("M".equals(plan.getString("assesstype"))) {
                                        dateCount = DateUtils.getMonth(date);
                                    } else if ("W".equals(plan.getString("assesstype"))) {
                                        dateCount = DateUtils.getWeek(date);
                                    }
                                    int year = "W".equals(plan.getString("assesstype")) ? DateUtils.getWeekYear(date) : DateUtils.getYear(date);
                                    // Records that demand reached this org/work center in this
                                    // year-period. The idle-supply pass then skips that period,
                                    // and the UPH of the first line seen here becomes the one
                                    // those idle rows report.
                                    String noOrderKey = orgId + "-" + wcId;
                                    Map<String, Object> noOrderValue = noOrderByOrgAndWc.get(noOrderKey);
                                    if (noOrderValue == null) {
                                        UPHDefine noOrderuph = new UPHDefine();
                                        noOrderuph.id = next.getLong("id");
                                        noOrderuph.uph = next.getBigDecimal("uph");
                                        noOrderuph.stdCost = next.getBigDecimal("stdcost");
                                        noOrderuph.personCost = next.getInteger("personcost");
                                        noOrderuph.classify = next.getLong("classify");
                                        noOrderValue = new HashMap<>(2);
                                        Set<String> weeks = new HashSet<>();
                                        weeks.add(year + "-" + dateCount);
                                        noOrderValue.put("dateCount", weeks);
                                        noOrderValue.put("uph", noOrderuph);
                                        noOrderByOrgAndWc.put(noOrderKey, noOrderValue);// 库存组织工作中心汇总
                                    } else {
                                        Set<String> weeks = (Set<String>)noOrderValue.get("dateCount");
                                        weeks.add(year + "-" + dateCount);
                                        noOrderValue.put("dateCount", weeks);
                                        noOrderByOrgAndWc.put(noOrderKey, noOrderValue);// 库存组织工作中心汇总
                                    }
                                    BigDecimal availablehour = availablehourUseMap.get(wcId + "-" + year + "-" + dateCount);
                                    // True only when the map already holds an entry for this work
                                    // center and period and that entry is zero, meaning
                                    // availablehourUse used the period up. The demand then gets a
                                    // zero allocation here and moves on to the next candidate. A
                                    // period not seen before has no entry and goes on to
                                    // allocation.
                                    if (availablehourUseMap.get(wcId + "-" + year + "-" + dateCount) != null && (availablehour == null || availablehour.compareTo(BigDecimal.ZERO) == 0)) {
                                        wcSupply.consume(i, BigDecimal.ZERO);  // 可用产能为0时产能分配0
                                        if (reqNoSupply == null) {
                                            reqNoSupply = wcSupply;
                                        }
                                        continue;
                                    }
                                    Long projectId = (Long)requireTbl.getValue(i, Constants.RequireModel.PROJECT);
                                    // Example key: org 10, wc 20, project 30 and week 15 give
                                    // "10-20-30-<year>-15".
                                    String noSupply = orgId + "-" + wcId + "-" + projectId + "-" + year + "-" + dateCount;
                                    if (!noSupplytoWcProjecctData.contains(noSupply)) {// 有工作中心和项目维度计划供应数据则不新增无供应数据
                                        // The value consume returns becomes the outstanding
                                        // quantity, so after this call consume holds what is still
                                        // unallocated for the demand. The uph converts quantity to
                                        // hours inside the supply.
                                        consume = wcSupply.consume(i, consume, next.getBigDecimal("uph"), planqtyMap, orgId, wcId, projectId, noSupplytoWcProjecctData, year, dateCount, availablehourUseMap);// 除去已分配需求产能
                                        String key = orgId + "-" + projectId;
                                        // The first allocation per org-project and per work center
                                        // becomes the fallback for demands without work-center
                                        // capacity. It stores the demand's first UPH, not
                                        // necessarily this candidate's line.
                                        if (noWcCapabilityByOrgAndProject.get(key) == null) {
                                            // 保存无工作中心产能的数据，用于无供应数据创建
                                            Map<String, Object> map = new HashMap<>(2);
                                            map.put("supply", wcSupply);
                                            map.put("uph", uph);
                                            noWcCapabilityByOrgAndProject.put(key, map);
                                        }
                                        if (noWcCapabilityByWc.get(wcId) == null) {
                                            Map<String, Object> map = new HashMap<>(2);
                                            map.put("supply", wcSupply);
                                            map.put("uph", uph);
                                            noWcCapabilityByWc.put(wcId, map);
                                        }
                                    } else {// 有供应则无供应记录置为0
                                        // Planned supply already exists for this
                                        // org/wc/project/period, so nothing is taken from the
                                        // supply. The full outstanding quantity is added to
                                        // planqtyMap under the same key.
                                        wcSupply.consume(i, BigDecimal.ZERO);
                                        String key = orgId + "-" + wcId + "-" + projectId + "-" + year + "-" + dateCount;
                                        BigDecimal planQty = planqtyMap.get(key);
                                        if (planQty != null) {
                                            planQty = planQty.add(consume);
                                        } else {
                                            planQty = consume;
                                        }
                                        planqtyMap.put(key, planQty);
                                    }
                                    // reqNoSupply keeps the first supply the demand actually
                                    // reached. A shortfall row is later written against it.
                                    if (reqNoSupply == null) {
                                        reqNoSupply = wcSupply;
                                    }
                                    // Converts what was just allocated into hours and debits the
                                    // period's free hours, which can close the period for later
                                    // demands.
                                    availablehourUse(next.getBigDecimal("uph"), wcSupply, i, orgId, wcId, projectId, year, dateCount);
                                    // Whether the supply holds an entry for this row, not whether
                                    // the amount is positive, decides that the UPH and project are
                                    // recorded for row building and line tags.
                                    if (wcSupply.getConsumes().containsKey(i)) {
                                        UPHDefine tmp = new UPHDefine();
                                        tmp.id = next.getLong("id");
                                        tmp.uph = next.getBigDecimal("uph");
                                        tmp.stdCost = next.getBigDecimal("stdcost");
                                        tmp.personCost = next.getInteger("personcost");
                                        registUsage(wcSupply.getWcId(), i, tmp);
                                        addWcProjectMap(wcSupply.getWcId(), (Long)requireTbl.getValue(i, Constants.RequireModel.PROJECT));
                                    }
                                }
                                // Outstanding quantity is zero, so the demand is fully covered. It
                                // is excluded from the empty-demand pass, and lower-priority work
                                // centers are not tried.
                                if (consume.compareTo(BigDecimal.ZERO) == 0) {
                                    noCreateRows.add(i);
                                    break;
                                }
                            }
                            // Quantity remains after every candidate was tried, so the demand is
                            // either partly served or not served at all.
                            if (consume.compareTo(BigDecimal.ZERO) > 0) {// 有需求有供应，但是供应数量不足
                                // Partly served: the unmet quantity is kept for the shortfall
                                // passes, and the fallback UPH is registered under the fallback
                                // supply's work center so that buildNOSupplyRow can find it.
                                if (supply != null) {// 有些有需求，有些无供应
                                    Map<String, Object> qtymap = new HashMap<>(2);
                                    qtymap.put("qty", consume);// 未消化消耗下记录
                                    qtymap.put("supplys", reqNoSupply);
                                    qtymap.put("idx", i);
                                    reqQtymap.put(i, qtymap);

                                    registUsage(supply.getWcId(), i, uph);
                                } else {// 有需求无供应
                                    // Nothing served. Exception 003 is stored when UPH lines
                                    // matched but no supply existed, 002 when no UPH line matched.
                                    // The builders later copy the code and message into fexpcode
                                    // and fexpinfo. Only 003 rows are queued for the no-capacity
                                    // pass.
                                    if (isUphExists) {
                                        requireTbl.updateValue(i, Constants.RequireModel.EXCEPTION_NUMS, "003");// 异常分类（编号003：不存在工作中心产能）
                                        requireTbl.updateValue(i, Constants.RequireModel.EXCEPTION_DETAILS, ResManager.loadKDString("不存在工作中心产能。", "GenCapabilityDetailRecordStep_0", "mmc-mps-mservice", new Object[] {}));
                                        requireNoWcCapability.add(i);
                                    } else {
                                        requireTbl.updateValue(i, Constants.RequireModel.EXCEPTION_NUMS, "002");// 异常分类（编号002：不存在产品UPH数据）
                                        requireTbl.updateValue(i, Constants.RequireModel.EXCEPTION_DETAILS, ResManager.loadKDString("不存在产品UPH数据。", "GenCapabilityDetailRecordStep_1", "mmc-mps-mservice", new Object[] {}));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The header is saved first so that its generated id can be written as fid into every
        // detail row.
        DynamicObject detail = orm.newDynamicObject("mps_capassess_detail");
        detail.set("org", env.getRunLog().get("createorg"));
        detail.set("runlog", env.getRunLog());
        orm.save(detail);
        headId = detail.getLong("id");
        // The column order here fixes the order in which every builder fills its 40-slot array. A
        // builder that skips or swaps a slot shifts every later value into the wrong column.
        StringBuilder sql = new StringBuilder("insert into t_mps_assessdentry (");
        sql.append("fyear,").append("fmonth").append(",fweek").append(",flinetag").append(",frequireorg").append(",forderno").append(",forderentryseq");
        sql.append(",fordertype").append(",fordersrc").append(",fmaterial").append(",fmetrictype").append(",fmetricdefine").append(",forderdate");
        sql.append(",foriorderdate").append(",forderqty").append(",fsupplyorg").append(",fworkcenter").append(",fwccapbyhour").append(",fordercap");
        sql.append(",favailablehour").append(",fmaxcapbyhour").append(",favailableqty").append(",fmaxqty").append(",fplanqty").append(",fsupplydate").append(",fcapbyhour");
        sql.append(",fexpcode").append(",fexpinfo").append(",fexpinfo_tag").append(",fstandardcap").append(",fmstandardcap");
        sql.append(",fuphdefine").append(",fpersoncost").append(",fwccap").append(",ffactype").append(",ffactory").append(",faddresstype");
        sql.append(",faddress").append(",fid").append(",fentryid");
        sql.append(") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        // Rows are inserted in batches of 3000 to bound memory. count totals every row added,
        // across all passes, for the step log.
        List<Object[]> params = new ArrayList<Object[]>(3000);
        int count = 0;
        // 有需求有供应，但是供应数量不足场景需求数据的计划供应数量
        for (Map.Entry<Integer, Map<String, Object>> reqQty : reqQtymap.entrySet()) {
            // Unmet quantities are added to planqtyMap before any buildRow runs, so the fplanqty
            // of the allocated rows for the same org/wc/project/period includes the shortfall.
            // This is done only when the reached supply holds an entry for the row.
            Map<String, Object> qtyMap = reqQty.getValue();
            BigDecimal qty = (BigDecimal)qtyMap.get("qty");
            CapabilitySupply supply = (CapabilitySupply)qtyMap.get("supplys");
            Integer idx = (Integer)qtyMap.get("idx");

            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                Map<Integer, BigDecimal> consumes = supply.getConsumes();
                for (Map.Entry<Integer, BigDecimal> entry : consumes.entrySet()) {
                    // 获取已消耗的需求产能
                    if (idx.equals(entry.getKey())) {
                        addWcProjectMap(supply.getWcId(), (Long)requireTbl.getValue(idx, Constants.RequireModel.PROJECT));
                        Long date = (Long)requireTbl.getValue(idx, Constants.RequireModel.BILL_DATE); // 需求日期
                        if (date < System.currentTimeMillis()) {
                            date = System.currentTimeMillis();
                        }
                        int dateCount = 0;
                        if ("M".equals(plan.getString("assesstype"))) {
                            dateCount = DateUtils.getMonth(date);
                        } else if ("W".equals(plan.getString("assesstype"))) {
                            dateCount = DateUtils.getWeek(date);
                        }
                        int year = "W".equals(plan.getString("assesstype")) ? DateUtils.getWeekYear(date) : DateUtils.getYear(date);
                        String key = supply.getOrgId() + "-" + supply.getWcId() + "-"
                                + (Long)requireTbl.getValue(idx, Constants.RequireModel.PROJECT) + "-" + year + "-" + dateCount;
                        BigDecimal planQty = planqtyMap.get(key);
                        if (planQty != null) {
                            planQty = planQty.add(qty);
                        } else {
                            planQty = qty;
                        }
                        planqtyMap.put(key, planQty);

                        break;
                    }
                }
            }
        }

        // Pass 1: every positive allocation on every supply becomes one row via buildRow. Zero
        // allocations are skipped here.
        Iterator<CapabilitySupply> iter = capTbl.toIterator();
        while (iter.hasNext()) {
            CapabilitySupply supply = iter.next();
            Map<Integer, BigDecimal> consumes = supply.getConsumes();
            for (Map.Entry<Integer, BigDecimal> entry : consumes.entrySet()) {
                // 获取已消耗的需求产能
                if (entry.getValue().compareTo(BigDecimal.ZERO) > 0) {
                    params.add(buildRow(supply, entry.getKey(), entry.getValue()));
                    count++;
                    if (params.size() == 3000) {
                        DB.executeBatch(scmRoute, sql.toString(), params);
                        params.clear();
                    }
                }
            }
        }

        // 输出有需求有供应，但是供应数量不足场景的需求数据
        for (Map.Entry<Integer, Map<String, Object>> reqQty : reqQtymap.entrySet()) {
            // Pass 2: each partly served demand gets one extra row carrying its unmet quantity,
            // written against the supply it first reached.
            Map<String, Object> qtyMap = reqQty.getValue();
            BigDecimal qty = (BigDecimal)qtyMap.get("qty");
            CapabilitySupply supply = (CapabilitySupply)qtyMap.get("supplys");
            Integer idx = (Integer)qtyMap.get("idx");

            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                    Map<Integer, BigDecimal> consumes = supply.getConsumes();
                for (Map.Entry<Integer, BigDecimal> entry : consumes.entrySet()) {
                    if (idx.equals(entry.getKey())) {
                        params.add(buildNOSupplyRow(supply, entry.getKey(), qty));
                        count++;
                        if (params.size() == 3000) {
                            DB.executeBatch(scmRoute, sql.toString(), params);
                            params.clear();
                        }
                        break;
                    }
                }
            }
        }

        // 过滤维度都无工作中心，有订单无产能
        Iterator<Integer> iterator = requireNoWcCapability.iterator();
        // Pass 3: demands marked 003 are written against a fallback supply, found by their work
        // center or else by org and project.
        while (iterator.hasNext()) {
            Integer i = iterator.next(); // 这是需求
            Long org = (Long)requireTbl.getValue(i, Constants.RequireModel.ORG);// 需求库存组织
            Long project = (Long)requireTbl.getValue(i, Constants.RequireModel.PROJECT);
            Long wcId = (Long)requireTbl.getValue(i, Constants.RequireModel.WORK_CENTER); // 需求工作中心
            BigDecimal qty = (BigDecimal)requireTbl.getValue(i, Constants.RequireModel.QTY); // 需求数量
            CapabilitySupply supply = null;
            UPHDefine uph = null;

            // 有工作中心时以工作中心粒度查询
            if (wcId != null && wcId != 0) {
                Map<String, Object> map = noWcCapabilityByWc.get(wcId);
                if (map != null) {
                    supply = (CapabilitySupply)map.get("supply");
                    uph = (UPHDefine)map.get("uph");
                }
            } else {
                // 无工作中心时按库存组织和项目查询
                String key = org + "-" + project;
                Map<String, Object> map = noWcCapabilityByOrgAndProject.get(key);
                if (map != null) {
                    supply = (CapabilitySupply)map.get("supply");
                    uph = (UPHDefine)map.get("uph");
                }
            }

            if (supply != null && uph != null) {
                params.add(buildNOWcCapabilityRow(supply, i, qty, uph));
                count++;
                if (params.size() == 3000) {
                    DB.executeBatch(scmRoute, sql.toString(), params);
                    params.clear();
                }
            } else {
                // Removing a demand with no fallback supply lets the final pass write it as an
                // empty-demand row that still carries its stored exception.
                iterator.remove();
            }
        }

        // 过滤维度都无订单无需求
        capTbl.toIterator();
        // Pass 4: for each org/work center that demand reached, every supply slice in a period
        // without demand is reported as capacity with no demand.
        Map<Long, Map<Long, List<CapabilitySupply>>> datas = capTbl.getDatas();
        for (Map.Entry<String, Map<String, Object>> orderSupply : noOrderByOrgAndWc.entrySet()) {
            String orgWc = orderSupply.getKey();
            // The "org-wc" key is split at its first '-'; for example, "10-20" gives org 10 and
            // work center 20.
            Long orgId = Long.parseLong(orgWc.substring(0, orgWc.indexOf("-")));
            Long wcId = Long.parseLong(orgWc.substring(orgWc.indexOf("-") + 1, orgWc.length()));
            Set<String> yearDateCount = (Set<String>)orderSupply.getValue().get("dateCount");
            Map<Long, List<CapabilitySupply>> supplys = datas.get(orgId);
            if (supplys == null) {
                continue;
            }
            List<CapabilitySupply> caps = supplys.get(wcId);
            if (caps == null) {
                continue;
            }
            for (CapabilitySupply supply : caps) { // 按日期分割后的资源
                int year = supply.getYear();
                int dateCount = supply.getCountDate();
                String dateCountKey = year + "-" + dateCount;
                // Slices that ended before now are skipped, so only current or future idle
                // capacity is reported.
                if (supply.getEnd() < System.currentTimeMillis()) { // 结束时间在当前时间之前的供应忽略
                    continue;
                }
                // A period in which any demand reached this work center is not reported as idle,
                // even if capacity was left over.
                if (yearDateCount.contains(dateCountKey)) {// 工作中心下只要是订单维度有需求中心忽略
                    continue;
                }
                UPHDefine uph = (UPHDefine)orderSupply.getValue().get("uph");
                params.add(buildNOOrderRow(supply, uph, year, dateCount));
                count++;
                if (params.size() == 3000) {
                    DB.executeBatch(scmRoute, sql.toString(), params);
                    params.clear();
                }
            }
        }

        // Pass 5: any demand not handled by an earlier pass and dated within the horizon gets an
        // empty-demand row. This covers classifies without UPH data, 002 rows and pruned 003 rows.
        for (int i = 0; i < requireTbl.size(); ++i) {
            if (noCreateRows.contains(i) || requireModelQtySet.contains(i) || reqQtymap.containsKey(i) || requireNoWcCapability.contains(i)) {
                continue;
            }
            Long date = (Long)requireTbl.getValue(i, Constants.RequireModel.BILL_DATE); // 需求日期
            if (date <= outlookrangedate.getTime()) {
                params.add(buildEmptyRequireRow(i));
                count++;
                if (params.size() == 3000) {
                    DB.executeBatch(scmRoute, sql.toString(), params);
                    params.clear();
                }
            }
        }

        // Flushes the last partial batch. Without it, up to 2999 rows would be lost.
        if (!params.isEmpty()) {
            DB.executeBatch(scmRoute, sql.toString(), params);
            params.clear();
        }


        // Records the inserted-row count and the form the results belong to on this step's log.
        IExecuteLogRecorder logRecorder = env.createLogRecorder();
        logRecorder.updateStepLog("entryprocessdata", count);
        logRecorder.updateStepLog("associateform", "mps_capassess_detail");
        logRecorder.saveStepLog(false);
        return "";
    }

    // 管理可分配小时
    private void availablehourUse(BigDecimal uph, CapabilitySupply supply, int idx, Long orgId, Long wcId, Long projectId, int year, int dateCount) {
        // Converts a row's allocated quantity into hours and debits the work center's free hours
        // for the period. For example, 120 units at uph 40 take 3.00 hours: with 10 hours free,
        // 7.00 remain and 3.00 are recorded for the row; with 2 free, 0 remain and 2 are recorded.
        // The 0 then closes the period in doWork.
        BigDecimal ordercap = BigDecimal.ZERO;
        BigDecimal qty = supply.getConsumes().get(idx);
        // A row with no allocation, or a zero one, debits nothing and records no hours.
        if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        ordercap = qty.divide(uph, 2, RoundingMode.HALF_UP);

        BigDecimal availablehour = availablehourUseMap.get(wcId + "-" + year + "-" + dateCount);
        // The first debit in a period starts from the supply's total hours, not from a stored
        // value.
        if (availablehour == null) {
            availablehour = supply.getSumAbility();
        }
        BigDecimal capbyhour = BigDecimal.ZERO;
        if (availablehour.compareTo(ordercap) >= 0) {
            capbyhour = availablehour.subtract(ordercap);
            availablehourUses.put(orgId + "-" + wcId + "-" + projectId + "-" + year + "-" + dateCount + "-" + idx, ordercap);
        } else {
            capbyhour = BigDecimal.ZERO;
            availablehourUses.put(orgId + "-" + wcId + "-" + projectId + "-" + year + "-" + dateCount + "-" + idx, availablehour);
        }
        availablehourUseMap.put(wcId + "-" + year + "-" + dateCount, capbyhour);

    }

    /**
     * description: 有需求有供应，但是供应数量不足场景需求数据的处理
     **/
    private Object[] buildNOSupplyRow(CapabilitySupply supply, Integer idx, BigDecimal qty) {
        // qty is the unmet part of a partly served demand. The row therefore always reports zero
        // hours, no supply date and the fixed "无供应，有需求。" message, while the UPH columns come from
        // the fallback registered in doWork.
        Long date = (Long)requireTbl.getValue(idx, Constants.RequireModel.BILL_DATE); // 需求日期
        if (date < System.currentTimeMillis()) {
            date = System.currentTimeMillis();
        }
        int year = "W".equals(plan.getString("assesstype")) ? DateUtils.getWeekYear(date) : DateUtils.getYear(date);

        // 40 slots, filled strictly in the insert's column order.
        Object[] row = new Object[40];
        int i = 0;
        row[i++] = year;// 年
        int dateCount = 0;
        if ("M".equals(plan.getString("assesstype"))) {
            row[i++] = DateUtils.getMonth(date);// 月
            dateCount = DateUtils.getMonth(date);
            row[i++] = 0;// 周
        } else if ("W".equals(plan.getString("assesstype"))) {
            row[i++] = 0;// 月
            row[i++] = DateUtils.getWeek(date);// 周
            dateCount = DateUtils.getWeek(date);
        }
        Long wcId = supply.getWcId();
        String lineTag = "";
        Set<Long> wcProjectSet = wcProjectMap.get(wcId);
        // A line tag is assigned only when the work center served more than one project; otherwise
        // the column stays empty.
        if (wcProjectSet != null && wcProjectSet.size() > 1) {
            lineTag = getLineTag(wcId);
        }
        row[i++] = lineTag;// 线别
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.ORG);// 需求库存组织
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.BILL_NUMBER);// 订单编号
        row[i++] = convert(requireTbl.getValue(idx, Constants.RequireModel.ENTRY_SEQ), 0);// 订单分录号
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.BILL_TYPE);// 订单类型
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.BILL_MDSDEMAND_TYPE) == null ? 0L : requireTbl.getValue(idx, Constants.RequireModel.BILL_MDSDEMAND_TYPE);// 订单来源
        Long materialId = (Long)requireTbl.getValue(idx, Constants.RequireModel.MATERIAL);
        row[i++] = materialId;
        row[i++] = "bd_project";// 计量类型
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.PROJECT);// 项目定义
        Long billDate = (Long)requireTbl.getValue(idx, Constants.RequireModel.BILL_DATE);
        // forderdate is clamped to now like the allocation date, while foriorderdate keeps the raw
        // demand date.
        row[i++] = new Timestamp(billDate > System.currentTimeMillis() ? billDate : System.currentTimeMillis());// 订单日期
        row[i++] = new Timestamp(billDate);// 原需求日期
        row[i++] = qty;// 订单数量......需求数量有多少供应数量不足此数量等于未消耗需求数量
        row[i++] = supply.getOrgId();// 供应库存组织
        row[i++] = wcId;
        UPHDefine uph = null;
        BigDecimal ordercap = BigDecimal.ZERO;
        BigDecimal availablehour = BigDecimal.ZERO;
        if (wcUsageStats.get(wcId) != null) {
            uph = wcUsageStats.get(wcId).get(idx);
            if (uph != null) {
                row[i++] = uph.uph;// 标准产能......UPH
                // Order hours are quantity over UPH to two decimals; for example, 50 units at uph
                // 20 give 2.50.
                ordercap = qty.divide(uph.uph, 2, RoundingMode.HALF_UP);
                row[i++] = ordercap;// 订单需占用产能
            } else {
                row[i++] = BigDecimal.ZERO;// 标准产能......UPH
                row[i++] = BigDecimal.ZERO;// 订单需占用产能
            }
        } else {
            row[i++] = BigDecimal.ZERO;// 标准产能......UPH
            row[i++] = BigDecimal.ZERO;// 订单需占用产能
        }
        availablehour = supply.getSumAbility();// 资源表可用产能小时数
        row[i++] = availablehour;// 可用产能小时数......产能小时数
        row[i++] = supply.getMaxAbility();// 产品标准实际最大产能小时数
        if (uph != null) {
            // Standard and maximum capacity are hours times UPH; for example, 8 hours at uph 20
            // give 160.
            row[i++] = (supply.getSumAbility().multiply(uph.uph));// 标准可用产能......未用于消化需求的可用小时数
            row[i++] = (supply.getMaxAbility().multiply(uph.uph));// 最大可用产能
        } else {
            row[i++] = BigDecimal.ZERO;// 标准实际可用产能
            row[i++] = BigDecimal.ZERO;// 标准实际最大可用产能
        }
        // The supply's org forms this key, matching the one used when planqtyMap was filled for
        // this work center.
        String key = supply.getOrgId() + "-" + wcId + "-" + requireTbl.getValue(idx, Constants.RequireModel.PROJECT) + "-" + year + "-" + dateCount;
        BigDecimal planQty = planqtyMap.get(key);
        row[i++] = planQty;// 可用产能......消化后可用
        row[i++] = null;// 结束时间，无供应不填
        BigDecimal capbyhour = BigDecimal.ZERO;
        row[i++] = capbyhour;// 可用产能小时数......结束时间内按周期和工作中心累计可用（没有做消耗）
        row[i++] = convert(requireTbl.getValue(idx, Constants.RequireModel.EXCEPTION_NUMS), "");// 异常分类编号
        String detail = (String) requireTbl.getValue(idx, Constants.RequireModel.EXCEPTION_DETAILS);// 异常分类信息
        if (detail == null) {
            detail = " ";
        }
        detail = ResManager.loadKDString("无供应，有需求。", "GenCapabilityDetailRecordStep_2", "mmc-mps-mservice", new Object[] {});
        row[i++] = detail;// 订单异常信息
        // fexpinfo_tag keeps at most 100 characters, followed by "..." when the message is longer.
        row[i++] = detail.length() > 100 ? (detail.substring(0, 100) + "...") : detail;

        // 先按库存组织-项目取标准产能，取不到再按项目-控制策略5取
        Long orgId = (Long)requireTbl.getValue(idx, Constants.RequireModel.ORG);
        Long projectId = (Long)requireTbl.getValue(idx, Constants.RequireModel.PROJECT);
        // Standard capacity is looked up by org-project first and then by project with control
        // strategy "5", falling back to id 0 and zero capacity.
        Object[] define = preDefines.get(orgId + "-" + projectId); // orgId-projectId
        if (define == null) {
            define = ctrlstrategyDefines.get(projectId + "-5");// projectId-ctrlstrategy
        }
        if (define != null) {
            row[i++] = define[0];// 工序标准产能编号
            row[i++] = define[1];// 工序标准产能
        } else {
            row[i++] = 0L;// 工序标准产能编号
            row[i++] = BigDecimal.ZERO;// 工序标准产能
        }

        if (uph != null) {
            row[i++] = uph.id;// uph
            row[i++] = uph.personCost;// 平均人工成本
        } else {
            row[i++] = 0L;// uph
            row[i++] = 0;// 平均人工成本
        }
        row[i++] = supply.getId();// 资源ID
        row[i++] = supply.getFacType();// 工厂类型
        row[i++] = supply.getFacId();// 工厂
        row[i++] = supply.getAddressType();// 地址点类型
        row[i++] = supply.getAddressId();// 地址点
        // fid links the row to the header, and fentryid takes the next pre-generated entry id.
        row[i++] = headId;
        row[i++] = genId();
        return row;
    }

    // A set is used so that a project served several times counts once. Line tags depend on
    // distinct projects only.
    private void addWcProjectMap(Long wcId, Long project) {
        Set<Long> wcproject = wcProjectMap.get(wcId);
        if (wcproject == null) {
            wcproject = new HashSet<>(8);
        }
        wcproject.add(project);
        wcProjectMap.put(wcId, wcproject);
    }

    /**
     * description: 物料和项目的设置的产能
     **/
    private void initMaterialDesignAblity() {
        // Reads enabled standard capacities into two lookups. A later definition with the same
        // org-project or project-strategy key replaces an earlier one, and a null strategy yields
        // a key ending in "-null".
        try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), "mps_standard_capability",
                "id, createorg, project, pstandardcap,ctrlstrategy", new QFilter[] { new QFilter("status", "=", "C"), new QFilter("enable", "=", "1") })) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Long id = next.getLong("id");
                Long orgId = next.getLong("createorg");
                Long projectId = next.getLong("project");
                BigDecimal pStandard = next.getBigDecimal("pstandardcap");
                String ctrlstrategy = next.getString("ctrlstrategy");

                String key = orgId + "-" + projectId;
                preDefines.put(key, new Object[] {id, pStandard});

                key = projectId + "-" + ctrlstrategy;
                ctrlstrategyDefines.put(key, new Object[] {id, pStandard});
            }
        }
    }

    // A later registration for the same work center and row replaces the earlier UPH, so the last
    // one recorded is what the builders see.
    private void registUsage(Long wcId, Integer idx, UPHDefine uph) {
        Map<Integer, UPHDefine> defines = wcUsageStats.get(wcId);
        if (defines == null) {
            wcUsageStats.put(wcId, (defines = new HashMap<>(3)));
        }
        defines.put(idx, uph);
    }

    // Ids are fetched in blocks of 1000. The 1001st call triggers the next block, and the initial
    // pointer makes the first call fetch too.
    private Long genId() {
        if (pointer == entryIds.length) {
            entryIds = orm.genLongIds(entryDt, 1000);
            pointer = 0;
        }
        return entryIds[pointer++];
    }

    /**
     * description:空订单构造
     **/
    private Object[] buildEmptyRequireRow(Integer idx) {
        // Row for a demand that found no usable supply. Supply org is 0, the work center is the
        // demand's or 0, all capacity columns are zero and fplanqty is the full demand quantity.
        // When no exception was stored, it reports missing UPH data.
        Long date = (Long)requireTbl.getValue(idx, Constants.RequireModel.BILL_DATE); // 需求日期
        if (date < System.currentTimeMillis()) {
            date = System.currentTimeMillis();
        }
        int year = "W".equals(plan.getString("assesstype")) ? DateUtils.getWeekYear(date) : DateUtils.getYear(date);

        Object[] row = new Object[40];
        int i = 0;
        row[i++] = year;// 年
        if ("M".equals(plan.getString("assesstype"))) {
            row[i++] = DateUtils.getMonth(date);// 月
            row[i++] = 0;// 周
        } else if ("W".equals(plan.getString("assesstype"))) {
            row[i++] = 0;// 月
            row[i++] = DateUtils.getWeek(date);// 周
        }

        row[i++] = "";// 线别
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.ORG);// 需求库存组织
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.BILL_NUMBER);// 订单编号
        row[i++] = convert(requireTbl.getValue(idx, Constants.RequireModel.ENTRY_SEQ), 0);// 订单分录号
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.BILL_TYPE);// 订单类型
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.BILL_MDSDEMAND_TYPE) == null ? 0L : requireTbl.getValue(idx, Constants.RequireModel.BILL_MDSDEMAND_TYPE);// 订单来源
        Long materialId = (Long)requireTbl.getValue(idx, Constants.RequireModel.MATERIAL);
        row[i++] = materialId;
        row[i++] = "bd_project";// 计量类型
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.PROJECT);// 项目定义
        Long billDate = (Long)requireTbl.getValue(idx, Constants.RequireModel.BILL_DATE);
        row[i++] = new Timestamp(billDate > System.currentTimeMillis() ? billDate : System.currentTimeMillis());// 订单日期
        row[i++] = new Timestamp(billDate);// 原需求日期
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.QTY);// 订单数量......需求数量有多少供应数量不足此数量等于未消耗需求数量
        row[i++] = 0L;// 供应库存组织
        Object wc = requireTbl.getValue(idx, Constants.RequireModel.WORK_CENTER);
        row[i++] = wc == null ? 0L : wc;// 需求工作中心
        row[i++] = BigDecimal.ZERO;// 标准产能......UPH
        row[i++] = BigDecimal.ZERO;// 订单需占用产能
        row[i++] = BigDecimal.ZERO;// 可用产能小时数......产能小时数
        row[i++] = BigDecimal.ZERO;// 产品标准实际最大产能小时数
        row[i++] = BigDecimal.ZERO;// 可用产能小时数......小时数/uph标准
        row[i++] = BigDecimal.ZERO;// 最大可用产能
        row[i++] =requireTbl.getValue(idx, Constants.RequireModel.QTY);// 可用产能......无供应置为0，有需求有部分满足未消化部分
        row[i++] = null;// 结束时间
        row[i++] = BigDecimal.ZERO;// 可用产能小时数......结束时间内按周期和工作中心累计可用
        row[i++] = convert(requireTbl.getValue(idx, Constants.RequireModel.EXCEPTION_NUMS), "");// 异常分类编号
        String detail = (String) requireTbl.getValue(idx, Constants.RequireModel.EXCEPTION_DETAILS);// 异常分类信息
        if (detail == null) {
            detail = ResManager.loadKDString("不存在产品UPH数据。", "GenCapabilityDetailRecordStep_1", "mmc-mps-mservice", new Object[] {});
        }
        row[i++] = detail;// 订单异常信息
        row[i++] = detail.length() > 100 ? (detail.substring(0, 100) + "...") : detail;

        // 先按库存组织-项目取标准产能，取不到再按项目-控制策略5取
        Long orgId = (Long)requireTbl.getValue(idx, Constants.RequireModel.ORG);
        Long projectId = (Long)requireTbl.getValue(idx, Constants.RequireModel.PROJECT);
        Object[] define = preDefines.get(orgId + "-" + projectId); // orgId-projectId
        if (define == null) {
            define = ctrlstrategyDefines.get(projectId + "-5");// projectId-ctrlstrategy
        }
        if (define != null) {
            row[i++] = define[0];// 工序标准产能编号
            row[i++] = define[1];// 工序标准产能数
        } else {
            row[i++] = 0L;// 工序标准产能编号
            row[i++] = BigDecimal.ZERO;// 工序标准产能数
        }
        row[i++] = 0L;// uph
        row[i++] = 0;// 平均人工成本
        row[i++] = 0L;// 资源ID
        row[i++] = " ";// 工厂类型
        row[i++] = 0L;// 工厂
        row[i++] = " ";// 地址点类型
        row[i++] = 0L;// 地址点
        row[i++] = headId;
        row[i++] = genId();
        return row;
    }

    // qty is the amount this supply allocated to the row. The UPH comes from wcUsageStats, and the
    // hours from availablehourUses, decide the supply date and the message.
    private Object[] buildRow(CapabilitySupply supply, Integer idx, BigDecimal qty) {
        Long date = (Long)requireTbl.getValue(idx, Constants.RequireModel.BILL_DATE); // 需求日期
        if (date < System.currentTimeMillis()) {
            date = System.currentTimeMillis();
        }
        int year = "W".equals(plan.getString("assesstype")) ? DateUtils.getWeekYear(date) : DateUtils.getYear(date);

        Object[] row = new Object[40];
        int i = 0;
        row[i++] = year;// 年
        int dateCount = 0;
        if ("M".equals(plan.getString("assesstype"))) {
            row[i++] = DateUtils.getMonth(date);// 月
            dateCount = DateUtils.getMonth(date);
            row[i++] = 0;// 周
        } else if ("W".equals(plan.getString("assesstype"))) {
            row[i++] = 0;// 月
            row[i++] = DateUtils.getWeek(date);// 周
            dateCount = DateUtils.getWeek(date);
        }
        Long wcId = supply.getWcId();
        String lineTag = "";
        Set<Long> wcProjectSet = wcProjectMap.get(wcId);
        if (wcProjectSet != null && wcProjectSet.size() > 1) {
            lineTag = getLineTag(wcId);
        }
        row[i++] = lineTag;// 线别
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.ORG);// 需求库存组织
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.BILL_NUMBER);// 订单编号
        row[i++] = convert(requireTbl.getValue(idx, Constants.RequireModel.ENTRY_SEQ), 0);// 订单分录号
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.BILL_TYPE);// 订单类型
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.BILL_MDSDEMAND_TYPE) == null ? 0L : requireTbl.getValue(idx, Constants.RequireModel.BILL_MDSDEMAND_TYPE);// 订单来源
        Long materialId = (Long)requireTbl.getValue(idx, Constants.RequireModel.MATERIAL);
        row[i++] = materialId;
        row[i++] = "bd_project";// 计量类型
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.PROJECT);// 项目定义
        Long billDate = (Long)requireTbl.getValue(idx, Constants.RequireModel.BILL_DATE);
        row[i++] = new Timestamp(billDate > System.currentTimeMillis() ? billDate : System.currentTimeMillis());// 订单日期
        row[i++] = new Timestamp(billDate);// 原需求日期
        row[i++] = qty;// 订单数量......需求数量有多少供应数量不足此数量等于未消耗需求数量
        row[i++] = supply.getOrgId();// 供应库存组织
        row[i++] = wcId;
        UPHDefine uph = null;
        BigDecimal ordercap = BigDecimal.ZERO;
        BigDecimal availablehour = BigDecimal.ZERO;
        if (wcUsageStats.get(wcId) != null) {
            uph = wcUsageStats.get(wcId).get(idx);
            if (uph != null) {
                row[i++] = uph.uph;// 标准产能......UPH
                ordercap = qty.divide(uph.uph, 2, RoundingMode.HALF_UP);
                row[i++] = ordercap;// 订单需占用产能
            } else {
                row[i++] = BigDecimal.ZERO;// 标准产能......UPH
                row[i++] = BigDecimal.ZERO;// 订单需占用产能
            }
        } else {
            row[i++] = BigDecimal.ZERO;// 标准产能......UPH
            row[i++] = BigDecimal.ZERO;// 订单需占用产能
        }
        availablehour = supply.getSumAbility();// 资源表可用产能小时数
        row[i++] = availablehour;// 可用产能小时数......产能小时数
        row[i++] = supply.getMaxAbility();// 产品标准实际最大产能小时数
        if (uph != null) {
            row[i++] = (supply.getSumAbility().multiply(uph.uph));// 标准可用产能......未用于消化需求的可用小时数
            row[i++] = (supply.getMaxAbility().multiply(uph.uph));// 最大可用产能
        } else {
            row[i++] = BigDecimal.ZERO;// 标准实际可用产能
            row[i++] = BigDecimal.ZERO;// 标准实际最大可用产能
        }
        String key = supply.getOrgId() + "-" + wcId + "-" + requireTbl.getValue(idx, Constants.RequireModel.PROJECT) + "-" + year + "-" + dateCount;
        BigDecimal planQty = planqtyMap.get(key);
        row[i++] = planQty;// 可用产能......消化后可用
        BigDecimal capbyhour = BigDecimal.ZERO;
        // This key uses the demand's org, while the planqtyMap key above uses the supply's org.
        // The two match only when demand and supply share an org.
        BigDecimal capbyhouruse = availablehourUses.get(requireTbl.getValue(idx, Constants.RequireModel.ORG) + "-" + wcId + "-"
                + requireTbl.getValue(idx, Constants.RequireModel.PROJECT) + "-" + year + "-" + dateCount + "-" + idx);
        if (capbyhouruse != null) {
            capbyhour = capbyhouruse;
        }
        // When hours were taken, the supply date is the slice start, or now if the slice already
        // began. With zero hours, the date is null and the message is replaced with "无供应，有需求。".
        if (capbyhour != null && capbyhour.compareTo(BigDecimal.ZERO) != 0) {
            if (supply.getFrom() < System.currentTimeMillis()) {
                row[i++] = new Timestamp(System.currentTimeMillis());
            } else {
                row[i++] = new Timestamp(supply.getFrom());
            }
        } else {
            row[i++] = null;// 结束时间
        }
        row[i++] = capbyhour;// 可用产能小时数......结束时间内按周期和工作中心累计可用（没有做消耗）
        row[i++] = convert(requireTbl.getValue(idx, Constants.RequireModel.EXCEPTION_NUMS), "");// 异常分类编号
        String detail = (String) requireTbl.getValue(idx, Constants.RequireModel.EXCEPTION_DETAILS);// 异常分类信息
        if (detail == null) {
            detail = " ";
        }
        if (BigDecimal.ZERO.compareTo(capbyhour) == 0) {
            detail = ResManager.loadKDString("无供应，有需求。", "GenCapabilityDetailRecordStep_2", "mmc-mps-mservice", new Object[] {});
        }
        row[i++] = detail;// 订单异常信息
        row[i++] = detail.length() > 100 ? (detail.substring(0, 100) + "...") : detail;

        // 先按库存组织-项目取标准产能，取不到再按项目-控制策略5取
        Long orgId = (Long)requireTbl.getValue(idx, Constants.RequireModel.ORG);
        Long projectId = (Long)requireTbl.getValue(idx, Constants.RequireModel.PROJECT);
        Object[] define = preDefines.get(orgId + "-" + projectId); // orgId-projectId
        if (define == null) {
            define = ctrlstrategyDefines.get(projectId + "-5");// projectId-ctrlstrategy
        }
        if (define != null) {
            row[i++] = define[0];// 工序标准产能编号
            row[i++] = define[1];// 工序标准产能
        } else {
            row[i++] = 0L;// 工序标准产能编号
            row[i++] = BigDecimal.ZERO;// 工序标准产能
        }

        if (uph != null) {
            row[i++] = uph.id;// uph
            row[i++] = uph.personCost;// 平均人工成本
        } else {
            row[i++] = 0L;// uph
            row[i++] = 0;// 平均人工成本
        }
        row[i++] = supply.getId();// 资源ID
        row[i++] = supply.getFacType();// 工厂类型
        row[i++] = supply.getFacId();// 工厂
        row[i++] = supply.getAddressType();// 地址点类型
        row[i++] = supply.getAddressId();// 地址点
        row[i++] = headId;
        row[i++] = genId();
        return row;
    }

    private int first = 0;
    private int second = 0;
    private Map<Long, String> lineMap = new HashMap<>(8);

    // Gives each work center a stable two-letter tag in order of first request: the first gets
    // "AA", the second "AB", and the 27th "BA". After "ZZ" the sequence wraps to "AA", so tags
    // repeat only beyond 676 work centers.
    private String getLineTag(Long wcId) {
        String line = lineMap.get(wcId);
        if (line != null) {
            return line;
        }
        char c1 = (char)('A' + first);
        char c2 = (char)('A' + second);
        String result = String.valueOf(c1) + c2;
        second++;
        if (second >= 26) {
            second = 0;
            first++;
            if (first >= 26) {
                first = 0;
            }
        }
        lineMap.put(wcId, result);
        return result;
    }

    // One UPH definition line as used in allocation. classify is filled only for the copies kept
    // in noOrderByOrgAndWc, where it serves as the project id of idle rows.
    private static class UPHDefine {
        Long id;// UPH
        BigDecimal uph;// 标准产能
        BigDecimal stdCost;
        int personCost;// 平均人工成本
        Long classify;// 物料项目维度
    }

    /**
     * 类型转换
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Boolean convert(final Object src, final Boolean defaultValue) {
        // A Number maps to false when it rounds to 0 through the generic convert, and otherwise to
        // true. A String is true only for "1" or any case of "true". Other types return the
        // default.
        if (src == null) {
            return defaultValue;
        }

        if (src instanceof Boolean) {
            return (Boolean)src;
        } else if (src instanceof Number) {
            Integer result = convert(src, 0);
            if (result == 0) {
                return Boolean.FALSE;
            } else {
                return Boolean.TRUE;
            }
        } else if (src instanceof String) {
            return "1".equals(src.toString()) || "true".equalsIgnoreCase(src.toString());
        }

        return defaultValue;
    }

    // The default value's runtime type picks the target type. For example, BigDecimal 2.5 with
    // default 0 gives Integer 3 by HALF_UP rounding, "12" with default 0L gives 12L, and an empty
    // string or the text "null" gives the default. Unsupported pairs, such as a Double source, log
    // a warning and return the default. A non-numeric string throws NumberFormatException.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T convert(Object src, T defaultValue) {
        if (src == null || "null".equals(src.toString())) {
            return defaultValue;
        }

        if (src instanceof BigDecimal) {
            if (defaultValue instanceof BigDecimal) {
                return (T)src;
            }
            if (defaultValue instanceof Integer) {
                return (T)Integer.valueOf(((BigDecimal)src).setScale(0, RoundingMode.HALF_UP).intValue());
            }
            if (defaultValue instanceof Long) {
                return (T)Long.valueOf(((BigDecimal)src).setScale(0, RoundingMode.HALF_UP).longValue());
            }
            if (defaultValue instanceof String) {
                return (T)src.toString();
            }
        } else if (src instanceof Integer) {
            if (defaultValue instanceof BigDecimal) {
                return (T)new BigDecimal((Integer)src);
            }
            if (defaultValue instanceof Integer) {
                return (T)src;
            }
            if (defaultValue instanceof Long) {
                return (T)Long.valueOf(src.toString());
            }
            if (defaultValue instanceof String) {
                return (T)src.toString();
            }
        } else if (src instanceof Long) {
            if (defaultValue instanceof BigDecimal) {
                return (T)new BigDecimal((Long)src);
            }
            if (defaultValue instanceof Integer) {
                return (T)Integer.valueOf(src.toString());
            }
            if (defaultValue instanceof Long) {
                return (T)src;
            }
            if (defaultValue instanceof String) {
                return (T)src.toString();
            }
        } else if (src instanceof String) {
            if (StringUtils.isEmpty(src.toString())) {
                return defaultValue;
            }
            if (defaultValue instanceof String) {
                return (T)src;
            }
            if (defaultValue instanceof BigDecimal) {
                return (T)new BigDecimal((String)src);
            }
            if (defaultValue instanceof Integer) {
                return (T)Integer.valueOf((String)src);
            }
            if (defaultValue instanceof Long) {
                return (T)Long.valueOf((String)src);
            }
        }

        logger.warn(String.format("GenCapabilityDetailRecordStep-value-convert-error, src: %s(class: %s), default: %s(class: %s)", src, src.getClass(),
            defaultValue, defaultValue == null ? "null" : defaultValue.getClass()));
        return defaultValue;
    }

    /**
     * description: 开始日期＋外延天数，取当天零点
     **/
    public Date getStartOfDay(Date date, int outlookrange) {
        // The time of day is dropped and whole days are added in the system zone, so the result is
        // always midnight of the target day.
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        localDate = localDate.plusDays(outlookrange);
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    // Row for a 003 demand written against a fallback supply. The UPH's rate gives the order
    // hours, all supply-hour columns are zero, fplanqty is the demand quantity and the message is
    // fixed to "无供应，有需求。".
    private Object[] buildNOWcCapabilityRow(CapabilitySupply supply, Integer idx, BigDecimal qty, UPHDefine uph) {
        Long date = (Long)requireTbl.getValue(idx, Constants.RequireModel.BILL_DATE); // 需求日期
        if (date < System.currentTimeMillis()) {
            date = System.currentTimeMillis();
        }
        int year = "W".equals(plan.getString("assesstype")) ? DateUtils.getWeekYear(date) : DateUtils.getYear(date);

        Object[] row = new Object[40];
        int i = 0;
        row[i++] = year;// 年
        int dateCount = 0;
        if ("M".equals(plan.getString("assesstype"))) {
            row[i++] = DateUtils.getMonth(date);// 月
            dateCount = DateUtils.getMonth(date);
            row[i++] = 0;// 周
        } else if ("W".equals(plan.getString("assesstype"))) {
            row[i++] = 0;// 月
            row[i++] = DateUtils.getWeek(date);// 周
            dateCount = DateUtils.getWeek(date);
        }
        Long wcId = supply.getWcId();
        String lineTag = "";
        Set<Long> wcProjectSet = wcProjectMap.get(wcId);
        if (wcProjectSet != null && wcProjectSet.size() > 1) {
            lineTag = getLineTag(wcId);
        }
        row[i++] = lineTag;// 线别
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.ORG);// 需求库存组织
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.BILL_NUMBER);// 订单编号
        row[i++] = convert(requireTbl.getValue(idx, Constants.RequireModel.ENTRY_SEQ), 0);// 订单分录号
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.BILL_TYPE);// 订单类型
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.BILL_MDSDEMAND_TYPE) == null ? 0L : requireTbl.getValue(idx, Constants.RequireModel.BILL_MDSDEMAND_TYPE);// 订单来源
        Long materialId = (Long)requireTbl.getValue(idx, Constants.RequireModel.MATERIAL);
        row[i++] = materialId;
        row[i++] = "bd_project";// 计量类型
        row[i++] = requireTbl.getValue(idx, Constants.RequireModel.PROJECT);// 项目定义
        Long billDate = (Long)requireTbl.getValue(idx, Constants.RequireModel.BILL_DATE);
        row[i++] = new Timestamp(billDate > System.currentTimeMillis() ? billDate : System.currentTimeMillis());// 订单日期
        row[i++] = new Timestamp(billDate);// 原需求日期
        row[i++] = qty;// 订单数量......需求数量有多少供应数量不足此数量等于未消耗需求数量
        row[i++] = supply.getOrgId();// 供应库存组织
        row[i++] = wcId;
        BigDecimal ordercap = BigDecimal.ZERO;
        BigDecimal availablehour = BigDecimal.ZERO;
        if (uph != null) {
            row[i++] = uph.uph;// 标准产能......UPH
            ordercap = qty.divide(uph.uph, 2, RoundingMode.HALF_UP);
            row[i++] = ordercap;// 订单需占用产能
        } else {
            row[i++] = BigDecimal.ZERO;// 标准产能......UPH
            row[i++] = BigDecimal.ZERO;// 订单需占用产能
        }
        row[i++] = availablehour;// 可用产能小时数......产能小时数
        row[i++] = BigDecimal.ZERO;// 产品标准实际最大产能小时数
        row[i++] = BigDecimal.ZERO;// 可用产能小时数......小时数/uph标准
        row[i++] = BigDecimal.ZERO;// 最大可用产能
        row[i++] = qty;// 可用产能......消化后可用
        row[i++] = null;// 结束时间
        BigDecimal capbyhour = BigDecimal.ZERO;
        row[i++] = capbyhour;// 可用产能小时数......结束时间内按周期和工作中心累计可用
        row[i++] = convert(requireTbl.getValue(idx, Constants.RequireModel.EXCEPTION_NUMS), "");// 异常分类编号
        String detail = (String) requireTbl.getValue(idx, Constants.RequireModel.EXCEPTION_DETAILS);// 异常分类信息
        if (detail == null) {
            detail = " ";
        }
        detail = ResManager.loadKDString("无供应，有需求。", "GenCapabilityDetailRecordStep_2", "mmc-mps-mservice", new Object[] {});
        row[i++] = detail;// 订单异常信息
        row[i++] = detail.length() > 100 ? (detail.substring(0, 100) + "...") : detail;

        // 先按库存组织-项目取标准产能，取不到再按项目-控制策略5取
        Long orgId = (Long)requireTbl.getValue(idx, Constants.RequireModel.ORG);
        Long projectId = (Long)requireTbl.getValue(idx, Constants.RequireModel.PROJECT);
        Object[] define = preDefines.get(orgId + "-" + projectId); // orgId-projectId
        if (define == null) {
            define = ctrlstrategyDefines.get(projectId + "-5");// projectId-ctrlstrategy
        }
        if (define != null) {
            row[i++] = define[0];// 工序标准产能编号
            row[i++] = define[1];// 工序标准产能
        } else {
            row[i++] = 0L;// 工序标准产能编号
            row[i++] = BigDecimal.ZERO;// 工序标准产能
        }

        if (uph != null) {
            row[i++] = uph.id;// uph
            row[i++] = uph.personCost;// 平均人工成本
        } else {
            row[i++] = 0L;// uph
            row[i++] = 0;// 平均人工成本
        }
        row[i++] = supply.getId();// 资源ID
        row[i++] = supply.getFacType();// 工厂类型
        row[i++] = supply.getFacId();// 工厂
        row[i++] = supply.getAddressType();// 地址点类型
        row[i++] = supply.getAddressId();// 地址点
        row[i++] = headId;
        row[i++] = genId();
        return row;
    }

    // Row for a supply slice with no demand in its period. Year and period come from the slice
    // rather than a demand date, order fields are blank or zero, and the project column is the
    // UPH's classify.
    private Object[] buildNOOrderRow(CapabilitySupply supply, UPHDefine uph, int year, int dateCount) {
        Long date = 0L;
        if (date < System.currentTimeMillis()) {
            date = System.currentTimeMillis();
        }

        Object[] row = new Object[40];
        int i = 0;
        row[i++] = year;// 年
        if ("M".equals(plan.getString("assesstype"))) {
            row[i++] = dateCount;// 月
            row[i++] = 0;// 周
        } else if ("W".equals(plan.getString("assesstype"))) {
            row[i++] = 0;// 月
            row[i++] = dateCount;// 周
        }
        Long wcId = supply.getWcId();
        String lineTag = "";
        Set<Long> wcProjectSet = wcProjectMap.get(wcId);
        if (wcProjectSet != null && wcProjectSet.size() > 1) {
            lineTag = getLineTag(wcId);
        }
        row[i++] = lineTag;// 线别
        row[i++] = supply.getOrgId();// 需求库存组织
        row[i++] = " ";// 订单编号
        row[i++] = 0L;// 订单分录号
        row[i++] = 0L;// 订单类型
        row[i++] = 0L;// 订单来源
        Long materialId = 0L;
        row[i++] = materialId;
        row[i++] = "bd_project";// 计量类型
        row[i++] = uph.classify;// 项目定义
        Long billDate = 0L;
        row[i++] = null;// 订单日期
        row[i++] = null;// 原需求日期
        row[i++] = BigDecimal.ZERO;// 订单数量......需求数量有多少供应数量不足此数量等于未消耗需求数量
        row[i++] = supply.getOrgId();// 供应库存组织
        row[i++] = wcId;
        BigDecimal ordercap = BigDecimal.ZERO;
        BigDecimal availablehour = BigDecimal.ZERO;
        if (uph != null) {
            row[i++] = uph.uph;// 标准产能......UPH
            ordercap = BigDecimal.ZERO;
            row[i++] = ordercap;// 订单需占用产能
        } else {
            row[i++] = BigDecimal.ZERO;// 标准产能......UPH
            row[i++] = BigDecimal.ZERO;// 订单需占用产能
        }
        availablehour = supply.getSumAbility();// 资源表可用产能小时数
        row[i++] = availablehour;// 可用产能小时数......产能小时数
        row[i++] = supply.getMaxAbility();// 产品标准实际最大产能小时数
        if (uph != null) {
            row[i++] = (supply.getSumAbility().multiply(uph.uph));// 标准可用产能......未用于消化需求的可用小时数
            row[i++] = (supply.getMaxAbility().multiply(uph.uph));// 最大可用产能
        } else {
            row[i++] = BigDecimal.ZERO;// 标准实际可用产能
            row[i++] = BigDecimal.ZERO;// 标准实际最大可用产能
        }
        row[i++] = BigDecimal.ZERO;// 可用产能......无需求无占用
        // The supply date is the later of the slice start and now.
        row[i++] = new Timestamp(supply.getFrom() > System.currentTimeMillis() ? supply.getFrom() : System.currentTimeMillis());// 结束时间
        BigDecimal capbyhour = BigDecimal.ZERO;

        row[i++] = capbyhour;
        row[i++] = " ";// 异常分类编号
        String detail = ResManager.loadKDString("无需求，有供应。", "GenCapabilityDetailRecordStep_3", "mmc-mps-mservice", new Object[] {});
        row[i++] = detail;// 订单异常信息
        row[i++] = detail.length() > 100 ? (detail.substring(0, 100) + "...") : detail;

        // 先按库存组织-项目取标准产能，取不到再按项目-控制策略5取
        Object[] define = preDefines.get(supply.getOrgId() + "-" + uph.classify); // orgId-projectId
        // The UPH's classify is used as the project id in both standard-capacity lookups.
        if (define == null) {
            define = ctrlstrategyDefines.get(uph.classify + "-5");// projectId-ctrlstrategy
        }
        if (define != null) {
            row[i++] = define[0];// 工序标准产能编号
            row[i++] = define[1];// 工序标准产能
        } else {
            row[i++] = 0L;// 工序标准产能编号
            row[i++] = BigDecimal.ZERO;// 工序标准产能
        }

        if (uph != null) {
            row[i++] = uph.id;// uph
            row[i++] = uph.personCost;// 平均人工成本
        } else {
            row[i++] = 0L;// uph
            row[i++] = 0;// 平均人工成本
        }
        row[i++] = supply.getId();// 资源ID
        row[i++] = supply.getFacType();// 工厂类型
        row[i++] = supply.getFacId();// 工厂
        row[i++] = supply.getAddressType();// 地址点类型
        row[i++] = supply.getAddressId();// 地址点
        row[i++] = headId;
        row[i++] = genId();
        return row;
    }

}
