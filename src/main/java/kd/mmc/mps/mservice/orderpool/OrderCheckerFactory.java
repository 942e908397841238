/*
 * Builds IOrderChecker instances by looking up a registered class name, with OrderChecker as the
 * only default entry; register adds or replaces an entry, and createChecker instantiates it.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.mmc.mps.mservice.api.orderpool.checker.IOrderChecker;

public class OrderCheckerFactory {
  private final Map<String, String> checkerMap = new HashMap<>();

  public OrderCheckerFactory() {
    checkerMap.put("OrderChecker", "kd.mmc.mps.mservice.orderpool.checker.impl.OrderChecker");
  }

  public void register(String checkerName, String checkerClassName) {
    checkerMap.put(checkerName, checkerClassName);
  }

  public IOrderChecker createChecker(String checkerName) {
    String checkerClassName = checkerMap.get(checkerName);

    if (checkerClassName == null) {
      // An unregistered name fails fast with a RuntimeException naming the missing key.
      throw new RuntimeException("can not find checkerNameClass: " + checkerName);
    }

    return TypesContainer.createInstance(checkerClassName);
  }
}
