package kd.mmc.mps.mservice.planengine.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.util.StringUtils;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.enums.replace.ReplaceMethod;
import kd.mmc.mps.mservice.planengine.enums.replace.ReplaceStrategy;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.model.struct.Fraction;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceDataBalanceStruct;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceMaterialStruct;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceStruct;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.res.RequirementDataTable;
import kd.mmc.mps.mservice.planengine.step.sub.MPSDependentReqSubStep;

import org.apache.commons.lang.math.NumberUtils;

/***
 * 标杆计算工具类
 */
public class BenchMarkCalcUtil {

    /**
     * 标杆计算生成需求参数实体类
     */
    public static class ReplaceRequireFillParam {
        private IMPSEnvProvider ctx;
        private MPSDependentReqSubStep mpsDependentReqSubStep;
        private ReplaceDataBalanceStruct replaceDataBalanceStruct;
        private Set<Long> byQtymIds;

        public IMPSEnvProvider getCtx() {
            return ctx;
        }

        public void setCtx(IMPSEnvProvider ctx) {
            this.ctx = ctx;
        }

        public MPSDependentReqSubStep getMpsDependentReqSubStep() {
            return mpsDependentReqSubStep;
        }

        public void setMpsDependentReqSubStep(MPSDependentReqSubStep mpsDependentReqSubStep) {
            this.mpsDependentReqSubStep = mpsDependentReqSubStep;
        }

        public ReplaceDataBalanceStruct getReplaceDataBalanceStruct() {
            return replaceDataBalanceStruct;
        }

        public void setReplaceDataBalanceStruct(ReplaceDataBalanceStruct replaceDataBalanceStruct) {
            this.replaceDataBalanceStruct = replaceDataBalanceStruct;
        }

        public Set<Long> getByQtymIds() {
            return byQtymIds;
        }

        public void setByQtymIds(Set<Long> byQtymIds) {
            this.byQtymIds = byQtymIds;
        }
    }

    /**
     * BOM标杆替代计算后,填充结构到参数信息中; 并将替代料或组件按照优先级排序
     * @param replaceRequireFillParam  参数信息ReplaceRequireFillParam
     * @param requireData 主需求信息
     * @param replaceStruct 标杆替代计算BOM结构实体
     * @param isFillRequire 是否填充需求
     */
    public static void fillReplaceRequireByReplaceStruct(ReplaceRequireFillParam replaceRequireFillParam,
                                                         RequireRowData requireData, ReplaceStruct replaceStruct, boolean isFillRequire) {
        final IMPSEnvProvider ctx = replaceRequireFillParam.getCtx();
        final RequirementDataTable requireTbl = ctx.requireDatas();

        // 1.标杆替代计算BOM结构实体不为空
        if (replaceStruct != null) {

            // 1.1 清空主需求行上的替代结构
            requireData.update(DefaultField.RequireField.__REPLACE_STRUCT__.getName(), null);
            // 1.2 毛需求数量小于等于0时, 直接返回
            final BigDecimal mainQty = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
            if(mainQty.compareTo(BigDecimal.ZERO) <= 0) {
                return;
            }

            // 2 移除标杆替代组合结构中的已失效的数据,并获取替代信息结构
            ReplaceUtil.removeInvalidationData(replaceStruct);
            final List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();

            // 3.遍历repList, 删除需求数量小于等于0的替代项
            if(repList != null) {
                boolean hasSubstitute = false;
                boolean isRatioReplace = false;
                repList.removeIf(struct1 -> {
                    final RequireRowData row1 = struct1.getRequireRowData();
                    final BigDecimal repQty = MPSUtil.convert(row1.getValue(RequireField.QTY.getName()), BigDecimal.ONE); // repQty表示替代料/替代组合的毛需求数量
                    return repQty.compareTo(BigDecimal.ZERO) <= 0;
                });

                // 4 将替代信息结构中的需求数据按照代用优先级排序
                repList.sort((o1, o2)-> o1.getPriority() - o2.getPriority()); // 按优先级排序
                // 5.生成标杆替代需求关键标识
                final boolean useUuid = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.REPLACE_KEY_USE_UUID), Boolean.FALSE);// 获取标杆替代调试参数
                final String key;
                if(useUuid) {
                    //  调试变量设置使用uuid作为关键标识时,标识为uuid
                    key = UUID.randomUUID().toString();
                }else {
                    //  调试变量未设置使用uuid作为关键标识时,标识为idx
                    key = String.valueOf(requireData.getRowIdx());
                }
                // 6.构建标杆替代需求参数结构体
                final ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = new ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct();
                replaceRequireFillParam.getReplaceDataBalanceStruct().setSubStruct(key, replaceDataBalanceSubStruct);

                //7.需求结构填充
                //7.1 主料替代比例为1
                Fraction ratio = Fraction.ONE;
                // 将主需求的替代比例存在字段:__MAIN_REPLACE_RATIO__
                requireData.update(RequireField.__MAIN_REPLACE_RATIO__.getName(), ratio);
                replaceDataBalanceSubStruct.setQty(MPSUtil.convert(requireData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO));
                replaceDataBalanceSubStruct.setReplaceStruct(replaceStruct);
                final ReplaceMaterialStruct mainReplaceM = replaceStruct.getMainReplaceM();

                // 7.2  初始化标杆计算需求结构
                final List<Integer> subRequires = new ArrayList<>(1);
                initReplaceMaterialStruct(ctx, requireData, mainReplaceM, key, subRequires, isFillRequire);

                //7.3 主料替代方式为按用量替代
                if(ReplaceMethod.SUBSTITUTE.getValue().equals(mainReplaceM.getReplaceMethod()) && MPSUtil.convert(requireData.getValue(RequireField.ISBYQTY.getName()), Boolean.FALSE)) {
                    // 标杆替代结构中的替代方式为替代, 且替代勾选了按用量替代
                    final Long parentMId = MPSUtil.convert(requireData.getValue(RequireField.__PARENT_MATERIAL__.getName()), 0L);
                    replaceRequireFillParam.getByQtymIds().add(parentMId);
                }

                //7.4 替代需求结构填充
                //7.4.1  hasSubstitute--替代方式是否为替代;  isRatioReplace--是否配比替代
                hasSubstitute = ReplaceMethod.SUBSTITUTE.getValue().equals(mainReplaceM.getReplaceMethod());
                isRatioReplace = mainReplaceM.isRatioSplit();
                final StringBuilder sb = new StringBuilder();
                for(ReplaceMaterialStruct struct : repList) {
                    //7.4.2 需求填充:替代比例由主需求数量与替代需求数量换算得到
                    RequireRowData row = struct.getRequireRowData();
                    final BigDecimal repQty = MPSUtil.convert(row.getValue(RequireField.QTY.getName()), BigDecimal.ONE);
                    ratio = EnhancedFractionConverter.convertToFraction(mainQty, repQty);
                    row.update(RequireField.__MAIN_REPLACE_RATIO__.getName(), ratio);
                    row.update(RequireField.__ORIGIN_DEMAND_DATE__.getName(), row.getValue(RequireField.DATE.getName()));

                    //7.4.3 将需求数据填入需求表中返回的index计入标杆替代关键字, 方便替代计算时取用
                    final int idx =  !isFillRequire && row.getRowIdx() >= 0 ? row.getRowIdx() : requireTbl.fill(row);
                    row = requireTbl.fetchRow(idx);
                    final List<Integer> subs = new ArrayList<>(1);
                    //7.4.4 根据替代料结构生成需求结构
                    initReplaceMaterialStruct(ctx, row, struct, key, subs, isFillRequire);
                    subRequires.addAll(subs);
                    //7.4.5 替代方式为替代且按用量替代时,将父物料ID加入按用量替代物料集合
                    if(ReplaceMethod.SUBSTITUTE.getValue().equals(struct.getReplaceMethod()) &&
                            MPSUtil.convert(row.getValue(RequireField.ISBYQTY.getName()), Boolean.FALSE)) {
                        // 标杆替代结构中的替代方式为替代, 且替代勾选了按用量替代
                        final Long parentMId = MPSUtil.convert(row.getValue(RequireField.__PARENT_MATERIAL__.getName()), 0L);
                        replaceRequireFillParam.getByQtymIds().add(parentMId);
                    }
                    // 7.4.6 替代信息结构中存在替代方式为替代的链路物料时, hasSubstitute为true; 存在配比替代的链路物料时, isRatioReplace为true;
                    hasSubstitute = hasSubstitute || ReplaceMethod.SUBSTITUTE.getValue().equals(struct.getReplaceMethod());
                    isRatioReplace = isRatioReplace || struct.isRatioSplit();
                    // 7.4.7 将替代需求数据的index以\u0001分隔计入标杆替代关键字
                    if(sb.length() > 0) {
                        sb.append('\u0001');
                    }
                    sb.append(idx);
                }
                // 7.5 拼接组合替代子需求的索引
                for(Integer subIdx : subRequires) {
                    if(sb.length() > 0) {
                        sb.append('\u0001');
                    }
                    sb.append(subIdx);
                }
                requireData.update(RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName(), sb.toString());

                // 8 标杆替代需求结构
                // 8.1 存在组合替代子需求时为组合替代
                final boolean isCombination = !subRequires.isEmpty();
                replaceStruct.setCombination(isCombination);
                // 8.2 非按净需求配比拆分、无替代方式为替代、存在配比替代且替代策略非整体替代时, 考虑配比替代
                replaceDataBalanceSubStruct.setConsiderRatioReplace(
                        !isReplaceRatioSplitByNetDemand(ctx) &&
                        !hasSubstitute &&
                        isRatioReplace &&
                         !ReplaceStrategy.WHOLE.getValue().equals(replaceStruct.getReplaceStra())
                        );
                // 8.3 重新计算标杆替代需求中的毛需求
                reCalcReplaceGrossDemand(ctx, replaceDataBalanceSubStruct, requireData, sb.toString());
            }
        }
    }

    /**
     * 重新计算标杆替代需求毛需求中需要被替代/参与替代的量
     *
     * @param ctx                             MPS求解上下文
     * @param replaceDataBalanceSubStruct     标杆替代需求的参数结构体
     * @param requireData                     标杆替代需求行数据
     * @param replaceSubRequireKey            标杆替代需求参数中对应的关键字-索引格式为numeric
     */
    private static void reCalcReplaceGrossDemand(IMPSEnvProvider ctx,
                                                 ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct, RequireRowData requireData,
                                                 String replaceSubRequireKey) {
        final RequirementDataTable requireTbl = ctx.requireDatas();
        // 1 按替代比例配比替代的处理
        if(replaceDataBalanceSubStruct.isConsiderRatioReplace()) {
            //1.1 获取所有需求的行索引
            final List<Integer> requireIdxs = getAllRequireIdxs(requireData, replaceSubRequireKey);
            BigDecimal sumRatio = BigDecimal.ZERO;
            //1.2 用于确保每个替代优先级的替代比例只被计算一次
            final Set<Integer> addReplacePriorityRatio = new HashSet<>(2);

            //1.3 遍历行,计算替代比例之和
            for(Integer i : requireIdxs) {
                final RequireRowData subRequire = requireTbl.fetchRow(i);
                final BigDecimal replaceRatio = MPSUtil.convert(subRequire.getValue(RequireField.REPLACERATIO.getName()), BigDecimal.ZERO);
                final boolean isRatioSplit = MPSUtil.convert(subRequire.getValue(RequireField.ISRATIOSPLIT.getName()), Boolean.FALSE);
                final Integer replacePriority = MPSUtil.convert(subRequire.getValue(RequireField.REPLACEPRIORITY.getName()), 0);
                //1.4 若需求行按比例替代且此替代优先级尚未计算,则将其替代比例添加到替代比例和中
                if(isRatioSplit && addReplacePriorityRatio.add(replacePriority)) {
                    sumRatio = sumRatio.add(replaceRatio);
                }
            }
            // 1.5 替代比例和等于或小于0时, 只保留第一个遇到的替代优先级的需求数量
            final boolean isRatioSplitSumZero = sumRatio.compareTo(BigDecimal.ZERO) <= 0;
            int firstPriority =  -1;
            // 1.6 处理配比替代的需求数量
            for(Integer i: requireIdxs) {
                final RequireRowData subRequire = requireTbl.fetchRow(i);
                final BigDecimal qty = MPSUtil.convert(subRequire.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
                final BigDecimal replaceRatio = MPSUtil.convert(subRequire.getValue(RequireField.REPLACERATIO.getName()), BigDecimal.ZERO);
                final boolean isRatioSplit = MPSUtil.convert(subRequire.getValue(RequireField.ISRATIOSPLIT.getName()), Boolean.FALSE);
                final Integer replacePriority = MPSUtil.convert(subRequire.getValue(RequireField.REPLACEPRIORITY.getName()), 0);
                //1.6.1 配比替代时
                if(isRatioSplit) {
                    //替代比例之和<=0
                    if(isRatioSplitSumZero) {
                        // 只计算第一个替代优先级
                        if(firstPriority < 0) {
                            firstPriority = replacePriority;
                        }
                        // 替代优先级与第一个替代优先级相同的保留需求数量,其余置0
                        final BigDecimal newQty = replacePriority == firstPriority ? qty : BigDecimal.ZERO;
                        subRequire.update(RequireField.QTY.getName(), newQty);
                    }else {  //替代比例之和>0， 按照替代比例/替代比例和,计算毛需求中的被替代数量
                        final BigDecimal newQty = MPSUtil.multiply(qty, replaceRatio).divide(sumRatio, 10, RoundingMode.HALF_UP);
                        subRequire.update(RequireField.QTY.getName(), newQty);
                    }
                }else{ //1.6.2 非配比替代； 不参与替代需求
                    subRequire.update(RequireField.QTY.getName(), BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * 获取需要计算被替代需求毛需求的替代项索引列表
     *
     * @param requireData          替代需求行数据
     * @param replaceSubRequireKey 替代需求参数中对应的关键字-索引格式为numeric, key格式如：str1\u0001str2\u0001str3\u0001...
     *                             str格式为:需求索引(整数). 需求索引之间隔离符为\u0001
     * @return 最终替代需求中所有需求索引集合
     */
    private static List<Integer> getAllRequireIdxs(RequireRowData requireData, String replaceSubRequireKey) {
        //最终替代需求中所有需求行索引集合
        final List<Integer> requireIdxs = new ArrayList<>(2);
        requireIdxs.add(requireData.getRowIdx());

        // 分隔并转换替代需求关键字的需求索引集合
        if(replaceSubRequireKey != null) {
            //  分隔
            for(String i : replaceSubRequireKey.split("\u0001")) {
                if(NumberUtils.isNumber(i)) {   //  转换
                    requireIdxs.add(Integer.parseInt(i));
                }
            }
        }
        return requireIdxs;
    }

    /**
     * 初始化标杆替代需求结构
     *
     * @param ctx            上下文对象
     * @param requireData    主需求数据
     * @param struct         替代料/替代组合 需求 结构
     * @param key            标杆替代需求关键标识
     * @param subRequires    替代需求列表
     * @param isFillRequire  是否填充需求
     */
    private static void initReplaceMaterialStruct(IMPSEnvProvider ctx, RequireRowData requireData,
                                                  ReplaceMaterialStruct struct, String key, List<Integer> subRequires,
                                                  boolean isFillRequire) {
        final RequirementDataTable requireTbl = ctx.requireDatas();
        // 1 需求数据填充替代需求结构
        struct.setRequireRowData(requireData);
        // 2 设置需求标杆替代的字段__REPLACE_REQUIRE_KEY__为对应标杆替代关键标识key
        requireData.update(RequireField.__REPLACE_REQUIRE_KEY__.getName(), key);

        // 3 校验物料结构的替代物料数据,不为空
        if(struct.getRepMaterials() != null && !struct.getRepMaterials().isEmpty()) {

            //  3.1 遍历替代物料需求结构
            for(Map.Entry<String, RequireRowData> entry : struct.getRepMaterials().entrySet()) {
                RequireRowData subRequire = entry.getValue();
                if(subRequire != null) {
                    //  3.2 设置替代需求中组合替代子需求
                    subRequire.update(RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName(), requireData.getRowIdx());
                    subRequire.update(RequireField.__REPLACE_REQUIRE_KEY__.getName(), key);
                    subRequire.update(RequireField.__ORIGIN_DEMAND_DATE__.getName(), subRequire.getValue(RequireField.DATE.getName()));

                    //  3.3 要求填充需求或需求行尚未入表时, 调用fill填充到需求表
                    final int idx = !isFillRequire && subRequire.getRowIdx() >= 0 ? subRequire.getRowIdx() : requireTbl.fill(subRequire);
                    subRequire = requireTbl.fetchRow(idx);
                    //  3.4 将需求行索引添加到替代需求列表及Entry中
                    subRequires.add(idx);
                    entry.setValue(subRequire);
                }
            }
        }

    }


    /**
     * 是否按照计划参数中的配比替代拆分方式(净需求)进行计算
     * @param ctx 上下文
     * @return 参数replaceratiosplit为A或为空时返回true
     */
    public static boolean isReplaceRatioSplitByNetDemand(IMPSEnvProvider ctx) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        String replaceRatioSplit = (String)planModel.getPlanDataByParam("replaceratiosplit", "A");
        return "A".equals(replaceRatioSplit) || StringUtils.isEmpty(replaceRatioSplit);
    }

    /**
     * 获取需求单据单据Id
     * @param requireData   需求数据
     * @return  单据Id
     */
    public static Long getRequireSrcBillId(RequireRowData requireData) {
        //  先取供给单据Id
        Long billId = MPSUtil.convert(requireData.getValue(RequireField.SUPPLYBILLID.getName()), 0L);
        if (billId == 0) {
            //  为0时取单据Id
            billId = MPSUtil.convert(requireData.getValue(RequireField.BILLID.getName()), 0L);
            if (billId == 0) {
                //  仍为0时取分录id
                billId = MPSUtil.convert(requireData.getValue(RequireField.BILLENTRYID.getName()), 0L);
            }
        }
        return billId;
    }
}
