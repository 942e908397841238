/*
 * Order pool receiver: turns rows of registered data sources into order pool records. The
 * OrderReceiverFactory creates implementations by class name; OrderManager appends what they
 * return to the order list.
 */
package kd.mmc.mps.mservice.api.orderpool.receiver;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOrderReceiver {

    /**
     * 接收指定数据源的订单
     *
     * @param dataSourceIds 数据源ID
     * @return 新接收的订单池记录
     */
    List<DynamicObject> receive(Set<Long> dataSourceIds);

    /**
     * 接收全部已注册数据源的订单
     *
     * @return 新接收的订单池记录
     */
    List<DynamicObject> receiveAll();
}
