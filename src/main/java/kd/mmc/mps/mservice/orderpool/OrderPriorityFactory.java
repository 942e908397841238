/*
 * Looks up a priority calculator class name by key and instantiates it as IOrderPriority;
 * OrderPriority is registered by default, and register adds or overrides entries.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.mmc.mps.mservice.api.orderpool.priority.IOrderPriority;

public class OrderPriorityFactory {
  private final Map<String, String> priorityMap = new HashMap<>();

  public OrderPriorityFactory() {
    priorityMap.put("OrderPriority", "kd.mmc.mps.mservice.orderpool.priority.impl.OrderPriority");
  }

  public void register(String priorityName, String priorityClassName) {
    priorityMap.put(priorityName, priorityClassName);
  }

  public IOrderPriority createPriorityCalculator(String priorityName) {
    String priorityClassName = priorityMap.get(priorityName);

    if (priorityClassName == null) {
      // Reached when the key was never registered on this factory instance, which starts with only
      // the default entry.
      throw new RuntimeException("can not find priorityNameClass: " + priorityName);
    }

    return TypesContainer.createInstance(priorityClassName);
  }
}
