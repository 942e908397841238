/*
 * Holds the supply rows of a plan run, checks and defaults each row as it is loaded, and hands
 * rows out as RowData views that can be locked to a requirement, unlocked or split by quantity.
 * isValidDate, setDefaultData and afterFillRowImpl shape each raw Object[] row; fetchRow, lock,
 * unlock, setValue and split then work on the stored grid. lock and unlock keep three things in
 * step: the occupied flag, the removedRows bitset and the lock state of the MATERIAL column index.
 * Every column is found through getColIdx by field name, so each access assumes that column exists
 * in the row layout.
 */
package kd.mmc.mps.mservice.planengine.model.table.res;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.common.enums.ExceptionInfo;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mmc.mps.mservice.planengine.enums.ResType;
import kd.mmc.mps.mservice.planengine.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mps.mservice.planengine.integrate.entity.MtPlanInfoModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.ResDataModelCollection;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.manager.MPSWorkCalendarManager;
import kd.mmc.mps.mservice.planengine.model.date.OrgBasedCalendarModel;
import kd.mmc.mps.mservice.planengine.model.table.ColumnDatas;
import kd.mmc.mps.mservice.planengine.model.table.GridData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.ZipMemGrid;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.mservice.bitset.BitSetFactory;
import kd.mpscmm.msplan.mservice.bitset.IntBitSet;

public class SupplymentDataTable extends AbstractResModelDataTable implements Serializable {

    private static final long serialVersionUID = 1L;
    // 在排产和投放过程中从sourceDatas中移除的记录行号bitset
    private IntBitSet removedRows = BitSetFactory.createIntBitSet();

    /**
     * filterKeyName is set to the supply filter key. When ENABLE_SUPPLY_COMPRESS_STORAGE is on,
     * the grid the parent class builds is replaced by a compressed "MEM-ROW-COMPRESS" grid, which
     * fetchRow(int) reads through ZipMemGrid. The cast unboxes the config value, so a null value
     * throws NullPointerException.
     */
    public SupplymentDataTable(IMPSEnvProvider runParam, Set<String> indexCols) {
        super(runParam, indexCols);
        this.filterKeyName = MultiThreadCacheKey.KEY_SUPPLY_FILTER;
        // 供给是否启用压缩存储
        boolean isEnable = (boolean)runParam.getCfgValue(EnvCfgItem.ENABLE_SUPPLY_COMPRESS_STORAGE);
        if(isEnable) {
            srcDatas = new GridData("MEM-ROW-COMPRESS", runParam);
        }
    }

    @Override
    protected int getDataSourceType() {
        return 1;
    }


    @Override

    protected boolean setDefaultData(Object[] rowData) {
        int idx = this.getColIdx().get(DefaultField.SupplyField.ISSTORAGEDATA.getName());

        // A null or missing ISSTORAGEDATA counts as 0, so only rows flagged 1 are treated as
        // inventory. Their DATE becomes the plan date in epoch milliseconds before the flex-metric
        // defaults and the parent defaults run.
        if (1 == MPSUtil.convert(rowData[idx], Integer.valueOf(0)).intValue()) {
            RunLogModel runLogModel = runParam.getService(RunLogModel.class);
            //库存日期置为计划日期
           rowData[this.getColIdx().get(DefaultField.SupplyField.DATE.getName())]=runLogModel.getPlanDate().getTime();
        }
        setDefDlexmetric(rowData, DefaultField.SupplyField.FLEXMETRICID.getName(),
                DefaultField.SupplyField.FLEXMETRICVALUE.getName(), null);
        return super.setDefaultData(rowData);
    }

    /**
     * 获得当前row的LOGO信息
     *
     * @param row
     * @return
     */
    @Override
    public String getLogo(Object[] row) {
        Object value = row[this.getColIdx().get(DefaultField.SupplyField.BILLNUMBER.getName())];
        Object seq = row[this.getColIdx().get(DefaultField.SupplyField.BILLENTRYSEQ.getName())];
        Object material = row[this.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())];
        String name = value == null ? null
            : String.format(ResManager.loadKDString("单据编码(%1$s)-分录行号(%2$s)-",
                "SupplymentDataTable_0", "mmc-mps-mservice"), value.toString(), seq == null ? 0 : seq);
        if (name == null) {
            value = row[this.getColIdx().get(DefaultField.SupplyField.BILLID.getName())];
            name = value == null ? null : String.format(ResManager.loadKDString("单据ID(%s)-",
                "SupplymentDataTable_1", "mmc-mps-mservice"), value.toString());
        }
        if (material != null) {
            MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class);
            String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
            // Element 0 of the array returned by getMaterialDataById is used as the material code
            // shown in the label.
            String number = mData[0];
            name += String.format(
                ResManager.loadKDString("物料编码(%s)-", "SupplymentDataTable_2", "mmc-mps-mservice"),
                number);
        }
        return name;
    }

    @Override
    public String getAlias4Name(String name) {
        // Names with no supply alias map to themselves, so this never returns null for a non-null
        // name.
        String alias = DefaultField.SupplyField.getAlias4Name(name);
        if (alias == null) {
            alias = name;
        }
        return alias;
    }

    @Override
    protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId) {
        afterFillRowImpl(row, modelId, resDataName, resDataId);
    }

    /**
     * Stamps each loaded row with its model id and number, priority, occupation and transfer
     * flags, and normalized quantity fields. BILL_ENTITY is only overwritten when modelId is not
     * blank. QTY is converted to BigDecimal before it is copied into __INTERNALE_SRC_QTY__, so
     * both columns start with the same BigDecimal value.
     */
    public void afterFillRowImpl(Object[] row, String modelId, String resDataName,
            String resDataId) {
        // 记录供给模型的id和名称
        PlanModel planModel = runParam.getService(PlanModel.class);
        row[this.getColIdx().get(DefaultField.CommonField.__MODEL_ID__.name())] = resDataId;
        row[this.getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = resDataName;
        if (StringUtils.isNotBlank(modelId)) {
            row[this.getColIdx().get(DefaultField.SupplyField.BILL_ENTITY.getName())] = modelId;
        }
        // 计算供给单据的优先级
        Integer pidx =  planModel.getSupplyPrioritys(resDataId);
        row[this.getColIdx().get(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName())] =
            pidx;
        // 原始供给行全部初始化为未占用状态
        row[this.getColIdx().get(DefaultField.SupplyField.__IS_OCCUPIED__.getName())] = false;
        Integer idx = this.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName());
        String supplyOrgId = String.valueOf(row[idx]);
        row[this.getColIdx().get(DefaultField.SupplyField.__ISCENTERTRANS__.getName())] =
            planModel.isOnWayTransfer(supplyOrgId) ;
        // 供应数量统一转为BigDecimal
        row[this.getColIdx().get(DefaultField.SupplyField.QTY.getName())] =
            MPSUtil.toBigDecimal(row[this.getColIdx().get(DefaultField.SupplyField.QTY.getName())]);
        // 跟踪号为空时默认填充为0
        if (row[this.getColIdx().get(DefaultField.SupplyField.TRACKNUMBER.getName())] == null) {
            // Stored as a Long 0, so later reads of the track number get a numeric value rather
            // than null.
            row[this.getColIdx().get(DefaultField.SupplyField.TRACKNUMBER.getName())] = 0L;
        }
        // 初始化 库存和外部供应单据是否匹配跟踪号，默认为True
        row[this.getColIdx().get(DefaultField.SupplyField.INV_IS_TRACK_MATCH.getName())] = true;
        // 初始化 内部库存供应最小单元的原始数量
        row[this.getColIdx().get(
            DefaultField.SupplyField.__INTERNALE_SRC_QTY__.getName())] =
            row[this.getColIdx().get(DefaultField.SupplyField.QTY.getName())];
    }

    // 默认只返回未占用的行
    @Override
    public List<RowData> fetchRow(Collection<Integer> rows) {
        return fetchRow(rows, false);
    }

    /**
     * Returns null, not an empty list, when rows is null. Rows come back in the order of the
     * collection. A row whose occupied flag is missing counts as unoccupied. Occupied rows are
     * skipped unless isIgnoreOccupation is true.
     */
    public List<RowData> fetchRow(Collection<Integer> rows, boolean isIgnoreOccupation) {
        if (rows == null) {
            return null;
        }
        List<RowData> datas = new ArrayList<>(rows.size());
        for (Integer next : rows) {
            RowData data = fetchRow(next);
            if (isIgnoreOccupation || !MPSUtil
                .convert(data.get(DefaultField.SupplyField.__IS_OCCUPIED__.getName()), false)) {
                datas.add(data);
            }
        }
        return datas;
    }

    public List<Integer> sortByPriority(String productOrgUnitID, List<Integer> rows,
            String requiretypeId) {
        ResDataModelCollection res = runParam.getService(ResDataModelCollection.class);
        // The ordering comes entirely from ResDataModelCollection, which receives this table so it
        // can read the rows' columns.
        return res.sortByPriority(this, productOrgUnitID, rows, requiretypeId);
    }

    /**
     * Each row is marked occupied, bound to requireIdx and recorded in removedRows. The MATERIAL
     * column index then locks the same rows; a HashSet removes duplicate indices first.
     */
    public void lock(Collection<Integer> rows, Integer requireIdx) {
        for (Integer idx : rows) {
            this.getSrcDatas().getDatas()
                .updateValue(idx, this.getColIdx().get(DefaultField.SupplyField.__IS_OCCUPIED__.name()), true);
            this.getSrcDatas().getDatas()
                .updateValue(idx, this.getColIdx().get(DefaultField.SupplyField.__REQUIRE_IDX__.name()),
                    requireIdx);
            removedRows.set(idx);
        }
        ColumnDatas col =
            this.index.get(DefaultField.SupplyField.MATERIAL.getName());
        col.lockRows(new HashSet<>(rows));
    }

    /**
     * Reverses lock for the occupied flag, removedRows and the MATERIAL index. __REQUIRE_IDX__ is
     * left holding the last requirement it was bound to.
     */
    public void unlock(Collection<Integer> rows) {
        for (Integer idx : rows) {
            this.getSrcDatas().getDatas()
                .updateValue(idx, this.getColIdx().get(DefaultField.SupplyField.__IS_OCCUPIED__.name()), false);
            removedRows.remove(idx);
        }
        ColumnDatas col =
            this.index.get(DefaultField.SupplyField.MATERIAL.getName());
        col.unLockRows(new HashSet<>(rows));
    }

    /**
     * Writes straight into the stored grid by column label, with no checks.
     */
    public void setValue(String colLabel, Object value, Integer idx) {
        this.getSrcDatas().getDatas().updateValue(idx, this.getColIdx().get(colLabel), value);
    }

    @Override
    public ColumnDatas getCol(String colLabel) {
        return super.getCol(colLabel);
    }

    /**
     * 按照newQty拆分
     *
     * @param src
     * @param newQty
     * @return
     */
    public RowData split(RowData src, BigDecimal newQty) {
        return split(src, newQty, runParam);
    }

    /**
     * 按照newQty拆分
     *
     * @param src
     * @param newQty
     * @return
     */
    public RowData split(RowData src, BigDecimal newQty, IMPSEnvProvider ctx){
        // 复制出一行,更新拆分行的数量
        RowData splitCopy = src.clone();
        splitCopy.update(DefaultField.SupplyField.QTY.getName(), newQty);
        // 设置拆分标识
        splitCopy.update(DefaultField.SupplyField.__IS_SPLITED__.name(), Boolean.TRUE);
        // If src is itself a split fragment, it keeps its existing source id. Every fragment of a
        // chain of splits therefore points at the first unsplit row's index.
        Object srcID = src.getValue(DefaultField.SupplyField.__SPLIT_SRC_ID__.name());
        if (srcID == null) {
            srcID = src.getRowIdx();
        }
        splitCopy.update(DefaultField.SupplyField.__SPLIT_SRC_ID__.name(),
            srcID);
        BigDecimal qty = MPSUtil.toBigDecimal(src.getValue(DefaultField.SupplyField.QTY.getName())).subtract(newQty);
        BigDecimal yieldRate = getEffectiveYieldRate(src, ctx);
        updateSplitQuantities(src, splitCopy, qty, newQty, yieldRate, ctx);
        return splitCopy;
    }

    /**
     * The row's YIELD is used only when it is non-null, the run has yield enabled, and it lies
     * strictly between 0 and 1. For example, 0.9 is used, while 0, 1 or 1.2 fall back to 1.
     */
    private BigDecimal getEffectiveYieldRate(RowData src, IMPSEnvProvider ctx) {
        if (src.getValue(DefaultField.SupplyField.YIELD.getName()) != null && ctx.isYield()) {
            BigDecimal yieldCal = MPSUtil.toBigDecimal(src.getValue(DefaultField.SupplyField.YIELD.getName()));
            if (yieldCal.compareTo(BigDecimal.ONE) < 0 && yieldCal.compareTo(BigDecimal.ZERO) > 0) {
                return yieldCal;
            }
        }
        return BigDecimal.ONE;
    }

    private void updateSplitQuantities(RowData src, RowData splitCopy, BigDecimal remainQty,
            BigDecimal newQty, BigDecimal yieldRate, IMPSEnvProvider ctx) {
        src.update(DefaultField.SupplyField.QTY.getName(), remainQty);
        // The fallback returns the BigDecimal.ONE constant itself, and accepted yields are always
        // below 1, so this scale-sensitive equals test reliably picks the no-yield branch. Without
        // yield, ORIGINQTY simply mirrors QTY, for example 70 and 30. With yield, both values go
        // through MPSUtil.calcYield using the row's base unit.
        if (BigDecimal.ONE.equals(yieldRate)) {
            src.update(DefaultField.SupplyField.ORIGINQTY.getName(), remainQty);
            splitCopy.update(DefaultField.SupplyField.ORIGINQTY.getName(), newQty);
        } else {
            Object unitId = src.getValue(DefaultField.SupplyField.BASEUNIT.getName());
            src.update(DefaultField.SupplyField.ORIGINQTY.getName(), MPSUtil
                .calcYield(yieldRate, unitId, remainQty, ctx, false));
            splitCopy.update(DefaultField.SupplyField.ORIGINQTY.getName(), MPSUtil
                .calcYield(yieldRate, unitId, newQty, ctx, false));
        }
    }

    /*
     * 按照newQty拆分，只返回拆分出的行
     */
    @Deprecated
    public RowData[] splitStorage(RowData src, BigDecimal newQty) {
        // Returns only the split-off copy, wrapped in a one-element array. src is still reduced in
        // place.
        return new RowData[] {split(src, newQty, runParam)};
    }

    /**
     * 检验指定供应是否合法
     *
     * @param runParam
     * @param rowData
     * @param modelId
     * @param resDataId
     * @return
     */
    @Override
    protected boolean isValidDate(IMPSEnvProvider runParam, Object[] rowData, String modelId,
            String resDataId) {
        // Checks run in a fixed order. First, a non-positive quantity gets exception 96, whose
        // message embeds the row's existing exception message. Next, inventory rows must belong to
        // the planning orgs. Other rows must belong to the requiring orgs and have a date inside
        // the window. Every failure goes through markException, so whether a failed row is kept
        // depends on the out-of-range strategy.
        PlanModel planModel = runParam.getService(PlanModel.class);

        String supplyOrgId = String.valueOf(rowData[this.getColIdx()
            .get(DefaultField.SupplyField.SUPPLYORGUNIT.getName())]);
        String materialId = String.valueOf(rowData[this.getColIdx()
            .get(DefaultField.SupplyField.MATERIAL.getName())]);

        //对于数量小于等于0的供应，直接做异常处理
        if (isZeroQuantity(rowData)) {
            return markException(rowData, ExceptionInfo.CODE_96.getCode(),
                    String.format(ExceptionInfo.CODE_96.getName(),rowData[this.getColIdx().get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName())]),planModel);
        }

        int storageIdx = this.getColIdx().get(DefaultField.SupplyField.ISSTORAGEDATA.getName());

        if (1 == MPSUtil.convert(rowData[storageIdx], Integer.valueOf(0)).intValue()) {
            return validateInventorySupply(rowData, supplyOrgId, materialId, planModel);
        } else {
            //供应组织，在需求组织范围内
            if(!planModel.getRequirorgs().contains(supplyOrgId)){
                return markException(rowData, ExceptionInfo.CODE_85.getCode(), ExceptionInfo.CODE_85.getName(), planModel);
            }
            return validateSupplyDate(rowData, supplyOrgId, materialId, planModel);
        }
    }

    private boolean isZeroQuantity(Object[] rowData) {
        int qtyIdx = this.getColIdx().get(DefaultField.SupplyField.QTY.getName());
        // A null quantity converts to ZERO and so counts as zero. For example, QTY -5 or 0 returns
        // true, and 0.01 returns false.
        return BigDecimal.ZERO.compareTo(
            MPSUtil.convert(rowData[qtyIdx], BigDecimal.ZERO)) >= 0;
    }

    private boolean validateInventorySupply(Object[] rowData, String supplyOrgId,
            String materialId, PlanModel planModel) {
        // 先把库存日期都刷成计划日期
        RunLogModel runLogModel = runParam.getService(RunLogModel.class);
        // The date is rewritten before the org check, so even rows rejected for their org carry
        // the plan date.
        rowData[this.getColIdx().get(
            DefaultField.SupplyField.DATE.getName())] = runLogModel.getPlanDate()
                .getTime();

        //判断库存供给组织是否在计划组织范围内
        if(!planModel.getOrgs().contains(supplyOrgId)){
            return markException(rowData, ExceptionInfo.CODE_85.getCode(), ExceptionInfo.CODE_85.getName(), planModel);
        }

        return true;
    }

    private boolean validateSupplyDate(Object[] rowData, String supplyOrgId,
            String materialId, PlanModel planModel) {
        MPSWorkCalendarManager manager = runParam.dateManager();
        int dateIdx = this.getColIdx().get(DefaultField.SupplyField.DATE.getName());

        // A null DATE falls back to the current time. The date is normalized and written back, so
        // later daily totals see the adjusted value.
        Date supplyDate = MPSUtil.normalize(new Date(MPSUtil.convert(rowData[dateIdx], System.currentTimeMillis())));
        //供应汇总按日进行，时间处理一下
        rowData[dateIdx]=supplyDate.getTime();

        Date startDate = manager.getBeginDateSupply(supplyOrgId,null);
        Date endDate = manager.getEndDateOutLook(supplyOrgId,null);

        OrgBasedCalendarModel sOcm = manager.get(supplyOrgId, null);
        // The comparison uses work-day sequence numbers from the supply org's calendar, and both
        // ends are inclusive. For example, start 10 and end 40 accept 10 and 40 but reject 41 with
        // exception 86.
        int startseq = sOcm.getWorkDaySeq(startDate);
        int endseq = sOcm.getWorkDaySeq(endDate);
        int dayseq = sOcm.getWorkDaySeq(supplyDate);
        boolean inRange = (startseq <= dayseq) && (endseq >= dayseq);
        if (!inRange) {
            return markException(rowData, ExceptionInfo.CODE_86.getCode(), ExceptionInfo.CODE_86.getName(), planModel);
        }

        return true;
    }

    /**
     * 在行记录上标记异常编号，异常信息，并返回超出范围单据的处理策略是否为记录异常标记
     *
     * @param rowData
     * @param exceptionNumber
     * @param exceptionMessage
     * @param planModel
     * @return
     */
    private boolean markException(Object[] rowData, String exceptionNumber,
        String exceptionMessage, PlanModel planModel) {
        // The exception number and message are always written, even when the row ends up rejected.
        // The return value is true only under the RECORDEXCEPTIONTAG strategy, which lets tagged
        // rows pass validation; under any other strategy they fail it.
        rowData[this.getColIdx()
            .get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName())] =
            exceptionNumber;
        rowData[this.getColIdx()
            .get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName())] = exceptionMessage;
        return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
    }

    @Override
    public RowData fetchRow(int rowIdx) {
        // A compressed grid is read through innerGet; any other grid uses get. Either way the
        // RowData is bound to srcDatas and the column map, and is typed as SUPPLY.
        if(srcDatas.getDatas() instanceof ZipMemGrid) {
            ZipMemGrid zipMemGrid = (ZipMemGrid) srcDatas.getDatas();
            return new RowData(srcDatas, this.getColIdx(), zipMemGrid.innerGet(rowIdx), rowIdx,
                    ResType.SUPPLY);
        }
        return new RowData(srcDatas, this.getColIdx(),
                this.getSrcDatas().getDatas().get(rowIdx), rowIdx, ResType.SUPPLY);
    }

    @Override
    public void clear() {
        super.clear();
        // A fresh bitset replaces the old one, so row numbers removed in an earlier run cannot
        // mark rows after reloading.
        removedRows = BitSetFactory.createIntBitSet();
    }

}
