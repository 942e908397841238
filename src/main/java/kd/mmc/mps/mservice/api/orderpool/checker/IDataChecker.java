/*
 * Order pool data checker: checks the data of the orders under a run plan and returns the list
 * that goes on. The DataCheckerFactory creates implementations by class name.
 */
package kd.mmc.mps.mservice.api.orderpool.checker;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataChecker {

    /**
     * 数据检查
     *
     * @param orders  订单池记录
     * @param runPlan 运行方案
     * @return 检查后的订单
     */
    List<DynamicObject> check(List<DynamicObject> orders, DynamicObject runPlan);
}
