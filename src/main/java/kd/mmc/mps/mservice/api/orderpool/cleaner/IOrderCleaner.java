/*
 * Order pool cleaner: works on the order list in place. The OrderCleanerFactory creates
 * implementations by class name.
 */
package kd.mmc.mps.mservice.api.orderpool.cleaner;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOrderCleaner {

    /**
     * 清理订单
     *
     * @param orders 订单池记录，就地处理
     */
    void clean(List<DynamicObject> orders);
}
