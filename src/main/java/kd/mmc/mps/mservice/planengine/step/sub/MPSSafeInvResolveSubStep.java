package kd.mmc.mps.mservice.planengine.step.sub;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.common.enums.ExceptionInfo;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.IMPSResult;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.manager.MPSWorkCalendarManager;
import kd.mmc.mps.mservice.planengine.model.MetaConsts;
import kd.mmc.mps.mservice.planengine.model.table.ColumnDatas;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.res.RequirementDataTable;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * @description: MPS安全库存需求提拉步骤类
 */

public class MPSSafeInvResolveSubStep extends AbstractMPSSubStep {

    /**
     * 安全库存类型：动态安全库存
     */
    private final static String SAFE_INV_TYPE_DYNAMIC = "B";

    /**
     * 安全库存类型：动态按天
     */
    private final static String SAFE_INV_TYPE_DYNAMIC_DAY = "C";
    private RequirementDataTable requireTbl;
    private static final Log logger = LogFactory.getLog(MPSSafeInvResolveSubStep.class);

    public MPSSafeInvResolveSubStep(IMPSEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getDesc() {
        return ResManager.loadKDString("安全库存需求提拉", "MPSSafeInvResolveSubStep_0", "mmc-mps-mservice", new Object[0]);
    }

    @Override
    protected IMPSResult executeImpl() {
        // 安全库存：提拉动态安全库存（按照规则分摊）的需求
        requireTbl = ctx.requireDatas();

        int size = ctx.requireDatas()
                .size();
        // 详细runlog配置开启记录日志
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(
                    String.format("mpsrunner-safeInv-resolve :ctxid: %s, runLog: %s", ctx.getMPSContextId(),
                            ctx.getRunLogNumber()));
        }

        // 获取运行配置：安全库存是否考虑扩展属性
        boolean safeInvConsiderFlex = MPSUtil.convert(
                ctx.getCfgValue(EnvCfgItem.SAFE_INV_CONSIDER_MATERIAL_EXT_PROPS), false);
        // 初始化数据
        InitResult initResult = buildSafeInvMaterialMap(size, safeInvConsiderFlex);
        Map<String, TreeMap<Long, RequireRowData>> materialMap = initResult.materialMap;
        Long earliestRequireDate = initResult.earliestRequireDate;
        Map<String, Long> earliestRequireDateMap = initResult.earliestRequireDateMap;

        for (Map.Entry<String, TreeMap<Long, RequireRowData>> entry : materialMap.entrySet()) {
            TreeMap<Long, RequireRowData> safeInvs = entry.getValue();
            Iterator<Long> safeDateIter = safeInvs.descendingKeySet()
                    .descendingIterator();

            HashMap<Long, BigDecimal> requireAdjust = new HashMap<>();
            BigDecimal lastSafeQty = BigDecimal.ZERO;
            Long lastEnd = null;
            String safe_inv_advance_start_date = (String) ctx.getCfgValue(EnvCfgItem.SAFE_INV_ADVANCE_START_DATE);
            boolean isEarliestRequiredate = "EARLIEST_REQUIREDATE".equals(safe_inv_advance_start_date);
            // 按安全库存日期升序遍历
            while (safeDateIter.hasNext()) {
                Long date = safeDateIter.next();
                RequireRowData requireData = safeInvs.get(date);
                BigDecimal safeRequire = MPSUtil.toBigDecimal(
                        requireData.getValue(DefaultField.RequireField.QTY.getName()));

                String type = String.valueOf(requireData.getValue(DefaultField.RequireField.SAFEINVTYPE.getName()));
                if (SAFE_INV_TYPE_DYNAMIC.equals(type)) {
                    DynamicSafeInvResult result = processDynamicSafeInv(requireData, date, requireAdjust,
                            lastSafeQty, lastEnd, safeInvConsiderFlex);
                    if (result == null) {
                        continue;
                    }
                    lastSafeQty = result.lastSafeQty;
                    lastEnd = result.lastEnd;
                } else if (SAFE_INV_TYPE_DYNAMIC_DAY.equals(type)) {
                    processDynamicDaySafeInv(requireData, date, safeRequire, isEarliestRequiredate,
                            earliestRequireDate, earliestRequireDateMap, safeInvConsiderFlex);
                }
            }
        }

        return null;
    }

    /**
     * 工具方法：根据规则调整需求RequireRowData的日期
     *
     * @param idx   需求行的下标
     * @param start 最大的规则调整日期
     */
    private void adjustRequire(int idx, long start) {
        RequireRowData rowData = requireTbl.fetchRow(idx);
        Long oldDate = MPSUtil.convert(rowData.getValue(DefaultField.RequireField.DATE.getName()),
                System.currentTimeMillis());
        Object mid = rowData.getValue(DefaultField.RequireField.MATERIAL.getName());
        // 详细runlog配置开启记录日志
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format(
                            "mpsrunner-safeInv-data :ctxid: %s, runLog: %s, mid: %s, oldDate: %s, newDate: %s",
                            ctx.getMPSContextId(), ctx.getRunLogNumber(), mid,
                            new Date(oldDate), new Date(start)));
        }
        // 调整日期
        requireTbl.updateValue(DefaultField.RequireField.DATE.getName(), idx, start);

        // 提拉到安全库存
        String msg = MPSUtil.appendExceptionMsg(
                requireTbl.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), idx),
                ExceptionInfo.CODE_94.getName());
        requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), idx, msg);

        String num = MPSUtil.appendExceptionNumber(
                requireTbl.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), idx),
                ExceptionInfo.CODE_94.getCode());
        requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), idx, num);
    }

    /**
     * 工具方法：比较需求物料是否与指定物料匹配
     *
     * @param idx            需求行的下标
     * @param targetMaterialId 目标物料 ID
     * @param targetFlex     目标物料扩展属性
     * @param considerFlex   当前物料是否考虑扩展属性
     * @return 如果匹配返回 true，否则返回 false
     */
    private boolean matchMaterial(int idx, String targetMaterialId, String targetFlex, boolean considerFlex) {
        String m = String.valueOf(requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), idx));
        String flex = String.valueOf(MPSUtil.convert(
                requireTbl.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName(), idx), 0L));
        if (!targetMaterialId.equals(m)) {
            return false;
        }
        if (considerFlex && !targetFlex.equals(flex)) {
            return false;
        }
        if (MPSUtil.convert(requireTbl.getValue(DefaultField.RequireField.ISSTOCK.getName(), idx),
                false)) {
            return false;
        }
        return true;
    }

    /**
     * 处理动态安全库存（类型 B）
     */
    private DynamicSafeInvResult processDynamicSafeInv(RequireRowData requireData, Long date,
            HashMap<Long, BigDecimal> requireAdjust, BigDecimal lastSafeQty, Long lastEnd, boolean safeInvConsiderFlex) {
        // 取计划日期与安全库存日期的最大值作为起始日期，找到最近一天需求
        Long start = Math.max(date, ctx.getPlanDate()
                .getTime());
        // 从start开始，遍历找到需求日期与提拉日期一致的需求进行变更
        ColumnDatas rCol = requireTbl.getCol(DefaultField.RequireField.DATE.getName());
        Long end = (Long) requireData.getValue(DefaultField.RequireField.INVALIDDATE.getName());
        Long outlook = ctx.getPlanDate()
                .getTime() + ctx.getPlanOutLook() * MetaConsts.ONE_DAY;
        // 取失效日期和计划展望期的较小值
        end = Math.min(end, outlook);
        Long requireDate = start + MetaConsts.ONE_DAY;
        String mId = String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
        String mFlex = String.valueOf(MPSUtil.convert(
                requireData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L));
        if (ctx.getPlanDate()
                .getTime() > end) {// 计划日期晚于失效日期则不处理
            return null;
        }
        BigDecimal safeRequire = MPSUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.QTY.getName()));
        if (lastEnd != null) {
            while (lastEnd <= start) {
                BigDecimal consume = requireAdjust.remove(lastEnd);
                if (consume != null) {
                    lastSafeQty = lastSafeQty.subtract(consume);
                }
                lastEnd += MetaConsts.ONE_DAY;
            }
            safeRequire = safeRequire.subtract(lastSafeQty);
            while (safeRequire.compareTo(BigDecimal.ZERO) <= 0 && !requireAdjust.isEmpty()
                    && lastEnd <= outlook) {
                BigDecimal consume = requireAdjust.remove(lastEnd);
                if (consume != null) {
                    safeRequire = safeRequire.add(consume);
                }
                lastEnd += MetaConsts.ONE_DAY;
            }
            if (safeRequire.compareTo(BigDecimal.ZERO) <= 0) {
                return null;
            }
            start = lastEnd - MetaConsts.ONE_DAY;
            requireDate = lastEnd;
            if (start > end) {
                return null;
            }
        }
        outer:
        while (requireDate <= outlook) {
            List<Integer> rows = rCol.get(requireDate);//提取所有日期等于 requireDate 的行下标
            if (rows.isEmpty()) {
                requireDate = requireDate + MetaConsts.ONE_DAY;
                continue;
            }
            BigDecimal adv = BigDecimal.ZERO;
            for (Integer idx : rows) {
                if (!matchMaterial(idx, mId, mFlex, safeInvConsiderFlex)) {
                    continue;
                }
                if (safeRequire.compareTo(BigDecimal.ZERO) <= 0) {
                    break;
                }
                BigDecimal rQty = MPSUtil.convert(
                        requireTbl.getValue(DefaultField.RequireField.QTY.getName(), idx), BigDecimal.ZERO);
                if (safeRequire.compareTo(rQty) >= 0) {
                    adv = adv.add(rQty);
                    safeRequire = safeRequire.subtract(rQty);
                } else {
                    RequireRowData rData = requireTbl.fetchRow(idx);
                    RequireRowData split = rData.clone();
                    rData.update(DefaultField.RequireField.QTY.getName(), safeRequire);
                    split.update(DefaultField.RequireField.QTY.getName(), rQty.subtract(
                            safeRequire));
                    requireTbl.fill(split);
                    adv = adv.add(safeRequire);
                    safeRequire = BigDecimal.ZERO;
                }
                adjustRequire(idx, start);
            }
            BigDecimal preAdv = requireAdjust.get(requireDate);
            if (preAdv != null) {
                adv = adv.add(preAdv);
            }
            requireAdjust.put(requireDate, adv);
            if (safeRequire.compareTo(BigDecimal.ZERO) <= 0) {
                do {
                    start = start + MetaConsts.ONE_DAY;
                    if (start > end) {
                        safeRequire = BigDecimal.ZERO;
                        break outer;
                    }
                    safeRequire = requireAdjust.remove(start);
                    if (safeRequire != null && start.longValue() == requireDate.longValue()) {
                        requireDate = requireDate + MetaConsts.ONE_DAY;
                    }
                } while (safeRequire == null && !requireAdjust.isEmpty());
            } else {
                requireDate = requireDate + MetaConsts.ONE_DAY;
            }
        }
        lastSafeQty = MPSUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.QTY.getName()));
        lastEnd = end + MetaConsts.ONE_DAY;
        return new DynamicSafeInvResult(lastSafeQty, lastEnd);
    }

    /**
     * 处理动态按天安全库存（类型 C）
     */
    private boolean processDynamicDaySafeInv(RequireRowData requireData, Long date, BigDecimal safeRequire,
            boolean isEarliestRequiredate, Long earliestRequireDate, Map<String, Long> earliestRequireDateMap,
            boolean safeInvConsiderFlex) {
        MPSWorkCalendarManager manager = this.ctx.dateManager();
        String org = String.valueOf(requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        String supplyOrg = String.valueOf(requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        if (DynamicObjDataUtil.isNullStringOr0Long(supplyOrg)) {
            supplyOrg = org;
        }
        Long start = manager.getBeginDateRequire(supplyOrg, org)
                .getTime();
        start = Math.max(start, isEarliestRequiredate ? earliestRequireDate : date);
        ColumnDatas rCol = requireTbl.getCol(DefaultField.RequireField.DATE.getName());
        Long end = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.INVALIDDATE.getName()),
                System.currentTimeMillis());
        end = Math.min(end, manager.getEndDateOutLook(supplyOrg, org)
                .getTime());
        Long requireDate = start;
        int safeDay = safeRequire.intValue();
        if (safeDay > 0 && end > start) {
            String mId = String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
            // 如果库存是辅助属性组的 则会有特殊逻辑
            boolean isAuxptyGroup = MPSUtil.convert(
                    requireData.getValue(DefaultField.RequireField.ISAUXPTYGROUP.getName()), false);
            String mFlex = String.valueOf(MPSUtil.convert(
                    requireData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L));
            while (requireDate < end) {
                requireDate = requireDate + MetaConsts.ONE_DAY;
                List<Integer> rows = rCol.get(requireDate);
                for (Integer idx : rows) {
                    if (!matchMaterial(idx, mId, mFlex, safeInvConsiderFlex)) {
                        continue;
                    }
                    String m = String.valueOf(
                            requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), idx));
                    String flex = String.valueOf(MPSUtil.convert(
                            requireTbl.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName(), idx),
                            0L));
                    if (isAuxptyGroup) {
                        // 根据当前需求的物料信息获取最早需求日期
                        String key = String.format("%1$s\u0001%2$s", m, flex);
                        Long auxptyDate = earliestRequireDateMap.get(key);
                        if (auxptyDate == null) {
                            adjustRequire(idx, start);
                            continue;
                        }
                        adjustRequire(idx, auxptyDate);
                        continue;
                    }
                    adjustRequire(idx, start);
                }
                if (start.longValue() + safeDay * MetaConsts.ONE_DAY == requireDate.longValue()) {
                    start = start + MetaConsts.ONE_DAY;
                }
                // 同物料的最早需求日期与当前日期恰好相差safeDay天时，顺延一天
                Map<String, Long> adjustMap = new HashMap<>();
                for (Map.Entry<String, Long> e : earliestRequireDateMap.entrySet()) {
                    Long auxptyDate = e.getValue();
                    String key = e.getKey();
                    if (!key.startsWith(mId + "\u0001") || auxptyDate.longValue()
                            + safeDay * MetaConsts.ONE_DAY != requireDate.longValue()) {
                        continue;
                    }
                    auxptyDate = auxptyDate + MetaConsts.ONE_DAY;
                    adjustMap.put(e.getKey(), auxptyDate);
                }
                earliestRequireDateMap.putAll(adjustMap);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 初始化数据：构建物料安全库存信息
     */
    private InitResult buildSafeInvMaterialMap(int size, boolean safeInvConsiderFlex) {
        Map<String, TreeMap<Long, RequireRowData>> materialMap = new HashMap<>(2);
        Long earliestRequireDate = Long.MAX_VALUE;
        Map<String, Long> earliestRequireDateMap = new HashMap<>(16);
        for (int i = 0; i < size; i++) {
            boolean ret = MPSUtil.convert(
                    requireTbl.getValue(DefaultField.RequireField.ISSTOCK.getName(), i), false);
            RequireRowData row = requireTbl.fetchRow(i);
            Long date = MPSUtil.convert(row.getValue(DefaultField.RequireField.DATE.getName()),
                    System.currentTimeMillis());
            String mid = String.valueOf(row.getValue(DefaultField.RequireField.MATERIAL.getName()));
            String mFlex = String.valueOf(MPSUtil.convert(
                    row.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L));
            // 区分安全库存行
            if (ret) {
                String key = safeInvConsiderFlex ? String.format("%s\u0001%s", mid, mFlex) : mid;
                TreeMap<Long, RequireRowData> safeInvs = materialMap.computeIfAbsent(key,
                        k -> new TreeMap<>());
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format(
                            "mpsrunner-safeInv-data :ctxid: %s, runLog: %s, mid: %s, requireDate: %s",
                            ctx.getMPSContextId(), ctx.getRunLogNumber(), key, new Date(date)));
                }
                safeInvs.put(date, row);
            } else {
                // 保存最早需求日期
                earliestRequireDate = Math.min(earliestRequireDate, date);
                String key = String.format("%1$s\u0001%2$s", mid, mFlex);
                Long materialEarliestRequireDate = earliestRequireDateMap.getOrDefault(key, Long.MAX_VALUE);
                materialEarliestRequireDate = Math.min(materialEarliestRequireDate, date);
                earliestRequireDateMap.put(key, materialEarliestRequireDate);
            }
        }
        return new InitResult(materialMap, earliestRequireDate, earliestRequireDateMap);
    }

    /**
     * 内部类：安全库存处理结果
     */
    private static class DynamicSafeInvResult {
        final BigDecimal lastSafeQty;
        final Long lastEnd;

        DynamicSafeInvResult(BigDecimal lastSafeQty, Long lastEnd) {
            this.lastSafeQty = lastSafeQty;
            this.lastEnd = lastEnd;
        }
    }

    /**
     * 内部类：初始化结果
     */
    private static class InitResult {
        final Map<String, TreeMap<Long, RequireRowData>> materialMap;
        final Long earliestRequireDate;
        final Map<String, Long> earliestRequireDateMap;

        InitResult(Map<String, TreeMap<Long, RequireRowData>> materialMap, Long earliestRequireDate,
                Map<String, Long> earliestRequireDateMap) {
            this.materialMap = materialMap;
            this.earliestRequireDate = earliestRequireDate;
            this.earliestRequireDateMap = earliestRequireDateMap;
        }
    }
}
