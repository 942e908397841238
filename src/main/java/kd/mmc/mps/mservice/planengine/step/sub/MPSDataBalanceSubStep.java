package kd.mmc.mps.mservice.planengine.step.sub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.common.enums.ExceptionInfo;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.IMPSResult;
import kd.mmc.mps.mservice.planengine.consts.Tips;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.LocalParamField;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSupplyStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialAttribute;
import kd.mmc.mps.mservice.planengine.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.ResDataModelCollection;
import kd.mmc.mps.mservice.planengine.manager.MPSWorkCalendarManager;
import kd.mmc.mps.mservice.planengine.model.MetaConsts;
import kd.mmc.mps.mservice.planengine.model.date.OrgBasedCalendarModel;
import kd.mmc.mps.mservice.planengine.model.struct.ByQtyStruct;
import kd.mmc.mps.mservice.planengine.model.struct.InvRealBalanceStruct;
import kd.mmc.mps.mservice.planengine.model.struct.SupplyStruct;
import kd.mmc.mps.mservice.planengine.model.table.AdjustParameter;
import kd.mmc.mps.mservice.planengine.model.table.AdjustSuggestTable;
import kd.mmc.mps.mservice.planengine.model.table.ColumnDatas;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.res.RequirementDataTable;
import kd.mmc.mps.mservice.planengine.model.table.res.SupplymentDataTable;
import kd.mmc.mps.mservice.planengine.step.queue.UniqueQueue;
import kd.mmc.mps.mservice.planengine.step.result.MPSDataBalanceResult;
import kd.mmc.mps.mservice.planengine.step.result.SafeInvStatistics;
import kd.mmc.mps.mservice.planengine.utils.DataBalanceUtil;
import kd.mmc.mps.mservice.planengine.utils.DataMatchUtils;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mmc.mps.mservice.planengine.utils.ReplaceUtil;

/**
 *
 *         主需求批量子计划供需平衡计算
 *
 */
public class MPSDataBalanceSubStep extends AbstractMPSSubStep {

    /**
     * log
     */
    protected static final Log logger = LogFactory.getLog(MPSDataBalanceSubStep.class);

    /**
     * 是否时按照需求优先级匹配
     */
    protected boolean isRequirePriorityBalance = true;

    /**
     * 是否允许空值匹配供给
     */
    protected boolean isNullValueMatch = false;

    protected Set<Integer> innerSrcRequireIdxs = new HashSet<>(2);

    protected Set<Integer> handledInnerSrcRequireIdxs = new HashSet<>(2);

    protected UniqueQueue<Integer> otherOrgRequireIdxs = new UniqueQueue<>();

    /**
     * 该参数用于record.如果存在多个分支逻辑,该参数兼容各种分支之间的顺序
     */
    protected int calcSeq = 1;


    /**
     * 针对供需平衡仓库分支的满足情况处理，即仓库一样时统一处理,避免平衡逻辑影响仓库间的分支逻辑
     */
    protected List<RequireRowData> unFullRequires = new ArrayList<>();

    /**
     * 判定是否处于仓库分支的环境中
     */
    protected boolean isCenterWarehouseCycle = false;

    /**
     * 安全库存
     */
    protected Map<String, SafeInvStatistics> safeInvs = new HashMap<>();
    protected int currentPriotiry = -1;

    /**
     * 按来源需求行记录需从替代数量中扣除的数量
     */
    protected Map<Integer, BigDecimal> byQtyInner2SupplyQty = new HashMap<>(0);

    /**
     * 已扣减过按数量替代数量的需求行索引
     */
    protected Set<Integer> addByQtyRequires = new HashSet<>(2);

    public MPSDataBalanceSubStep(final IMPSEnvProvider ctx) {
        super(ctx);
    }

    /**
     * 是否要加上【需求是否按优先级平衡】这个参数
     * 因为目前子任务可能不需要按优先级去运算,只是简单按照需求和供给去匹配也就具备了供需平衡的功能
     *
     * @param ctx
     * @param isRequirePriorityBalance
     */
    public MPSDataBalanceSubStep(final IMPSEnvProvider ctx, final boolean isRequirePriorityBalance) {
        super(ctx);
        this.isRequirePriorityBalance = isRequirePriorityBalance;
    }

    @Override
    protected IMPSResult executeImpl() {
        //得到按优先级排序后的需求和供给
        final RequirePriorityLevelModel requirePriorityLevelModel = getRequirePriorityLevelCol();
        // 时间优先
        cycleOccupy(requirePriorityLevelModel.getPriorityIter(), requirePriorityLevelModel.getrCol());
        ctx.removeLocalParam(LocalParamField.__DATA_MATCH_FIND_SUPPLYS__.name());
        return new MPSDataBalanceResult(safeInvs);
    }

    /**
     * 获取优先等级后的需求和供给
     *
     * @return
     */
    protected RequirePriorityLevelModel getRequirePriorityLevelCol() {
        // 若指定优先级按指定字段; 若未指定优先级，按需求日期
        final PriorityLevelApplyType plat = ctx.getPriorityLevelApplyType();
        final RequirementDataTable requireTbl = ctx.requireDatas();
        final ColumnDatas rCol;
        final Iterator<Comparable<?>> priorityIter;
        // 动态优先级先，需求默认排序。需求默认排序规则：日期从小到大，数量从小到大，其他字段从小到大。目的是日期一样时，将数量更小的需求进行覆盖，这样能覆盖更多的需求单据。
        if (PriorityLevelApplyType.DYNAMIC == plat) {
            rCol = requireTbl.getCol(DefaultField.RequireField.__PRIORITY_LEVEL__.name());
            priorityIter = rCol.descendingIterator();
        } else {
            // 需求默认排序
            rCol = requireTbl.getCol(DefaultField.RequireField.DATE.getName());
            priorityIter = rCol.ascendingIterator();
        }
        return new RequirePriorityLevelModel(rCol, priorityIter);
    }

    public static class RequirePriorityLevelModel {
        /**
         * 优先级列
         */
        private ColumnDatas rCol;
        /**
         * 优先级列迭代器
         */
        private Iterator<Comparable<?>> priorityIter;

        public RequirePriorityLevelModel(final ColumnDatas rCol, final Iterator<Comparable<?>> priorityIter) {
            this.rCol = rCol;
            this.priorityIter = priorityIter;
        }

        public ColumnDatas getrCol() {
            return rCol;
        }

        public Iterator<Comparable<?>> getPriorityIter() {
            return priorityIter;
        }
    }

    /**
     * 按优先级逐组处理需求的供需平衡
     *
     * @param priorityIter
     * @param rCol
     */
    private void cycleOccupySupper(final Iterator<Comparable<?>> priorityIter, final ColumnDatas rCol) {
        long redisAccTime = 0L;
        final StringBuilder key = new StringBuilder();
        final RequirementDataTable requireTbl = ctx.requireDatas();
        final List<Comparable<?>> requires = new ArrayList<>();
        while (priorityIter.hasNext()) {
            requires.add(priorityIter.next());
        }
        for (final Comparable<?> next : requires) {
            final long start = System.currentTimeMillis();
            ctx.testEnvStatus();
            redisAccTime += System.currentTimeMillis() - start;

            // 相同优先级按日期早晚
            final List<Integer> requireRowIdxs = rCol.get(next);
            sortRequireByDefault(requireTbl, key, requireRowIdxs);
            modifyOccupy(samePeriodOccupy(requireRowIdxs));
        }

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mpsrunner-mrpmdatabalance-cacheacctime timecost: %s(ms)", ctx.getMPSContextId(), redisAccTime));
        }
    }

    protected void cycleOccupy(final Iterator<Comparable<?>> priorityIter, final ColumnDatas rCol) {
        final List<Comparable<?>> requires = new ArrayList<>();
        while (priorityIter.hasNext()) {
            requires.add(priorityIter.next());
        }
        final MPSCalQty4SupplyOrgSubStep mrpCalQty4SupplyOrg = new MPSCalQty4SupplyOrgSubStep(ctx);
        final int size = ctx.requireDatas().size();
        for (int i = 0; i < size; i++) {
            createReplaceSubRequireBySupplyNet(mrpCalQty4SupplyOrg, i);
        }

        // 在未开启供给组织优先时,进行中心仓的判定
        isCenterWarehouseCycle = !((isCenterWareHouseByOrgPriority()));

        requireCycleMatch(requires, rCol);

        innerRequireAfterDo();
    }

    protected void createReplaceSubRequireBySupplyNet(final MPSCalQty4SupplyOrgSubStep mrpCalQty4SupplyOrg, final int i) {
        final RequirementDataTable requireTbl;
        requireTbl = ctx.requireDatas();
        final RequireRowData r1 = requireTbl.fetchRow(i);
        final String exp = String.valueOf(r1.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
        if (isFabricatedpart(r1) && (r1.getValue(DefaultField.RequireField.__INTERNAL_OCCUPY_SUPPLY__.getName()) == null) && (!MPSUtil.hasException(exp))) {
            mrpCalQty4SupplyOrg.createSubRequireBySupplyNet(ctx, requireTbl, r1);
            //内部委外操作后续处理别的供给
            innerSrcRequireIdxs.add(r1.getRowIdx());
        }
    }

    protected boolean isCenterWareHouseByOrgPriority() {
        final PlanModel planModel = ctx.getService(PlanModel.class);
        final String supplyPriorityModule = (String) planModel.getPlanDataByParam("centerwaresppriority", "A");
        return "A".equals(supplyPriorityModule) || StringUtils.isBlank(supplyPriorityModule);
    }

    protected void innerRequireAfterDo() {
        for (final Integer srcIdx : innerSrcRequireIdxs) {
            innerRequireAfterDoByIdx(srcIdx);
        }
        // 保存协同单据
        saveCollaborates();
    }

    protected void innerRequireAfterDoByIdx(final Integer srcIdx) {
        innerRequireAfterDoByIdx(srcIdx, false);
    }

    protected void innerRequireAfterDoByIdx(final Integer srcIdx, final boolean isCheck) {
        if (isCheck && !innerSrcRequireIdxs.remove(srcIdx)) {
            return;
        }
        final DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(srcIdx);
        if (rsMapping != null) {
            final BigDecimal srcQty = MPSUtil.convert(rsMapping.getRequire().getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
            reverseWriteInnerRequireByRsMapping(srcIdx, rsMapping, srcQty, getRsMappingOccupySumSQty(rsMapping));
        } else {
            reverseWriteInnerRequireByRsMapping(srcIdx, null, BigDecimal.ZERO, BigDecimal.ZERO);
        }
    }

    protected void saveCollaborates() {
        final List<DynamicObject> bills = new ArrayList<>(ctx.getColBill2DynamicObj().size());
        for (final DynamicObject cb : ctx.getColBill2DynamicObj().values()) {
            // 如果被覆盖，则可能部分协同单据不存在到这里
            final BigDecimal qty = MPSUtil.convert(cb.getBigDecimal("demandqty"), BigDecimal.ZERO);
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            bills.add(cb);
            if (bills.size() == 5000) {
                // 保存协同单
                SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
                bills.clear();
            }
        }
        if (bills.size() > 0) {
            // 保存协同单
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
            bills.clear();
        }
        ctx.getColBill2DynamicObj().clear();
        ctx.removeLocalParam(LocalParamField.IMMEDIATELY_SAVE_COLLABORATE_BILLS.name());
    }

    private void reverseWriteInnerRequireByRsMapping(final int srcIdx, final DataBalanceTable.RSMapping rsMapping, BigDecimal srcQty, final BigDecimal sumSQty) {
        if (!handledInnerSrcRequireIdxs.add(srcIdx)) {
            return;
        }

        if (rsMapping != null) {
            final BigDecimal qty = srcQty.subtract(sumSQty);
            final String supplyStrategy = String.valueOf(rsMapping.getRequire().getValue(DefaultField.RequireField.SUPPLY_STRATEGY.getName()));
            if (BillSupplyStrategy.INVENTORY.getValue().equals(supplyStrategy)) {
                rsMapping.getRequire().update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);
                rsMapping.getRequire().update(DefaultField.RequireField.__SUPPLY_QTY__.getName(), sumSQty);
                final String exe = String.valueOf(rsMapping.getRequire().getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
                // 数量为0且无异常才删除
                if (sumSQty.compareTo(BigDecimal.ZERO) <= 0 && (!MPSUtil.hasException(exe))) {
                    // 移除映射,后续重写供给
                    ctx.calcBalanceDetails().removeRsMapping(srcIdx, rsMapping);
                }
            } else {
                rsMapping.getRequire().update(DefaultField.RequireField.QTY.getName(), qty);
                rsMapping.getRequire().update(DefaultField.RequireField.__SUPPLY_QTY__.getName(), srcQty);
                final String exe = String.valueOf(rsMapping.getRequire().getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
                // 数量为0且无异常才删除
                if (srcQty.compareTo(BigDecimal.ZERO) <= 0 && (!MPSUtil.hasException(exe))) {
                    // 移除映射,后续重写供给
                    ctx.calcBalanceDetails().removeRsMapping(srcIdx, rsMapping);
                }
            }
            //逆写内部委外单
            reverseWriteInnerRequire(rsMapping.getRequire(), qty);
        } else {
            if (srcQty.compareTo(BigDecimal.ZERO) <= 0) {
                // 数量为0, 则找不到关联的采购单或生产订单，打散时将丢失关联关系
                reverseWriteInnerRequire(ctx.requireDatas().fetchRow(srcIdx), BigDecimal.ZERO);
            } else {
                // 无映射但仍有数量的需求
                final RequireRowData requireRowData = ctx.requireDatas().fetchRow(srcIdx);
                final String exe = String.valueOf(requireRowData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
                if (!MPSUtil.hasException(exe)) {
                    requireRowData.update(DefaultField.RequireField.QTY.getName(), srcQty);
                    orderAddMapping(ctx.calcBalanceDetails(), requireRowData, new ArrayList<>(0), DataBalanceTable.MatchType.LESS);
                } else {
                    requireRowData.update(DefaultField.RequireField.QTY.getName(), srcQty);
                    ctx.calcBalanceDetails().addMapping(requireRowData, new ArrayList<>(0), DataBalanceTable.MatchType.EQUAL);
                    srcQty = BigDecimal.ZERO;
                }
                //逆写内部委外单
                reverseWriteInnerRequire(requireRowData, srcQty);
            }
        }
    }

    protected BigDecimal getRsMappingOccupySumSQty(final DataBalanceTable.RSMapping rsMapping) {
        BigDecimal sumSQty = BigDecimal.ZERO;
        if (rsMapping != null && rsMapping.getSupplys() != null) {
            for (final RowData supply : rsMapping.getSupplys()) {
                final BigDecimal sQty = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                sumSQty = sumSQty.add(sQty);
            }
        }
        return sumSQty;
    }

    private void reverseWriteInnerRequire(final RequireRowData requireRowData, final BigDecimal qty) {
        final Object supplys = requireRowData.getValue(DefaultField.RequireField.__INTERNAL_OCCUPY_SUPPLY__.getName());

        final InternalTransferInfo transferInfo = parseInternalTransferUuid(requireRowData);
        final List<RowData> occupys = new ArrayList<>(transferInfo.strings.length);

        if (transferInfo.strings.length > 0 && supplys instanceof List) {
            final Map<Integer, BigDecimal> idx2SQty = calculateTransferQuantityMap(transferInfo.strings);
            final BigDecimal rQty = calculateNetRequireQty(qty, idx2SQty);

            processTransferItems(requireRowData, supplys, transferInfo.strings, idx2SQty, rQty, occupys);
        }
        if (!occupys.isEmpty()) {
            ctx.calcBalanceDetails().addMapping(requireRowData, occupys, DataBalanceTable.MatchType.EQUAL);
        }
    }

    /**
     * 内部传输信息类
     */
    private static class InternalTransferInfo {
        String[] strings;

        InternalTransferInfo(String[] strings) {
            this.strings = strings;
        }
    }

    /**
     * 解析内部传输UUID
     */
    private InternalTransferInfo parseInternalTransferUuid(RequireRowData requireRowData) {
        final String internalUuid = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName()), "");
        final String[] strings = internalUuid.split("\u0001");
        return new InternalTransferInfo(strings);
    }

    /**
     * 计算传输数量映射
     */
    private Map<Integer, BigDecimal> calculateTransferQuantityMap(String[] strings) {
        final Map<Integer, BigDecimal> idx2SQty = new HashMap<>(strings.length);
        for (final String str : strings) {
            final String[] k1 = str.split("#");
            final int idx = Integer.parseInt(k1[0]);
            if (idx >= 0) {
                final DataBalanceTable.RSMapping nextMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(idx);
                final BigDecimal sumQty = getRsMappingOccupySumSQty(nextMapping);
                idx2SQty.put(idx, sumQty);
            }
        }
        return idx2SQty;
    }

    /**
     * 计算净需求数量
     */
    private BigDecimal calculateNetRequireQty(BigDecimal qty, Map<Integer, BigDecimal> idx2SQty) {
        BigDecimal rQty = qty;
        for (final BigDecimal sumQty : idx2SQty.values()) {
            rQty = rQty.subtract(sumQty);
        }
        return rQty;
    }

    /**
     * 处理传输项目
     */
    private void processTransferItems(RequireRowData requireRowData, Object supplys,
                                      String[] strings, Map<Integer, BigDecimal> idx2SQty,
                                      BigDecimal rQty, List<RowData> occupys) {

        for (int i = 0; i < strings.length; i++) {
            final String str = strings[i];
            final String[] k1 = str.split("#");
            final int idx = Integer.parseInt(k1[0]);
            final BigDecimal ratio = new BigDecimal(k1[1]);

            // 计算新的供给数量
            BigDecimal newSQty = MPSUtil.multiply(rQty, ratio);
            newSQty = newSQty.add(idx2SQty.getOrDefault(idx, BigDecimal.ZERO));
            newSQty = MPSUtil.calcYield(null, requireRowData.getValue(DefaultField.RequireField.BASEUNIT.getName()), newSQty, ctx, true);

            // 检查异常状态
            final String exe = String.valueOf(requireRowData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
            if (MPSUtil.hasException(exe)) {
                newSQty = BigDecimal.ZERO;
            }

            // 更新供给数据
            updateTransferSupply(supplys, i, newSQty, occupys);

            // 处理嵌套映射
            if (idx >= 0) {
                reverseWriteInnerRequireByRsMapping(idx, ctx.calcBalanceDetails().getMappingByRequireRowIdx(idx),
                        newSQty, idx2SQty.getOrDefault(idx, BigDecimal.ZERO));
            }
        }
    }

    /**
     * 更新传输供给数据
     */
    private void updateTransferSupply(Object supplys, int index, BigDecimal newSQty, List<RowData> occupys) {
        if (((List<?>) supplys).size() > index) {
            final Object supply = ((List<?>) supplys).get(index);
            if (supply instanceof RowData) {
                ((RowData) supply).update(DefaultField.SupplyField.QTY.getName(), newSQty);
                if (newSQty.compareTo(BigDecimal.ZERO) > 0) {
                    occupys.add((RowData) supply);
                }
                final DynamicObject cb = ctx.getColBill2DynamicObj().get(MPSUtil.convert(((RowData) supply).getValue(DefaultField.SupplyField.BILLNUMBER.getName()), ""));
                if (cb != null) {
                    cb.set("demandqty", newSQty);
                    cb.set("residualtransferqty", newSQty);
                }
            }
        }
    }

    /**
     * 需求供给满足计算
     *
     * @param requires
     * @param rCol
     */
    protected void requireCycleMatch(final List<Comparable<?>> requires, final ColumnDatas rCol) {
        final RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        // 判断需求取数模式
        final boolean isByFlex = requireDataModel.isByFlex();
        if (isByFlex) {
            isByFlexCycleMatch(requires, rCol);
        } else {
            isNullValueMatch = true;
            isRequirePriorityBalance = true;
            cycle(0, requires, rCol);
        }
    }

    /**
     * 按规格型号取数时的供需匹配
     *
     * @param requires
     * @param rCol
     */
    protected void isByFlexCycleMatch(final List<Comparable<?>> requires, final ColumnDatas rCol) {
        int[] prioritys = ctx.getSupplyPrioritys();
        final boolean isRollOver = (boolean) ctx.getCfgValue(EnvCfgItem.SUPPLY_ROLL_OVER_ENABLED);
        // 存放所有需求订单，对应的供给订单,在算法结束时进行校验，防止非轮询模式下出现规格型号不相同的供给覆盖了原来相同的需求
        // 算法前记录
        final Map<Integer, Set<Integer>> reqIndexSupply = recordBeforeByFlexCycleMatch(requires, rCol);
        if (!isRollOver) {
            isNullValueMatch = true;
            isRequirePriorityBalance = true;
            cycle(0, requires, rCol);
            // 尝试替代品匹配，试探父需求能否补到一级替代品的供给
            try {
                ctx.putLocalParam(LocalParamField.__MRP_PRODUCT_SUBSTITUTE__.name(), true);
                cycle(0, requires, rCol);
            } finally {
                ctx.putLocalParam(LocalParamField.__MRP_PRODUCT_SUBSTITUTE__.name(), false);
            }
        } else {
            isNullValueMatch = true;
            isRequirePriorityBalance = false;
            prioritys = getPrioritys(prioritys);
            for (final int priority : prioritys) {
                cycle(priority, requires, rCol);
                // 尝试替代品匹配，试探父需求能否补到一级替代品的供给
                try {
                    ctx.putLocalParam(LocalParamField.__MRP_PRODUCT_SUBSTITUTE__.name(), true);
                    cycle(priority, requires, rCol);
                } finally {
                    ctx.putLocalParam(LocalParamField.__MRP_PRODUCT_SUBSTITUTE__.name(), false);
                }
            }
        }
        // 算法后校验，如果有规格型号不同校验则将对应供给异常牵涉异常设置为51
        recordByFlexCycleMatch(requires, rCol, reqIndexSupply);
    }

    /**
     * 根据规格型号取数前:记录所有需求订单:对应的匹配供给订单
     *
     * @param requires
     * @param rCol
     */
    private Map<Integer, Set<Integer>> recordBeforeByFlexCycleMatch(final List<Comparable<?>> requires, final ColumnDatas rCol) {
        final Map<Integer, Set<Integer>> reqIndexSupply = new HashMap<>(16);
        if (null != rCol) {
            for (final Comparable<?> next : requires) {
                final List<Integer> requireRowIdxs = rCol.get(next);
                for (final Integer requireRowIdx : requireRowIdxs) {
                    final DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireRowIdx);
                    if (rsMapping == null || rsMapping.getSupplys() == null) {
                        continue;
                    }
                    final Set<Integer> supplyIndexs = reqIndexSupply.computeIfAbsent(requireRowIdx, k -> new HashSet<>(16));
                    for (final RowData supply : rsMapping.getSupplys()) {
                        supplyIndexs.add(supply.getRowIdx());
                    }
                }
            }
        } else {
            for (final Comparable<?> next : requires) {
                final Integer requireRowIdx = (Integer) next;
                final DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireRowIdx);
                if (rsMapping == null || rsMapping.getSupplys() == null) {
                    continue;
                }
                final Set<Integer> supplyIndexs = reqIndexSupply.computeIfAbsent(requireRowIdx, k -> new HashSet<>(16));
                for (final RowData supply : rsMapping.getSupplys()) {
                    supplyIndexs.add(supply.getRowIdx());
                }
            }
        }

        return reqIndexSupply;
    }

    /**
     * 根据规格型号算法后校验，如果有规格型号不同校验则将对应供给异常牵涉异常设置为51
     *
     * @param requires
     * @param rCol
     * @param reqIndexSupply
     */
    private void recordByFlexCycleMatch(final List<Comparable<?>> requires, final ColumnDatas rCol, final Map<Integer, Set<Integer>> reqIndexSupply) {
        if (rCol != null) {
            for (final Comparable<?> next : requires) {
                final List<Integer> requireRowIdxs = rCol.get(next);
                for (final Integer requireRowIdx : requireRowIdxs) {
                    recordByFlexCycleMatchRequireRowIdx(requireRowIdx, reqIndexSupply);
                }
            }
        } else {
            for (final Comparable<?> next : requires) {
                final Integer requireRowIdx = (Integer) next;
                recordByFlexCycleMatchRequireRowIdx(requireRowIdx, reqIndexSupply);
            }
        }
    }

    /**
     * 根据规格型号算法后校验，如果有规格型号不同校验则将对应供给异常牵涉异常设置为51
     *
     * @param requireRowIdx
     * @param reqIndexSupply
     */
    private void recordByFlexCycleMatchRequireRowIdx(final Integer requireRowIdx, final Map<Integer, Set<Integer>> reqIndexSupply) {
        final DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireRowIdx);
        if (rsMapping == null) {
            return;
        }
        final Set<Integer> supplyIn = reqIndexSupply.get(requireRowIdx);
        final List<RowData> supplys = rsMapping.getSupplys();
        final RequireRowData require = rsMapping.getRequire();
        final String flexmetricid = MPSUtil.convert(require.getValue(DefaultField.RequireField.FLEXMETRICID.getName()), "0");
        for (final RowData supply : supplys) {
            if (supplyIn != null && supplyIn.contains(supply.getRowIdx())) {
                continue;
            }
            final String supFlexmetricidStr = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.FLEXMETRICID.getName()), "0");
            // 记录了对应需求的规格型号ID和供给的规格型号ID值为0时，不校验规格型号,且不进行校验
            if (!"0".equals(flexmetricid) && !"0".equals(supFlexmetricidStr) && !flexmetricid.equals(supFlexmetricidStr)) {
                supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), ExceptionInfo.CODE_51.getCode());
                supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), ExceptionInfo.CODE_51.getName());
            }
        }
    }

    /**
     * 替代规则的优先级处理。如果没有0级的，补上一个0级的
     *
     * @param prioritys
     * @return
     */
    protected int[] getPrioritys(final int[] prioritys) {
        boolean hasZero = false;
        for (final int p : prioritys) {
            if (p == 0) {
                hasZero = true;
                break;
            }
        }
        return hasZero ? prioritys : Arrays.copyOf(prioritys, prioritys.length + 1);
    }

    private void cycle(final int priority, final List<Comparable<?>> requires, final ColumnDatas rCol) {
        currentPriotiry = priority;
        if (rCol != null) {
            cycleOccupySupper(requires.iterator(), rCol);
        } else {
            final List<Integer> newRequires = new ArrayList<>(16);
            for (final Comparable<?> next : requires) {
                newRequires.add((Integer) next);
            }
            modifyOccupy(samePeriodOccupy(newRequires));
        }

        // 中心仓限制的匹配
        centerWarehouseMatch();
    }

    /**
     * 中心仓内循环供给限制
     */
    protected void centerWarehouseMatch() {
        ctx.putLocalParam(LocalParamField.__IS_CENTER_WAREHOUSE_MATCH__.name(), "1");
        isCenterWarehouseCycle = true;
        final Set<Integer> rSet = new HashSet<>(unFullRequires.size());
        unFullRequires.removeIf(requireRowData -> !rSet.add(requireRowData.getRowIdx()));
        modifyOccupy(new ArrayList<>(unFullRequires));
        unFullRequires.clear();
        isCenterWarehouseCycle = false;
        ctx.putLocalParam(LocalParamField.__IS_CENTER_WAREHOUSE_MATCH__.name(), "0");
    }

    protected void sortRequireByDefault(final RequirementDataTable requireTbl, final StringBuilder key, final List<Integer> requireRowIdxs) {
        final List<Integer> sortRequireRowIdxs = filterRequireRowIdxs(requireTbl, requireRowIdxs);
        requireRowIdxs.clear();
        sortRequireRowIdxs.sort(new RequireDefaultComparator(requireTbl));
        requireRowIdxs.addAll(sortRequireRowIdxs);
    }

    /**
     * 过滤需求订单
     *
     * @param requireTbl 需求数据表
     * @param requireRowIdxs 需求订单行索引列表
     * @return 过滤后的需求订单行索引列表
     */
    private List<Integer> filterRequireRowIdxs(final RequirementDataTable requireTbl, final List<Integer> requireRowIdxs) {
        final List<Integer> sortRequireRowIdxs = new ArrayList<>(requireRowIdxs.size());

        for (final Integer rowIdx : requireRowIdxs) {
            // 判断是否为内部委外子需求
            final boolean isInternalSubRequire = MPSUtil.convert(
                    requireTbl.getValue(DefaultField.RequireField.__IS_SUB_INTERNAL_.getName(), rowIdx.intValue()),
                    Boolean.FALSE);

            if (requireTbl.isLock(rowIdx) || isInternalSubRequire) {
                continue;
            }

            if (isFilterRequire(requireTbl, rowIdx)) {
                continue;
            }

            sortRequireRowIdxs.add(rowIdx);

            final RequireRowData require = requireTbl.fetchRow(rowIdx.intValue());
            // 算子存在：且适用/替代处于替换关系;处理内部供给
            if (isByQtySubAndInDepend(require)) {
                final BigDecimal qty = MPSUtil.convert(requireTbl.getValue(DefaultField.RequireField.QTY.getName(), rowIdx.intValue()), BigDecimal.ZERO);
                // 内侧需求
                putRQtyByQtySubstitute(require, qty);
            }
        }

        return sortRequireRowIdxs;
    }

    /**
     * 需求订单默认排序规则
     *
     */
    private static class RequireDefaultComparator implements Comparator<Integer> {
        private final RequirementDataTable requireTbl;

        RequireDefaultComparator(final RequirementDataTable requireTbl) {
            this.requireTbl = requireTbl;
        }

        @Override
        public int compare(final Integer rowIdx1, final Integer rowIdx2) {
            int result;

            // 1. 按日期升序
            result = compareByDate(rowIdx1, rowIdx2);
            if (result != 0) {
                return result;
            }

            // 2. 按数量升序
            result = compareByQty(rowIdx1, rowIdx2);
            if (result != 0) {
                return result;
            }

            // 3. 按需求单据id升序
            result = compareByBillId(rowIdx1, rowIdx2);
            if (result != 0) {
                return result;
            }

            // 4. 按需求单据分录id升序
            result = compareByEntryId(rowIdx1, rowIdx2);
            if (result != 0) {
                return result;
            }

            // 5. 按物料升序
            result = compareByMaterialId(rowIdx1, rowIdx2);
            if (result != 0) {
                return result;
            }

            // 6. 按上级物料升序
            result = compareByParentMaterialId(rowIdx1, rowIdx2);
            if (result != 0) {
                return result;
            }

            // 7. 需求行Id升序
            return rowIdx1.compareTo(rowIdx2);
        }

        private int compareByDate(final Integer rowIdx1, final Integer rowIdx2) {
            final Long date1 = MPSUtil.convert(
                    requireTbl.getValue(DefaultField.RequireField.DATE.getName(), rowIdx1.intValue()),
                    System.currentTimeMillis());

            final Long date2 = MPSUtil.convert(
                    requireTbl.getValue(DefaultField.RequireField.DATE.getName(), rowIdx2.intValue()),
                    System.currentTimeMillis());

            return date1.compareTo(date2);
        }

        private int compareByQty(final Integer rowIdx1, final Integer rowIdx2) {
            final BigDecimal qty1 = MPSUtil.convert(
                    requireTbl.getValue(DefaultField.RequireField.QTY.getName(), rowIdx1.intValue()),
                    BigDecimal.ZERO);

            final BigDecimal qty2 = MPSUtil.convert(
                    requireTbl.getValue(DefaultField.RequireField.QTY.getName(), rowIdx2.intValue()),
                    BigDecimal.ZERO);

            return qty1.compareTo(qty2);
        }

        private int compareByBillId(final Integer rowIdx1, final Integer rowIdx2) {
            final String billId1 = String.valueOf(
                    requireTbl.getValue(DefaultField.RequireField.BILLID.getName(), rowIdx1.intValue()));

            final String billId2 = String.valueOf(
                    requireTbl.getValue(DefaultField.RequireField.BILLID.getName(), rowIdx2.intValue()));

            return billId1.compareTo(billId2);
        }

        private int compareByEntryId(final Integer rowIdx1, final Integer rowIdx2) {
            final String entryId1 = String.valueOf(
                    requireTbl.getValue(DefaultField.RequireField.BILLENTRYID.getName(), rowIdx1.intValue()));

            final String entryId2 = String.valueOf(
                    requireTbl.getValue(DefaultField.RequireField.BILLENTRYID.getName(), rowIdx2.intValue()));

            return entryId1.compareTo(entryId2);
        }

        private int compareByMaterialId(final Integer rowIdx1, final Integer rowIdx2) {
            final Long mId1 = MPSUtil.convert(
                    requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), rowIdx1.intValue()),
                    0L);

            final Long mId2 = MPSUtil.convert(
                    requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), rowIdx2.intValue()),
                    0L);

            return mId1.compareTo(mId2);
        }

        private int compareByParentMaterialId(final Integer rowIdx1, final Integer rowIdx2) {
            final Long parentMId1 = MPSUtil.convert(
                    requireTbl.getValue(DefaultField.RequireField.__REAL_PARENT_MATERIAL__.getName(), rowIdx1.intValue()),
                    0L);

            final Long parentMId2 = MPSUtil.convert(
                    requireTbl.getValue(DefaultField.RequireField.__REAL_PARENT_MATERIAL__.getName(), rowIdx2.intValue()),
                    0L);

            return parentMId1.compareTo(parentMId2);
        }
    }

    protected boolean isFilterRequire(final RequirementDataTable requireTbl, final Integer rowIdx) {
        return false;
    }

    /***
     * 过滤出需要参与供需平衡的需求
     *
     * @param requireRowIdxs
     * @return
     */
    protected List<RequireRowData> samePeriodOccupy(final List<Integer> requireRowIdxs) {
        final RequirementDataTable requireTbl = ctx.requireDatas();
        final List<RequireRowData> requireRows = requireTbl.fetchRow(requireRowIdxs);
        final Iterator<RequireRowData> iter = requireRows.iterator();
        while (iter.hasNext()) {
            final RequireRowData require = iter.next();
            // 处理安全库存需求
            final boolean bool = safeInvResolve(require, ctx.supplyDatas());
            if (!bool) {
                iter.remove();
                continue;
            }
            final BigDecimal qty = MPSUtil.convert(require.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
            final Object isMergeReq = require.getValue(DefaultField.RequireField.__IS_MERGE_.getName());
            // 是合并需求的，也算继续参加供需平衡
            if (isMergeReq == Boolean.TRUE) {
                continue;
            }
            // 非合并需求行，则进行数量检查
            final String num = String.valueOf(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                // 含异常100的保留,参与平衡
                if (num.contains("100")) {
                    continue;
                }
                // 组合品替代子需求保留,参与平衡
                final Integer idx = require.getInteger(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName());
                if (idx != null) {
                    continue;
                }
                iter.remove();
            } else {
                // 存在异常的需求直接记录映射并移除
                final String exp = require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) == null ? ""
                        : String.valueOf(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
                if (!kd.bos.util.StringUtils.isEmpty(exp) && MPSUtil.hasException(exp)) {
                    ctx.calcBalanceDetails().addMapping(require, new ArrayList<>(), DataBalanceTable.MatchType.EQUAL);
                    iter.remove();
                    continue;
                }
            }
        }
        return requireRows;
    }

    private boolean safeInvResolve(final RequireRowData requireData, final SupplymentDataTable supplyTbl) {
        final boolean ret = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.ISSTOCK.getName()), Boolean.FALSE);
        if (!ret) {
            return true;
        }
        logger.warn(String.format("mpsrunner-safeInvs-collect row: %s", requireData));
        if (requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) != null) {
            return ctx.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
        }
        Object obj = requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName());
        if (obj == null) {
            obj = requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        }
        final String type = String.valueOf(requireData.getValue(DefaultField.RequireField.SAFEINVTYPE.getName()));
        // A类型不处理
        if ("A".equals(type)) {
            return true;
        }
        final String key = String.valueOf(obj);
        final SafeInvStatistics safe = new SafeInvStatistics();
        safe.setRequireData(requireData);
        safe.setStart(new Date(((Long) requireData.getValue(DefaultField.RequireField.DATE.getName()))));
        final Object end = requireData.getValue(DefaultField.RequireField.INVALIDDATE.getName());
        if (end == null) {
            safe.setEnd(ctx.getPlanDate());
        } else {
            safe.setEnd(new Date(((Long) end)));
        }
        safeInvs.put(key, safe);
        return false;
    }

    /**
     * 逐条处理需求的供需平衡
     *
     * @param requireRows
     */
    protected final void modifyOccupy(final List<RequireRowData> requireRows) {
        final DataBalanceTable detailTbl = ctx.calcBalanceDetails();
        final Iterator<RequireRowData> iter = requireRows.iterator();
        while (iter.hasNext()) {
            ctx.testEnvStatus();
            final RequireRowData requireData = iter.next();
            final Object isMergeReq = requireData.getValue(DefaultField.RequireField.__IS_MERGE_.getName());
            final String excNum = String.valueOf(requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
            // 需求数量
            final BigDecimal qty = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
            // 是合并需求的不参与供需平衡
            if (isMergeReq == Boolean.TRUE || qty.compareTo(BigDecimal.ZERO) <= 0 && excNum.contains("100")) {
                detailTbl.addMapping(requireData, new ArrayList<>(0), DataBalanceTable.MatchType.EQUAL);
                iter.remove();
            } else {
                Object strategy = requireData.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName());
                if (strategy == null) {
                    strategy = requireData.getValue(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName());
                }
                if (strategy == null) {
                    appendException(requireData, ExceptionInfo.CODE_95.getCode(), ExceptionInfo.CODE_95.getName());
                }
                // 存在异常的需求直接记录映射
                final String exp = requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) == null ? ""
                        : String.valueOf(requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
                if (!kd.bos.util.StringUtils.isEmpty(exp) && MPSUtil.hasException(exp)) {
                    detailTbl.addMapping(requireData, new ArrayList<>(0), DataBalanceTable.MatchType.EQUAL);
                    iter.remove();
                } else {
                    // 单条处理
                    modifyOccupyRecord(requireData, detailTbl);
                }
            }
        }
    }

    /**
     * 处理供需平衡记录
     *
     * @param requireData
     * @param detailTbl
     */
    protected void modifyOccupyRecord(final RequireRowData requireData, final DataBalanceTable detailTbl) {
        final List<RowData> occupyData = new ArrayList<>();
        final String[] exps = new String[2];
        // 判断异常信息
        if (isExceptionRequire(requireData, exps)) {
            appendException(requireData, exps[0], exps[1]);
            detailTbl.addMapping(requireData, occupyData, DataBalanceTable.MatchType.EQUAL);
            return;
        }
        // 单条处理
        final DataBalanceTable.MatchType matchType = singleModifyOccupy(isCenterWarehouseCycle, requireData, ctx, occupyData);
        final String requireProductOrgUnitID = String.valueOf(requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        if (matchType != null) {
            // 记录最终的供需平衡计算计算轮次
            if (requireData.getValue(DefaultField.RequireField.__BALANCE_CALC_SEQ__.getName()) == null) {
                requireData.update(DefaultField.RequireField.__BALANCE_CALC_SEQ__.getName(), Integer.valueOf(calcSeq++));
            }
            if (isCenterTrans(ctx, requireProductOrgUnitID)) {
                if (isConsiderCenterWarehouseRequire(matchType, requireData)) {
                    if (!isCenterWarehouseCycle) {
                        final RequireRowData split = splitOccupySupplyRequire(detailTbl, requireData, occupyData, false);
                        if (split != null) {
                            addMapping(detailTbl, split, occupyData, matchType);
                        }
                        unFullRequires.add(requireData);
                    } else {
                        addMapping(detailTbl, requireData, occupyData, matchType);
                    }
                } else {
                    addMapping(detailTbl, requireData, occupyData, matchType);
                }
            } else {
                addMapping(detailTbl, requireData, occupyData, matchType);
            }
            innerRequireOccupy(requireData);
        }
    }

    /**
     * 是否考虑仓库间循环分支
     *
     * @param matchType
     * @param requireData
     * @return
     */
    protected boolean isConsiderCenterWarehouseRequire(final DataBalanceTable.MatchType matchType, final RequireRowData requireData) {
        return matchType == DataBalanceTable.MatchType.LESS;
    }

    protected boolean isExceptionRequire(final RequireRowData requireData, final String[] exps) {
        return false;
    }

    /**
     * 供需平衡计算
     *
     * @param isCenterWarehouseCycle 是否处于仓库循环逻辑中
     * @param requireData            需求约束数据
     * @param ctx                    mps 环境状态
     * @param occupyData             映射供需数据
     * @return 供需平衡状态
     */
    public DataBalanceTable.MatchType singleModifyOccupy(final boolean isCenterWarehouseCycle,
                                                         final RequireRowData requireData, final IMPSEnvProvider ctx, final List<RowData> occupyData) {
        final SupplyMatchContext matchCtx = new SupplyMatchContext(isCenterWarehouseCycle, requireData, ctx, occupyData);

        // 1. 初始化基础参数
        if (!initializeOccupyParameters(matchCtx)) {
            return null;
        }

        // 2. 检查需求有效性
        final DataBalanceTable.MatchType earlyResult = checkRequireValid(matchCtx);
        if (earlyResult != null) {
            return earlyResult;
        }

        // 3. 查找和排序供给
        final List<Integer> supplys = findAndSortSupplys(matchCtx);
        if (supplys.isEmpty() && !matchCtx.isReplaceRequire) {
            occupyData.addAll(matchCtx.supplyTbl.fetchRow(requireData.getOccupys(), true));
            return DataBalanceTable.MatchType.LESS;
        }

        // 4. 处理供给匹配
        final SupplyMatchResult matchResult = matchSupplyWithRequire(matchCtx, supplys);

        // 5. 计算并返回结果
        return calculateBalanceResult(matchCtx, matchResult);
    }

    protected boolean isSkipRequire(final IMPSEnvProvider ctx, final RequireRowData requireData, final List<Integer> supplys) {
        return false;
    }

    protected void beforeSingleModifyOccupy(final RequireRowData requireData, final IMPSEnvProvider ctx) {
        final BigDecimal surplus = getInnerSurplusQty(requireData);
        if (surplus != null) {
            // 按内部剩余数量修改需求数量
            requireData.update(DefaultField.RequireField.QTY.getName(), surplus);
            if (requireData.getNewQrequireQty() != null) {
                requireData.setNewQrequireQty(surplus);
            }
        }
    }

    protected boolean isMatchSupply(final IMPSEnvProvider ctx, final RequireRowData requireData, final RowData supply) {
        return true;
    }

    protected List<Integer> sortSupplyByRequire(final IMPSEnvProvider ctx, final List<Integer> supplys, final RequireRowData requireData) {
        return supplys;
    }

    protected List<Integer> findSupplys(final boolean isCenterWarehouseCycle, final RowData requireData, final IMPSEnvProvider ctx) {
        final RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        final boolean havNullValueMatch = requireDataModel.r2sHavSNullValueMatch();
        return DataMatchUtils.findSupplysUtil(isCenterWarehouseCycle, requireData, ctx, havNullValueMatch && isNullValueMatch);
    }

    /**
     * 是否在途调拨本组织
     *
     * @param requireOrgId 供应组织
     * @return
     */
    private boolean isCenterTrans(final IMPSEnvProvider ctx, final String requireOrgId) {
        final PlanModel planModel = ctx.getService(PlanModel.class);
        return planModel.isOnWayTransfer(requireOrgId);
    }

    /**
     * 添加平衡信息
     *
     * @param detailTbl
     * @param requireData
     * @param occupyData
     */
    protected void addMapping(final DataBalanceTable detailTbl, final RequireRowData requireData, final List<RowData> occupyData, final DataBalanceTable.MatchType matchType) {
        // 内部毛需求走协同映射
        if (isFabricatedpart(requireData) && MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName()), Boolean.FALSE)) {
            collaborateAddMapping(detailTbl, requireData, occupyData, matchType);
        } else {
            orderAddMapping(detailTbl, requireData, occupyData, matchType);
        }
    }

    protected BigDecimal getInnerSurplusQty(final RequireRowData requireData) {
        return updateInnerSurplusQty(requireData, false, BigDecimal.ZERO);
    }

    protected BigDecimal updateInnerSurplusQty(final RequireRowData requireData, final boolean isUpdate, final BigDecimal subQty) {
        // 收集给定数值
        final boolean isInternalSubRequire = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__IS_SUB_INTERNAL_.getName()), Boolean.FALSE);
        BigDecimal surplus = requireData.getBigDecimal(DefaultField.RequireField.__INTERNAL_SURPLUS_QTY__.getName());
        // 标记过 __INTERNAL_SURPLUS_QTY__,以及当前为再次被平衡(表示上一轮次没有被完整满足,可能能匹配到新的完整供给)
        if (!isInternalSubRequire && surplus == null) {
            return null;
        }
        Integer srcIdx = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__IS_SRC_INTERNAL_.getName()), -1);
        if (srcIdx < 0) {
            srcIdx = requireData.getRowIdx();
        }
        surplus = MPSUtil.convert(ctx.requireDatas().getValue(DefaultField.RequireField.__INTERNAL_SURPLUS_QTY__.getName(), srcIdx.intValue()), BigDecimal.ZERO);

        if (isUpdate && surplus.compareTo(BigDecimal.ZERO) > 0) {
            surplus = surplus.subtract(subQty);
            ctx.requireDatas().updateValue(DefaultField.RequireField.__INTERNAL_SURPLUS_QTY__.getName(), srcIdx, surplus);
        }
        return surplus;
    }

    /**
     * 内部委外单平衡需求处理
     *
     * @param requireData
     */
    protected void innerRequireOccupy(final RequireRowData requireData) {
        final List<Integer> idxs = getGrossOrgRequire(requireData);
        //查一下供给策略为:指定库存
        final String supplyStrategy = String.valueOf(requireData.getValue(DefaultField.RequireField.SUPPLY_STRATEGY.getName()));
        if (!idxs.isEmpty()) {
            if (ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireData.getRowIdx()) == null) {
                ctx.calcBalanceDetails().addMapping(requireData, new ArrayList<>(0), DataBalanceTable.MatchType.LESS);
            }
            final boolean isCenterWarehouseMatch = MPSUtil.convert(ctx.getLocalParams(LocalParamField.__IS_CENTER_WAREHOUSE_MATCH__.name()), Boolean.FALSE);
            if (!BillSupplyStrategy.INVENTORY.getValue().equals(supplyStrategy) && !isCenterWarehouseMatch) {
                final boolean isWholeReplace = MPSUtil.convert(ctx.getLocalParams(LocalParamField.__IS_WHOLE_REPLACE_CALC__.name()), Boolean.FALSE);
                //被处理的供需平衡的需求是替代需求,且为生产性需求,不是整体替代,不是供需平衡最后一次,不是替代中的参考件常规计算,异步内部供给需求的需求
                final boolean isReplaceRequire = (requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName()) != null || requireData.getString(DefaultField.RequireField.__BENCHMARK_REQUIRE_KEY__.getName()) != null);
                final boolean lastReplace = MPSUtil.convert(ctx.getLocalParams(LocalParamField.__IS_REPLACE_LAST_MATCH__.name()), Boolean.FALSE);
                final boolean isBenchMarkNormalMatch = MPSUtil.convert(ctx.getLocalParams(LocalParamField.__IS_BENCH_MARK_NORMAL_MATCH__.name()), Boolean.FALSE);
                if (!(isReplaceRequire) || isWholeReplace || lastReplace || (isBenchMarkNormalMatch)) {
                    // 内部委外对应供给满足，要把主供给需求立即做供需平衡。因为内部委外的供给计算特殊，不按优先级匹配，所以提前做供需平衡
                    modifyOccupy(samePeriodOccupy(idxs));
                } else {
                    //替代中计算替代用量的非替代逻辑计算
                    otherOrgRequireIdxs.offerAll(idxs);
                }
            }
        }
    }

    /**
     * 获取内部委外归集订单
     *
     * @param requireData
     * @return
     */
    protected List<Integer> getGrossOrgRequire(final RequireRowData requireData) {
        final String internalUuid = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName()), "");
        final List<Integer> idxs = new ArrayList<>(2);
        if (kd.bos.util.StringUtils.isNotEmpty(internalUuid)) {
            final String[] strings = internalUuid.split("\u0001");
            if (strings.length > 0) {
                for (final String str : strings) {
                    if (str.contains("#")) {
                        final String[] k1 = str.split("#");
                        final int idx = Integer.parseInt(k1[0]);
                        if (idx >= 0) {
                            idxs.add(idx);
                        }
                    }
                }
            }
        }
        return idxs;
    }

    /**
     * 嵌套递归获取所有内部委外归集订单
     *
     * @param requireData
     * @return
     */
    protected List<Integer> getAllGrossOrgRequire(final RequireRowData requireData) {
        final List<Integer> idxs = getGrossOrgRequire(requireData);
        final List<Integer> allIdxs = new ArrayList<>(idxs.size());
        while (!idxs.isEmpty()) {
            final List<Integer> srcIdxs = new ArrayList<>(idxs);
            idxs.clear();
            for (final Integer n : srcIdxs) {
                final RequireRowData rSub = ctx.requireDatas().fetchRow(n);
                idxs.addAll(getGrossOrgRequire(rSub));
                allIdxs.add(n);
            }
        }
        return allIdxs;
    }

    /**
     * 协同需求映射
     *
     * @param requireData
     * @param occupyData
     */
    private void collaborateAddMapping(final DataBalanceTable detailTbl, final RequireRowData requireData, final List<RowData> occupyData, final DataBalanceTable.MatchType matchType) {
        // 完全满足直接处理
        if (DataBalanceTable.MatchType.EQUAL == matchType) {
            detailTbl.addMapping(requireData, occupyData, DataBalanceTable.MatchType.EQUAL);
            return;
        }
        final BigDecimal rQty = MPSUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.QTY.getName()));
        if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
            // 还需求数量份额小于等于0时，原需求被处理过了
            return;
        }
        if (!occupyData.isEmpty()) {
            splitOccupySupplyRequire(detailTbl, requireData, occupyData, true);
        } else if (detailTbl.getMappingByRequireRowIdx(requireData.getRowIdx()) == null) {
            // 生成一个key属于原需求本身的RS
            detailTbl.addMapping(requireData, occupyData, DataBalanceTable.MatchType.LESS);
        }
    }

    /**
     * 供需映射
     *
     * @param occupyData
     */
    protected void orderAddMapping(final DataBalanceTable detailTbl, final RequireRowData requireData, final List<RowData> occupyData, final DataBalanceTable.MatchType matchType) {
        detailTbl.addMapping(requireData, occupyData, matchType);
    }

    /**
     * 拆分需求
     *
     * @param occupyData
     */
    protected RequireRowData splitOccupySupplyRequire(final DataBalanceTable detailTbl, final RequireRowData requireData, final List<RowData> occupyData, final boolean isAddMapping) {
        if (occupyData == null || occupyData.isEmpty()) {
            return null;
        }
        // 部分满配占用中的供给,拆分需求保持占用供给
        final BigDecimal rQty = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
        BigDecimal sum = BigDecimal.ZERO;
        for (final RowData s : occupyData) {
            sum = sum.add(MPSUtil.convert(s.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO));
        }
        // 部分满足计算入可供量、预占,需要重新计算供需平衡
        final RequireRowData split = split(requireData, sum);
        if (detailTbl.getMappingByRequireRowIdx(split.getRowIdx()) == null) {
            // 如果已经进行过满配则未参与过供需平衡则该行数量还是原数量，未参与过供需平衡的原需求的数量是被修改过的。
            split.update(DefaultField.RequireField.QTY.getName(), rQty);
        }
        if (isAddMapping) {
            detailTbl.addMapping(split, occupyData, DataBalanceTable.MatchType.LESS);
        }
        requireData.setBalanced(false);
        requireData.update(DefaultField.RequireField.QTY.getName(), rQty.subtract(sum));
        // 清空并重新设置新的复制对象
        requireData.getOccupys().clear();
        return split;
    }

    /**
     * 判断是否件
     *
     * @param row
     * @return
     */
    protected boolean isFabricatedpart(final RequireRowData row) {
        final int value = MPSUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        return MaterialAttribute.STORAGEPART.getValue() == value &&
                !MPSUtil.convert(row.getValue(DefaultField.RequireField.IS_VIRTUAL_REQUIRE.getName()), Boolean.FALSE);
    }

    /**
     * 拆分需求
     *
     * @param requireData
     * @param rQty
     * @return
     */
    protected RequireRowData split(final RequireRowData requireData, final BigDecimal rQty) {
        final RequireRowData clone = requireData.clone();
        clone.setBalanced(true);
        // 同步替换后创建业务单据替换后的物料及数量
        clone.setBomRow(requireData.getBomRow());
        clone.setNewQrequireQty(BigDecimal.ZERO);
        clone.update(DefaultField.RequireField.QTY.getName(), rQty);
        clone.getOccupys().addAll(requireData.getOccupys());
        return clone;
    }

    @Override
    public String getDesc() {
        return Tips.getDataBalance();
    }

    /**
     * 供需匹配的上下文信息
     * 封装了执行供需平衡所需的所有相关数据
     */
    protected static class SupplyMatchContext {
        public boolean isCenterWarehouseCycle;

        //  需求数据
        public RequireRowData requireData;
        // 运行环境
        public IMPSEnvProvider ctx;
        // 匹配供给数据
        public List<RowData> occupyData;
        // 供给数据
        public SupplymentDataTable supplyTbl;
        // 工作日历管理
        public MPSWorkCalendarManager wcm;
        // 需求时间
        public Date requireDate;
        // 需求供应组织
        public String requireProductOrgUnitID;
        // 需求生产组织
        public String requireOrgUnitID;
        // 需求生产组织工作日历
        public OrgBasedCalendarModel rOcm;
        // 需求生产组织对应的时间线
        public int requirePeriod;
        // 计划展望期日期时间线
        public int periodAdjust;
        // 需求数量
        public BigDecimal rQty;
        // 供需平衡参数
        public AdjustParameter adjustParameter;
        // 前延
        public int advanceAdjust;
        // 后延
        public int delayAdjust;
        // 后延容差
        public int tolerOfDelay;
        // 前延容差
        public int tolerOfForward;
        // 是否替代需求
        public boolean isReplaceRequire;
        // 是否为替代品匹配计算
        public boolean isProSubstitute;

        public SupplyMatchContext(final boolean isCenterWarehouseCycle, final RequireRowData requireData,
                                  final IMPSEnvProvider ctx, final List<RowData> occupyData) {
            this.isCenterWarehouseCycle = isCenterWarehouseCycle;
            this.requireData = requireData;
            this.ctx = ctx;
            this.occupyData = occupyData;
        }
    }

    /**
     * 供需匹配的结果状态
     */
    protected static class SupplyMatchResult {
        // 累计供给数量
        public BigDecimal sumSQty = BigDecimal.ZERO;
        // 是否有剩余
        public boolean isSurplus = false;

        public SupplyMatchResult() {
        }
    }

    /**
     * 供给时间周期信息
     */
    protected static class SupplyPeriodInfo {
        public int requirePeriod;
        public int supplyPeriod;
        public int advancePeriodAdjust;
        public int delayPeriodAdjust;
    }

    /**
     * 初始化供需平衡所需的基础参数
     *
     * @param matchCtx
     * @return true if successful, false otherwise
     */
    protected boolean initializeOccupyParameters(final SupplyMatchContext matchCtx) {
        // 1. 供给数据信息
        matchCtx.supplyTbl = matchCtx.ctx.supplyDatas();

        // 2. 工程日历
        matchCtx.wcm = matchCtx.ctx.dateManager();

        // 3. 供需平衡参数
        matchCtx.adjustParameter = DataBalanceUtil.getAdjustParameter(matchCtx.ctx, matchCtx.requireData);
        matchCtx.advanceAdjust = matchCtx.adjustParameter.getAdvanceAdjust();
        matchCtx.delayAdjust = matchCtx.adjustParameter.getDelayAdjust();
        matchCtx.tolerOfDelay = matchCtx.adjustParameter.getTolerOfDelay();
        matchCtx.tolerOfForward = matchCtx.adjustParameter.getTolerOfForward();

        // 4. 准备阶段,定制化方法
        beforeSingleModifyOccupy(matchCtx.requireData, matchCtx.ctx);

        // 5. 需求数量
        matchCtx.rQty = matchCtx.requireData.getNewQrequireQty();
        if (matchCtx.rQty == null) {
            matchCtx.rQty = MPSUtil.toBigDecimal(matchCtx.requireData.getValue(DefaultField.RequireField.QTY.getName()));
        }

        // 6. 检查基本条件
        return !(matchCtx.rQty.compareTo(BigDecimal.ZERO) <= 0 || matchCtx.requireData.isBalanced());
    }

    /**
     * 检查需求是否有效且需要处理
     *
     * @param matchCtx
     * @return null if valid, MatchType if invalid
     */
    protected DataBalanceTable.MatchType checkRequireValid(final SupplyMatchContext matchCtx) {
        // 1. 初始化需求基础信息
        matchCtx.requireDate = new Date(((Long) matchCtx.requireData.getValue(DefaultField.RequireField.DATE.getName())));
        matchCtx.requireProductOrgUnitID = String.valueOf(matchCtx.requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        matchCtx.requireOrgUnitID = String.valueOf(matchCtx.requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));

        // 2. 获取工作日历信息
        matchCtx.rOcm = matchCtx.wcm.get(matchCtx.requireProductOrgUnitID, matchCtx.requireOrgUnitID);

        // 3. 计算计划展望期
        final int planOutLook = matchCtx.ctx.getPlanOutLook();
        matchCtx.periodAdjust = matchCtx.wcm.getPlanDatePeriod(matchCtx.requireProductOrgUnitID, matchCtx.requireOrgUnitID) + planOutLook;

        // 4. 计算需求期间
        matchCtx.requirePeriod = matchCtx.rOcm.getWorkDaySeq(matchCtx.requireDate);
        if (matchCtx.requirePeriod > matchCtx.periodAdjust) {
            matchCtx.occupyData.addAll(matchCtx.supplyTbl.fetchRow(matchCtx.requireData.getOccupys(), true));
            return DataBalanceTable.MatchType.LESS;
        }

        // 5. 检查替代相关配置
        final String replaceKey = matchCtx.requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        matchCtx.isReplaceRequire = matchCtx.ctx.isReplace() && replaceKey != null;
        matchCtx.isProSubstitute = MPSUtil.convert(matchCtx.ctx.getLocalParams(LocalParamField.__MRP_PRODUCT_SUBSTITUTE__.name()), false);

        return null;
    }

    /**
     * 查找并排序可用供给
     *
     * @param matchCtx
     * @return 排序后的供给ID列表
     */
    protected List<Integer> findAndSortSupplys(final SupplyMatchContext matchCtx) {
        // 1. 查找供给
        List<Integer> supplys = findSupplys(matchCtx.isCenterWarehouseCycle, matchCtx.requireData, matchCtx.ctx);
        // 处于在途中的需求，不要从可用供给中扣减
        final boolean isOnWork = MPSUtil.convert(matchCtx.requireData.getValue(DefaultField.RequireField.__ISONWORK__.getName()), Boolean.FALSE);
        if (isOnWork) {
            supplys.clear();
        }
        if (supplys.isEmpty()) {
            return supplys;
        }
        // 2. 需求类型
        final Object requiretype = matchCtx.requireData.getValue(DefaultField.RequireField.ENTRYREQUIRETYPE.getName());
        // 3. 快速模式
        final Boolean isFastEnable = (Boolean) matchCtx.ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
        if (!isFastEnable) {
            if (!matchCtx.isProSubstitute) {
                // 4. 普通供给匹配，按供给优先级排序
                supplys = matchCtx.ctx.sortByPriority(matchCtx.supplyTbl, matchCtx.requireProductOrgUnitID,
                        supplys, requiretype == null ? null : String.valueOf(requiretype), matchCtx.isCenterWarehouseCycle);
                supplys.sort(new DataMatchUtils.SupplySortByRequireComparator(matchCtx.ctx, matchCtx.requireData));
            } else {
                // 5. 替代品匹配时过滤不匹配的库存供给
                supplys = filterSupplysByStorage(matchCtx, supplys);
            }
        }
        // 如果需要忽略需求，则直接不进行供需平衡
        if (isSkipRequire(matchCtx.ctx, matchCtx.requireData, supplys)) {
            return new ArrayList<>();
        }

        if (!isRequirePriorityBalance) {
            // 6. 计划排程启用按优先级匹配，需要找到相同优先级的供给进行供需平衡
            supplys = filterSupplysByPriority(supplys, matchCtx.supplyTbl);
        }

        //7. 按照需求源项的控制策略优先级来排序
        supplys = sortSupplyByRequire(matchCtx.ctx, supplys, matchCtx.requireData);
        return supplys;
    }

    /**
     * 处理参考物品的匹配逻辑
     */
    private List<Integer> filterSupplysByStorage(final SupplyMatchContext matchCtx, List<Integer> supplys) {
        final ResDataModelCollection resDataModelCollection = matchCtx.ctx.getService(ResDataModelCollection.class);
        final PlanModel planModel = matchCtx.ctx.getService(PlanModel.class);
        Iterator<Integer> ites = supplys.listIterator();
        while (ites.hasNext()) {
            final int next = ites.next();
            final RowData supplyData = matchCtx.supplyTbl.fetchRow(next);
            final SupplyStruct struct = planModel.getPriorityRelations().get(matchCtx.requireProductOrgUnitID);

            final Boolean isStorageSupply = MPSUtil.convert(supplyData.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), false);
            if (isStorageSupply) {
                final InvRealBalanceStruct invacc = new InvRealBalanceStruct(matchCtx.ctx, supplyData);
                if (!resDataModelCollection.isStorageSupplyMatch(matchCtx.supplyTbl, struct, invacc, supplyData, matchCtx.isCenterWarehouseCycle, planModel, next, new ArrayList<>())) {
                    ites.remove();
                }
            }
        }
        return supplys;
    }

    private List<Integer> filterSupplysByPriority(final List<Integer> supplys, final SupplymentDataTable supplyTbl) {
        // 过滤掉非相同优先级供给
        final Iterator<Integer> iter = supplys.iterator();
        while (iter.hasNext()) {
            final Integer rowIdx = iter.next();
            final Integer priority = (Integer) supplyTbl.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName(), rowIdx);
            if (priority == null) {
                logger.warn(String.format("mpsrunner-emtpy-priority-supply-data: %s", supplyTbl.fetchRow(rowIdx)));
            }
            if (priority != null && priority != currentPriotiry) {
                iter.remove();
            }
        }
        return supplys;
    }

    /**
     * 处理供需匹配
     *
     * @param matchCtx
     * @param supplys
     * @return 累计供给数量, 是否有剩余供给
     */
    protected SupplyMatchResult matchSupplyWithRequire(final SupplyMatchContext matchCtx,
                                                       final List<Integer> supplys) {
        // 1. 初始化
        final SupplyMatchResult result = new SupplyMatchResult();
        if (supplys.isEmpty()) {
            return result;
        }

        final List<RowData> supplyDatas = matchCtx.supplyTbl.fetchRow(supplys);
        result.isSurplus = matchCtx.rQty.compareTo(BigDecimal.ZERO) <= 0;

        // 2. 供需匹配处理
        for (int idx = 0; idx < supplyDatas.size(); idx++) {
            final RowData supply = supplyDatas.get(idx);
            final int supplyIdx = supply.getRowIdx();

            // 2.1 检查供给可用性
            if (!isSupplyAvailable(supply)) {
                continue;
            }

            // 2.2 计算供给周期
            final SupplyPeriodInfo periodInfo = calculateSupplyPeriod(matchCtx, supply);
            if (periodInfo == null || !isPeriodValid(periodInfo)) {
                continue;
            }

            // 2.3 获取供需平衡建议
            final AdjustSuggestTable suggestTable = DataBalanceUtil.getAdjustSuggestTable(
                    matchCtx.ctx, matchCtx.requireData, supply, periodInfo.requirePeriod,
                    periodInfo.supplyPeriod, matchCtx.tolerOfDelay, matchCtx.tolerOfForward, matchCtx.rOcm);

            if (suggestTable == null) {
                continue;
            }

            // 2.4 自定义供需匹配逻辑
            if (!isMatchSupply(matchCtx.ctx, matchCtx.requireData, supply)) {
                continue;
            }

            // 2.5 累计供给数量并处理平衡
            final BigDecimal sQty = MPSUtil.toBigDecimal(supply.getValue(DefaultField.SupplyField.QTY.getName()));
            result.sumSQty = result.sumSQty.add(sQty);
            final int balance = matchCtx.rQty.compareTo(result.sumSQty);

            if (processBalanceResult(matchCtx, supply, supplyIdx, suggestTable, balance, result)) {
                result.isSurplus = true;
                break;
            }
        }
        return result;
    }

    private boolean isSupplyAvailable(RowData supply) {
        // 检查供给异常和占用状态
        if (supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()) != null) {
            return false;
        }
        return !MPSUtil.convert(supply.getValue(DefaultField.SupplyField.__IS_OCCUPIED__.getName()), Boolean.FALSE);
    }

    private SupplyPeriodInfo calculateSupplyPeriod(SupplyMatchContext matchCtx, RowData supply) {
        SupplyPeriodInfo info = new SupplyPeriodInfo();

        // 获取供给对应的供应组织
        String supplyProductOrgUnitID = String.valueOf(supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
        final String requireOrgID = String.valueOf(matchCtx.requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));

        final Set<String> reqOrgs = matchCtx.ctx.getRequirorgs();
        if (!reqOrgs.contains(supplyProductOrgUnitID) && !reqOrgs.contains(requireOrgID)) {
            supplyProductOrgUnitID = String.valueOf(matchCtx.requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        }

        // 计算调整后的期间
        final OrgBasedCalendarModel sOcm = matchCtx.wcm.get(supplyProductOrgUnitID, requireOrgID);
        final int period = sOcm.getWorkDaySeq(matchCtx.requireDate);
        info.advancePeriodAdjust = period + matchCtx.advanceAdjust;
        info.delayPeriodAdjust = period - matchCtx.delayAdjust;
        info.requirePeriod = sOcm.getWorkDaySeq(matchCtx.requireDate);

        // 计算供给期间
        final Date supplyDate = new Date(((Long) supply.getValue(DefaultField.SupplyField.DATE.getName())));
        if (MPSUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), 0) != 0) {
            // 库存供给按需求期间处理
            info.supplyPeriod = info.requirePeriod;
            final BigDecimal dt = MPSUtil.toBigDecimal(supply.getValue(DefaultField.SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName()));
            if (dt != null) {
                final int n = dt.setScale(0, RoundingMode.CEILING).intValue();
                final int tempSupplyPeriod = sOcm.getWorkDaySeq(sOcm.getDate(new Date(), false, n).getTime());
                supply.update(DefaultField.SupplyField.DATE.getName(), MPSUtil.normalize(new Date()).getTime() + n * MetaConsts.ONE_DAY);
                if (info.requirePeriod < tempSupplyPeriod) {
                    final String mid = String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));
                    logger.warn(String.format("ctxid: %s, mpsrunner-adjust-requirePeriod<supplyPeriod-continue mid: %s, requirePeriod: %s, supplyPeriod: %s, dt: %s",
                            matchCtx.ctx.getMPSContextId(), mid, info.requirePeriod, tempSupplyPeriod, dt));
                    return null;
                }
            }
        } else {
            info.supplyPeriod = sOcm.getWorkDaySeq(supplyDate);
        }

        return info;
    }

    private boolean isPeriodValid(SupplyPeriodInfo info) {
        return info.supplyPeriod <= info.advancePeriodAdjust && info.supplyPeriod >= info.delayPeriodAdjust;
    }

    private boolean processBalanceResult(SupplyMatchContext matchCtx, RowData supply,
            int supplyIdx, AdjustSuggestTable suggestTable,
            int balance, SupplyMatchResult result) {
        if (balance > 0) {
            // 全部匹配
            DataBalanceUtil.lessOrEqualsDataBalance(matchCtx.ctx, supply, suggestTable);
            matchCtx.requireData.getOccupys().add(supplyIdx);
            return false; // 继续匹配
        } else if (balance == 0) {
            // 正好满足
            DataBalanceUtil.lessOrEqualsDataBalance(matchCtx.ctx, supply, suggestTable);
            matchCtx.requireData.getOccupys().add(supplyIdx);
        } else {
            // 超出部分
            final BigDecimal unUsedQty = result.sumSQty.subtract(matchCtx.rQty);
            final int idx2 = DataBalanceUtil.surplusDataBalance(matchCtx.ctx, supply, suggestTable, matchCtx.supplyTbl, unUsedQty);
            if (idx2 >= 0) {
                matchCtx.requireData.getOccupys().add(idx2);
            } else {
                matchCtx.requireData.getOccupys().add(supplyIdx);
            }
        }
        return true;
    }

    /**
     * 计算最终平衡结果
     *
     * @param matchCtx
     * @param matchResult
     * @return Balance match type
     */
    protected DataBalanceTable.MatchType calculateBalanceResult(final SupplyMatchContext matchCtx,
                                                                final SupplyMatchResult matchResult) {

        // 1. 收集占用的供给
        matchCtx.occupyData.addAll(matchCtx.supplyTbl.fetchRow(matchCtx.requireData.getOccupys(), true));

        // 2. 确定匹配类型
        final DataBalanceTable.MatchType matchType;
        if (!matchResult.isSurplus) {
            // 需求未完全满足，计算新的需求量
            matchCtx.requireData.setNewQrequireQty(matchCtx.rQty.subtract(matchResult.sumSQty));
            matchType = DataBalanceTable.MatchType.LESS;
        } else {
            // 需求完全满足
            matchType = DataBalanceTable.MatchType.EQUAL;
        }

        // 3. 按占用信息锁定供给数据
        matchCtx.supplyTbl.lock(matchCtx.requireData.getOccupys(), matchCtx.requireData.getRowIdx());

        updateInnerSurplusQty(matchCtx.requireData, true, matchResult.isSurplus ? matchCtx.rQty : matchResult.sumSQty);

        return matchType;
    }

    protected void appendException(final RequireRowData requireData, final String expCode, final String expMsg) {
        final String msg = MPSUtil.appendExceptionMsg(requireData.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), expMsg);
        requireData.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
        final String num = MPSUtil.appendExceptionNumber(requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), expCode);
        requireData.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
    }


    /**
     * 是否为适用替代行
     *
     * @param requireData
     * @return
     */
    protected boolean isByQtySub(final RequireRowData requireData) {
        return ReplaceUtil.isByQtySub(requireData);
    }

    protected boolean isRealByQtySub(final RequireRowData requireData) {
        return isByQtySub(requireData) && getByQtyStruct(requireData) != null;
    }

    /**
     * 聚合计划中含有父阶存在组合品替代的计划单
     *
     * @param requireData
     * @return
     */
    protected boolean isByQtySubAndInDepend(final RequireRowData requireData) {
        return false;
    }

    /**
     * 获取适用性替代相关的属性
     *
     * @param requireData
     * @return
     */
    protected ByQtyStruct getByQtyStruct(final RequireRowData requireData) {
        return ReplaceUtil.getByQtyStruct(ctx, requireData);
    }

    /**
     * 依赖需求检查，调整需求数量
     *
     * @param requireData 需求行
     * @param replaceQty  替代信息
     * @return 调整后的替代数量
     */
    protected BigDecimal getRQtyByQtySubstitute(final RequireRowData requireData, BigDecimal replaceQty) {
        if (isByQtySub(requireData)) {
            final ByQtyStruct byQtyStruct = getByQtyStruct(requireData);
            if (byQtyStruct != null) {
                final Integer srcIdx = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__IS_SRC_INTERNAL_.getName()), requireData.getRowIdx());
                BigDecimal byQty = byQtyStruct.getQty();
                byQty = byQty.subtract(byQtyInner2SupplyQty.getOrDefault(srcIdx, BigDecimal.ZERO));
                if (byQty.compareTo(replaceQty) < 0) {
                    replaceQty = byQty;
                }
            } else if (!String.valueOf(requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName())).contains("117")) {
                final String msg = MPSUtil.appendExceptionMsg(requireData.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), ExceptionInfo.CODE_117.getName());
                requireData.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
                final String num = MPSUtil.appendExceptionNumber(requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), ExceptionInfo.CODE_117.getCode());
                requireData.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
            }
        }
        return replaceQty;
    }

    /**
     * 适用性替代:依赖需求扣减相关供给
     *
     * @param requireData
     * @param sum
     */
    protected void putRQtyByQtySubstitute(final RequireRowData requireData, final BigDecimal sum) {
        if (sum.compareTo(BigDecimal.ZERO) > 0 && isByQtySub(requireData) && addByQtyRequires.add(requireData.getRowIdx())) {
            final ByQtyStruct byQtyStruct = getByQtyStruct(requireData);
            if (byQtyStruct != null) {
                final BigDecimal remainQty = byQtyStruct.subQty(sum);
                final boolean isDepend = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE);
                if (remainQty.compareTo(BigDecimal.ZERO) < 0 && !isDepend) {
                    final String msg = MPSUtil.appendExceptionMsg(requireData.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), ExceptionInfo.CODE_116.getName());
                    requireData.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
                    final String num = MPSUtil.appendExceptionNumber(requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), ExceptionInfo.CODE_116.getCode());
                    requireData.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
                } else if (isDepend) {
                    // 内部供给
                    Integer srcIdx = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__IS_SRC_INTERNAL_.getName()), -1);
                    srcIdx = srcIdx >= 0 ? srcIdx : requireData.getRowIdx();
                    byQtyStruct.setCurRemainQtyByIdx(srcIdx, remainQty);
                }
            }
        }
    }

    /**
     * 针对存在剩余数量的需求行构造计划订单供给
     *
     * @param ctx     计划上下文
     * @param require 需求行数据
     * @param qty     剩余的需要符合的数量
     * @return 模拟的计划订单的供给
     */
    protected RowData getPlanOrderSupply(final IMPSEnvProvider ctx, RequireRowData require, final BigDecimal qty) {
        // 模拟创建提前期等生成一个计划单
        require = require.clone();
        // 计算需求时间
        Long date = MPSUtil.convert(require.getValue(DefaultField.RequireField.DATE.getName()), System.currentTimeMillis());
        date = MPSUtil.getNetRequireDateTimeByCalendar(ctx, date, require);
        // 设置时间
        require.update(DefaultField.RequireField.DATE.getName(), date);
        // 模拟计算计划日期 供给的计划订单结束日期等数据
        MPSUtil.calcDate(require, qty, ctx);
        return DataMatchUtils.requireToSupply(ctx, require, qty);
    }
}
