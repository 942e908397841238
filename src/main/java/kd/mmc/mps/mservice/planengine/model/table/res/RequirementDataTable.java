/*
 * Holds the requirement rows of a plan run and prepares each one for planning. Rows arrive through
 * the parent fill; isValidDate checks each row's date, organization and safe stock flag, and
 * afterFillRow gives it defaults and a requirement-source string. When safeInvs is set, fill then
 * reduces those safe stock rows to one per supply organization, unless the strategy keeps all rows
 * and tags them. Rows live in srcDatas, which may be a compressed grid, and column indexes map
 * values to row positions. The lockRows set is handed to every column fetched through getCol, so
 * locked rows count as removed.
 */
package kd.mmc.mps.mservice.planengine.model.table.res;

import static kd.mmc.mps.common.enums.ExceptionInfo.CODE_122;
import static kd.mmc.mps.common.enums.ExceptionInfo.CODE_123;
import static kd.mmc.mps.common.enums.ExceptionInfo.CODE_83;
import static kd.mmc.mps.common.enums.ExceptionInfo.CODE_84;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.CommonField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mmc.mps.mservice.planengine.enums.ResType;
import kd.mmc.mps.mservice.planengine.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mps.mservice.planengine.integrate.entity.MtPlanInfoModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.manager.MPSWorkCalendarManager;
import kd.mmc.mps.mservice.planengine.model.MetaConsts;
import kd.mmc.mps.mservice.planengine.model.date.OrgBasedCalendarModel;
import kd.mmc.mps.mservice.planengine.model.table.ColumnDatas;
import kd.mmc.mps.mservice.planengine.model.table.GridData;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.ZipMemGrid;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * 需求数据表
 */
public class RequirementDataTable extends AbstractResModelDataTable implements Serializable{

    private static final Log logger = LogFactory.getLog(RequirementDataTable.class);

    private static final long serialVersionUID = 1L;

    // 安全库存保护
    private Map<String, SafeInvRequire> latestSafeInvRequires = new HashMap<>();
    /**
     * Safe stock rows waiting to be handled at the end of fill. When it is null, fill skips the
     * safe stock step entirely. After one batch is handled, fill sets it back to null, so each
     * batch is processed only once.
     */
    private List<Object[]> safeInvs;

    /**
     * Row indexes that getCol marks as removed on every column it returns. Only clear empties this
     * set.
     */
    private Set<Integer> lockRows = new HashSet<>();
    /**
     * First row index that lockAll has not covered yet. Example: with 5 rows, lockAll locks 0..4
     * and sets this to 5. After 3 more rows arrive, the next call locks only 5..7.
     */
    private int lockPos = 0;

    /**
     * Sets the filter cache key and adds an index column for priority level. When compressed
     * storage is enabled in the config, it replaces srcDatas with a "MEM-ROW-COMPRESS" grid.
     */
    public RequirementDataTable(IMPSEnvProvider runParam, Set<String> indexCols) {
        super(runParam, indexCols);
        filterKeyName = MultiThreadCacheKey.KEY_REQUIRE_FILTER;
        // An empty ColumnDatas under this key makes fill(RowData) record each row's priority value
        // against its row index.
        index.put(DefaultField.RequireField.__PRIORITY_LEVEL__.name(), new ColumnDatas());
        // 行压缩存储
        boolean isEnable = (Boolean) runParam.getCfgValue(EnvCfgItem.ENABLE_REQUIRE_COMPRESS_STORAGE);
        if (isEnable) {
            srcDatas = new GridData("MEM-ROW-COMPRESS", runParam);
        }
    }

    @Override
    public String getLogo(Object[] row) {
        Object value = row[getColIdx().get(RequireField.BILLNUMBER.getName())];
        Object seq = row[getColIdx().get(RequireField.BILLENTRYSEQ.getName())];
        Object material = row[getColIdx().get(RequireField.MATERIAL.getName())];
        String name = value == null ? null
            : String.format(ResManager.loadKDString("单据编码(%1$s)-分录行号(%2$s)-",
                                                    "RequirementDataTable_0",
                                                    "mmc-mps-mservice",
                                                    new Object[0]),
                            value.toString(), seq == null ? 0 : seq);
        if (name == null) {
            value = row[getColIdx().get(RequireField.BILLID.getName())];
            name = value == null ? null
                : String.format(ResManager.loadKDString("单据ID(%s)-", "RequirementDataTable_1", "mmc-mps-mservice", new Object[0]), value.toString());
        }

        if (material != null) {
            MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class);
            // Only the first element of the returned material data is used, as the material
            // number.
            String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
            String number = mData[0];
            name += String.format(ResManager.loadKDString("物料编码(%s)-", "RequirementDataTable_2", "mmc-mps-mservice", new Object[0]), number);
        }

        return name;
    }

    @Override
    public String getAlias4Name(String name) {
        String alias = RequireField.getAlias4Name(name);
        if (alias == null) {
            alias = name;
        }
        return alias;
    }

    @Override
    protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId) {
        afterFillRowImpl(row, modelId, resDataName, resDataId);
    }

    public void afterFillRowImpl(Object[] row, String modelId, String resDataName, String resDataId) {
        // The order matters. buildRequireSourceNumber runs last because it reads DATE as a Long
        // and needs the other defaults already in place.
        initDefaultFieldValues(row, modelId, resDataName, resDataId);
        convertQuantityFields(row);
        initTrackingDefaults(row);
        row[getColIdx().get(RequireField.INV_IS_TRACK_MATCH.getName())] = true; // 不区分跟单
        // 拼装需求来源
        buildRequireSourceNumber(row);
    }

    private void initDefaultFieldValues(Object[] row, String modelId, String resDataName, String resDataId) {
        // Real quota and supply quantity are always reset to zero. Model id, model number and
        // priority level (0) are filled only when empty. Bill entity is overwritten only when
        // modelId is not blank.
        row[getColIdx().get(RequireField.__REAL_QUATA__.getName())] = BigDecimal.ZERO;
        row[getColIdx().get(RequireField.__SUPPLY_QTY__.getName())] = BigDecimal.ZERO;
        if (row[getColIdx().get(CommonField.__MODEL_ID__.name())] == null) {
            row[getColIdx().get(CommonField.__MODEL_ID__.name())] = resDataId;
        }
        if (row[getColIdx().get(CommonField.__MODEL_NUMBER__.name())] == null) {
            row[getColIdx().get(CommonField.__MODEL_NUMBER__.name())] = resDataName;
        }
        if (row[getColIdx().get(RequireField.__PRIORITY_LEVEL__.getName())] == null) {
            row[getColIdx().get(RequireField.__PRIORITY_LEVEL__.getName())] = 0;
        }
        if (StringUtils.isNotBlank(modelId)) {
            row[getColIdx().get(RequireField.BILL_ENTITY.getName())] = modelId;
        }
        // Keeps a copy of the demand date as first seen, so later changes to DATE do not lose the
        // original.
        row[getColIdx().get(RequireField.__ORIGIN_DEMAND_DATE__.getName())] = row[getColIdx().get(RequireField.DATE.getName())];
    }

    private void convertQuantityFields(Object[] row) {
        // Converts QTY to BigDecimal, so later arithmetic on the column always sees one numeric
        // type.
        row[getColIdx().get(RequireField.QTY.getName())] = MPSUtil.toBigDecimal(row[getColIdx().get(RequireField.QTY.getName())]);
    }

    private void initTrackingDefaults(Object[] row) {
        // Configuration code and track number default to 0L when missing, so later steps read a
        // Long rather than null.
        if (row[getColIdx().get(RequireField.CONFIGUREDCODE.getName())] == null) {
            row[getColIdx().get(RequireField.CONFIGUREDCODE.getName())] = 0L;
        }
        if (row[getColIdx().get(RequireField.TRACKNUMBER.getName())] == null) {
            row[getColIdx().get(RequireField.TRACKNUMBER.getName())] = 0L;
        }
    }

    @Override
    public StringBuilder fill(List<String> cols, List<Object[]> rows, String modelId,
                              String resDataId, String resDataName, String modelName) {
        // Normal rows go through the parent fill first. Safe stock rows are handled afterwards,
        // only when safeInvs has been set.
        StringBuilder ret = super.fill(cols, rows, modelId, resDataId, resDataName, modelName);
        if (safeInvs == null) {
            return ret;
        }

        // 收集安全库存
        if ("1".equals(runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mpsrunner-safeInvs-require-fill, size: %s",
                                      safeInvs.size()));
        }
        for (Object[] rowData : safeInvs) {
            Integer idx = getColIdx().get(RequireField.SUPPLYORGUNIT.getName());
            Object val = rowData[idx];
            // String.valueOf turns a null organization into "null", so all such rows share one map
            // key.
            String supplyStorageOrgUnitID = String.valueOf(val);

            idx = getColIdx().get(RequireField.DATE.getName());
            // DATE holds epoch milliseconds and is normalized before the distance comparison.
            Date requireDate = MPSUtil.normalize(new Date((long) rowData[idx]));

            idx = getColIdx().get(RequireField.INVALIDDATE.getName());
            RunLogModel runLogModel = runParam.getService(RunLogModel.class);
            // A missing invalid date counts as the plan date. A row whose require date is on or
            // before the plan date then gets distance 0.
            Date invalidDate = rowData[idx] == null ? runLogModel.getPlanDate()
                : MPSUtil.normalize(new Date((long) rowData[idx]));

            // 同一供应组织只保留距计划日期最近的安全库存需求
            checkStorageRequire(requireDate, invalidDate, supplyStorageOrgUnitID, rowData);
        }

        PlanModel planModel = runParam.getService(PlanModel.class);
        // With RECORDEXCEPTIONTAG, every safe stock row is filled, including those tagged CODE_123
        // by checkStorageRequire. Under any other strategy only the kept row of each supply
        // organization is filled and the rest are dropped.
        if (planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG) {
            // 记录异常标记时保留全部安全库存需求
            for (Object[] rowData : safeInvs) {
                // These rows are passed with -1 as the RowData index.
                fill(new RowData(srcDatas, colIdx, rowData, -1, ResType.REQUIRE));
                afterFillRow(rowData, modelId, resDataName, resDataId);
            }
        } else {
            for (SafeInvRequire sr : latestSafeInvRequires.values()) {
                fill(new RowData(srcDatas, colIdx, sr.rowData, -1, ResType.REQUIRE));
                afterFillRow(sr.rowData, modelId, resDataName, resDataId);
            }
        }

        // Emptying the map and nulling the list stops a later fill call from refilling the same
        // safe stock rows.
        latestSafeInvRequires.clear();
        safeInvs.clear();
        safeInvs = null;

        return ret;
    }

    @Override
    protected boolean isValidDate(IMPSEnvProvider runParam, Object[] rowData, String modelId, String resDataId) {
        return isValidDateImpl(runParam, rowData, modelId, resDataId);
    }

    public boolean isValidDateImpl(IMPSEnvProvider runParam, Object[] rowData, String modelId, String resDataId) {
        // Returns whether the row is kept. The date is normalized first, because the top require
        // date copy and validateDateRange both read the normalized value. Whenever a check fails,
        // the row is kept only under RECORDEXCEPTIONTAG, carrying its exception code.
        PlanModel planModel = runParam.getService(PlanModel.class);
        RunLogModel runLogModel = runParam.getService(RunLogModel.class);

        normalizeRequireDate(rowData);
        initTopRequireDate(rowData);

        String productStorageOrgUnitID = resolveProductionOrg(rowData);
        String supplyStorageOrgUnitID = resolveSupplyOrg(rowData);

        // A blank or 0 supply organization falls back to the production organization. In both
        // branches, the organization used must be one of the plan's requirement organizations,
        // otherwise the row gets CODE_83.
        if (DynamicObjDataUtil.isNullStringOr0Long(supplyStorageOrgUnitID)) {
            if (!planModel.getRequirorgs().contains(productStorageOrgUnitID)) {
                return markException(rowData, CODE_83.getCode(), CODE_83.getName(), planModel);
            }
            supplyStorageOrgUnitID = productStorageOrgUnitID;
        } else if (!planModel.getRequirorgs().contains(supplyStorageOrgUnitID)) {
            return markException(rowData, CODE_83.getCode(), CODE_83.getName(), planModel);
        }

        // 需求日期判断，使用供应组织的工作日历
        if (!validateDateRange(rowData, supplyStorageOrgUnitID, productStorageOrgUnitID, planModel)) {
            // validateDateRange has already written CODE_84 to the row. Only the keep-or-drop
            // decision is made here.
            return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
        }

        // 单次运算不能展开
        if (runLogModel.isSingleCalc()) {
            // In a single calculation run, every row is marked as not expandable.
            rowData[getColIdx().get(RequireField.__IS_EXPANDABLE__.getName())] = false;
        }

        // 是否安全库存需求判断
        return validateSafeStock(rowData, planModel);
    }

    private void normalizeRequireDate(Object[] rowData) {
        // A null date converts to 0L, which is the epoch. The value is stored back as long
        // milliseconds, which buildRequireSourceNumber later casts to Long.
        Integer idx = getColIdx().get(RequireField.DATE.getName());
        Date requireDate = MPSUtil
            .normalize(new Date(MPSUtil.convert(rowData[idx], 0L)));
        rowData[idx] = requireDate.getTime();
    }

    private void initTopRequireDate(Object[] rowData) {
        // The top require date defaults to the normalized require date only when it is empty.
        if (rowData[getColIdx().get(RequireField.TOP_REQUIRE_DATE.getName())] == null) {
            rowData[getColIdx().get(RequireField.TOP_REQUIRE_DATE.getName())] =
                rowData[getColIdx().get(RequireField.DATE.getName())];
        }
    }

    private String resolveProductionOrg(Object[] rowData) {
        // A null cell gives the string "null", which the caller's blank-or-0 check must handle.
        Integer idx = getColIdx().get(RequireField.PRODUCTIONORGUNIT.getName());
        return String.valueOf(rowData[idx]);
    }

    private String resolveSupplyOrg(Object[] rowData) {
        Integer idx = getColIdx().get(RequireField.SUPPLYORGUNIT.getName());
        return String.valueOf(rowData[idx]);
    }

    private boolean markException(Object[] rowData, String exceptionNumber, String exceptionMessage,
            PlanModel planModel) {
        rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = exceptionNumber;
        rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = exceptionMessage;
        return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
    }

    private boolean validateDateRange(Object[] rowData, String supplyOrgId, String productOrgId,
            PlanModel planModel) {
        MPSWorkCalendarManager manager = runParam.dateManager();
        OrgBasedCalendarModel sOcm = manager.get(supplyOrgId, productOrgId);

        Integer idx = getColIdx().get(RequireField.DATE.getName());

        Date requireDate = MPSUtil.normalize(new Date(MPSUtil.convert(rowData[idx], 0L)));
        int dayseq = sOcm.getWorkDaySeq(requireDate);
        Date startDate = manager.getBeginDateRequire(supplyOrgId, productOrgId);
        Date endDate = manager.getEndDateOutLook(supplyOrgId, productOrgId);
        int startseq = sOcm.getWorkDaySeq(startDate);
        int endseq = sOcm.getWorkDaySeq(endDate);
        boolean ret = startseq <= dayseq && endseq >= dayseq;
        if (!ret) {
            markException(rowData, CODE_84.getCode(), CODE_84.getName(), planModel);
            return false;
        }
        Integer planOutLook = planModel.getPlanOutLook();
        if (dayseq > manager.getPlanDatePeriod(supplyOrgId, productOrgId) + planOutLook) {
            markException(rowData, CODE_84.getCode(), CODE_84.getName(), planModel);
            return false;
        }

        return true;
    }

    private boolean validateSafeStock(Object[] rowData, PlanModel planModel) {
        // Only rows flagged ISSTOCK are checked here. Such a row gets CODE_122 when the plan
        // parameter issafestock, which defaults to true, is false.
        if (MPSUtil.convert(rowData[getColIdx().get(RequireField.ISSTOCK.getName())], false)) {
            boolean issafestock = (boolean) planModel.getPlanDataByParam("issafestock", true);
            if (!issafestock) {
                return markException(rowData, CODE_122.getCode(), CODE_122.getName(), planModel);
            }
        }
        return true;
    }

    /**
     * 拼装需求来源：需求类型对应的关键字段_需求日期_当前行数
     */
    private void buildRequireSourceNumber(Object[] rowData) {
        // A source that is already set is kept, so running this again never rebuilds it.
        if (rowData[getColIdx().get(RequireField.__REQUIRE_SOURCE__.getName())] != null) {
            return;
        }
        String rt = String.valueOf(rowData[getColIdx().get(RequireField.REQUIRETYPE.getName())]);
        // DATE must already be a Long here, which normalizeRequireDate guarantees for rows that
        // went through isValidDate.
        Long ts = (Long) rowData[getColIdx().get(RequireField.DATE.getName())];
        String dateStr = MPSUtil.createSimpleDateFormat().format(new Date(ts));
        StringBuilder buffer = new StringBuilder();
        // The prefix depends on the requirement type, and any missing part becomes the "未设置" text.
        // Example: type ORDER with bill number B1 and entry sequence 3 gives "B1_3_<date>_<size>".
        // Type SS with material number M gives "SS_M_<date>_<size>".
        switch (rt) {
            case "ORDER":
                if (rowData[getColIdx().get(RequireField.BILLNUMBER.getName())] != null) {
                    buffer.append(rowData[getColIdx().get(RequireField.BILLNUMBER.getName())]);
                } else {
                    buffer.append(
                        ResManager.loadKDString("未设置",
                                                "RequirementDataTable_8",
                                                "mmc-mps-mservice",
                                                new Object[0]));
                }
                appendValue(rowData, RequireField.BILLENTRYSEQ, buffer);
                break;

            case "SOP":
                buffer.append("SOP");
                appendValue(rowData, RequireField.MATERIALNUMBER, buffer);
                break;

            case "ID":
                buffer.append("ID");
                appendValue(rowData, RequireField.MATERIALNUMBER, buffer);
                break;

            case "SS":
                buffer.append("SS");
                appendValue(rowData, RequireField.MATERIALNUMBER, buffer);
                break;

            case "OH":
                buffer.append("OH");
                appendValue(rowData, RequireField.MATERIALNUMBER, buffer);
                break;

            case "WIP":
                buffer.append("WIP");
                appendValue(rowData, RequireField.BILLNUMBER, buffer);
                appendValue(rowData, RequireField.PRODUCTORGNUMBER, buffer);
                break;

            default:
                buffer.append("DEFAULT");
                appendValue(rowData, RequireField.BILLNUMBER, buffer);
                appendValue(rowData, RequireField.BILLENTRYSEQ, buffer);
                appendValue(rowData, RequireField.MATERIALNUMBER, buffer);
                break;
        }

        // The table's current size is appended, so two rows with the same keys and date, filled at
        // different sizes, get different strings.
        buffer.append("_").append(dateStr).append("_").append(this.size());
        rowData[getColIdx().get(RequireField.__REQUIRE_SOURCE__.getName())] = buffer.toString();
    }

    private void appendValue(Object[] require, RequireField field, StringBuilder buffer) {
        // The "_" separator is always added, so segment positions stay fixed even when a value is
        // missing.
        buffer.append("_");
        if (require[getColIdx().get(field.getName())] != null) {
            buffer.append(require[getColIdx().get(field.getName())]);
        } else {
            buffer.append(
                ResManager.loadKDString("未设置", "RequirementDataTable_8", "mmc-mps-mservice",
                                        new Object[0]));
        }
    }

    @Override
    public RequireRowData fetchRow(int rowIdx) {
        // With compressed storage the row is read through innerGet. Otherwise the data is a List
        // of Object[] rows, and the index is the position returned by fill.
        if (srcDatas.getDatas() instanceof ZipMemGrid) {
            ZipMemGrid zipMemGrid = (ZipMemGrid) srcDatas.getDatas();
            return new RequireRowData(srcDatas, rowIdx, getColIdx(), zipMemGrid.innerGet(rowIdx));
        } else {
            return new RequireRowData(srcDatas, rowIdx, getColIdx(),
                                      getSrcDatas().getDatas().get(rowIdx));
        }
    }

    @Override
    public List<RequireRowData> fetchRow(Collection<Integer> rows) {
        // The result follows the iteration order of the given collection, with one fetchRow call
        // per index.
        List<RequireRowData> datas = new ArrayList<>(rows.size());
        Iterator it = rows.iterator();
        while (it.hasNext()) {
            Integer next = (Integer) it.next();
            datas.add(fetchRow(next));
        }
        return datas;
    }

    @Override
    public void clear() {
        // Also clears the safe stock choices and the locks, and resets lockPos so the next lockAll
        // starts from row 0.
        super.clear();
        latestSafeInvRequires.clear();
        lockRows.clear();
        lockPos = 0;
    }

    @Override
    public synchronized int fill(RowData data) {
        Object[] row = data.getValues();
        int rowIdx = getSrcDatas().getDatas().size();
        for (Entry<String, Integer> entry : getColIdx().entrySet()) {
            if (index.containsKey(entry.getKey())) {
                index.get(entry.getKey())
                    .put((Comparable) row[getColIdx().get(entry.getKey())], rowIdx);
            }
        }
        getSrcDatas().getDatas().add(row);
        return getSrcDatas().getDatas().size() - 1;
    }

    @Override
    public ColumnDatas getCol(String colLabel) {
        // Passes lockRows to the fetched column, so locked rows are treated as removed there.
        ColumnDatas col = super.getCol(colLabel);
        col.setRemovedRows(lockRows);
        return col;
    }

    public void lockAll() {
        // Locks only rows appended since the last call, then moves lockPos to the current size.
        for (int i = lockPos; i < getSrcDatas().getDatas().size(); i++) {
            lockRows.add(i);
        }
        lockPos = getSrcDatas().getDatas().size();
    }

    public void lock(Integer rowIdx) {
        // Adds a single index without moving lockPos. Because lockRows is a Set, a duplicate has
        // no effect.
        lockRows.add(rowIdx);
    }

    public boolean isLock(Integer rowIdx) {
        return lockRows.contains(rowIdx);
    }

    public boolean noLock() {
        return lockRows.isEmpty();
    }

    /**
     * 同一供应组织下只保留距计划日期最近的安全库存需求，其余需求标记异常
     */
    private void checkStorageRequire(Date requireDate, Date invalidDate, String supplyStorageOrgUnitID, Object[] rowData) {
        // Keeps one row per supply organization: the one with the smallest distance to the plan
        // date.
        RunLogModel runLogModel = runParam.getService(RunLogModel.class);

        int distance = calcDistanceToPlanDate(requireDate, invalidDate, runLogModel.getPlanDate());

        SafeInvRequire sr = latestSafeInvRequires.get(supplyStorageOrgUnitID);
        // The first row seen for an organization is kept as it is.
        if (sr == null) {
            sr = new SafeInvRequire(rowData, distance);
            latestSafeInvRequires.put(supplyStorageOrgUnitID, sr);
        } else if (sr.distance > distance) {
            markSafeInvException(sr.rowData);
            sr.rowData = rowData;
            sr.distance = distance;
        } else {
            markSafeInvException(rowData);
        }
    }

    private int calcDistanceToPlanDate(Date requireDate, Date invalidDate, Date planDate) {
        // Distance is 0 when the plan date falls inside the range from require date to invalid
        // date. Otherwise it is the absolute number of whole days between the plan date and the
        // require date. Example: a require date 3 days after the plan date gives -3 days, so the
        // distance is 3.
        if (requireDate.compareTo(planDate) <= 0 && invalidDate.compareTo(planDate) >= 0) {
            return 0;
        }

        return Math.abs((int) ((planDate.getTime() - requireDate.getTime()) / MetaConsts.ONE_DAY));
    }

    private void markSafeInvException(Object[] rowData) {
        // Tags a safe stock row that lost to a closer one for the same supply organization.
        rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = CODE_123.getCode();
        rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = CODE_123.getName();
    }

    @Override
    protected int getDataSourceType() {
        return 0;
    }


    @Override
    protected boolean setDefaultData(Object[] rowData) {
        setDefDlexmetric(rowData, RequireField.FLEXMETRICID.getName(),
                RequireField.FLEXMETRICVALUE.getName(),RequireField.ISDEPENTREQ.getName());
        return super.setDefaultData(rowData);
    }

    /**
     * Mutable holder for the row currently kept for one supply organization and its distance. Both
     * fields are updated in place when a closer row replaces it.
     */
    private static class SafeInvRequire {

        Object[] rowData;
        int distance;

        SafeInvRequire(Object[] rowData, int distance) {
            this.rowData = rowData;
            this.distance = distance;
        }
    }

}
