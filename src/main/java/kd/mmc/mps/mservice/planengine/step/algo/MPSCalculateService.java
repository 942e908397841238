/*
 * Decides which supply rows may serve a demand in a linear material allocation, and builds the
 * ranked objective vectors the solver optimises. calculateMatchedQuantity returns zero unless
 * isMatchSupply finds a grouping key (or, in org mode, a supply org) shared by the supply and one
 * of the demand's require rows; otherwise it defers to the parent class. getPriorityObjectives
 * scans every demand/supply pair that has a variable index and marks that index with 1 in 0/1
 * coefficient vectors: same org on the primary require, same org on a following require, each
 * configured supply priority, and optionally each distinct require date. The require rows come
 * from getRequireIdxByData and are expanded by getAllRequireIdxs, and all row data is read through
 * the shared ctx.
 */
package kd.mmc.mps.mservice.planengine.step.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;

public class MPSCalculateService extends CalculateService {
    private final IMPSEnvProvider ctx;

    public MPSCalculateService(IMPSEnvProvider ctx, Map<Integer, Set<Integer>> require2Supplys) {
        this.ctx = ctx;
    }

    /**
     * A supply that fails the key match gets a matched quantity of 0, which keeps the pair out of
     * the allocation; a matching pair keeps the parent's quantity.
     */
    @Override
    public double calculateMatchedQuantity(MaterialAllocationLinear.SupplyData supply, MaterialAllocationLinear.DemandData demand) {
        RowData supplyData = ctx.supplyDatas().fetchRow(supply.getId());
        boolean isMatch = this.isMatchSupply(demand, supplyData, supply.getMaterial());
        return isMatch ? super.calculateMatchedQuantity(supply, demand) : 0;
    }

    public boolean isMatchSupply(MaterialAllocationLinear.DemandData demand, RowData supplyData, String mid) {
        return this.isMatchSupply(demand, supplyData, mid, false);
    }

    /**
     * With isSelfOrgSp the keys are the SUPPLYORGUNIT values turned into strings; otherwise they
     * are the demand-group keys from MPSSupplyOptService. The primary require is checked first,
     * then its following requires, and the loop stops at the first equal key. When no require
     * index resolves, the result is false.
     */
    public boolean isMatchSupply(MaterialAllocationLinear.DemandData demand, RowData supplyData, String mid, boolean isSelfOrgSp) {
        String supplyKey = isSelfOrgSp ? String.valueOf(supplyData.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()))
                :  MPSSupplyOptService.getSupplyKeyByDemandGroup(this.ctx, supplyData);
        // This is null when the demand has a material mapping that lacks mid, so such a supply
        // never matches.
        Integer requireIdx = this.getRequireIdxByData(mid, demand);
        boolean isMatch = false;
        if (requireIdx != null) {
            List<Integer> list = this.getAllRequireIdxs(demand, requireIdx);
            for (Integer idx : list) {
                RequireRowData requireRowData = this.ctx.requireDatas().fetchRow(idx);
                String requireKey = isSelfOrgSp ? String.valueOf(requireRowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()))
                        : MPSSupplyOptService.getRequireKeyByDemandGroup(this.ctx, requireRowData);
                if (supplyKey.equals(requireKey)) {
                    isMatch = true;
                    break;
                }
            }
        }
        return isMatch;
    }

    /**
     * Returns the objectives in a fixed order: primary-require org match, following-require org
     * match, one per entry of getSupplyPrioritys in that order, then one per distinct require
     * date, earliest first. For example, two configured priorities and three distinct dates give 2
     * + 2 + 3 = 7 objectives, each of length objSize.
     */
    @Override
    public List<LinearObjectiveFunction> getPriorityObjectives(List<MaterialAllocationLinear.DemandData> demandDataList, List<MaterialAllocationLinear.SupplyData> supplyDataList, Map<String, Integer> key2objIdx, int objSize) {
        List<LinearObjectiveFunction> priorityObjectives = new ArrayList<>(10);
        double[] firstObjCoefficients = new double[objSize];
        double[] secondObjCoefficients = new double[objSize];
        int[] prioritys = this.ctx.getSupplyPrioritys();
        List<double[]> spPriorityObjs = new ArrayList<>(prioritys.length);
        Map<Integer, Integer> priority2idx = new HashMap<>(prioritys.length);
        for (int i = 0; i < prioritys.length; i++) {
            double[] coefficients = new double[objSize];
            spPriorityObjs.add(coefficients);
            priority2idx.put(prioritys[i], i);
        }
        // When this setting is off, sortRequireDates stays empty, so no date objectives are added
        // and reqDate2idx never matches.
        boolean enableSplitOptByRequireDate = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.ENABLE_SPLIT_REPLACE_OPT_BY_REQUIRE_DATE), Boolean.FALSE);
        List<Long> sortRequireDates = new ArrayList<>(0);
        Long planDate = this.ctx.getPlanDate().getTime();
        if (enableSplitOptByRequireDate) {
            Set<Long> sortRequireDateSet = new HashSet<>(8);
            for (MaterialAllocationLinear.DemandData demandData : demandDataList) {
                // A require row with no date uses the plan time, so undated demands share one date
                // objective with demands dated at the plan time.
                Long requireDate = this.getRequireDate(demandData, planDate);
                sortRequireDateSet.add(requireDate);
            }
            sortRequireDates = new ArrayList<>(sortRequireDateSet);
        }
        // 按照需求日期从小到大排序，形成优先级目标向量
        sortRequireDates.sort(Comparator.naturalOrder());
        List<double[]> reqDateObjs = new ArrayList<>(sortRequireDates.size());
        Map<Long, Integer> reqDate2idx = new HashMap<>(sortRequireDates.size());
        for (int i = 0; i < sortRequireDates.size(); i++) {
            double[] coefficients = new double[objSize];
            reqDateObjs.add(coefficients);
            reqDate2idx.put(sortRequireDates.get(i), i);
        }
        for (MaterialAllocationLinear.DemandData demandData : demandDataList) {
            Long requireDate = this.getRequireDate(demandData, planDate);
            for (MaterialAllocationLinear.SupplyData supply : supplyDataList) {
                String key = String.format("", demandData.getId(), supply.getMaterial(), supply.getId());
                Integer idx = key2objIdx.get(key);
                // Pairs that have no variable index in key2objIdx add no coefficient to any
                // objective.
                if (idx != null) {
                    Integer requireIdx = this.getRequireIdxByData(supply, demandData);
                    if (requireIdx != null) {
                        RowData supplyData = this.ctx.supplyDatas().fetchRow(supply.getId());
                        Long supplyOrg = MPSUtil.convert(supplyData.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()), 0L);
                        List<Integer> list = this.getAllRequireIdxs(demandData, requireIdx);
                        for (Integer rIdx : list) {
                            RequireRowData requireRowData = this.ctx.requireDatas().fetchRow(rIdx);
                            Long requireOrg = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
                            // A require with no supply org (value <= 0) is compared by its
                            // production org instead.
                            if (requireOrg <= 0) {
                                requireOrg = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L);
                            }
                            if (supplyOrg.equals(requireOrg)) {
                                // For example, with requires [5, 8, 9] where 5 is the primary, an
                                // org match on row 5 sets the first objective and a match on row 8
                                // or 9 sets the second. Both can be set for the same index.
                                if (rIdx.equals(requireIdx)) {
                                    firstObjCoefficients[idx] = 1;
                                } else {
                                    secondObjCoefficients[idx] = 1;
                                }
                            }
                        }
                        // A supply with no priority level reads as -1. Any level not among the
                        // configured priorities leaves every priority vector unchanged.
                        Integer p = MPSUtil.convert(supplyData.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()), -1);
                        Integer i = priority2idx.get(p);
                        if (i != null && spPriorityObjs.size() > i) {
                            double[] coefficients = spPriorityObjs.get(i);
                            coefficients[idx] = 1;
                        }
                        i = reqDate2idx.get(requireDate);
                        if (i != null && reqDateObjs.size() > i) {
                            double[] coefficients = reqDateObjs.get(i);
                            coefficients[idx] = 1;
                        }
                    }
                }
            }
        }
        // Passing false to ArrayRealVector wraps the coefficient arrays without copying them.
        LinearObjectiveFunction firstPriorityFunc = new LinearObjectiveFunction(new ArrayRealVector(firstObjCoefficients, false), 0);
        LinearObjectiveFunction secondPriorityFunc = new LinearObjectiveFunction(new ArrayRealVector(secondObjCoefficients, false), 0);
        priorityObjectives.add(firstPriorityFunc);
        priorityObjectives.add(secondPriorityFunc);
        for (double[] coefficients : spPriorityObjs) {
            priorityObjectives.add(new LinearObjectiveFunction(new ArrayRealVector(coefficients, false), 0));
        }
        for (double[] coefficients : reqDateObjs) {
            priorityObjectives.add(new LinearObjectiveFunction(new ArrayRealVector(coefficients, false), 0));
        }
        return priorityObjectives;
    }

    private Long getRequireDate(MaterialAllocationLinear.DemandData demand, Long planDate) {
        RequireRowData requireRowData = this.ctx.requireDatas().fetchRow(demand.getId());
        return MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.DATE.getName()), planDate);
    }

    public Integer getRequireIdxByData(MaterialAllocationLinear.SupplyData supply, MaterialAllocationLinear.DemandData demand) {
        return this.getRequireIdxByData(supply.getMaterial(), demand);
    }

    /**
     * With an empty material mapping the demand's own id is the require index; otherwise the
     * material id selects it, and the result may be null.
     */
    public Integer getRequireIdxByData(String mid, MaterialAllocationLinear.DemandData demand) {
        return demand.getMaterial2Id().isEmpty() ? demand.getId() : demand.getMaterial2Id().get(mid);
    }

    /**
     * The requested index always comes first, followed by its following requires, or by nothing
     * when none are registered. For example, 5 with next requires [8, 9] gives [5, 8, 9]. A new
     * list is returned, so callers can change it without touching the demand's map.
     */
    public List<Integer> getAllRequireIdxs(MaterialAllocationLinear.DemandData demand, Integer requireIdx) {
        List<Integer> nexts = demand.getNextRequires().getOrDefault(requireIdx, new ArrayList<>(0));
        List<Integer> list = new ArrayList<>(1 + nexts.size());
        list.add(requireIdx);
        list.addAll(nexts);
        return list;
    }
}
