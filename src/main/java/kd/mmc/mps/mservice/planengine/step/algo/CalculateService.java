/*
 * Computes how much of a supply can cover a demand and the conversion ratio between them. The
 * ratio comes from the demand's material-to-Fraction map, looked up by the supply's material.
 * calculateMatchedQuantity builds on getSubRatio, getSubRatioFraction returns the exact Fraction,
 * and getInverseSubRatio returns its reciprocal as a double. In the double methods a null or empty
 * map means a ratio of 1, while a map that lacks the supply's material yields the caller's
 * default.
 */
package kd.mmc.mps.mservice.planengine.step.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.mmc.mps.mservice.planengine.model.struct.Fraction;

import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;

/**
 * 计算服务
 * 提供需求匹配数量、替代/组合比例等计算
 *
 */
public class CalculateService {

    /**
     * 计算匹配量
     *
     * @param supply 供应数据对象
     * @param demand 需求数据对象
     * @return 匹配量
     */
    public double calculateMatchedQuantity(MaterialAllocationLinear.SupplyData supply, MaterialAllocationLinear.DemandData demand) {
        // The supply quantity is converted through the ratio and capped at the demand. For
        // example, supply 10 at ratio 2/1 gives 20, so against demand 15 the result is 15. The
        // default of 0 means a supply whose material is missing from a non-empty ratio map matches
        // nothing.
        return Math.min(supply.getQuantity() * getSubRatio(supply, demand, 0), demand.getQuantity());
    }

    /**
     * 获取替代/组合比例
     *
     * @param supply    供应数据对象
     * @param demand    需求数据对象
     * @param defResult 默认返回值
     * @return 替代/组合比例
     */
    public double getSubRatio(MaterialAllocationLinear.SupplyData supply, MaterialAllocationLinear.DemandData demand, double defResult) {
        Map<String, Fraction> mapper = demand.getMaterial2Ratio();
        if (!(mapper == null || mapper.isEmpty())) {
            Fraction ratio = mapper.get(supply.getMaterial());
            // The Fraction is rounded half-up to 10 decimal places before conversion, so 1/3
            // becomes 0.3333333333.
            defResult = (ratio == null) ? defResult : ratio.toDecimal(10, RoundingMode.HALF_UP).doubleValue();
        } else {
            // With no ratio map at all, every supply counts one-for-one and the caller's default
            // is ignored.
            defResult = 1;
        }
        return defResult;
    }

    /**
     * 获取替代/组合比例
     *
     * @param supply    供应数据
     * @param demand    需求数据
     * @param defResult 默认结果
     * @return Fraction 格式的分数，例如 2/1
     */
    public Fraction getSubRatioFraction(MaterialAllocationLinear.SupplyData supply, MaterialAllocationLinear.DemandData demand, Fraction defResult) {
        Map<String, Fraction> mapper = demand.getMaterial2Ratio();
        if (!(mapper == null || mapper.isEmpty())) {
            Fraction ratio = mapper.get(supply.getMaterial());
            // The Fraction is returned as stored. Unlike the double variants, a null or empty map
            // returns defResult rather than forcing 1.
            defResult = (ratio == null) ? defResult : ratio;
        }
        return defResult;
    }

    /**
     * 获取替代/组合比例的倒数
     *
     * @param supply    供应数据对象
     * @param demand    需求数据对象
     * @param defResult 默认返回值
     * @return 替代/组合比例的倒数
     */
    public double getInverseSubRatio(MaterialAllocationLinear.SupplyData supply, MaterialAllocationLinear.DemandData demand, double defResult) {
        Map<String, Fraction> mapper = demand.getMaterial2Ratio();
        if (!(mapper == null || mapper.isEmpty())) {
            Fraction ratio = mapper.get(supply.getMaterial());
            if (ratio != null) {
                BigDecimal denominator = new BigDecimal(ratio.getDenominator());
                BigDecimal numerator = new BigDecimal(ratio.getNumerator());
                // The reciprocal is built directly as denominator over numerator, rounded half-up
                // to 10 places, so 2/1 gives 0.5 and 3/2 gives 0.6666666667.
                defResult = denominator.divide(numerator, 10, RoundingMode.HALF_UP).doubleValue();
            }
        } else {
            // As in getSubRatio, a missing or empty map means a ratio of 1, so its inverse is also
            // 1.
            defResult = 1;
        }
        return defResult;
    }

    /**
     * 对于非优先级分配，获取空目标函数列表
     *
     * @param demandDataList 需求列表
     * @param supplyDataList 供应列表
     * @param key2objIdx     索引参数
     * @param objSize        当前目标函数索引值
     * @return 目标函数列表
     */
    public List<LinearObjectiveFunction> getPriorityObjectives(List<MaterialAllocationLinear.DemandData> demandDataList,
                                                               List<MaterialAllocationLinear.SupplyData> supplyDataList,
                                                               Map<String, Integer> key2objIdx, int objSize) {
        // 目前没有实现，直接返回一个空的列表
        return new ArrayList<LinearObjectiveFunction>(0);
    }

}
