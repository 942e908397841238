/*
 * Maps checker names to fully qualified class names and instantiates an IDataChecker by name, with
 * DataChecker registered by default.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.mmc.mps.mservice.api.orderpool.checker.IDataChecker;

public class DataCheckerFactory {
  private final Map<String, String> checkerMap = new HashMap<>();

  public DataCheckerFactory() {
    checkerMap.put("DataChecker", "kd.mmc.mps.mservice.orderpool.datacheck.impl.DataChecker");
  }

  public void register(String checkerName, String checkerClassName) {
    // Registering an existing name replaces its class, including the default entry.
    checkerMap.put( checkerName, checkerClassName);
  }

  public IDataChecker createChecker(String checkerName) {
    String checkerClassName = checkerMap.get( checkerName );

    if (checkerClassName == null) {
      throw new RuntimeException("can not find dataCheckerNameClass: " + checkerName);
    }

    // Unknown names have already thrown above; the class is instantiated from its stored name on
    // every call.
    return TypesContainer.createInstance( checkerClassName );
  }
}
