/*
 * Resolves an IOrderAllocation by name from a name-to-class-name map and instantiates it, with
 * OrderFactory and OrderInventory registered up front.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.mmc.mps.mservice.api.orderpool.allocation.IOrderAllocation;

public class OrderAllocationFactory {
  private final Map<String, String> allocationMap = new HashMap<>();

  public OrderAllocationFactory() {
    allocationMap.put("OrderFactory",
            "kd.mmc.mps.mservice.orderpool.allocation.impl.OrderFactoryAllocation");
    allocationMap.put("OrderInventory",
            "kd.mmc.mps.mservice.orderpool.allocation.impl.OrderInventoryAllocation");
  }

  public void register(String priorityName, String priorityClassName) {
    // A later registration under the same name replaces the earlier class, so the preset
    // allocators can be overridden for this factory instance only.
    allocationMap.put(priorityName, priorityClassName);
  }

  public IOrderAllocation createAllocator(String allocatorName) {
    String allocationClassName = allocationMap.get(allocatorName);

    // Names that were never registered throw here instead of returning null.
    if (allocationClassName == null) {
      throw new RuntimeException("can not find allocatorNameClass: " + allocatorName);
    }

    return TypesContainer.createInstance(allocationClassName);
  }
}
