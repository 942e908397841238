package kd.mmc.mps.mservice.planengine.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.common.util.SerializableUtils;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.LocalParamField;
import kd.mmc.mps.mservice.planengine.enums.replace.ReplaceMethod;
import kd.mmc.mps.mservice.planengine.model.struct.ByQtyStruct;
import kd.mmc.mps.mservice.planengine.model.struct.Fraction;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceData;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceMaterialStruct;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceStruct;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;

public class ReplaceUtil {

    private final static Log logger = LogFactory.getLog(ReplaceUtil.class);

    public static void initRequireData4Replace(ReplaceStruct replaceStruct, RequireRowData row) {
        initRequireData4Replace(replaceStruct, row, false);
    }

    /**
     * 生成替代计划后，构建需求行上的替代信息
     *
     * @param replaceStruct 替代方案信息
     * @param row 需求行信息
     * @param isFlexPropMatch 辅助属性是否参与页面匹配替代方案
     */
    public static void initRequireData4Replace(ReplaceStruct replaceStruct, RequireRowData row, boolean isFlexPropMatch) {
        if (replaceStruct != null) {
            ReplaceMaterialStruct mStruct = replaceStruct.getMainReplaceM();
            if (isMatchReplaceMaterialStruct(mStruct, row, isFlexPropMatch)) {
                // 主替代物料
                return;
            }
            List<ReplaceMaterialStruct> structs = replaceStruct.getReplaceMs();
            if (structs != null) {
                for (ReplaceMaterialStruct struct : structs) {
                    if (isMatchReplaceMaterialStruct(struct, row, isFlexPropMatch)) {
                        return;
                    }
                }
            }
        }
    }

    private static boolean isMatchReplaceMaterialStruct(ReplaceMaterialStruct mStruct,
        RequireRowData row, boolean isFlexPropMatch) {
        int replacepriority =
            MPSUtil.convert(row.getInteger(DefaultField.RequireField.REPLACEPRIORITY.getName()), 0);
        String mId = String.valueOf(row.getValue(DefaultField.RequireField.MATERIAL.getName()));
        Long mFlexId = MPSUtil.convert(row.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
        final String key = isFlexPropMatch? String.format("%s\u0001%s",mId,mFlexId):mId;
        boolean isMatch = false;
        if (mStruct != null && mId.equals(mStruct.getMaterial()) && replacepriority == mStruct.getPriority()
            && (!isFlexPropMatch || mFlexId.equals(mStruct.getMaterialAuxproperty()))) {
            // 主替代物料
            mStruct.setRequireRowData(row);
            isMatch = true;
        } else if (mStruct != null) {
            HashMap<String, RequireRowData> mStructs = mStruct.getRepMaterials();
            if (mStructs != null && mStructs.containsKey(key)) {
                if (replacepriority == mStruct.getPriority()) {
                    mStructs.put(key, row);
                    isMatch = true;
                }
            }
        }
        return isMatch;
    }

    public static void initRequireData4ReplaceByAuxProperty(IMPSEnvProvider ctx, ReplaceStruct replaceStruct,
        RequireRowData row) {
        initRequireData4Replace(replaceStruct, row, true);
    }

    /**
     * 是否是非替代物料
     *
     * @param replaceStruct 替代关系
     * @param row 要检查的需求行
     * @return true - 非替代物料 false - 替代物料
     */
    public static boolean isNoReplaceMaterialAndMainMaterial(IMPSEnvProvider ctx, ReplaceStruct replaceStruct,
        RequireRowData row) {
        boolean isFlexPropMatch = (boolean)ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        // 序号优先级
        int replacepriority =
            MPSUtil.convert(row.getInteger(DefaultField.RequireField.REPLACEPRIORITY.getName()), 0);
        String mId = String.valueOf(row.getValue(DefaultField.RequireField.MATERIAL.getName()));
        Long mFlexId = MPSUtil.convert(row.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
        ReplaceMaterialStruct mStruct = replaceStruct.getMainReplaceM();

        if (mStruct == null) {
            return false;
        }
        return isFlexPropMatch
                ? mId.equals(mStruct.getMaterial()) && mFlexId.equals(mStruct.getMaterialAuxproperty())
                    && replacepriority == mStruct.getPriority()
                : mId.equals(mStruct.getMaterial()) && replacepriority == mStruct.getPriority();
    }

    /**
     * 从需求数据中获取替代结构
     *
     * @param requireData 需求行
     * @return 替代结构
     */
    public static ReplaceStruct getReplaceStructByRequire(RowData requireData) {
        Object value = requireData.getValue(DefaultField.RequireField.__REPLACE_STRUCT__.getName());
        if (value != null) {
            if (value instanceof String) {
                String json = (String)value;
                return SerializableUtils.fromSerializedString(json, ReplaceStruct.class);
            } else if (value instanceof ReplaceStruct) {
                return (ReplaceStruct)value;
            }
        }
        return null;
    }

    /**
     * 判断需求行是否是按比例分配的
     *
     * 当A为主替代时，此时不按比例分配，按子件拆分
     *
     * @param requireData 需求行
     * @return true - 是 false - 否
     */
    public static boolean isByQtySub(RequireRowData requireData) {
        boolean isbyqty = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.ISBYQTY.getName()), false);
        if (isbyqty) {
            boolean isDepend = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName()), false);
            if (isDepend) {
                String replacemethod = requireData.getString(DefaultField.RequireField.REPLACEMETHOD.getName());
                return ReplaceMethod.SUBSTITUTE.getValue().equals(replacemethod);
            }
            return true;
        }
        return false;
    }

    /**
     * 按比例分配替代信息
     *
     * @param ctx 运行环境
     * @param requireData 要依赖的需求行（当前需求行）
     * @return 按比例分配信息
     */
    public static ByQtyStruct getByQtyStruct(IMPSEnvProvider ctx, RequireRowData requireData) {
        // 需求物料一定是替代物料（此处不需要和主物料进行比较）
        String material = String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
        Long product = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__PARENT_MATERIAL__.getName()), 0L);
        if (product <= 0) {
            product = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.PRODUCT.getName()), 0L);
        }
        // 供需行分配时记录需求行的内部源行号,方便取对应的生产组织
        Integer srcIdx = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__IS_SRC_INTERNAL_.getName()), -1);
        srcIdx = srcIdx >= 0 ? srcIdx : requireData.getRowIdx();
        Long requireOrg = MPSUtil.convert(ctx.requireDatas()
                .getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName(), srcIdx), 0L);
        if (requireOrg <= 0) {
            requireOrg = MPSUtil.convert(ctx.requireDatas()
                    .getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName(), srcIdx), 0L);
        }
        final String key = String.format("%s\u0001%s", requireOrg, product);
        Map<String, ByQtyStruct> repMaterialQty = ctx.getProduct2MAllocateQty().getOrDefault(key, new HashMap<>(0));
        return repMaterialQty.get(material);
    }

    public static String getReplaceKey(IMPSEnvProvider ctx, RequireRowData requireData) {
        boolean isFlexPropMatch = (boolean)ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        String mId = String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
        Long aux = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
        return isFlexPropMatch ? String.format("%s\u0001%s", mId, aux) : mId;
    }

    public static String getReplaceKey(IMPSEnvProvider ctx, ReplaceMaterialStruct struct) {
        boolean isFlexPropMatch = (boolean)ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        return isFlexPropMatch ? String.format("%s\u0001%s", struct.getMaterial(), struct.getMaterialAuxproperty())
            : struct.getMaterial();
    }

    public static String getSupplyReplaceKey(IMPSEnvProvider ctx, RowData supply) {
        boolean isFlexPropMatch = (boolean)ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        String mId = String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));
        Long aux = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.MATERIALFLEXPROPS.getName()), 0L);
        return isFlexPropMatch ? String.format("%s\u0001%s", mId, aux) : mId;
    }

    /**
     * 获取主物料替代比例
     *
     * @param requireData 需求行
     * @return 替代比例
     */
    public static Fraction getMainReplaceRatio(RequireRowData requireData) {
        Object ratio = requireData.getValue(DefaultField.RequireField.__MAIN_REPLACE_RATIO__.getName());
        if (ratio instanceof Fraction) {
            return (Fraction)ratio;
        } else if (ratio instanceof JSONObject) {
            JSONObject jsonRatio = (JSONObject)ratio;
            BigInteger numerator = jsonRatio.getBigInteger("numerator");
            BigInteger denominator = jsonRatio.getBigInteger("denominator");
            if (numerator != null && denominator != null && !denominator.equals(BigInteger.ZERO)) {
                return new Fraction(numerator, denominator);
            }
        }
        return Fraction.ONE;
    }

    /**
     * 根据替代需求行获取对应替代结构中的物料替代信息
     *
     * @param ctx 上下文
     * @param replaceStruct 方案替代结构
     * @param row 需求行
     * @return 替代结构中的物料替代信息
     */
    public static ReplaceMaterialStruct getReplaceMaterialStructByReplaceRequire(IMPSEnvProvider ctx,
        ReplaceStruct replaceStruct, RequireRowData row, boolean isFlexPropMatch) {
        // 序号优先级
        int replacepriority =
            MPSUtil.convert(row.getInteger(DefaultField.RequireField.REPLACEPRIORITY.getName()), 0);
        String mId = String.valueOf(row.getValue(DefaultField.RequireField.MATERIAL.getName()));
        Long mFlexId = MPSUtil.convert(row.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
        ReplaceMaterialStruct mStruct = replaceStruct.getMainReplaceM();
        List<ReplaceMaterialStruct> structList = new ArrayList<>(replaceStruct.getReplaceMs().size() + 1);
        // 主替代物料
        structList.add(mStruct);
        structList.addAll(replaceStruct.getReplaceMs());
        for (ReplaceMaterialStruct struct : structList) {
            if (isFlexPropMatch ? (mId.equals(struct.getMaterial()) && mFlexId.equals(struct.getMaterialAuxproperty())
                    && replacepriority == struct.getPriority())
                    : (mId.equals(struct.getMaterial()) && replacepriority == struct.getPriority())) {
                return struct;
            }
        }
        return null;
    }

    /**
     * 计划替代物料数量
     *
     * @param qty 主需求需求数量（可能是智能下达已扣除可用量的数量，也可能是申请单总数量）
     * @param mainChildQty 主替代物料原始子件数量
     * @param repRow 替代需求行
     * @param ctx 上下文
     * @return 替代物料需求数量
     */
    public static BigDecimal calcReplaceMaterialQty(BigDecimal qty, BigDecimal mainChildQty, RequireRowData repRow,
        IMPSEnvProvider ctx) {
        // qty / mainChildQty * childQty;
        BigDecimal childQty = MPSUtil.toBigDecimal(repRow.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        MPSUtil.UnitPrecisionParam unitPrecisionParam =
            MPSUtil.getUnitPrecisionParam(repRow.getValue(DefaultField.RequireField.BASEUNIT.getName()), ctx);
        return MPSUtil.multiply(qty, childQty).divide(mainChildQty, unitPrecisionParam.scale,
            unitPrecisionParam.roundingMode);
    }

    /**
     * 根据替代记录还原下达时第一次创建出来的需求行 （平衡有单需求，需要按照需求创建计划订单这个逆向根据具体需求还原子件的需求数量）
     *
     * @param newChildren 当前工单的所有需求数据
     * @param replaceStruct 替代方案
     * @param qty 下达前的主物料的数量（包含/不包括申请数量）
     * @return 选择的平衡行（需要按照比例替代）
     */
    public static List<RequireRowData> restorePlanOrderByReplaceLog(List<RequireRowData> newChildren,
        ReplaceStruct replaceStruct, BigDecimal qty, IMPSEnvProvider ctx) {
        List<RequireRowData> result = new ArrayList<>(16);
        ReplaceMaterialStruct mainStruct = replaceStruct.getMainReplaceM();
        RequireRowData requireData = mainStruct.getRequireRowData();
        HashMap<String, RequireRowData> mainAuxDatas = mainStruct.getRepMaterials();
        if (mainAuxDatas == null) {
            mainAuxDatas = new HashMap<>(0);
        }
        // 不包括申请数量 - 单单关联场景根据申请，下达数量，预留量，可用量下达
        HashMap<String, BigDecimal> mainReqQtys = new HashMap<>(mainAuxDatas.size() + 1);
        String repKey = getReplaceKey(ctx, requireData);
        mainReqQtys.put(repKey, qty);
        // 主替代物料原始子件数量
        BigDecimal mQty =
            MPSUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));

        // 主需求行要按照子件拆分，辅助替代行不按子件拆分
        for (Map.Entry<String, RequireRowData> entry : mainAuxDatas.entrySet()) {
            // 主物料子件数量 qty / mainChildQty * childQty;
            BigDecimal auxQty = calcReplaceMaterialQty(qty, mQty, entry.getValue(), ctx);
            mainReqQtys.put(entry.getKey(), auxQty);
        }

        HashMap<String, RequireRowData> replaceRows = new HashMap<>(16);

        List<RequireRowData> repResult = new ArrayList<>(16);
        for (RequireRowData rowData : newChildren) {
            String replaceKey = getReplaceKey(ctx, rowData);
            // 替代行数量一定一致
            BigDecimal rowQty =
                MPSUtil.toBigDecimal(rowData.getValue(DefaultField.RequireField.QTY.getName()));
            BigDecimal mainQty = mainReqQtys.get(replaceKey);
            if (mainQty == null) {
                // 找到替代行
                replaceRows.put(replaceKey, rowData);
                repResult.add(rowData);
                continue;
            }
            mainQty = mainQty.subtract(rowQty);
            mainReqQtys.put(replaceKey, mainQty);
            result.add(rowData);
        }

        // 部分替代时，没有替代行也要补上标准行
        for (ReplaceMaterialStruct struct : replaceStruct.getReplaceMs()) {
            String replaceKey = getReplaceKey(ctx, struct.getRequireRowData());
            RequireRowData rowData = replaceRows.get(replaceKey);
            HashMap<String, RequireRowData> reps = struct.getRepMaterials();
            if (rowData == null) {
                addReplaceRequire(struct.getRequireRowData(), BigDecimal.ZERO,"", repResult, ctx);
                if (reps != null) {
                    for (Map.Entry<String, RequireRowData> entry : reps.entrySet()) {
                        if (entry.getValue() != null) {
                            addReplaceRequire(entry.getValue(), BigDecimal.ZERO,"", repResult, ctx);
                        }
                    }
                }
            }
        }

        // 工单将被删除，计划应用时，不允传空List
        if (result.isEmpty()) {
            addReplaceRequire(mainStruct.getRequireRowData(), BigDecimal.ZERO, "",result, ctx);
            if (mainStruct.getRepMaterials() != null) {
                for (Map.Entry<String, RequireRowData> entry : mainStruct.getRepMaterials().entrySet()) {
                    if (entry.getValue() != null) {
                        addReplaceRequire(entry.getValue(), BigDecimal.ZERO, "",result, ctx);
                    }
                }
            }
        }

        result.addAll(repResult);
        return result;
    }

    private static void addReplaceRequire(RequireRowData requireRowData, BigDecimal rowQty,String replaceMs,
        List<RequireRowData> result, IMPSEnvProvider ctx) {
        RequireRowData copy  = requireRowData.clone();
        copy.update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);
        copy.update(DefaultField.RequireField.STAND_QTY.getName(), BigDecimal.ZERO);
        copy.update(DefaultField.RequireField.__REPLACE_QTY__.getName(), rowQty);
        copy.update(DefaultField.RequireField.__REPLACE_MATERIAL__.getName(), replaceMs);
        result.add(DataBalanceUtil.fillDependentRequire(null, copy, ctx));
    }

    /**
     * 创建替代记录
     *
     * @param ctx 上下文
     * @param replaceStruct 替代结构
     * @return 替代记录
     */
    public static List<DynamicObject> createReplaceLog(IMPSEnvProvider ctx, ReplaceStruct replaceStruct,
        List<RequireRowData> newChildren, BigDecimal sumRqty) {
        boolean isFlexPropMatch = (boolean)ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);

        ReplaceMaterialStruct mainStruct = replaceStruct.getMainReplaceM();

        Map<String, ReplaceData> replaceDatas = new LinkedHashMap<>(newChildren.size());
        Map<String, Integer> repkey2Idx = new HashMap<>(newChildren.size());

        for (RequireRowData rowData : newChildren) {
            String key = getKeyByReplaceRequire(isFlexPropMatch, rowData);
            ReplaceData data = new ReplaceData();
            data.setMaterial(String.valueOf(rowData.getValue(DefaultField.RequireField.MATERIAL.getName())));
            data.setReplaceMethod(MPSUtil.convert(rowData.getValue(DefaultField.RequireField.REPLACEMETHOD.getName()), ""));
            data.setReplaceStra(MPSUtil.convert(rowData.getValue(DefaultField.RequireField.REPLACESTRA.getName()), ""));
            data.setRequireRowData(rowData);
            replaceDatas.put(key, data);
        }

        recordRequireIdxByReplaceMaterialStruct(isFlexPropMatch, mainStruct, repkey2Idx);
        if (replaceStruct.getReplaceMs() != null) {
            for (ReplaceMaterialStruct struct : replaceStruct.getReplaceMs()) {
                recordRequireIdxByReplaceMaterialStruct(isFlexPropMatch, struct, repkey2Idx);
            }
        }
        return handleReplaceLog(ctx, replaceDatas, mainStruct, sumRqty, repkey2Idx);
    }

    private static void recordRequireIdxByReplaceMaterialStruct(boolean isFlexPropMatch,
        ReplaceMaterialStruct struct, Map<String, Integer> repkey2Idx) {
        if (struct.getRequireRowData() != null && struct.getRequireRowData().getRowIdx() >= 0) {
            repkey2Idx.put(getKeyByReplaceRequire(isFlexPropMatch, struct.getRequireRowData()), struct.getRequireRowData().getRowIdx());
        }
        if (struct.getRepMaterials() != null) {
            for (Map.Entry<String, RequireRowData> entry : struct.getRepMaterials().entrySet()) {
                if (entry.getValue() != null && entry.getValue().getRowIdx() >= 0) {
                    repkey2Idx.put(getKeyByReplaceRequire(isFlexPropMatch, entry.getValue()), entry.getValue().getRowIdx());
                }
            }
        }
    }

    private static String getKeyByReplaceRequire(boolean isFlexPropMatch, RequireRowData rowData) {
        String mid = String.valueOf(rowData.getValue(DefaultField.RequireField.MATERIAL.getName()));
        if (isFlexPropMatch) {
            mid = String.format("%s\u0001%s", mid, MPSUtil.convert(rowData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L));
        }
        String priority = String.valueOf(rowData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
        return MPSRuntimeConsts.getGroupKey(new String[]{mid, priority});
    }

    private static List<DynamicObject> handleReplaceLog(IMPSEnvProvider ctx, Map<String, ReplaceData> replaceDatas,
        ReplaceMaterialStruct mainStruct, BigDecimal sumRqty, Map<String, Integer> repkey2Idx) {
        if (replaceDatas.isEmpty()) {
            return Collections.emptyList();
        }
        RequireRowData mainRequireData = mainStruct.getRequireRowData();
        Long unitId = MPSUtil.convert(mainRequireData.getValue(DefaultField.RequireField.BASEUNIT.getName()), 0L);
        List<DynamicObject> saves = new ArrayList<>(replaceDatas.size());

        mainStruct.getRepMaterials();
        String benchMarkGroupNo = MPSUtil.convert(ctx.getLocalParams(LocalParamField.BENCH_MARK_GROUPNO.name()), "");
        Object isBenchMarkBalance = ctx.getLocalParams(LocalParamField.IS_BENCH_MARK_BALANCE.name());
        for (Map.Entry<String, ReplaceData> entry : replaceDatas.entrySet()) {
            ReplaceData replaceData = entry.getValue();
            // 按照辅助属性维度, 会有多个替代的可能
            RequireRowData rowData = replaceData.getRequireRowData();
            replaceData.getDataList();
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mps_replacelog_record");
            // 次号
            data.set("runlogno", ctx.getRunLogNumber());
            // 单头
            data.set("runlog", ctx.getRunLog().getPkValue());
            // 替代后物料
            data.set("material", Long.valueOf(replaceData.getMaterial()));
            // 替代前主替代物料
            data.set("repmaterial", Long.valueOf(mainStruct.getMaterial()));
            // 父项编码
            data.set("bomnumber", String.valueOf(rowData.getValue(DefaultField.RequireField.PARENT_BOMNUMBER.getName())));
            // 替代前需求数量 = 替代后数量 * 主物料替代比例
            Fraction ratio = ReplaceUtil.getMainReplaceRatio(rowData);
            BigDecimal qty = MPSUtil.toBigDecimal(rowData.getValue(DefaultField.RequireField.QTY.getName()));
            BigDecimal requireQty = ratio.multiply(qty, 10, RoundingMode.HALF_UP);
            data.set("requireqty",requireQty);
            // 替代后数量
            data.set("repqty",qty);
            // 总需求数量
            data.set("sumrqty", sumRqty);
            // 替代前单位 - 改为替代后的单位
            Long repUnitId = MPSUtil.convert(rowData.getValue(DefaultField.RequireField.BASEUNIT.getName()), 0L);
            data.set("requnit", repUnitId);
            data.set("unit", repUnitId);
            // 来源单据编号
            String sourceno = String.valueOf(rowData.getValue(DefaultField.RequireField.__REQUIRE_SOURCE__.getName()));
            data.set("sourceno", StringUtils.equals(sourceno, "null") ? "" : sourceno);
            // 来源单据ID
            data.set("billid", rowData.getString(DefaultField.RequireField.BILLID.getName()));
            // 来源单据分录ID
            data.set("billentryid", rowData.getString(DefaultField.RequireField.BILLENTRYID.getName()));
            // 所属替代方案
            Long replace = MPSUtil.convert(rowData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()), 0L);
            data.set("replace", replace);
            // 替代策略
            data.set("replacestra", replaceData.getReplaceStra());
            // 替代方法
            data.set("replacemethod", replaceData.getReplaceMethod());
            // 辅助属性
            Long repauxpty = MPSUtil.convert(rowData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
            data.set("repauxpty", repauxpty);
            data.set("auxpty", repauxpty);
            // 下达组织
            Long requireorg = MPSUtil.convert(rowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L);
            data.set("requireorg", requireorg);
            // 优先级
            data.set("reppriority",
                MPSUtil.convert(rowData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()), -1));
            // 是否替代方案产生的物料计划单
            data.set("isreplaceplanmm",
                MPSUtil.convert(rowData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()), false));
            // 替代比例
            data.set("replaceratio",
                MPSUtil.convert(rowData.getValue(DefaultField.RequireField.REPLACERATIO.getName()), BigDecimal.ZERO));
            // 是否比例拆分
            data.set("isratiosplit",
                MPSUtil.convert(rowData.getValue(DefaultField.RequireField.ISRATIOSPLIT.getName()), false));
            // 成组替代类型（成组替代功能使用）
            data.set("grouprepclass",
                MPSUtil.convert(rowData.getValue(DefaultField.RequireField.GROUPREPCLASS.getName()), ""));
            // CPS替代类型
            data.set("cpsreplacetype",
                MPSUtil.convert(rowData.getValue(DefaultField.RequireField.CPSREPLACETYPE.getName()), ""));
            // 基准组号
            if(MPSUtil.convert(isBenchMarkBalance, false)) {
                data.set("benchmarkgroup", benchMarkGroupNo);
            }else {
                data.set("replace_packageno",benchMarkGroupNo); //替代包编号
            }
            //替代来源（标识替代来源单据）
            data.set("dependsourceno",
                     MPSUtil.convert(rowData.getValue(DefaultField.RequireField.__REPLACE_KEY__.getName()), ""));
            // 是否按比例分配
            data.set("isbyqty",
                MPSUtil.convert(rowData.getValue(DefaultField.RequireField.ISBYQTY.getName()), false));

            // 子件分母分子
            data.set("qtynumerator", MPSUtil.convert(rowData.getValue(DefaultField.RequireField.__CHILDNUMERATOR__.getName()), BigDecimal.ZERO));
            data.set("qtydenominator", MPSUtil.convert(rowData.getValue(DefaultField.RequireField.__CHILDDENOMINATOR__.getName()), BigDecimal.ZERO));

            // 按比例分配时记录分配总数量、已分配数量和未分配数量
            if (isByQtySub(rowData)) {
                ByQtyStruct byQtyStruct = getByQtyStruct(ctx, rowData);

                if (byQtyStruct != null) {
                    BigDecimal byqty = byQtyStruct.getSumqty();
                    data.set("byqty", byqty);
                    BigDecimal unallocatedqty = byQtyStruct.getCurRemainQtyByIdx(repkey2Idx.getOrDefault(entry.getKey(), -1));
                    data.set("allocatedqty", byqty.subtract(unallocatedqty));
                    data.set("unallocatedqty", unallocatedqty);
                }
            }
            saves.add(data);
        }
        return saves;
    }

    /**
     * 清理老数据中数据空行
     *
     * @param replaceStruct 主替代记录
     */
    public static void removeInvalidationData(ReplaceStruct replaceStruct) {
        if (replaceStruct == null) {
            return;
        }

        ReplaceMaterialStruct mainReplaceM = replaceStruct.getMainReplaceM();
        List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();
        if (mainReplaceM != null && repList != null) {
            HashMap<String, RequireRowData> map = mainReplaceM.getRepMaterials();
            if (map != null) {
                map.entrySet().removeIf(entry -> entry.getValue() == null);
            }
            repList.removeIf(replaceMaterialStruct ->  replaceMaterialStruct.getRequireRowData() == null);
            for (ReplaceMaterialStruct struct : repList) {
                HashMap<String, RequireRowData> reqMap = struct.getRepMaterials();
                if (reqMap != null) {
                    reqMap.entrySet().removeIf(entry -> entry.getValue() == null);
                }
            }
            return;
        }
        DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(replaceStruct.getBOMId()), "pdm_mftbom", "id,number");
        String bomNumber = (bom == null) ? " " : bom.getString("number");
        DynamicObject replace = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(replaceStruct.getId()), "mpdm_replaceplan", "id,number,name");
        String replaceName = (replace == null) ? " " : replace.getString("name");
        throw new KDBizException(Errors.getBomReplaceStructError(),
                new Object[] {bomNumber, replaceName});
    }
}
