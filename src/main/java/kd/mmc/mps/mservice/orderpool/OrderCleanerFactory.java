/*
 * Keeps a name-to-class-name map for IOrderCleaner implementations, registering one under the key
 * IOrderCleaner up front, and instantiates the mapped class on each createCleaner call.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.mmc.mps.mservice.api.orderpool.cleaner.IOrderCleaner;

public class OrderCleanerFactory {
  private final Map<String, String> cleanerMap = new HashMap<>();

  public OrderCleanerFactory() {
    cleanerMap.put("IOrderCleaner", "kd.mmc.mps.mservice.orderpool.cleaner.impl.OrderCleaner");
  }

  public void register(String cleanerName, String cleanerClassName) {
    // Overwrites any class already mapped to this name.
    cleanerMap.put( cleanerName, cleanerClassName);
  }

  public IOrderCleaner createCleaner(String cleanerName) {
    String cleanerClassName = cleanerMap.get( cleanerName );

    if (cleanerClassName == null) {
      // Callers must use a registered key, such as IOrderCleaner, or this exception is thrown.
      throw new RuntimeException("can not find  cleanerNameClass: " + cleanerName);
    }

    return TypesContainer.createInstance( cleanerClassName );
  }
}
