/*
 * Builds and solves a linear program that allocates supply quantities to demands, with one
 * variable per demand, material and supply pairing whose matched quantity from CalculateService is
 * positive. allocation groups supplies by material, writes variable indices into the caller's
 * key2objIdx map, then adds one less-or-equal row per supply (weighted by inverse substitution
 * ratios) and one per demand (unit weights). solveWithPriorities maximizes total allocation
 * through solvePrimaryWithRetry, pins that optimum as an equality, then optimizes each priority
 * objective in turn and pins its value as well. With a precision context, right-hand sides may be
 * scaled up and results scaled back, enforceFeasibility floors over-allocated variables, and
 * greedyResidualAllocation replaces the LP when scaling is refused or solving fails.
 */
package kd.mmc.mps.mservice.planengine.step.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.mservice.planengine.model.struct.Fraction;

import org.apache.commons.math3.exception.MathIllegalStateException;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.OpenMapRealVector;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NoFeasibleSolutionException;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.linear.UnboundedSolutionException;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;

/**
 * 物料分配优化线性求解器。
 * <p>先以分配总量最大为主目标求解，再按优先级目标依次求解，每一级求解后将该级最优值作为等式约束固定。</p>
 */
public class MaterialAllocationLinear {
    /**
     * Shared by all instances; used only for warnings about fallbacks, relaxed retries and
     * repaired constraints.
     */
    private static final Log logger = LogFactory.getLog(MaterialAllocationLinear.class);

    /** 求解器迭代上限的下限 */
    private static final int MIN_ITERATION_LIMIT = 100000;

    /** 迭代上限与变量+约束数量的乘数 */
    private static final int ITERATION_LIMIT_FACTOR = 200;

    /**
     * Read by every phase (variable creation, constraint rows, greedy fallback, feasibility
     * repair), so the list order decides variable order and greedy consumption order.
     */
    private final List<SupplyData> supplyDataList;
    /**
     * Iterated in the same order in each phase; in the greedy fallback, earlier demands get first
     * claim on remaining supply.
     */
    private final List<DemandData> demandDataList;
    /**
     * Decides which pairings become variables, their ratio weights and the priority objectives, so
     * every phase must see the same answers from it for a pairing.
     */
    private final CalculateService calculateService;
    /** 数值精度上下文，可为 null */
    private final AllocationPrecisionContext precisionContext;

    /**
     * A supply line with a working quantity (curQty) that is reduced as it is consumed, and an
     * original quantity that only grows through addOrigQty.
     */
    public static class SupplyData implements Cloneable {
        private final Integer id;
        private final String material;
        /**
         * Working quantity; this, not origQty, is the right-hand side of the supply constraint and
         * the starting remainder in the greedy fallback.
         */
        private BigDecimal curQty;
        private BigDecimal origQty;

        /**
         * Both quantities start from the same value, so a fresh instance has nothing consumed.
         */
        public SupplyData(Integer id, BigDecimal curQty, String material) {
            this.id = id;
            this.material = material;
            this.curQty = curQty;
            this.origQty = curQty;
        }

        public Integer getId() {
            return id;
        }

        /**
         * Converts to double for the solver; precision beyond double is lost here but kept in the
         * BigDecimal used by the greedy fallback.
         */
        public double getQuantity() {
            return curQty.doubleValue();
        }

        /**
         * 获取供应的原始数量
         *
         * @return 原始数量
         */
        public BigDecimal getOrigQty() {
            return origQty;
        }

        public String getMaterial() {
            return material;
        }

        public BigDecimal getCurQty() {
            return curQty;
        }

        /**
         * Only the working quantity drops; origQty keeps the total ever made available.
         */
        public void subCurQty(BigDecimal qty) {
            this.curQty = this.curQty.subtract(qty);
        }

        /**
         * Raises both quantities by the same amount, so the consumed part (origQty minus curQty)
         * stays unchanged.
         */
        public void addOrigQty(BigDecimal qty) {
            this.curQty = this.curQty.add(qty);
            this.origQty = this.origQty.add(qty);
        }

        @Override
        public SupplyData clone() {
            // The copy is built from curQty, so the clone's origQty equals the current quantity
            // rather than this instance's origQty.
            return new SupplyData(this.id, this.curQty, this.material);
        }

        @Override
        public String toString() {
            return '[' + this.id.toString() + ']';
        }
    }

    /**
     * A demand line that can be met by several materials; material2Id and material2Ratio describe
     * substitutes, and material is used when material2Id is empty.
     */
    public static class DemandData implements Cloneable {
        private final Integer id;
        //物料
        private String material = "";
        //键：物料 值：id
        private final Map<String, Integer> material2Id;
        //键：物料 值：替代比例
        private final Map<String, Fraction> material2Ratio;
        /**
         * Passed through the constructors and clone and exposed by a getter; nothing in this class
         * reads it otherwise.
         */
        private final Map<Integer, List<Integer>> nextRequires;
        //需求
        private BigDecimal curQty;
        //原始需求
        private BigDecimal origQty;

        /**
         * Leaves material as the empty default, so a demand built this way relies on a non-empty
         * material2Id to get any variables.
         */
        public DemandData(Integer id, Map<String, Integer> material2Id, BigDecimal curQty,
                  Map<String, Fraction> material2Ratio,
                  Map<Integer, List<Integer>> nextRequires) {
            this.id = id;
            this.material2Id = material2Id;
            this.material2Ratio = material2Ratio;
            this.nextRequires = nextRequires;
            this.curQty = curQty;
            this.origQty = curQty;
        }

        /**
         * Like the other constructor but also sets the single material used when material2Id has
         * no entries.
         */
        public DemandData(Integer id,
                          String material,
                          Map<String, Integer> material2Id,
                          BigDecimal curQty,
                          Map<String, Fraction> material2Ratio,
                          Map<Integer, List<Integer>> nextRequires) {
            this.id = id;
            this.material2Id = material2Id;
            this.material2Ratio = material2Ratio;
            this.nextRequires = nextRequires;
            this.curQty = curQty;
            this.origQty = curQty;
            this.material = material;
        }

        public String getMaterial() {
            return material;
        }

        public void setMaterial(String material) {
            this.material = material;
        }

        /**
         * Right-hand side of this demand's constraint, before any scaling.
         */
        public double getQuantity() {
            return curQty.doubleValue();
        }

        /**
         * 获取原始数量
         *
         * @return 原始数量
         */
        public BigDecimal getOrigQty() {
            return origQty;
        }

        /**
         * Adds the same amount to current and original quantity, keeping the consumed part
         * constant.
         */
        public void addOrigQty(BigDecimal otherOrigQty) {
            this.curQty = this.curQty.add(otherOrigQty);
            this.origQty = this.origQty.add(otherOrigQty);
        }

        /**
         * 获取物料到 id 的映射
         *
         * @return 物料到 id 的映射
         */
        public Map<String, Integer> getMaterial2Id() {
            return material2Id;
        }

        /**
         * 获取物料到替代比例的映射
         *
         * @return 物料到替代比例的映射
         */
        public Map<String, Fraction> getMaterial2Ratio() {
            return material2Ratio;
        }

        public Integer getId() {
            return id;
        }

        public Map<Integer, List<Integer>> getNextRequires() {
            return nextRequires;
        }

        /**
         * 获取 当前数量
         *
         * @return 当前数量
         */
        public BigDecimal getCurQty() {
            return curQty;
        }

        /**
         * Only curQty changes; origQty stays as the basis that clone restores.
         */
        public void subCurQty(BigDecimal qty) {
            this.curQty = this.curQty.subtract(qty);
        }

        @Override
        public String toString() {
            // Shows the substitute ids when there are any, otherwise only this demand's id.
            return this.material2Id.isEmpty() ? '[' + this.id.toString() + ']' :
                    Arrays.toString(this.material2Id.values().toArray(new Integer[0]));
        }

        @Override
        public MaterialAllocationLinear.DemandData clone() {
            // Passes origQty in the quantity position, so the clone starts with curQty reset to
            // the original quantity; the maps are shared with this instance, not copied.
            return new MaterialAllocationLinear.DemandData(this.id, this.material, this.material2Id, this.origQty, this.material2Ratio, this.nextRequires);
        }
    }

    /**
     * 创建不带数值精度上下文的物料分配求解器。
     */
    public MaterialAllocationLinear(List<SupplyData> supplyDataList, List<DemandData> demandDataList,
                   CalculateService calculateService) {
        // A null context turns off scaling, repair and greedy fallback, so an LP failure then
        // yields an all-zero result.
        this(supplyDataList, demandDataList, calculateService, null);
    }

    /**
     * 创建带数值精度上下文的物料分配求解器。
     * <p>启用输入缩放后，供需约束右端项按缩放因子放大求解，求解得到的变量值再缩回原始量纲。</p>
     *
     * @param precisionContext 数值精度上下文，可为 null
     */
    public MaterialAllocationLinear(List<SupplyData> supplyDataList, List<DemandData> demandDataList,
                                    CalculateService calculateService, AllocationPrecisionContext precisionContext) {
        // The lists are kept by reference; quantities read during allocation are those present
        // when allocation runs.
        this.supplyDataList = supplyDataList;
        this.demandDataList = demandDataList;
        this.calculateService = calculateService;
        this.precisionContext = precisionContext;
    }

    /**
     * Same as the two-argument form with an empty log tag.
     */
    public double[] allocation(Map<String, Integer> key2objIdx) {
        return allocation(key2objIdx, null);
    }

    /**
     * 执行线性分配规划
     *
     * @param key2objIdx        输出参数，填入供需对键到变量编号的映射
     * @param benchMarkGroupNo  仅用于日志标签，可为 null
     * @return                  线性规划结果
     */
    public double[] allocation(Map<String, Integer> key2objIdx, String benchMarkGroupNo) {
        // Prefixes every warning from this run so logs from parallel groups can be told apart.
        String logTag = "[benchMarkGroupNo=" + (benchMarkGroupNo == null ? "" : benchMarkGroupNo) + "] ";

        // 物料 -> 供应列表
        Map<String, List<SupplyData>> materialSupplies = new HashMap<>(4);

        // Groups supplies by material so each demand only visits supplies of its own or substitute
        // materials.
        supplyDataList.forEach(supplyData -> {
            List<SupplyData> list = materialSupplies.computeIfAbsent(supplyData.getMaterial(), k -> new ArrayList<>(7));
            list.add(supplyData);
        });

        // Counts variables; after the loop it equals the number of keys assigned and sizes every
        // vector and the result array.
        int objSize = 0;

        // Variable creation order (demand, then material, then supply list order) fixes each
        // variable's index.
        for (DemandData demandData : demandDataList) {
            // 替代关系：物料 -> id
            Map<String, Integer> material2Id = demandData.getMaterial2Id();
            // Copied so adding the fallback material cannot change the demand's own map.
            Set<String> mids = new HashSet<>(material2Id.keySet());
            // A demand with no substitutes is matched on its own material only.
            if (mids.isEmpty()) {
                mids.add(demandData.getMaterial());
            }
            for (String mid : mids) {
                List<SupplyData> spList = materialSupplies.get(mid);
                if (spList != null) {
                    for (SupplyData supplyData : spList) {
                        // Pairs with zero or negative matched quantity get no variable, and so no
                        // entry in key2objIdx and no column in any constraint.
                        double maxV = calculateService.calculateMatchedQuantity(supplyData, demandData);
                        if (maxV > 0) {
                            String key =  String.format("", demandData.getId(), mid, supplyData.getId());
                            key2objIdx.put(key, objSize++);
                        }
                    }
                }
            }
        }

        //目标函数系数
        double[] objectiveCoefficients = new double[objSize];

        // All coefficients are 1, so the primary goal is the sum of every allocated quantity.
        Arrays.fill(objectiveCoefficients, 1.0);

        // Passing false wraps the array without copying it.
        LinearObjectiveFunction objective = new LinearObjectiveFunction(new ArrayRealVector(objectiveCoefficients, false), 0.0);
        // Fetched before constraints are built and passed the final variable count, so its vectors
        // can be sized to match.
        List<LinearObjectiveFunction> priorityObjectives = calculateService.getPriorityObjectives(demandDataList, supplyDataList, key2objIdx, objSize);

        // 约束
        List<LinearConstraint> constraints = new ArrayList<>(demandDataList.size() + supplyDataList.size());

        // 取供需全量最大值，判定是否启用输入缩放
        double origMaxQty = 0.0;
        // The maximum is only gathered when a precision context exists; otherwise origMaxQty stays
        // 0 and only rhsMagnitude reads it.
        if (precisionContext != null) {
            for (SupplyData s : supplyDataList) {
                origMaxQty = Math.max(origMaxQty, s.getQuantity());
            }
            for (DemandData d : demandDataList) {
                origMaxQty = Math.max(origMaxQty, d.getQuantity());
            }
        }
        // The context decides from the largest quantity whether scaling up stays within its safe
        // range.
        boolean inputScaled = precisionContext != null && precisionContext.isInputScalingEnabled(origMaxQty);
        // Set when any pairing has a ratio differing from 1 by more than 1e-9, which is what
        // triggers the feasibility check after scaling back.
        boolean hasNonUnitRatio = false;
        // One supply row per supply: the sum of each variable times its inverse ratio must not
        // exceed the supply quantity.
        for (SupplyData supply : supplyDataList) {
            OpenMapRealVector vector = new OpenMapRealVector(objSize);
            for (DemandData demandData : demandDataList) {
                String key = String.format("", demandData.getId(), supply.getMaterial(), supply.getId());
                Integer idx = key2objIdx.get(key);
                if (idx != null) {
                    // Converts a demand-side amount into supply consumption; 1.0 is passed as the
                    // default.
                    double invRatio = calculateService.getInverseSubRatio(supply, demandData, 1.0);
                    if (Math.abs(invRatio - 1) > 1e-9) {
                        hasNonUnitRatio = true;
                    }
                    vector.setEntry(idx, invRatio);
                }
            }
            // Scaled only when inputScaled is true, so the solver sees a consistent scale across
            // all rows.
            double supplyRhs = inputScaled ? precisionContext.scaleUp(supply.getQuantity()) : supply.getQuantity();
            constraints.add(new LinearConstraint(vector, Relationship.LEQ, supplyRhs));
        }

        // One demand row per demand with weight 1 per variable, so total allocation to a demand
        // cannot exceed its quantity.
        for (DemandData demandData : demandDataList) {
            OpenMapRealVector vector = new OpenMapRealVector(objSize);
            for (SupplyData supply : supplyDataList) {
                String key = String.format("", demandData.getId(), supply.getMaterial(), supply.getId());
                Integer idx = key2objIdx.get(key);
                if (idx != null) {
                    vector.setEntry(idx, 1);
                }
            }
            // Uses the same scaling rule as the supply rows so both row kinds live in one scaled
            // domain.
            double demandRhs = inputScaled ? precisionContext.scaleUp(demandData.getQuantity()) : demandData.getQuantity();
            constraints.add(new LinearConstraint(vector, Relationship.LEQ, demandRhs));
        }

        // With no variables there is nothing to solve; the constraint list built above is dropped.
        if (objSize == 0) {
            return new double[0];
        }

        // 缩放不安全时退化为原始域的贪心分配：结果不超量，但不一定全局最优
        if (precisionContext != null && !inputScaled) {
            // Reached when a context exists but refused scaling; the LP is skipped entirely and
            // the greedy result in original units is returned.
            logger.warn(String.format(
                    "%sMaterialAllocationLinear input scaling disabled (maxQty=%s, scale=%s exceeds safe integer range); "
                            + "falling back to greedy allocation to guarantee a correct feasible result (may not be globally optimal).",
                    logTag, origMaxQty, precisionContext.getScale()));
            double[] greedyResult = new double[objSize];
            greedyResidualAllocation(greedyResult, key2objIdx);
            return greedyResult;
        }

        // 按右端项量级抬高 cutOff 下限
        double rhsMagnitude = inputScaled ? origMaxQty * precisionContext.getScale() : origMaxQty;
        // For example a magnitude of 1e6 gives max(1e-10, 1e-6) = 1e-6, while a magnitude of 10
        // gives 1e-11 and the 1e-10 floor wins.
        double solverCutOff = 1e-10;
        if (rhsMagnitude > 0.0) {
            solverCutOff = Math.max(1e-10, rhsMagnitude * 1e-12);
        }
        double solverEpsilon = 1e-6;
        // Equals variables plus one row per supply and per demand.
        int problemSize = objSize + constraints.size();
        // For example 400 variables and 600 rows give 1000 × 200 = 200000 iterations; below 500 in
        // total the 100000 floor applies.
        int maxIter = Math.max(MIN_ITERATION_LIMIT, problemSize * ITERATION_LIMIT_FACTOR);
        double[] result;
        boolean lpSolved;
        // Catches infeasible, unbounded and iteration-limit failures, since the math3 exceptions
        // for these are MathIllegalStateException subclasses.
        try {
            result = solveWithPriorities(objective, constraints, priorityObjectives, GoalType.MAXIMIZE,
                    solverEpsilon, solverCutOff, maxIter, logTag).getPoint();
            lpSolved = true;
        } catch (MathIllegalStateException e) {
            // LP 求解异常时记录警告，有精度上下文时随后按贪心残差分配兜底
            logger.warn(String.format(
                    "%sMaterialAllocationLinear LP solving failed (objSize=%d, constraints=%d); falling back to greedy residual allocation.",
                    logTag, objSize, constraints.size()), e);
            // A zero array stands in for the failed solve; without a precision context it is
            // returned as is.
            result = new double[objSize];
            lpSolved = false;
        }

        // 把输出变量从缩放域缩回原始量纲；存在非 1 比例时再校验并修复超量
        if (precisionContext != null) {
            // Results are in the scaled domain only when the LP ran, so only then are they scaled
            // down.
            if (lpSolved) {
                for (int i = 0; i < result.length; i++) {
                    result[i] = precisionContext.scaleDown(result[i]);
                }
                // With all ratios equal to 1 the check is skipped; otherwise rounding from scaling
                // back can push a weighted supply sum past capacity.
                if (hasNonUnitRatio) {
                    enforceFeasibility(result, key2objIdx, logTag);
                }
            } else {
                // LP 失败时在原域贪心分配
                greedyResidualAllocation(result, key2objIdx);
            }
        }
        // Indexed by the values stored in key2objIdx, so callers map results back through that
        // same map.
        return result;
    }

    /**
     * 贪心残差分配：在原始量纲下按需求、供应列表顺序依次消耗剩余供应/需求，结果不超过供需约束。
     * 用于 LP 求解失败或输入缩放不安全的情形。
     *
     * @param result    输出数组，按 objIdx 累加分配量（原域）
     * @param key2objIdx 供需对键 -> objIdx
     */
    private void greedyResidualAllocation(double[] result, Map<String, Integer> key2objIdx) {
        // Ten decimal places when no context exists, so the unit is 1e-10; precision 2 gives a
        // unit of 0.01.
        int precision = precisionContext != null ? precisionContext.getPrecision() : 10;
        BigDecimal unit = BigDecimal.ONE.scaleByPowerOfTen(-precision);

        // Tracks remaining supply by id in BigDecimal, separate from the SupplyData objects, which
        // are left unchanged.
        Map<Integer, BigDecimal> supplyRemain = new HashMap<>(supplyDataList.size());
        for (SupplyData supply : supplyDataList) {
            supplyRemain.put(supply.getId(), supply.getCurQty());
        }

        // Demands are served strictly in list order; an earlier demand may use up supply that a
        // later one needed.
        for (DemandData demandData : demandDataList) {
            BigDecimal demRemain = demandData.getCurQty();
            // Remainders below one unit are treated as already satisfied.
            if (demRemain.compareTo(unit) < 0) {
                continue;
            }
            for (SupplyData supply : supplyDataList) {
                Integer idx = key2objIdx.get(buildKey(demandData.getId(), supply.getMaterial(), supply.getId()));
                if (idx == null) {
                    continue;
                }
                // Ratio for converting supply into demand quantity, with Fraction.ONE as the
                // default.
                Fraction ratio = calculateService.getSubRatioFraction(supply, demandData, Fraction.ONE);
                BigDecimal supRemain = supplyRemain.get(supply.getId());
                // Converts the remaining supply into demand units, rounded down to precision
                // places so capacity is never overstated.
                BigDecimal supplyCapInDemand = ratio.multiply(supRemain, precision, RoundingMode.FLOOR);
                // For example a demand remainder of 5 and a supply capacity of 3.456 at precision
                // 2 give min 3.456, floored to 3.45.
                BigDecimal add = demRemain.min(supplyCapInDemand).setScale(precision, RoundingMode.FLOOR);
                // Skips amounts below one unit, which also skips exhausted or negative supply
                // remainders.
                if (add.compareTo(unit) < 0) {
                    continue;
                }
                // Added rather than assigned, since the LP-failure path may pass an array that
                // already holds values.
                result[idx] += add.doubleValue();
                demRemain = demRemain.subtract(add);
                // 向上取整，避免低估供应消耗
                BigDecimal consumed = ratio.dividedBy(add, precision, RoundingMode.CEILING);
                // The consumed amount is rounded up when converted back to supply units, so the
                // remainder errs low and later demands cannot overdraw it.
                supplyRemain.put(supply.getId(), supRemain.subtract(consumed));
                // Stops scanning supplies once the demand is met to within one unit.
                if (demRemain.compareTo(unit) < 0) {
                    break;
                }
            }
        }
    }

    /**
     * 校验缩回原域后的结果是否超过供应/需求约束；对超出容差的约束，将其涉及的变量向下取整到精度位。
     */
    private void enforceFeasibility(double[] result, Map<String, Integer> key2objIdx, String logTag) {
        // 容差取 precision 位量化步长的常数倍 + 浮点舍入裕量
        double tol = (precisionContext != null ? 1.0 / precisionContext.getScale() : 1e-9) * 1e-6 + 1e-12;
        // Tracks whether any row was repaired so the summary warning is logged only once, at the
        // end.
        boolean repaired = false;
        // Recomputes each supply row in original units using the same inverse-ratio weights as the
        // LP row.
        for (SupplyData supply : supplyDataList) {
            double used = 0;
            for (DemandData demand : demandDataList) {
                Integer idx = key2objIdx.get(buildKey(demand.getId(), supply.getMaterial(), supply.getId()));
                if (idx == null) {
                    continue;
                }
                // Must match the weight used when the supply row was built, or the check and the
                // LP would measure different quantities.
                double invRatio = calculateService.getInverseSubRatio(supply, demand, 1.0);
                used += result[idx] * invRatio;
            }
            // For example at scale 100 the tolerance is 0.01 × 1e-6 + 1e-12, so an overrun of 1e-6
            // is repaired.
            if (used - supply.getQuantity() > tol) {
                repaired = true;
                logger.warn("{}MaterialAllocationLinear supply constraint violated, applying conservative fallback: supplyId={}, used={}, capacity={}",
                        logTag, supply.getId(), used, supply.getQuantity());
                // Every variable in the violated row is floored, not only the largest, which can
                // lower the row below capacity by up to one step per variable.
                for (DemandData demand : demandDataList) {
                    Integer idx = key2objIdx.get(buildKey(demand.getId(), supply.getMaterial(), supply.getId()));
                    if (idx != null) {
                        result[idx] = floorToPrecision(result[idx]);
                    }
                }
            }
        }
        // Second pass uses unit weights, matching the demand rows; variables floored in the supply
        // pass are already reduced here.
        for (DemandData demand : demandDataList) {
            double used = 0;
            for (SupplyData supply : supplyDataList) {
                Integer idx = key2objIdx.get(buildKey(demand.getId(), supply.getMaterial(), supply.getId()));
                if (idx != null) {
                    used += result[idx];
                }
            }
            // Same tolerance as the supply check; both rows compare against current quantities,
            // not original ones.
            if (used - demand.getQuantity() > tol) {
                repaired = true;
                logger.warn("{}MaterialAllocationLinear demand constraint violated, applying conservative fallback: demandId={}, used={}, demand={}",
                        logTag, demand.getId(), used, demand.getQuantity());
                for (SupplyData supply : supplyDataList) {
                    Integer idx = key2objIdx.get(buildKey(demand.getId(), supply.getMaterial(), supply.getId()));
                    if (idx != null) {
                        result[idx] = floorToPrecision(result[idx]);
                    }
                }
            }
        }
        // The flooring is not re-checked; the message states the outcome expected from rounding
        // every affected variable down.
        if (repaired) {
            logger.warn("{}MaterialAllocationLinear floored over-allocated variables to enforce feasibility; result no longer exceeds constraints.",
                    logTag);
        }
    }

    private double floorToPrecision(double restoredValue) {
        // Without a context there is no step size, so values pass through unchanged.
        if (precisionContext == null) {
            return restoredValue;
        }
        double scale = precisionContext.getScale();
        // For example scale 100 and 2.3456 give floor(234.56) = 234, then 2.34.
        return Math.floor(restoredValue * scale) / scale;
    }

    /**
     * Uses the same format call as the inline keys in allocation, so lookups here find the entries
     * put there.
     */
    private static String buildKey(Integer demandId, String material, Integer supplyId) {
        return String.format("", demandId, material, supplyId);
    }

    /**
     * 主目标求解。求解器报无可行解时，按放宽系数逐次放大 cutOff 重试，全部失败则抛出最后一次的异常。
     *
     * @param primaryObj    主目标函数
     * @param constraintSet 约束集合
     * @param goalType      最大化/最小化
     * @param baseEpsilon   求解器 epsilon
     * @param baseCutOff    基准 cutOff 值
     * @param maxIterCtrl   最大迭代次数
     * @param logTag        日志标签
     * @return 最优解
     */
    private static PointValuePair solvePrimaryWithRetry(LinearObjectiveFunction primaryObj,
            LinearConstraintSet constraintSet, GoalType goalType, double baseEpsilon, double baseCutOff,
            MaxIter maxIterCtrl, String logTag) {
        // Each retry widens cutOff tenfold, for example a base of 1e-6 gives 1e-6, 1e-5, 1e-4 and
        // 1e-3.
        double[] relaxFactors = {1.0, 10.0, 100.0, 1000.0};
        NoFeasibleSolutionException lastNoFeasible = null;
        // Only infeasibility triggers a retry; unbounded or iteration-limit errors leave the loop
        // at once and reach the caller.
        for (int attempt = 0; attempt < relaxFactors.length; attempt++) {
            double cutOff = baseCutOff * relaxFactors[attempt];
            try {
                // A new solver per attempt carries the larger cutOff; epsilon and the 10-ulp
                // tolerance stay the same.
                SimplexSolver solver = new SimplexSolver(baseEpsilon, 10, cutOff);
                PointValuePair sol = solver.optimize(maxIterCtrl, primaryObj, constraintSet, goalType,
                        new NonNegativeConstraint(true));
                // A warning only on a retry, since the first attempt uses the unrelaxed cutOff.
                if (attempt > 0) {
                    logger.warn(String.format(
                            "%sMaterialAllocationLinear primary LP solved after relaxing cutOff "
                                    + "(attempt=%d, cutOff=%s); likely a numerical false-infeasible under scaled RHS.",
                            logTag, attempt + 1, cutOff));
                }
                return sol;
            } catch (NoFeasibleSolutionException e) {
                lastNoFeasible = e;
            }
        }
        // The fallback exception is only reached if the factor array were empty; with four factors
        // the last caught one is rethrown.
        throw lastNoFeasible != null ? lastNoFeasible : new NoFeasibleSolutionException();
    }

    /**
     * Lexicographic optimization: each level is solved only among points that keep every earlier
     * level at its optimum.
     */
    private static PointValuePair solveWithPriorities(LinearObjectiveFunction primaryObj,
            Collection<LinearConstraint> initialConstraints,
            List<LinearObjectiveFunction> priorityObjectives, GoalType goalType, double solverEpsilon,
            double solverCutOff, int maxIter, String logTag) {
        // One iteration cap object is shared by the primary solve and every priority level.
        MaxIter maxIterCtrl = new MaxIter(maxIter);
        // Copied so pinning constraints never change the caller's list.
        List<LinearConstraint> currentConstraints = new ArrayList<>(initialConstraints);
        // Built before the primary optimum is pinned, so the primary solve sees only supply and
        // demand rows.
        LinearConstraintSet primaryConstraintSet = new LinearConstraintSet(currentConstraints);

        // 主目标求解（含 cutOff 放宽重试）
        PointValuePair primarySolution = solvePrimaryWithRetry(primaryObj, primaryConstraintSet, goalType,
                solverEpsilon, solverCutOff, maxIterCtrl, logTag);
        // Priority levels use the unrelaxed cutOff even if the primary solve needed a relaxed one.
        SimplexSolver solver = new SimplexSolver(solverEpsilon, 10, solverCutOff);

        // Recomputed from the point so the pinned value is the objective of the returned solution
        // itself.
        double optimalValue = primaryObj.value(primarySolution.getPoint());
        // Pinning total allocation as an equality keeps later levels from trading volume for
        // priority.
        currentConstraints.add(
                new LinearConstraint(primaryObj.getCoefficients().toArray(), Relationship.EQ, optimalValue));

        // If every priority level fails, the primary solution is returned unchanged.
        PointValuePair finalSolution = primarySolution;

        // 优先级求解：每一级的最优值作为等式约束固定
        int level = 0;
        // Levels run in list order; a later level can only choose among optima of all earlier
        // successful levels.
        for (LinearObjectiveFunction priorityObj : priorityObjectives) {
            level++;
            // Only infeasible and unbounded results are skipped here; an iteration-limit error
            // propagates to allocation, which treats it as an LP failure.
            try {
                finalSolution = solver.optimize(maxIterCtrl, priorityObj,
                        new LinearConstraintSet(currentConstraints), goalType, new NonNegativeConstraint(true));
                // Each successful level adds one equality row, so the constraint set grows by one
                // per solved level.
                double priorityValue = priorityObj.value(finalSolution.getPoint());
                // Taken from getCoefficients, which drops the objective's constant term, so a
                // non-zero constant would shift the pinned value.
                currentConstraints.add(new LinearConstraint(priorityObj.getCoefficients().toArray(), Relationship.EQ, priorityValue));
            } catch (NoFeasibleSolutionException e) {
                // 该优先级无可行解：保持前序结果与约束不变并继续后续优先级
                logger.warn(String.format(
                        "%sMaterialAllocationLinear priority objective (level %d) has no feasible solution; keeping previous result and continuing with remaining priorities. constraintCount=%d",
                        logTag, level, currentConstraints.size()), e);
            } catch (UnboundedSolutionException e) {
                // 该优先级目标无界：同样跳过
                logger.warn(String.format(
                        "%sMaterialAllocationLinear priority objective (level %d) is unbounded; keeping previous result and continuing with remaining priorities.",
                        logTag, level), e);
            }
        }

        // Holds the solution of the last level that solved, or the primary solution if none did.
        return finalSolution;
    }
}
