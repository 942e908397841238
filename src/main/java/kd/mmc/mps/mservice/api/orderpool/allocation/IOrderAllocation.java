/*
 * Order pool allocation: assigns the orders (to a factory, to inventory, ...). The
 * OrderAllocationFactory creates implementations by class name.
 */
package kd.mmc.mps.mservice.api.orderpool.allocation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOrderAllocation {

    /**
     * 分配订单
     *
     * @param orders 订单池记录
     */
    void allocate(List<DynamicObject> orders);
}
