/*
 * Maps receiver names to class names, with OrderReceiver and TrdOrderReceiver registered up front,
 * and instantiates either one receiver by name or one of every registered receiver.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.mmc.mps.mservice.api.orderpool.receiver.IOrderReceiver;

public class OrderReceiverFactory {
  private final Map<String, String> receiverMap = new HashMap<>();

  public OrderReceiverFactory() {
    receiverMap.put("OrderReceiver", "kd.mmc.mps.mservice.orderpool.receiver.impl.OrderReceiver");
    receiverMap.put("TrdOrderReceiver",
        "kd.mmc.mps.mservice.orderpool.receiver.impl.TrdOrderReceiver");
  }

  public void register(String receiverName, String receiverClassName) {
    receiverMap.put(receiverName, receiverClassName);
  }

  public IOrderReceiver getOrderReceiver(String receiverName) {
    String receiverClassName = receiverMap.get(receiverName);

    if (receiverClassName == null) {
      throw new RuntimeException("can not find receiverNameClass: " + receiverName);
    }

    // Instantiated from the stored class name on every call.
    return TypesContainer.createInstance(receiverClassName);
  }

  public List<IOrderReceiver> getOrderReceivers() {
    List<IOrderReceiver> receivers = new ArrayList<>(2);
    // Iteration follows HashMap key order, so the order of the returned receivers, and of the
    // orders appended from them, is not predictable. With only the defaults, the list holds two
    // receivers.
    for (String receiverName : receiverMap.keySet()) {
      receivers.add(getOrderReceiver(receiverName));
    }
    return receivers;
  }
}
