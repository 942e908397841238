/*
 * Collects plan order rows from one or more save batches, plus a map from plan order pk to bill
 * number. Both getters return the live collections, so callers can read and fill them directly.
 */
package kd.mmc.mps.mservice.planengine.step.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * 描述: 计划订单生成子步骤结果(适用于保存/更新计划订单数据子步骤)
 * </pre>
 */
public class MPSPlanOrderCreateResult extends AbstractSubStepResult{

    /**
     * 本次子步骤执行的计划订单结果
     * */
    private ArrayList<HashMap<String, Object>> planOrders = new ArrayList<>();

    /**
     * key: 计划订单的pk值
     * value: 计划订单的单据编号
     * */
    private Map<String, String> numMap = new HashMap<>();

    /**
     * Appends rows in call order, so successive batches accumulate; a null fragment makes addAll
     * throw.
     */
    public void addPOList(ArrayList<HashMap<String, Object>> fragment){

        this.planOrders.addAll(fragment);
    }

    public ArrayList<HashMap<String, Object>> getPlanOrders() {
        return planOrders;
    }

    public Map<String, String> getNumMap() {
        return numMap;
    }
}
