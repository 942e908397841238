/*
 * Order pool priority calculator: computes each order's priority under a priority model. The
 * OrderPriorityFactory creates implementations by class name.
 */
package kd.mmc.mps.mservice.api.orderpool.priority;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOrderPriority {

    /**
     * 计算订单优先级
     *
     * @param orders          订单池记录
     * @param prioritymodelId 优先级模型ID
     * @return 计算后的订单
     */
    List<DynamicObject> calPriority(List<DynamicObject> orders, Long prioritymodelId);
}
