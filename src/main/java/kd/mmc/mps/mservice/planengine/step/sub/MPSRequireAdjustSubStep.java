/*
 * Applies the adjustments planned for supply bills (advance, delay, cancel or none) to the
 * dependent requirement rows that those bills feed. The static registDataAdjustInfo methods build
 * a list of SplitActionInfo per supply bill id, and flushAdjustInfos writes that map into the
 * context's cache store under one fixed key. executeImpl then groups dependent requirement rows by
 * source bill id and reads the cached lists back in batches of 50 ids. For each row it applies
 * every action in list order: it splits off a share of the quantity by the action's ratio, shifts
 * the date and appends exception codes and messages. All split-off clones are appended to the
 * requirement table in one call at the end.
 */
package kd.mmc.mps.mservice.planengine.step.sub;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mps.common.enums.ExceptionInfo;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.IMPSResult;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheStore;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillAdjustStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSplitStrategy;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.manager.MPSWorkCalendarManager;
import kd.mmc.mps.mservice.planengine.model.date.OrgBasedCalendarModel;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.res.RequirementDataTable;
import kd.mmc.mps.mservice.planengine.step.result.AbstractSubStepResult;
import kd.mmc.mps.mservice.planengine.utils.BenchMarkCalcUtil;
import kd.mmc.mps.mservice.planengine.utils.DecimalUtil;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.mservice.bitset.BitSetFactory;
import kd.mpscmm.msplan.mservice.bitset.IntBitSet;

/**
 * 表达计划对于需求的某些类型的修改，比如日期调整等
 */
public class MPSRequireAdjustSubStep extends AbstractMPSSubStep {
    /**
     * Requirement table taken from the context at construction. Rows are read by index during
     * adjustment, and split clones are added back through fill only after all batches have run.
     */
    protected RequirementDataTable requireTbl;

    /**
     * Cache map key shared by flushAdjustInfos, which writes the per-bill action lists, and
     * adjustRequireOnce, which reads them. executeImpl sees only what was flushed under this key.
     */
    private static final String MRP_ADJUST_INFOS = "MRP_ADJUST_INFOS";

    public MPSRequireAdjustSubStep(IMPSEnvProvider ctx) {
        super(ctx);
        this.requireTbl = ctx.requireDatas();
    }

    /**
     * One adjustment action for a supply bill. Each bill id holds a list of these, applied in
     * order. adjustRatio is the share of a requirement row's original quantity that this action
     * moves, and adjustDays is how far the date shifts.
     */
    public static class SplitActionInfo implements Serializable {

        private static final long serialVersionUID = -7382079127354856471L;
        private int adjustDays = 0;
        private BigDecimal adjustQty = BigDecimal.ZERO;
        private BigDecimal adjustRatio = BigDecimal.ZERO;        // 只有真正被调整了的才有调整比例
        private BillAdjustStrategy strategy;
        private String adjustSourceBillNo = "";

        /**
         * Being transient, this marker set is not part of the serialized form. It exists only
         * while a batch is being applied.
         */
        private transient IntBitSet adjustedRequires;    // 这个批次内的需求行是否已经调整，防止同一个需求行多次调整

        public SplitActionInfo() {
        }

        public SplitActionInfo(BillAdjustStrategy strategy) {
            this.strategy = strategy;
        }

        public SplitActionInfo(int adjustDays, BigDecimal adjustQty, BigDecimal adjustRatio,
                               BillAdjustStrategy strategy, String adjustSourceBillNo) {
            this.adjustDays = adjustDays;
            this.adjustQty = adjustQty;
            this.adjustRatio = adjustRatio;
            this.strategy = strategy;
            this.adjustSourceBillNo = adjustSourceBillNo;
        }

        public int getAdjustDays() {
            return adjustDays;
        }

        public void setAdjustDays(int adjustDays) {
            this.adjustDays = adjustDays;
        }

        public BigDecimal getAdjustQty() {
            return adjustQty;
        }

        public void setAdjustQty(BigDecimal adjustQty) {
            this.adjustQty = adjustQty;
        }

        public BigDecimal getAdjustRatio() {
            return adjustRatio;
        }

        public void setAdjustRatio(BigDecimal adjustRatio) {
            this.adjustRatio = adjustRatio;
        }

        public void setStrategy(BillAdjustStrategy strategy) {
            this.strategy = strategy;
        }

        public BillAdjustStrategy getStrategy() {
            return strategy;
        }

        public String getAdjustSourceBillNo() {
            return adjustSourceBillNo;
        }

        public void setAdjustSourceBillNo(String adjustSourceBillNo) {
            this.adjustSourceBillNo = adjustSourceBillNo;
        }

        /**
         * With no set allocated yet, no row counts as adjusted.
         */
        public boolean hasAdjusted(Integer idx) {
            if (this.adjustedRequires == null) {
                return false;
            }
            return this.adjustedRequires.get(idx);
        }

        /**
         * Works as a test-and-set: it creates the bit set on first use, returns false if idx is
         * already marked and otherwise marks it and returns true. Callers use the false result to
         * skip a row they already handled.
         */
        public boolean addAdjustRequire(Integer idx) {
            if (this.adjustedRequires == null) {
                this.adjustedRequires = BitSetFactory.createIntBitSet();
            }
            if (this.hasAdjusted(idx)) {
                return false;
            }

            this.adjustedRequires.set(idx);
            return true;
        }

        /**
         * Drops every mark, so an action can be applied again in a new pass.
         */
        public void clearAdjustRequire() {
            this.adjustedRequires = null;
        }
    }

    @Override
    protected IMPSResult executeImpl() {
        // Sends bill ids to the cache in batches of 50. adjustRequireOnce clears the set after
        // each fetch, so the set never grows past 50. The final call flushes the remainder and
        // returns at once if nothing is left.
        IMPSResult imrpResult = new AbstractSubStepResult();

        Set<String> ids = new HashSet<>(50);
        List<RowData> splitRows = new ArrayList<>(7);
        Map<String, IntBitSet> bits = new HashMap<>(7);

        // Maps each bill id to the indexes of its dependent requirement rows. The returned set
        // holds only ids that have at least one such row.
        Set<String> allBillIds = collectDependentRequireIndexes(bits);
        for (String billId : allBillIds) {
            ids.add(billId);
            if (ids.size() == 50) {
                adjustRequireOnce(ids, splitRows, bits);
            }
        }
        // Handles the last, partial batch, for example the 20 ids left over when there are 120 in
        // all.
        adjustRequireOnce(ids, splitRows, bits);

        // Clones are added only after every row has been processed, so the indexes stored in bits
        // stay valid while the batches run.
        requireTbl.fill(splitRows.toArray(new RowData[0]));

        // The amount reported is the number of new rows created by splitting, not the number of
        // rows adjusted.
        imrpResult.setDataAmount(splitRows.size());

        return imrpResult;
    }

    /**
     * 收集需要调整的关联需求行并同时建立需求行索引供后续逻辑处理；
     *
     * @param bits 调整的关联需求行索引
     * @return 有关联需求行的供给ids
     */
    private Set<String> collectDependentRequireIndexes(Map<String, IntBitSet> bits) {
        Set<String> allBillIds = new HashSet<>(50);
        for (int i = 0; i < requireTbl.size(); i++) {
            RequireRowData requireData = requireTbl.fetchRow(i);
            Long billId = BenchMarkCalcUtil.getRequireSrcBillId(requireData);
            // A row counts as dependent when ISDEPENDENT is true and __ISDEPENDENT__ is not true.
            // A missing value in either field is read as false.
            boolean isDepend = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.ISDEPENDENT.getName()), Boolean.FALSE)
                    && !MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE);
            if (isDepend) {
                // Bit i marks requirement row i. Rows with the same source bill id share one bit
                // set.
                IntBitSet index = bits.computeIfAbsent(billId.toString(), k -> BitSetFactory.createIntBitSet());
                index.set(i);
                allBillIds.add(billId.toString());
            }
        }
        return allBillIds;
    }

    /**
     * Fetches the cached action lists for one batch of ids and applies each list to that bill's
     * dependent rows. An empty id set is a no-op.
     */
    protected void adjustRequireOnce(Set<String> ids, List<RowData> splitRows, Map<String, IntBitSet> bits) {
        if (ids.isEmpty()) {
            return;
        }

        MPSCacheStore store = MPSCacheManager.getDStore(ctx.getMPSContextId());

        Map<String, List<SplitActionInfo>> adjusts = store.mapMGet(MRP_ADJUST_INFOS, ids.toArray(new String[0]));
        // Clearing here lets the caller go on filling the same set for the next batch.
        ids.clear();

        for (Map.Entry<String, List<SplitActionInfo>> entry : adjusts.entrySet()) {
            List<SplitActionInfo> splits = entry.getValue();
            // A bill with no cached actions is left unchanged.
            if (splits == null) {
                continue;
            }

            IntBitSet index = bits.get(entry.getKey());
            if (index == null) {
                continue;
            }

            // The adjusted-row marks are reset before applying, so that marks from an earlier pass
            // over the same cached objects do not block this pass.
            for (SplitActionInfo split : splits) {
                split.clearAdjustRequire();
            }
            adjustRequireOnce(this.ctx, splitRows, index, splits);
        }
    }

    /**
     * 对于单个物料单个批次的需求拆分
     */
    public static IntBitSet adjustRequireOnce(IMPSEnvProvider ctx, List<RowData> splitRows,
                                              IntBitSet index, List<SplitActionInfo> splits) {
        // Applies every action in splits to each requirement row in index, in list order. Returns
        // a bit set of the row indexes that at least one action actually adjusted. New rows split
        // off during the work are added to splitRows.
        MPSWorkCalendarManager wcm = ctx.dateManager();
        IntBitSet adjustBit = BitSetFactory.createIntBitSet();

        RowData clone;
        BigDecimal srcQty;
        Iterator<Integer> iter = index.iterator();
        String adjustTip;
        String cancelTip;
        while (iter.hasNext()) {
            clone = null;

            Integer idx = iter.next();
            RowData srcRow = (ctx.requireDatas()).fetchRow(idx.intValue());
            // On the first visit, the row's current QTY is recorded as the merged requirement
            // quantity. Every later ratio is then applied to this original amount and not to the
            // quantity that shrinks as clones are split off.
            if (srcRow.getValue(DefaultField.RequireField.__MERGE_REQQTY_.getName()) == null) {
                srcRow.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), srcRow.getValue(DefaultField.RequireField.QTY.getName()));
            }
            srcQty = MPSUtil.convert(srcRow.getValue(DefaultField.RequireField.__MERGE_REQQTY_.getName()), srcRow.getBigDecimal(DefaultField.RequireField.QTY.getName()));

            MPSUtil.UnitPrecisionParam unit = MPSUtil.getUnitPrecisionParam(srcRow.getValue(DefaultField.RequireField.BASEUNIT.getName()), ctx);

            String productOrgId = String.valueOf(srcRow.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
            String supplyOrgId = String.valueOf(srcRow.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));

            // The calendar depends on both the supply org and the production org of the row, and
            // is used to shift dates.
            OrgBasedCalendarModel calendar = wcm.get(supplyOrgId, productOrgId);

            BigDecimal modifyQty;
            BigDecimal currentQty;
            // Running total of the ratios of the actions seen so far for this row. It is used to
            // spot the action that uses up the rest of the row.
            BigDecimal adjustRatio = BigDecimal.ZERO;

            for (SplitActionInfo split : splits) {

                adjustRatio = adjustRatio.add(split.getAdjustRatio());

                currentQty = srcRow.getBigDecimal(DefaultField.RequireField.QTY.getName());
                // A row whose quantity has already dropped to zero or below is left alone by the
                // remaining actions.
                if (currentQty.compareTo(BigDecimal.ZERO) > 0) {
                    // 同一个需求行只被同一个调整信息调整一次
                    if (!split.addAdjustRequire(idx)) {
                        continue;
                    }
                    adjustBit.set(idx.intValue());
                    // Share for this action, for example an original 200 at ratio 0.3 gives 60,
                    // rounded to the base unit's scale and rounding mode.
                    modifyQty = MPSUtil.multiply(srcQty, split.getAdjustRatio());
                    modifyQty = modifyQty.setScale(unit.scale, unit.roundingMode);

                    adjustTip = getAdjustTip();
                    cancelTip = getCancelTip();
                    clone = null;
                    // A split is needed only when the row holds clearly more than the share. If
                    // the share equals what is left within unit precision, the whole row is
                    // adjusted in place.
                    boolean isSplit = (currentQty.compareTo(modifyQty) > 0
                            && !DecimalUtil.areAlmostEqual(currentQty, modifyQty, unit.scale, unit.roundingMode));

                    // When the running ratio reaches 1, this action takes the remainder. Example:
                    // an original of 200 with ratios 0.3 then 0.7. The first action splits off 60
                    // and leaves 140. The second has a running total of 1.0, so the 140 row is
                    // adjusted in place instead of leaving a rounding sliver behind.
                    if (isSplit && DecimalUtil
                            .areAlmostEqual(adjustRatio, BigDecimal.ONE, unit.scale, unit.roundingMode)) {
                        isSplit = false;
                    }

                    // The returned row is the clone when a split happened, and srcRow itself
                    // otherwise. In both cases it is the row that carries the adjustment.
                    clone = handleAdjustStrategy(splitRows, srcRow, currentQty, modifyQty,
                            isSplit, split, calendar, adjustTip, cancelTip);

                    // Stamps the adjusted row with the source bill number of the action, which
                    // links it back to the supply entry that finalizeSplitActionInfo stamped with
                    // the same value.
                    if (clone != null) {
                        clone.update(DefaultField.RequireField.ADJUST_SOURCE_BILLNO.getName(), split.getAdjustSourceBillNo());
                    }
                }
            }
        }

        return adjustBit;
    }

    /**
     * When isSplit is true, a clone takes modifyQty and the source keeps the difference, for
     * example 200 becomes a 60 clone and a 140 source. The clone is recorded in splitRows.
     * Otherwise the source row itself is returned with its quantity unchanged.
     */
    private static RowData splitAdjustRequire(List<RowData> splitRows, RowData srcRow, BigDecimal currentQty, BigDecimal modifyQty, boolean isSplit) {
        RowData clone;
        if (isSplit) {
            clone = srcRow.clone();
            splitRows.add(clone);
            clone.update(DefaultField.RequireField.QTY.getName(), modifyQty);
            srcRow.update(DefaultField.RequireField.QTY.getName(), currentQty.subtract(modifyQty));
        } else {
            clone = srcRow;
        }

        return clone;
    }

    private static RowData handleAdjustStrategy(List<RowData> splitRows, RowData srcRow, BigDecimal currentQty,
                                                BigDecimal modifyQty, boolean isSplit, SplitActionInfo split,
                                                OrgBasedCalendarModel calendar, String adjustTip, String cancelTip) {
        RowData clone;
        // The adjustment strategy picks the handler. Any strategy other than ADVANCE, DELAY or
        // CANCEL is treated as no adjustment, which only splits the row and tags it.
        switch (split.getStrategy()) {
            case ADVANCE:
            case DELAY:
                clone = handleAdvanceOrDelayAdjust(splitRows, srcRow, currentQty, modifyQty,
                        isSplit, split, calendar, adjustTip);
                break;
            case CANCEL:
                clone = handleCancelAdjust(splitRows, srcRow, currentQty, modifyQty,
                        isSplit, cancelTip);
                break;
            default:
                clone = handleNoneAdjust(splitRows, srcRow, currentQty, modifyQty, isSplit);
        }
        return clone;
    }

    private static RowData handleAdvanceOrDelayAdjust(List<RowData> splitRows, RowData srcRow, BigDecimal currentQty,
                                                      BigDecimal modifyQty, boolean isSplit, SplitActionInfo split,
                                                      OrgBasedCalendarModel calendar, String adjustTip) {
        RowData clone = splitAdjustRequire(splitRows, srcRow, currentQty, modifyQty, isSplit);

        // Moves the adjusted row's date by the absolute adjustDays through the calendar. The
        // direction comes from the strategy: earlier for ADVANCE, later otherwise.
        clone.update(DefaultField.RequireField.DATE.getName(),
                calendar.getDate(clone.getDate(DefaultField.RequireField.DATE.getName()),
                        split.getStrategy() == BillAdjustStrategy.ADVANCE,
                        Math.abs(split.getAdjustDays())).getTimeInMillis());

        // The exception code and message are appended to the values already on srcRow. The source
        // row is read before anything on the clone changes, so a clone starts from the source's
        // existing codes.
        clone.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(),
                MPSUtil.appendExceptionNumber(srcRow.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), ExceptionInfo.CODE_113.getCode()));
        clone.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(),
                MPSUtil.appendExceptionMsg(srcRow.getString(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), adjustTip));

        return clone;
    }

    private static RowData handleCancelAdjust(List<RowData> splitRows, RowData srcRow, BigDecimal currentQty,
                                              BigDecimal modifyQty, boolean isSplit, String cancelTip) {
        // Cancellation changes no date or quantity beyond the split. It only tags the adjusted
        // part with the cancel exception code and tip.
        RowData clone = splitAdjustRequire(splitRows, srcRow, currentQty, modifyQty, isSplit);

        clone.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(),
                MPSUtil.appendExceptionNumber(srcRow.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), ExceptionInfo.CODE_114.getCode()));
        clone.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(),
                MPSUtil.appendExceptionMsg(srcRow.getString(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), cancelTip));

        return clone;
    }

    /**
     * With no adjustment the row is split as planned and gets the adjust exception code. Unlike
     * the other handlers, no message is appended.
     */
    private static RowData handleNoneAdjust(List<RowData> splitRows, RowData srcRow, BigDecimal currentQty, BigDecimal modifyQty, boolean isSplit) {
        RowData clone = splitAdjustRequire(splitRows, srcRow, currentQty, modifyQty, isSplit);

        clone.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(),
                MPSUtil.appendExceptionNumber(srcRow.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), ExceptionInfo.CODE_113.getCode()));

        return clone;
    }

    public static String getAdjustTip() {
        return ExceptionInfo.CODE_113.getName();
    }

    public static String getCancelTip() {
        return ExceptionInfo.CODE_114.getName();
    }

    /**
     * Convenience overload that merges no-adjust supply lines into one action by default.
     */
    public static void registDataAdjustInfo(IMPSEnvProvider ctx, Map<String, List<SplitActionInfo>> adjusts, RowData supply,
                                            BillAdjustStrategy adjustStrategy) {
        registDataAdjustInfo(ctx, adjusts, supply, adjustStrategy, true);
    }

    /**
     * 组织相关的单据级别的调整信息
     *
     * @param ctx                 算法上下文
     * @param adjusts             调整信息细化
     * @param supply              供给行
     * @param adjustStrategy      单据调整策略
     * @param isMergeNoAdjustSupply 是否合并不调整的供给行
     */
    public static void registDataAdjustInfo(IMPSEnvProvider ctx, Map<String, List<SplitActionInfo>> adjusts,
                                            RowData supply, BillAdjustStrategy adjustStrategy, boolean isMergeNoAdjustSupply) {
        // A supply with no split strategy configured is treated as NONE.
        BillSplitStrategy splitStrategy = MPSUtil.getStrategy(ctx, supply, BillSplitStrategy.NONE);

        // Skipped supplies register nothing, and their ADJUST_SOURCE_BILLNO is left unchanged.
        if (shouldSkipAdjust(ctx, supply, adjustStrategy, splitStrategy)) {
            return;
        }

        // This id is the key under which actions are grouped, and later looked up when requirement
        // rows are applied.
        String billId = getBillId(supply);
        boolean isSplitDependRequire = isSplitNoNeAdjustSupply(ctx);

        // 组装需要的参数
        SplitActionInfo split = null;
        BigDecimal adjustQty = null;
        boolean isAdd = true;
        SplitInfoResult result;

        // Each branch returns the action and the quantity it covers. Only the no-adjust branch can
        // reuse an existing action, in which case isAdd is false, or replace the strategy.
        if (adjustStrategy == BillAdjustStrategy.ADVANCE || adjustStrategy == BillAdjustStrategy.DELAY) {
            // 提前、延后的调整场景
            result = createAdvanceOrDelaySplitInfo(ctx, supply, adjustStrategy, splitStrategy, isSplitDependRequire);
            split = result.split;
            adjustQty = result.adjustQty;
        } else if (adjustStrategy == BillAdjustStrategy.CANCEL) {
            // 取消的调整场景
            result = createCancelSplitInfo(supply);
            split = result.split;
            adjustQty = result.adjustQty;
        } else {
            // 无需调整的场景
            result = createNoneSplitInfo(ctx, adjusts, supply, splitStrategy, isSplitDependRequire, isMergeNoAdjustSupply, billId);
            split = result.split;
            adjustQty = result.adjustQty;
            isAdd = result.isAdd;
            adjustStrategy = result.adjustStrategy;
        }

        // All branches shown return a non-null action, so this step always finishes registration
        // for a supply that was not skipped.
        if (split != null) {
            finalizeSplitActionInfo(split, supply, adjusts, billId, adjustQty, adjustStrategy, isAdd);
        }
    }

    /**
     * 判断是否需要跳过调整
     */
    private static boolean shouldSkipAdjust(IMPSEnvProvider ctx, RowData supply,
                                            BillAdjustStrategy adjustStrategy, BillSplitStrategy splitStrategy) {
        //是否有级联处理
        boolean isCascadeAdjust = ctx.isCascadeAdjustEnabled(supply.getString(DefaultField.CommonField.__MODEL_ID__.name()));
        // 这里表达计划的异常供给没有做任何处理
        if (MPSUtil.hasExceptionSupply(String.valueOf(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName())))) {
            // A supply that already carries exception numbers registers no adjustment.
            return true;
        }

        // Nothing is registered unless cascading adjustment is enabled for the supply's model.
        if (!isCascadeAdjust) {
            return true;
        }

        boolean isSplitDependRequire = isSplitNoNeAdjustSupply(ctx);

        // A whole-bill supply that is not adjusted is also skipped when dependent requirements are
        // not split, unless the supply is marked as the first split of a whole adjustment.
        if (!isSplitDependRequire && BillAdjustStrategy.NONE == adjustStrategy && BillSplitStrategy.WHOLE == splitStrategy
                && supply.get(DefaultField.SupplyField.__WHOLE_ADJUST_FIRST_SPLIT__.name()) == null) {
            return true;
        }

        return false;
    }

    /**
     * 获取单据ID
     */
    private static String getBillId(RowData supply) {
        // The bill entry id is preferred. The bill id is used when the entry id is missing or "0",
        // and "0" is returned when both are missing.
        String billId = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), "0");
        if ("0".equals(billId)) {
            billId = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), "0");
        }
        return billId;
    }

    /**
     * 创建提前或延后的调整场景信息
     */
    private static SplitInfoResult createAdvanceOrDelaySplitInfo(IMPSEnvProvider ctx, RowData supply,
                                                                 BillAdjustStrategy adjustStrategy, BillSplitStrategy splitStrategy,
                                                                 boolean isSplitDependRequire) {
        SplitActionInfo split = new SplitActionInfo();
        // 提前、延后的调整场景
        Long adjustDate = supply.getLong(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.name());
        Long srcDate = supply.getLong(DefaultField.SupplyField.DATE.getName());
        MPSWorkCalendarManager wcm = ctx.dateManager();
        String supplyOrgId = String.valueOf(supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));

        OrgBasedCalendarModel calendar = wcm.get(supplyOrgId);
        // The day shift is worked out from the calendar's day sequence numbers minus what
        // calcRestDays returns for the span. For ADVANCE with a source sequence of 20, an adjusted
        // sequence of 15 and 1 returned, adjustDays is 4. DELAY uses the same formula with the
        // order reversed.
        int adjustSeq = calendar.getWorkDaySeq(new Date(adjustDate));
        int srcSeq = calendar.getWorkDaySeq(new Date(srcDate));
        if (adjustStrategy == BillAdjustStrategy.ADVANCE) {
            split.setAdjustDays(srcSeq - adjustSeq - calendar.calcRestDays(adjustDate, srcDate));
        } else if (adjustStrategy == BillAdjustStrategy.DELAY) {
            split.setAdjustDays(adjustSeq - srcSeq - calendar.calcRestDays(srcDate, adjustDate));
        }
        // 如果是生产和时间拆分，这个供给并非是调整前的供给，所以数量取的原始供给的原始数量
        BigDecimal adjustQty = supply.getBigDecimal(DefaultField.SupplyField.__ADJUST_QTY__.getName());
        // With dependent splitting on and a whole-bill split strategy, the quantity is the
        // original quantity, or QTY when there is none, instead of __ADJUST_QTY__.
        if (isSplitDependRequire && BillSplitStrategy.WHOLE == splitStrategy) {
            adjustQty = MPSUtil.convert(
                    supply.getBigDecimal(DefaultField.SupplyField.ORIGINQTY.getName()),
                    supply.getBigDecimal(DefaultField.SupplyField.QTY.getName()));
        }

        return new SplitInfoResult(split, adjustQty, true, adjustStrategy);
    }

    /**
     * 创建取消的调整场景信息
     */
    private static SplitInfoResult createCancelSplitInfo(RowData supply) {
        SplitActionInfo split = new SplitActionInfo();
        BigDecimal adjustQty = supply.getBigDecimal(DefaultField.SupplyField.__ADJUST_QTY__.getName());
        return new SplitInfoResult(split, adjustQty, true, BillAdjustStrategy.CANCEL);
    }

    /**
     * 创建无需调整的场景信息
     */
    private static SplitInfoResult createNoneSplitInfo(IMPSEnvProvider ctx, Map<String, List<SplitActionInfo>> adjusts,
                                                       RowData supply, BillSplitStrategy splitStrategy,
                                                       boolean isSplitDependRequire, boolean isMergeNoAdjustSupply,
                                                       String billId) {
        // When dependent splitting is on and the bill already has actions, a no-adjust supply
        // takes over the strategy and day shift of the first registered action.
        BillAdjustStrategy adjustStrategy = BillAdjustStrategy.NONE;
        int adjustDays = 0;
        // Creates the bill's list if needed, so the bill id is present in adjusts even when no new
        // action is added.
        List<SplitActionInfo> splits = adjusts.computeIfAbsent(billId, k -> new ArrayList<>(3));
        SplitActionInfo split = null;
        boolean isAdd = true;
        // When merging, the last NONE action already in the list is reused, and this supply's
        // quantity is added to it instead of adding a new entry.
        if (!isSplitDependRequire && isMergeNoAdjustSupply) {
            for (SplitActionInfo splitActionInfo : splits) {
                if (splitActionInfo.getStrategy() == BillAdjustStrategy.NONE) {
                    split = splitActionInfo;
                }
            }
        }

        BigDecimal sQty = BigDecimal.ZERO;
        // For a whole-bill split without dependent splitting, the internal source quantity is
        // tried first.
        if (BillSplitStrategy.WHOLE == splitStrategy) {
            if (isSplitDependRequire) {
                if (!splits.isEmpty()) {
                    SplitActionInfo splitActionInfo = splits.get(0);
                    adjustStrategy = splitActionInfo.getStrategy();
                    adjustDays = splitActionInfo.getAdjustDays();
                }
            } else {
                sQty = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.__INTERNALE_SRC_QTY__.getName()),
                        BigDecimal.ZERO);
            }
        }

        // When that quantity is missing, zero or negative, the original quantity is used, or QTY
        // when there is no original quantity.
        if (sQty.compareTo(BigDecimal.ZERO) <= 0) {
            sQty = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.ORIGINQTY.getName()),
                    supply.getBigDecimal(DefaultField.SupplyField.QTY.getName()));
        }

        BigDecimal adjustQty;
        if (split == null) {
            split = new SplitActionInfo();
            adjustQty = sQty;
            split.setAdjustDays(adjustDays);
        } else {
            // A reused action is already in the list, so isAdd is false and its quantity grows,
            // for example 40 plus 60 gives 100.
            isAdd = false;
            adjustQty = split.getAdjustQty().add(sQty);
        }

        return new SplitInfoResult(split, adjustQty, isAdd, adjustStrategy);
    }

    /**
     * 填充 splitActionInfo 对象的元素并进行相关处理
     */
    private static void finalizeSplitActionInfo(SplitActionInfo split, RowData supply,
                                                Map<String, List<SplitActionInfo>> adjusts, String billId,
                                                BigDecimal adjustQty, BillAdjustStrategy adjustStrategy, boolean isAdd) {
        // The ratio divides the action's quantity by the supply's internal source quantity,
        // falling back to the original quantity and then to QTY. For example, 30 over 100 gives
        // 0.3000000000. The divisor must be non-zero, because BigDecimal.divide throws
        // ArithmeticException on zero.
        split.setAdjustQty(adjustQty);
        BigDecimal qty = MPSUtil.convert(supply.getBigDecimal(DefaultField.SupplyField.ORIGINQTY.getName()), supply.getBigDecimal(DefaultField.SupplyField.QTY.getName()));
        BigDecimal srcQty = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.__INTERNALE_SRC_QTY__.getName()), qty);
        if (srcQty.signum() == 0) {
            srcQty = qty;
        }
        // A branch that produced no quantity falls back to the supply's own quantity, which gives
        // a ratio of 1 when there is no internal source quantity.
        if (split.getAdjustQty() == null) {
            split.setAdjustQty(qty);
        }

        split.setAdjustRatio(split.getAdjustQty().divide(srcQty, 10, RoundingMode.HALF_UP));
        split.setStrategy(adjustStrategy);
        // Only new actions get a source bill number, built from the current list size. A reused
        // action keeps its first number, which is then copied onto this supply as well.
        if (isAdd) {
            List<SplitActionInfo> splits = adjusts.computeIfAbsent(billId, k -> new ArrayList<>(3));
            split.setAdjustSourceBillNo(genAdjustSourceBillNo(supply, splits.size()));
            splits.add(split);
        }

        // 供给设置行供给的调整信息
        supply.update(DefaultField.SupplyField.ADJUST_SOURCE_BILLNO.getName(), split.getAdjustSourceBillNo());
    }

    /**
     * 供给的相关信息
     */
    private static class SplitInfoResult {
        /**
         * Carries one branch's outcome back to registDataAdjustInfo: the action, its quantity,
         * whether it must be appended, and the strategy to record.
         */
        final SplitActionInfo split;
        final BigDecimal adjustQty;
        final boolean isAdd;
        final BillAdjustStrategy adjustStrategy;

        SplitInfoResult(SplitActionInfo split, BigDecimal adjustQty, boolean isAdd, BillAdjustStrategy adjustStrategy) {
            this.split = split;
            this.adjustQty = adjustQty;
            this.isAdd = isAdd;
            this.adjustStrategy = adjustStrategy;
        }
    }

    /**
     * 将adjusts的对象存入store并清理Map里的信息
     */
    public static void flushAdjustInfos(IMPSEnvProvider ctx, Map<String, List<SplitActionInfo>> adjusts) {
        // An empty map writes nothing to the store.
        if (adjusts.isEmpty()) {
            return;
        }

        MPSCacheStore store = MPSCacheManager.getDStore(ctx.getMPSContextId());
        // Writes each bill id's action list into the context's cache map, where adjustRequireOnce
        // later reads them by id.
        store.mapMSet(MRP_ADJUST_INFOS, adjusts);

        // Clearing lets the caller reuse the same map for the next group of supplies.
        adjusts.clear();
    }

    public static String genAdjustSourceBillNo(RowData supply, int seq) {
        Long adjustDate = supply.getLong(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.name());
        Long srcDate = supply.getLong(DefaultField.SupplyField.DATE.getName());
        // The adjusted plan date is used when present, and the supply date otherwise.
        Date date = new Date(adjustDate == null ? srcDate : adjustDate);
        String dateStr = MPSUtil.createSimpleDateFormat().format(date);
        String billno = String.valueOf(supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
        Integer billSeq = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYSEQ.getName()), 0);

        // Produces a value of the form billno_entryseq_date_seq, for example "B1_2_<date>_0" for
        // the first action of entry 2. A missing entry seq becomes 0.
        return String.format("%s_%s_%s_%s", billno, billSeq, dateStr, seq);
    }

    public static boolean isSplitNoNeAdjustSupply(IMPSEnvProvider ctx) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        // Reads the plan parameter "issplitdepend", with false as the default. It decides whether
        // dependent requirement rows are split for supplies that are not adjusted.
        return (Boolean) planModel.getPlanDataByParam("issplitdepend", false);
    }

	@Override
	public String getDesc() {
		return null;
	}
}
