/*
 * Computes a priority level for each order from a priority model and saves it on the order.
 * calPriority loads the model's entry rows and builds one map per order, keyed by the upper-cased
 * field flag. Date fields are stored as epoch milliseconds, type 0 fields as raw values, and other
 * element types are skipped. The list of maps goes to
 * PriorityCalculationHelper.calcPriorityWeightBySort, and the i-th returned level is written to
 * the i-th order before all orders are saved.
 */
package kd.mmc.mps.mservice.orderpool.priority.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.mservice.api.orderpool.priority.IOrderPriority;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;

/**
 * 订单优先级计算
 */
public class OrderPriority implements IOrderPriority {

    @Override
    public List<DynamicObject> calPriority(List<DynamicObject> orders, Long prioritymodelId) {

        // 加载优先级模型
        DynamicObject priorityModel =
                BusinessDataServiceHelper.loadSingle(prioritymodelId,"msplan_priority_model","entryentity, entryentity.fieldflag, entryentity.elementtype");
        // 获取优先级字段集合
        DynamicObjectCollection priorityField = priorityModel.getDynamicObjectCollection("entryentity");

        // 参数列表
        List<Map<String, Object>> parameterList = new ArrayList<>(orders.size());
        // 循环所有数据
        for(int i = 0; i < orders.size(); i++) {
            DynamicObject order = orders.get(i);
            // 最终拼装好数据
            Map<String, Object> orderDataMap = new HashMap<>();

            // 设置 map
            for (DynamicObject priorityFieldItem : priorityField){
                // Element type 1 requires the order to hold a non-null date in that field, because
                // getTime is called on it directly.
                if (priorityFieldItem.getInt("elementtype") == 1) {
                    // 如果为日期类型，则转为时间戳
                    String fieldName = priorityFieldItem.getString("fieldflag");
                    // For example, a field flag planDate becomes the key PLANDATE, with the date's
                    // millisecond timestamp as its value.
                    orderDataMap.put(fieldName.toUpperCase(),order.getDate(fieldName).getTime());
                } else if (priorityFieldItem.getInt("elementtype") == 0) {
                    String fieldName = priorityFieldItem.getString("fieldflag");
                    orderDataMap.put(fieldName.toUpperCase(),order.get(fieldName));
                }
            }
            parameterList.add(orderDataMap);
        }

        // 计算优先级
        List<Integer> priorityLevels = PriorityCalculationHelper.calcPriorityWeightBySort(prioritymodelId, parameterList);
        // 循环设置
        for (int i = 0; i < orders.size(); i ++){
            // The levels are matched to orders by index, so the helper's list must have one entry
            // per map, in parameterList order.
            orders.get(i).set("priority", priorityLevels.get(i));
        }

        // 订单保存
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));

        return orders;
    }

}
