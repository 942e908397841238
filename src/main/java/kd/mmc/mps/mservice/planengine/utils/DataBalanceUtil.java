package kd.mmc.mps.mservice.planengine.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheStore;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.SupplyField;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillAdjustStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSplitStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialAttribute;
import kd.mmc.mps.mservice.planengine.fomula.Expr;
import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.ResDataModelCollection;
import kd.mmc.mps.mservice.planengine.model.date.OrgBasedCalendarModel;
import kd.mmc.mps.mservice.planengine.model.struct.InvRealBalanceStruct;
import kd.mmc.mps.mservice.planengine.model.struct.InvSupplyStruct;
import kd.mmc.mps.mservice.planengine.model.struct.SupplyStruct;
import kd.mmc.mps.mservice.planengine.model.table.AdjustParameter;
import kd.mmc.mps.mservice.planengine.model.table.AdjustSuggestTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.res.FlexFieldDataTable;
import kd.mmc.mps.mservice.planengine.model.table.res.SupplymentDataTable;
import kd.mmc.mps.mservice.planengine.model.wrapper.FieldMapping;

/**
 * 数据平衡计算相关工具类
 */
public class DataBalanceUtil {

    /**
     * 处理缺料
     *
     * @param ctx         上下文
     * @param supply      供给数据
     * @param suggestTable 调整建议
     */
    public static void lessOrEqualsDataBalance(IMPSEnvProvider ctx, RowData supply, AdjustSuggestTable suggestTable) {
        final BillSplitStrategy ajustType = MPSUtil.getStrategy(ctx, supply);
        BigDecimal sQty = MPSUtil.toBigDecimal(supply.getValue(DefaultField.SupplyField.ORIGINQTY.getName()));
        if (BillSplitStrategy.WHOLE != ajustType) {
            setSupplyAdjustParamInfo(supply, suggestTable, sQty);
        } else {
            Object tmp = supply.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
            if (null == tmp) {
                setSupplyAdjustParamInfo(supply, suggestTable, sQty);
                supply.update(DefaultField.SupplyField.__WHOLE_ADJUST_FIRST_SPLIT__.name(), Boolean.TRUE);
            }
            supply.update(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name(), Boolean.TRUE);
        }
    }

    /**
     * 设置供给调整参数信息
     *
     * @param supply      供给数据
     * @param suggestTable 调整建议
     * @param sQty        供给数量
     */
    private static void setSupplyAdjustParamInfo(RowData supply, AdjustSuggestTable suggestTable, BigDecimal sQty) {
        if (null == suggestTable) {
            supply.update(DefaultField.SupplyField.__ADJUST_QTY__.name(), BigDecimal.ZERO);
            supply.update(DefaultField.SupplyField.__ADJUST_FLAG__.name(), null);
            supply.update(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.name(), null);
        } else {
            supply.update(DefaultField.SupplyField.__ADJUST_QTY__.name(), suggestTable.isAdjust() ? sQty : BigDecimal.ZERO);
            supply.update(DefaultField.SupplyField.__ADJUST_FLAG__.name(), suggestTable.getAdjustFlag());
            supply.update(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.name(),
                    suggestTable.getAdjustPlanDate() == null ? null : suggestTable.getAdjustPlanDate().getTime());
        }
    }

    /**
     * 处理多余
     *
     * @param ctx         上下文
     * @param supply      供给数据
     * @param suggestTable 调整建议
     * @param supplyTbl   供给表
     * @param unUsedQty   未使用数量
     * @return 索引
     */
    public static int surplusDataBalance(IMPSEnvProvider ctx, RowData supply, AdjustSuggestTable suggestTable, SupplymentDataTable supplyTbl, BigDecimal unUsedQty) {

        final BillSplitStrategy ajustType = MPSUtil.getStrategy(ctx, supply);

        if (BillSplitStrategy.PART == ajustType
                || BillSplitStrategy.WHOLE == ajustType || BillSplitStrategy.NONE == ajustType) {

            BigDecimal sQty = MPSUtil.toBigDecimal(supply.getValue(DefaultField.SupplyField.QTY.getName()));
            BigDecimal originQty = MPSUtil.toBigDecimal(supply.getValue(DefaultField.SupplyField.ORIGINQTY.getName()));
            final RowData splitCopy = supplyTbl.split(supply, sQty.subtract(unUsedQty), ctx);

            applySplitAdjustInfo(ajustType, supply, splitCopy, suggestTable, originQty);

            return supplyTbl.fill(splitCopy);

        }

        return -1;
    }

    /**
     * 应用拆分调整信息
     *
     * @param ajustType 调整类型
     * @param supply    供给数据
     * @param splitCopy 拆分后的副本数据
     * @param suggestTable 调整建议
     * @param originQty   原始数量
     */
    private static void applySplitAdjustInfo(BillSplitStrategy ajustType, RowData supply, RowData splitCopy, AdjustSuggestTable suggestTable, BigDecimal originQty) {
        BigDecimal splitCopyOriginQty = MPSUtil.toBigDecimal(splitCopy.getValue(DefaultField.SupplyField.ORIGINQTY.getName()));
        if (BillSplitStrategy.PART == ajustType) {
            // 部分采用调整QTY=该条的ORIGINQTY
            setSupplyAdjustParamInfo(splitCopy, suggestTable, splitCopyOriginQty);
        } else if (BillSplitStrategy.WHOLE == ajustType) {
            final Object tmp = supply.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
            if (tmp != null) {
                setSupplyAdjustParamInfo(splitCopy, null, originQty);
            } else {
                setSupplyAdjustParamInfo(splitCopy, suggestTable, originQty);
                markFirstWholeAdjust(supply, splitCopy);
            }
        } else if (BillSplitStrategy.NONE == ajustType) {
            setSupplyAdjustParamInfo(splitCopy, suggestTable, splitCopyOriginQty);
            // 仅在供给尚未打标时，标记为完全调整
            final Object tmp = supply.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
            if (null == tmp) {
                markFirstWholeAdjust(supply, splitCopy);
            }
        }
    }
    
    /**
     * 标记第一次完全调整
     *
     * @param supply    供给数据
     * @param splitCopy 拆分后的副本数据
     */
    private static void markFirstWholeAdjust(RowData supply, RowData splitCopy) {
        splitCopy.update(DefaultField.SupplyField.__WHOLE_ADJUST_FIRST_SPLIT__.name(), Boolean.TRUE);
        supply.update(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name(), Boolean.TRUE);
    }

    /**
     * 获取调整参数
     *
     * @param ctx         环境上下文
     * @param requireData 需求数据
     * @return 调整参数
     */
    public static AdjustParameter getAdjustParameter(IMPSEnvProvider ctx, RequireRowData requireData) {
        final Object planAdvanceAdjust = ctx.advanceAdjustPeriod();
        final Object plandelayAdjust = ctx.delayAdjustPeriod();
        final Object planTolerOfDelay = ctx.getTolerOfDelay();
        final Object planTolerOfForward = ctx.getTolerOfForward();
        boolean isPlanGramSet = false;
        if (ctx.getAdjustEffectSet() != null && ctx.getAdjustEffectSet().equalsIgnoreCase("B")){
            isPlanGramSet = true;
        }
        Integer advanceAdjust = getIntValue(planAdvanceAdjust, null);
        Integer delayAdjust = getIntValue(plandelayAdjust, null);
        Integer tolerOfDelay = getIntValue(planTolerOfDelay, null);
        Integer tolerOfForward = getIntValue(planTolerOfForward, null);

        // 以计划方案为优先，获取调整参数值，如果未设置，再以物料为优先，获取调整参数值，如果都没有设置，则给个默认值
        final Object mAdvanceAdjust = requireData.getValue(DefaultField.RequireField.ADVANCE_ADJUST_PERIOD.getName());
        final Object mdelayAdjust = requireData.getValue(DefaultField.RequireField.DELAY_ADJUST_PERIOD.getName());
        final Object mTolerOfDelay = requireData.getValue(DefaultField.RequireField.TOLER_OF_DELAY.getName());
        final Object mTolerOfForward = requireData.getValue(DefaultField.RequireField.TOLER_OF_FORWARD.getName());

        if (!isPlanGramSet || (advanceAdjust == null && delayAdjust == null && tolerOfDelay == null && tolerOfForward == null)) {
            advanceAdjust = getIntValue(mAdvanceAdjust, null);
            delayAdjust = getIntValue(mdelayAdjust, null);
            tolerOfDelay = getIntValue(mTolerOfDelay, null);
            tolerOfForward = getIntValue(mTolerOfForward, null);
            if (advanceAdjust == null && delayAdjust == null && tolerOfDelay == null && tolerOfForward == null) {
                advanceAdjust = getIntValue(planAdvanceAdjust, 0);
                delayAdjust = getIntValue(plandelayAdjust, 0);
                tolerOfDelay = getIntValue(planTolerOfDelay, 0);
                tolerOfForward = getIntValue(planTolerOfForward, 0);
            }
        }
        advanceAdjust = getIntValue(advanceAdjust, 0);
        delayAdjust = getIntValue(delayAdjust, 0);
        tolerOfDelay = getIntValue(tolerOfDelay, 0);
        tolerOfForward = getIntValue(tolerOfForward, 0);

        AdjustParameter adjustParameter = new AdjustParameter();
        adjustParameter.setAdvanceAdjust(advanceAdjust);
        adjustParameter.setDelayAdjust(delayAdjust);
        adjustParameter.setTolerOfDelay(tolerOfDelay);
        adjustParameter.setTolerOfForward(tolerOfForward);

        return adjustParameter;
    }

    /**
     * 调整建议表
     *
     * @param ctx     上下文
     * @param require 需求数据
     * @param supply  供给数据
     * @return 调整建议表
     */
    public static AdjustSuggestTable adjustSuggestTable(IMPSEnvProvider ctx, RequireRowData require, RowData supply) {
        final String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        final String requireProductOrgUnitID = String.valueOf(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        OrgBasedCalendarModel rOcm = ctx.dateManager().get(supplyOrgId, requireProductOrgUnitID);
        Date requireDate = new Date((Long) (require.getValue(DefaultField.RequireField.DATE.getName())));
        // 获取提前、延迟调整参数
        AdjustParameter adjustParameter = getAdjustParameter(ctx, require);
        final int tolerOfDelay = adjustParameter.getTolerOfDelay();
        final int tolerOfForward = adjustParameter.getTolerOfForward();
        Date supplyDate = new Date((Long) supply.getValue(DefaultField.SupplyField.DATE.getName()));
        // 对于多组织供给, 从供给行上取供给组织来查日历
        String supplyOrgId1 = String.valueOf(supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
        OrgBasedCalendarModel sOcm = ctx.dateManager().get(supplyOrgId1, requireProductOrgUnitID);
        int requirePeriod = sOcm.getWorkDaySeq(requireDate);
        int supplyPeriod;
        if (MPSUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()),0) != 0){
            //对于虚拟供给，供给日期=需求日期
            supplyPeriod = requirePeriod;
        }else{
            supplyPeriod = sOcm.getWorkDaySeq(supplyDate);
        }
        return getAdjustSuggestTable(ctx, require, supply, requirePeriod, supplyPeriod, tolerOfDelay, tolerOfForward, rOcm);
    }

    public static AdjustSuggestTable getAdjustSuggestTable(IMPSEnvProvider ctx, RequireRowData requireData, RowData supply, int requirePeriod,
                                                            int supplyPeriod, Integer tolerOfDelay, Integer tolerOfForward, OrgBasedCalendarModel rOcm ) {
        // 锁定日期为true，表示供给不能被提前，如果需求日期小于供给日期，则不能匹配
        boolean isLockSupply = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.LOCKSUPPLY.getName()),
                Boolean.FALSE);
        if (isLockSupply && requirePeriod < supplyPeriod) {
            return null;
        }

        // 计划日期
        final Timestamp today = new Timestamp(ctx.getPlanDate().getTime());
        // 需求日期
        Date requireDate = new Date((Long) (requireData.getValue(DefaultField.RequireField.DATE.getName())));
        // 供给日期
        Date supplyDate = new Date((Long) supply.getValue(DefaultField.SupplyField.DATE.getName()));

        boolean isAdjust = false;
        int adjustFlag = BillAdjustStrategy.NONE.getValue();
        Timestamp adjustPlanDate = null;
        // 物料属性
        int mAttr = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        if (!MPSUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE)) {
            // 需求日期 == 供给日期
            if (requirePeriod == supplyPeriod) {
                isAdjust = false;
            } else if (requirePeriod > supplyPeriod) {
                // 需求>供给，供给为延迟供给
                if (requirePeriod - supplyPeriod <= tolerOfDelay) {
                    isAdjust = false;
                    adjustFlag = BillAdjustStrategy.DELAY_OCCUPY.getValue();
                } else {
                    // 超出延迟容差，供给应当延后
                    isAdjust = true;
                    adjustFlag = BillAdjustStrategy.DELAY.getValue();
                    if (mAttr == MaterialAttribute.PURCHASEDPART.getValue()) {
                        adjustPlanDate = new Timestamp(requireDate.getTime());// 外购
                                                                              // 调整的排产日期为需求日期
                    } else {
                        adjustPlanDate = new Timestamp(rOcm.getDate(requireDate, true).getTimeInMillis());
                    }
                }
            } else {
                // 需求<供给，供给为提前供给
                if (supplyPeriod - requirePeriod <= tolerOfForward) {
                    isAdjust = false;
                    adjustFlag = BillAdjustStrategy.ADVANCE_OCCUPY.getValue();
                } else {
                    // 超出提前容差，供给应当提前
                    isAdjust = true;
                    adjustFlag = BillAdjustStrategy.ADVANCE.getValue();
                    if (mAttr == MaterialAttribute.PURCHASEDPART.getValue()) {
                        adjustPlanDate = new Timestamp(requireDate.getTime());
                    } else {
                        adjustPlanDate = new Timestamp(rOcm.getDate(requireDate, true).getTimeInMillis());
                    }
                }
            }

            if (!ctx.isAllowPast()) {
                // 提前调整
                if (adjustFlag == BillAdjustStrategy.ADVANCE.getValue()) {

                    if (supplyDate.compareTo(today) < 0) { // BIZ 供给日期小于当天了,转为延迟供给
                        adjustFlag = BillAdjustStrategy.DELAY.getValue();
                        adjustPlanDate = today;
                    } else if (null != adjustPlanDate && adjustPlanDate.compareTo(today) <= 0) {// 计算后的日期小于当天了,排产日期设置为当天,如果供给日期也是当天，则不需要建议
                        adjustPlanDate = today;
                        if (supplyDate.compareTo(today) == 0) {
                            isAdjust = false;
                            adjustFlag = BillAdjustStrategy.NONE.getValue();
                        }
                    }
                } else if (adjustFlag == BillAdjustStrategy.DELAY.getValue()) { // 延迟调整

                    if (null != adjustPlanDate && adjustPlanDate.compareTo(today) < 0) { // 原排产日期小于当前日期,则排产日期从当天开始排
                        adjustPlanDate = today;
                    }
                }
            }

        } // end if 通过虚拟供给判断是否为虚拟供给和是否可调整

        AdjustSuggestTable suggestTable = new AdjustSuggestTable();
        suggestTable.setAdjust(isAdjust);
        suggestTable.setAdjustFlag(adjustFlag);
        suggestTable.setAdjustPlanDate(adjustPlanDate);

        // NONE 策略下，需要调整的供给不予匹配
        final BillSplitStrategy ajustType = MPSUtil.getStrategy(ctx, supply);
        if (BillSplitStrategy.NONE == ajustType && suggestTable.isAdjust()) {
            return null;
        }
        return suggestTable;
    }

    private static Integer getIntValue(Object value, Integer defaultValue) {
        if (value == null) {
            return defaultValue;
        } else{
            return  (Integer) value;
        }
    }

    /**
     * 清理所有的需求数据
     */
    public static void clearRequireData(RequireRowData dependent) {
        clearMaterialPlanFields(dependent);
        clearMergeFields(dependent);
        clearReplaceFields(dependent);
        clearExceptionAndMiscFields(dependent);
        clearBatchPolicyFields(dependent);
        clearInternalTransferFields(dependent);
        clearLeadTimeFields(dependent);
        clearPlanScopeFields(dependent);
    }

    private static void clearMaterialPlanFields(RequireRowData dependent) {
        dependent.update(DefaultField.RequireField.__END_DATE__.getName(), null);
        dependent.update(DefaultField.RequireField.__START_DATE__.getName(), null);
        dependent.update(DefaultField.RequireField.DEMANDMERGERULE.getName(), null);
        dependent.update(DefaultField.RequireField.__MATERIALPLAN__.getName(), null);
        dependent.update(DefaultField.RequireField.__PLAN_USER__.getName(), null);
        dependent.update(DefaultField.RequireField.REQUIREOPERAOTR.getName(), null);
        dependent.update(DefaultField.RequireField.__PLAN_TAG__.getName(), null);
        dependent.update(DefaultField.RequireField.PLAN_STRATEGY.getName(), null);
        dependent.update(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName(), null);
        dependent.update(DefaultField.RequireField.DELAY_ADJUST_PERIOD.getName(), null);
        dependent.update(DefaultField.RequireField.ADVANCE_ADJUST_PERIOD.getName(), null);
        dependent.update(DefaultField.RequireField.TOLER_OF_FORWARD.getName(), null);
        dependent.update(DefaultField.RequireField.TOLER_OF_DELAY.getName(), null);
        dependent.update(DefaultField.RequireField.PLANMODE.getName(), null);
        dependent.update(DefaultField.RequireField.ENTRYREQUIRETYPE.getName(), null);
        dependent.update(DefaultField.RequireField.RESERVEDTYPE.getName(), null);
        dependent.update(DefaultField.RequireField.YIELD.getName(), null);
        dependent.update(DefaultField.RequireField.REORDERPOINT.getName(), null);
        dependent.update(DefaultField.RequireField.MAX.getName(), null);
        dependent.update(DefaultField.RequireField.MIN.getName(), null);
    }

    private static void clearMergeFields(RequireRowData dependent) {
        dependent.update(DefaultField.RequireField.__IS_MERGE_.getName(), null);
        dependent.update(DefaultField.RequireField.__MERGE_REQBILL_NUM_.getName(), null);
        dependent.update(DefaultField.RequireField.__MERGE_REQBILL_ID_.getName(), null);
        dependent.update(DefaultField.RequireField.__MERGE_REQBILL_ENTRYID_.getName(), null);
        dependent.update(DefaultField.RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName(), null);
        dependent.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), null);
    }

    private static void clearReplaceFields(RequireRowData dependent) {
        dependent.update(DefaultField.RequireField.__REPLACE_STRUCT__.getName(), null);
        dependent.update(DefaultField.RequireField.__BENCHMARK_STRUCT__.getName(), null);
        dependent.update(DefaultField.RequireField.__BALANCE_CALC_SEQ__.getName(), null);
        dependent.update(DefaultField.RequireField.__BENCH_TYPE__.getName(), null);
        dependent.update(DefaultField.RequireField.ADJUST_SOURCE_BILLNO.getName(), null);
    }

    private static void clearExceptionAndMiscFields(RequireRowData dependent) {
        dependent.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), null);
        dependent.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), null);
        dependent.update(DefaultField.RequireField.__SRC_DATE__.getName(), null);
        dependent.update(DefaultField.RequireField.IS_TRACK_MATCH.getName(), null);
        dependent.update(DefaultField.RequireField.IS_WBS_MATCH.getName(), null);
        dependent.update(DefaultField.RequireField.IS_PROJECT_MATCH.getName(), null);
        dependent.update(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName(), null);
        dependent.update(DefaultField.RequireField.ISVARIANT.getName(), null);
        dependent.update(DefaultField.RequireField.__REQUIRE_ORG_CHAIN__.getName(), null);
        dependent.update(DefaultField.RequireField.__ORIGIN_REQUIRE_ORG__.getName(), null);
        dependent.update(DefaultField.RequireField.__PO_ID__.getName(), null);
    }

    private static void clearBatchPolicyFields(RequireRowData dependent) {
        dependent.update(DefaultField.RequireField.BATCHPOLICY.getName(), null);
        dependent.update(DefaultField.RequireField.BATCHINCREMENT.getName(), null);
        dependent.update(DefaultField.RequireField.BATCHINCQTY.getName(), null);
        dependent.update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), null);
        dependent.update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(), null);
        dependent.update(DefaultField.RequireField.BATCHPOLICYRICHQTY.getName(), null);
        dependent.update(DefaultField.RequireField.MINBATCHQTY.getName(), null);
        dependent.update(DefaultField.RequireField.MAXBATCHQTY.getName(), null);
        dependent.update(DefaultField.RequireField.PARTITIONQTY.getName(), null);
        dependent.update(DefaultField.RequireField.SEPARATORSYMBOL.getName(), null);
        dependent.update(DefaultField.RequireField.INTERVALPERIOD.getName(), null);
        dependent.update(DefaultField.RequireField.FIXEDPERIOD.getName(), null);
        dependent.update(DefaultField.RequireField.DYNAMICCYCLE.getName(), null);
        dependent.update(DefaultField.RequireField.SPECIFIEDPERIOD.getName(), null);
        dependent.update(DefaultField.RequireField.SUPPLY_TRACKNUMBER.getName(), null);
        dependent.update(DefaultField.RequireField.SUPPLY_WBS.getName(), null);
        dependent.update(DefaultField.RequireField.SUPPLY_MATERIALFLEXPROPS.getName(), null);
    }

    private static void clearInternalTransferFields(RequireRowData dependent) {
        dependent.update(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), null);
        dependent.update(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName(), null);
        dependent.update(DefaultField.RequireField.__IS_SRC_INTERNAL_.getName(), null);
        dependent.update(DefaultField.RequireField.__IS_SUB_INTERNAL_.getName(), null);
        dependent.update(DefaultField.RequireField.__INTERNAL_SURPLUS_QTY__.getName(), null);
        dependent.update(DefaultField.RequireField.__INTERNAL_OCCUPY_SUPPLY__.getName(), null);
    }

    private static void clearLeadTimeFields(RequireRowData dependent) {
        dependent.update(DefaultField.RequireField.LEADTYPE.getName(), null);
        dependent.update(DefaultField.RequireField.INSPECTLEADDAYS.getName(), null);
        dependent.update(DefaultField.RequireField.FIXEDLEADDAYS.getName(), null);
        dependent.update(DefaultField.RequireField.DYNAMICLEADDAYS.getName(), null);
        dependent.update(DefaultField.RequireField.PREPROCESSDAYS.getName(), null);
        dependent.update(DefaultField.RequireField.POSTPROCESSDAYS.getName(), null);
        dependent.update(DefaultField.RequireField.DYNAMICBATCH.getName(), null);
    }

    private static void clearPlanScopeFields(RequireRowData dependent) {
        dependent.update(DefaultField.RequireField.DEMANDPLANSCOPE.getName(), null);
        dependent.update(DefaultField.RequireField.PLANSCOPE.getName(), null);
        dependent.update(DefaultField.RequireField.WAREHOUSE.getName(), null);
        dependent.update(DefaultField.RequireField.MATERIALPLAN_CREATEORG.getName(), null);
        dependent.update(DefaultField.RequireField.MATERIALMFTINFO.getName(), null);
        dependent.update(DefaultField.RequireField.MFTVERSION.getName(), null);
        dependent.update(DefaultField.RequireField.WORKCENTER.getName(), null);
        dependent.update(DefaultField.RequireField.IN_STORAGE_ORG.getName(), null);
        dependent.update(DefaultField.RequireField.IN_STORAGE_WAREHOUSE.getName(), null);
        dependent.update(DefaultField.RequireField.IN_STORAGE_SHIPPING.getName(), null);
        dependent.update(DefaultField.RequireField.SUPPLIER_ORG.getName(), null);
        dependent.update(DefaultField.RequireField.SUPPLIER_WAREHOUSE.getName(), null);
        dependent.update(DefaultField.RequireField.SUPPLIER_SHIPPING.getName(), null);
        dependent.update(DefaultField.RequireField.SUPPLY_NETWORK.getName(), null);
        dependent.update(DefaultField.RequireField.DEMAND_SUPPLY_STRATEGY.getName(), null);
        dependent.update(DefaultField.RequireField.SUPPLY_STRATEGY.getName(), null);
        dependent.update(DefaultField.RequireField.DEMAND_PLANMODE.getName(), null);
        dependent.update(DefaultField.RequireField.ISSTOCKALLOT.getName(), null);
        dependent.update(DefaultField.RequireField.SUPPLYBILLID.getName(), null);
    }

    /**
     * 填充依赖需求
     *
     * @param bomEntryRow BOM行
     * @param dependent   依赖需求
     * @param ctx         环境上下文
     * @return 填充后的需求行
     */
    public static RequireRowData fillDependentRequire(RowData bomEntryRow, RequireRowData dependent, IMPSEnvProvider ctx) {
        // 填入
        final RequireRowData row = ctx.requireDatas().fetchRow(ctx.requireDatas().fill(dependent));
        row.setBomRow(bomEntryRow);
        return row;
    }

    /**
     * 判断是否匹配
     *
     * @param ctx         环境上下文
     * @param requireData 需求数据
     * @param supplyData  供给数据
     * @param cache       缓存
     * @return 是否匹配
     */
    public static boolean isMatch(IMPSEnvProvider ctx, RequireRowData requireData, RowData supplyData, Map<Integer, Boolean> cache) {
        return isMatch(ctx, requireData, supplyData, false, cache);
    }

    /**
     * 判断是否匹配
     *
     * @param ctx         环境上下文
     * @param requireData 需求数据
     * @param supplyData  供给数据
     * @param isRequire   是否需求
     * @param cache       缓存
     * @return 是否匹配
     */
    public static boolean isMatch(IMPSEnvProvider ctx, RequireRowData requireData, RowData supplyData, boolean isRequire, Map<Integer, Boolean> cache) {
        //默认使用上下文中的需求-供给字段映射
        List<FieldMapping> fieldMappings = ctx.r2s();
        return isMatch(ctx, requireData, supplyData, fieldMappings, isRequire, cache);
    }

    /**
     * 校验物料扩展属性是否匹配 - isFlex
     *
     * @param ctx         MPS上下文
     * @param requireData 需求数据
     * @param supplyData  供给数据
     * @return boolean 是否匹配
     */
    public static boolean validateFlexPropsMatch(IMPSEnvProvider ctx, RequireRowData requireData,
                                                 RowData supplyData) {
        long requireFlexedProp = (requireData.getLong(DefaultField.RequireField.MATERIALFLEXPROPS.getName()) == null ? 0l
                : requireData.getLong(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
        long supplyFlexedProp = (supplyData.getLong(SupplyField.MATERIALFLEXPROPS.getName()) == null ? 0l
                : supplyData.getLong(SupplyField.MATERIALFLEXPROPS.getName()));
        return isMatchFlex(ctx, requireData, requireFlexedProp, supplyFlexedProp);
    }

    /**
     * 物料扩展属性是否匹配 - isFlex
     *
     * @param ctx                MPS上下文
     * @param requireData        需求数据
     * @param requireFlexedProp  需求flexed值
     * @param supplyFlexedProp 供给flexed值
     * @return boolean 是否匹配
     */
    public static boolean isMatchFlex(IMPSEnvProvider ctx, RequireRowData requireData, Long requireFlexedProp,
                                      Long supplyFlexedProp) {
        //数据准备，获取物料扩展属性名称，及反序列化后的物料扩展属性值
        MPSCacheStore store = MPSCacheManager.getDStore(ctx.getMPSContextId());
        FlexFieldDataTable flexFieldDataTable = ctx.getFlexDataTable();
        final Set<String> materialFlexFields = flexFieldDataTable.reloadMterialExtendPropSettings(store, requireData);
        final Map requireMap = flexFieldDataTable.doMapGet(MPSUtil.convert(requireFlexedProp, 0L));
        final Map supplyMap = flexFieldDataTable.doMapGet(MPSUtil.convert(supplyFlexedProp, 0L));
        //循环遍历物料扩展属性名称集合，校验物料扩展属性值是否完全一致
        return getFlexProps(materialFlexFields, requireMap, supplyMap);
    }

    private static boolean getFlexProps(final Set<String> fields, Map requireMap, Map supplyMap) {
        if (fields.isEmpty()) {
            return true;
        }
        for (final String materialExtProp : fields) {
            if (!equals(requireMap.get(materialExtProp), supplyMap.get(materialExtProp))) {
                return false;
            }
        }
        return true;
    }

    private static boolean equals(Object one, Object other){
        return Objects.equals(one, other);
    }

    /**
     * 判断是否匹配
     *
     * @param ctx           环境上下文
     * @param requireData   需求数据
     * @param supplyData    供给数据
     * @param fieldMappings 字段映射
     * @return 是否匹配
     */
    public static boolean isMatch(IMPSEnvProvider ctx, RequireRowData requireData, RowData supplyData, List<FieldMapping> fieldMappings) {
        return isMatch(ctx, requireData, supplyData, fieldMappings, false, new HashMap<>());
    }

    /**
     * 判断是否匹配
     *
     * @param ctx           环境上下文
     * @param requireData   需求数据
     * @param supplyData    供给数据
     * @param fieldMappings 字段映射
     * @param isRequire     是否需求
     * @param cache         缓存
     * @return 是否匹配
     */
    public static boolean isMatch(IMPSEnvProvider ctx, RequireRowData requireData, RowData supplyData, List<FieldMapping> fieldMappings, boolean isRequire, Map<Integer, Boolean> cache) {
        boolean useCache = (boolean) ctx.getCfgValue(EnvCfgItem.BATCH_ALGO_USE_CACHE);
        Integer key = 0;
        final boolean isFlexPropMatch = (boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        if (useCache){
            final String str = appendCacheKey(requireData, supplyData, fieldMappings, isRequire, isFlexPropMatch);
            key = str.hashCode();
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
        }

        final PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isCenterWarehouseCycle = planModel.isCenterWarehouse() && isCenterWarehouseCycleMatch(ctx, requireData, supplyData);
        boolean isMatch = true;
        for (final FieldMapping relation : fieldMappings) {
            final Object reqVal = requireData.getValue(relation.getFrom());
            Object supVal;
            supVal = supplyData.getValue(isRequire ? relation.getFrom() : relation.getTo());

            if (isEqual(reqVal, supVal)) {
                continue;
            }
            //是中心仓且匹配上了，就不比供应组织和需求组织了
            if (isCenterWarehouseCycle && (StringUtils.equalsIgnoreCase(relation.getFrom(), RequireField.SUPPLYORGUNIT.getName()) || StringUtils.equalsIgnoreCase(relation.getFrom(), RequireField.PRODUCTIONORGUNIT.getName()))){
                continue;
            }
            final Expr formula = relation.getValueFormula();
            if (formula == null) {
                isMatch = false;
                break;
            }
            final ExprContext exprCtx = new ExprContext();
            exprCtx.addPreDefinedParam("requireData", requireData.toMap());
            exprCtx.addPreDefinedParam("supplyData", supplyData.toMap());
            Object result = formula.execute(exprCtx);
            if (MPSUtil.isTrue(result)) {
                isMatch = false;
                break;
            }
        }
        if (isMatch && !isRequire) {
            final String requireProductOrgUnitID = String.valueOf(requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
            isMatch =  isEnableStorageSupply(ctx, supplyData, requireProductOrgUnitID, isCenterWarehouseCycle);
        }
        //校验物料扩展属性
        if (isMatch && isFlexPropMatch) {
            final long requireFlexedProp = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
            final long supplyFlexedProp = isRequire ? MPSUtil.convert(supplyData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L)
                    : MPSUtil.convert(supplyData.getValue(SupplyField.MATERIALFLEXPROPS.getName()), 0L);
            isMatch = isMatchFlex(ctx, requireData, requireFlexedProp, supplyFlexedProp);
        }
        if (useCache) {
            cache.put(key, isMatch);
        }
        return isMatch;
    }

    /**
     * 判断虚拟库存是否可以分配
     *
     * @param ctx                     环境上下文
     * @param supplyData              供给数据行
     * @param requireProductOrgUnitID 生产组织ID
     * @param isCenterWarehouseCycle  是否中心仓循环
     * @return 非虚拟库存或虚拟库存可以分配时返回true；否则返回false
     */
    public static boolean isEnableStorageSupply(IMPSEnvProvider ctx, RowData supplyData, String requireProductOrgUnitID, boolean isCenterWarehouseCycle) {
        final Boolean isStorageSupply = MPSUtil.convert(supplyData.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE);
        if (isStorageSupply) {
            final PlanModel planModel = ctx.getService(PlanModel.class);
            final ResDataModelCollection service = ctx.getService(ResDataModelCollection.class);
            final SupplymentDataTable supplyTbl = service.getSupply().getTable();
            final SupplyStruct struct = planModel.getPriorityRelations().get(requireProductOrgUnitID);
            final InvRealBalanceStruct invacc = new InvRealBalanceStruct(ctx, supplyData);
            return service.isStorageSupplyMatch(supplyTbl, struct, invacc, supplyData, isCenterWarehouseCycle, planModel, 0, new ArrayList<>());
        }
        return true;
    }

    /**
     * 判断是否移除虚拟库存
     *
     * @param ctx 环境上下文
     * @param supply 供给数据行
     * @return 如果供给数据行是虚拟库存且对所有需求组织都不可分配，则返回true；否则返回false
     */
    public static boolean isRemoveStorageSupply(IMPSEnvProvider ctx, RowData supply) {
        final PlanModel planModel = ctx.getService(PlanModel.class);
        final Set<String> requireOrgs = planModel.getRequirorgs();
        final Boolean isStorageSupply = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE);
        if (isStorageSupply) {
            boolean isRemove = true;
            for (String requireOrg : requireOrgs) {
                if (isEnableStorageSupply(ctx, supply, requireOrg, false)) {
                    isRemove = false;
                    break;
                }
            }
            return isRemove;
        }
        return false;
    }

    public static Integer createCacheKey(RowData supplyData, List<FieldMapping> fieldMappings) {
        return createDataCacheKey(supplyData, fieldMappings);
    }

    public static Integer createDataCacheKey(RowData supplyData, List<FieldMapping> fieldMappings, Object... others) {
        return createDataCacheKey(true, supplyData, fieldMappings, others);
    }

    public static Integer createDataCacheKey(boolean isRequire, RowData supplyData, List<FieldMapping> fieldMappings, Object... others) {
        StringBuilder supplyKey = new StringBuilder();
        for (final FieldMapping relation : fieldMappings) {

            final Object supVal = supplyData.getValue(isRequire ? relation.getFrom() : relation.getTo());
            if (supplyKey.length() > 0) {
                supplyKey.append('\u0001');
            }
            supplyKey.append(StringUtils.isBlank(supVal) ? "0" : supVal.toString());
        }
        if (others != null) {
            for (Object o : others) {
                supplyKey.append('\u0001').append(String.valueOf(o));
            }
        }
        return supplyKey.toString().hashCode();
    }

    private static String appendCacheKey(RequireRowData requireData, RowData supplyData, List<FieldMapping> fieldMappings, boolean isRequire, boolean isFlexPropMatch) {
        StringBuilder requireKey = new StringBuilder();
        for (final FieldMapping relation : fieldMappings) {
            final Object reqVal = requireData.getValue(relation.getFrom());
            if (requireKey.length() > 0) {
                requireKey.append('\u0001');
            }
            requireKey.append(StringUtils.isBlank(reqVal) ? "0" : reqVal.toString());
            Object supVal = supplyData.getValue(isRequire ? relation.getFrom() : relation.getTo());
            if (requireKey.length() > 0) {
                requireKey.append('\u0001');
            }
            requireKey.append(StringUtils.isBlank(supVal) ? "0" : supVal.toString());
        }
        if (isFlexPropMatch) {
            final long requireFlexedProp = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
            final long supplyFlexedProp = isRequire ? MPSUtil.convert(supplyData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L)
                    : MPSUtil.convert(supplyData.getValue(DefaultField.SupplyField.MATERIALFLEXPROPS.getName()), 0L);
            if (requireKey.length() > 0) {
                requireKey.append('\u0001');
            }
            requireKey.append(requireFlexedProp).append('\u0001').append(supplyFlexedProp);
        }
        return requireKey.toString();
    }
    public static boolean isCenterWarehouseCycleMatch(IMPSEnvProvider ctx, RowData requireData, RowData supplyData){
        final String requireOrg = requireData.getString(RequireField.SUPPLYORGUNIT.getName());
        final String supplyOrg = supplyData.getString(SupplyField.SUPPLYORGUNIT.getName());
        final SupplyStruct ssr = ctx.getPriorityRelations().get(requireOrg);
        final SupplyStruct sss = ctx.getPriorityRelations().get(supplyOrg);
        if (ssr != null && ssr.getInvSupplys() != null && sss != null && sss.getInvSupplys() != null){
            for (final Map.Entry<String, InvSupplyStruct> itemR : ssr.getInvSupplys().entrySet()) {
                if (!itemR.getValue().isContainsCenterWarehouse()) {
                    continue;
                }
                String keyR = String.format("%s\001%s", itemR.getValue().getCenterWarehouseId(), itemR.getValue().getCenterLocationId() == null ? "" : itemR.getValue().getCenterLocationId());
                for (final Map.Entry<String, InvSupplyStruct> itemS : sss.getInvSupplys().entrySet()) {
                    if (itemS.getValue().isContainsCenterWarehouse()) {
                        String keyS = String.format("%s\001%s", itemS.getValue().getCenterWarehouseId(), itemS.getValue().getCenterLocationId() == null ? "" : itemS.getValue().getCenterLocationId());
                        return StringUtils.equals(keyS, keyR);
                    }
                }
            }
        }
        return false;
    }

    public static boolean isInPeriod(RequireRowData requireRow, RowData supplyRow, IMPSEnvProvider ctx){
        return isInPeriod(requireRow, supplyRow, ctx, false);
    }

    public static boolean isInPeriod(RequireRowData requireRow, RowData supplyRow, IMPSEnvProvider ctx, boolean isCheckAdjust){
        final Boolean isStorageSupply = MPSUtil.convert(supplyRow.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE);

        final AdjustParameter adjustParameter = getAdjustParameter(ctx, requireRow);
        final int advanceAdjust = adjustParameter.getAdvanceAdjust();
        final int delayAdjust = adjustParameter.getDelayAdjust();
        final int tolerOfDelay = adjustParameter.getTolerOfDelay();
        final int tolerOfForward = adjustParameter.getTolerOfForward();
        Date supplyDate = new Date(supplyRow.getLong(SupplyField.DATE.getName()));
        Date requireDate = new Date(requireRow.getLong(RequireField.DATE.getName()));                    // 需求日期转化为工作日序列

        final String supplyProductOrgUnitID = String.valueOf(requireRow.getValue(RequireField.SUPPLYORGUNIT.getName()));
        String requireOrgID = String.valueOf(requireRow.getValue(RequireField.PRODUCTIONORGUNIT.getName()));

        OrgBasedCalendarModel sOcm = ctx.dateManager().get(supplyProductOrgUnitID, requireOrgID);
        int period = sOcm.getWorkDaySeq(requireDate);


        int advancePeriodAdjust = period + advanceAdjust;
        int delayPeriodAdjust = period - delayAdjust;

        // 可被匹配的供应
        int supplyPeriod = isStorageSupply ? period : sOcm.getWorkDaySeq(supplyDate);
        boolean isMatch = supplyPeriod <= advancePeriodAdjust && supplyPeriod >= delayPeriodAdjust;

        if (isCheckAdjust && isMatch){
            final AdjustSuggestTable adjustSuggestTable = getAdjustSuggestTable(ctx, requireRow, supplyRow, period, supplyPeriod, tolerOfDelay, tolerOfForward, sOcm);
            isMatch = (adjustSuggestTable != null);
        }
        return isMatch;
    }

    public static boolean isEqual(Object reqVal, Object supVal) {
        if (reqVal == null && supVal == null) {
            return true;
        } else if (reqVal == null) {
            if (supVal instanceof Number) {
                return Objects.equals(0l, MPSUtil.convert(supVal, 0l));
            } else {
                return StringUtils.isBlank(supVal);
            }
        } else if (supVal == null) {
            if (reqVal instanceof Number) {
                return Objects.equals(0l, MPSUtil.convert(reqVal, 0l));
            } else {
                return StringUtils.isBlank(reqVal);
            }
        }
        if (supVal.getClass() != reqVal.getClass()) {
            if (supVal instanceof String) {
                reqVal = DataType.convertValue(DataType.StringType, reqVal);
            } else if (supVal instanceof Long) {
                reqVal = DataType.convertValue(DataType.LongType, reqVal);
            } else if (supVal instanceof Integer) {
                supVal = DataType.convertValue(DataType.LongType, supVal);
                reqVal = DataType.convertValue(DataType.LongType, reqVal);
            }
        }
        return ((Comparable<Object>) supVal).compareTo(reqVal) == 0;
    }

    public static BigDecimal getDetailQty(BigDecimal rQty, BigDecimal virtualQty, RequireRowData require){
        if(virtualQty == null){
            if(require.getValue(RequireField.BATCHPOLICYRICHQTY.getName()) != null){
                BigDecimal richQty = MPSUtil.convert(require.getValue(RequireField.BATCHPOLICYRICHQTY.getName()), BigDecimal.ZERO);
                virtualQty = rQty.subtract(richQty);
            }else{
                virtualQty = rQty;
            }
        }
        return virtualQty;
    }
    public static void unLockSupplyAndClearAdjustSuggest(IMPSEnvProvider ctx, RowData supply){
        ctx.supplyDatas().unlock(Collections.singleton(supply.getRowIdx()));
        supply.update(SupplyField.__IS_OCCUPIED__.name(), false);
        supply.update(SupplyField.__HAS_WHOLE_ADJUST__.name(), null);
        supply.update(SupplyField.__WHOLE_ADJUST_FIRST_SPLIT__.name(), null);
        setSupplyAdjustParamInfo(supply, null, BigDecimal.ZERO);
    }

    public static BigDecimal calcUsableSupplyQty(RequireRowData requireData, IMPSEnvProvider ctx,
                                                 boolean iCenterWarehouseCycle) {
        final RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        final boolean havNullValueMatch = requireDataModel.r2sHavSNullValueMatch();
        // 查找可用供给
        List<Integer> supplys = DataMatchUtils.findSupplysUtil(iCenterWarehouseCycle, requireData, ctx, havNullValueMatch);
        BigDecimal result = BigDecimal.ZERO;
        if (!supplys.isEmpty()) {
            final String requireProductOrgUnitID = String.valueOf(requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
            // 按优先级排序供给
            Object requiretype = requireData.getValue(RequireField.ENTRYREQUIRETYPE.getName());

            supplys = ctx.sortByPriority(ctx.supplyDatas(),
                    requireProductOrgUnitID, supplys, requiretype == null ? null : String.valueOf(requiretype), true);
            if (!supplys.isEmpty()) {
                final List<RowData> supplyDatas = ctx.supplyDatas().fetchRow(supplys);
                for (int i = 0; i < supplys.size(); i++) {
                    // 取供给数据行
                    final RowData supply = supplyDatas.get(i);
                    if (!"tmp_safe_inv".equals(supply.getValue(SupplyField.BILL_ENTITY.getName())) &&
                            supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()) == null &&
                            !MPSUtil.convert(supply.getValue(SupplyField.__IS_OCCUPIED__.getName()), Boolean.FALSE)) {
                        BigDecimal sQty = MPSUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
                        if (DataBalanceUtil.isInPeriod(requireData, supply, ctx, true)) {
                            result = result.add(sQty);
                        }
                    }
                }
            }
        }
        return result;
    }
}
