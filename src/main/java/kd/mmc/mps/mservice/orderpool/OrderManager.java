/*
 * Assembles a list of orders through a fluent builder that runs each processing stage as soon as
 * it is called. Receivers append orders; cleaners, priority calculators and allocators are handed
 * the current list; checkers replace it with the list they return. Each builder owns its own
 * factories, so implementations registered on one builder do not affect another, and they must be
 * registered before the stage that names them. Stages run in call order, and build hands the
 * accumulated list to an OrderManager.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.mservice.api.orderpool.receiver.IOrderReceiver;

public class OrderManager {
  /**
   * Set only by build, with the builder's list reference, not a copy.
   */
  private List<DynamicObject> orders;

  public List<DynamicObject> getOrders() {
    return orders;
  }

  public static class OrderManagerBuilder {
    private List<DynamicObject> orders = new ArrayList<>(2);

    //region Receiver
    private final OrderReceiverFactory orderReceiverFactory = new OrderReceiverFactory();

    public OrderManagerBuilder receiveOrders(String type, Set<Long> dataSourceIds) {
      // Receiving twice, or combining this with receiveAllOrders, appends again; duplicates are
      // not removed.
      orders.addAll(orderReceiverFactory.getOrderReceiver(type).receive(dataSourceIds));
      return this;
    }

    public OrderManagerBuilder registerOrderReceiver(String type, String className) {
      orderReceiverFactory.register(type, className);
      return this;
    }

    public OrderManagerBuilder receiveAllOrders() {
      // Calls every registered receiver, defaults included, in HashMap key order, which is not
      // fixed.
      for (IOrderReceiver orderReceiver : orderReceiverFactory.getOrderReceivers()) {
        orders.addAll(orderReceiver.receiveAll());
      }
      return this;
    }
    //endregion

    //region Cleaner
    private final OrderCleanerFactory orderCleanerFactory = new OrderCleanerFactory();

    public OrderManagerBuilder cleanOrders(String type) {
      // orders is not reassigned here, so the cleaner works on this list itself.
      orderCleanerFactory.createCleaner(type).clean(orders);
      return this;
    }

    public OrderManagerBuilder registerOrderCleaner(String type, String className) {
      orderCleanerFactory.register(type, className);
      return this;
    }
    //endregion

    //region Priority
    private final OrderPriorityFactory orderPriorityFactory = new OrderPriorityFactory();

    public OrderManagerBuilder calPriority(String type, Long prioritymodelId) {
      orderPriorityFactory.createPriorityCalculator(type).calPriority(orders, prioritymodelId);
      return this;
    }

    public OrderManagerBuilder registerOrderPriority(String type, String className) {
      orderPriorityFactory.register(type, className);
      return this;
    }
    //endregion

    //region Allocation
    private final OrderAllocationFactory orderAllocationFactory = new OrderAllocationFactory();

    public OrderManagerBuilder allocateOrders(String type) {
      orderAllocationFactory.createAllocator(type).allocate(orders);
      return this;
    }

    public OrderManagerBuilder registerOrderAllocation(String type, String className) {
      orderAllocationFactory.register(type, className);
      return this;
    }
    //endregion

    //region Checker
    private final OrderCheckerFactory orderCheckerFactory = new OrderCheckerFactory();

    public OrderManagerBuilder checkOrders(String type, DynamicObject runPlan) {
      // Unlike the earlier stages, the checker's returned list replaces orders, so any order
      // missing from it is gone for all later stages.
      orders = orderCheckerFactory.createChecker(type).check(orders, runPlan);
      return this;
    }

    public OrderManagerBuilder registerOrderChecker(String type, String className) {
      orderCheckerFactory.register(type, className);
      return this;
    }
    //endregion

    //region DataChecker
    private final DataCheckerFactory dataCheckerFactory = new DataCheckerFactory();

    public OrderManagerBuilder checkData(String type, DynamicObject runPlan) {
      orders = dataCheckerFactory.createChecker(type).check(orders, runPlan);
      return this;
    }

    public OrderManagerBuilder registerDataChecker(String type, String className) {
      dataCheckerFactory.register(type, className);
      return this;
    }
    //endregion

    //region OrderManager
    public OrderManagerBuilder setOrders(List<DynamicObject> orders) {
      // Replaces the accumulated list by reference, which discards orders received earlier from
      // this builder.
      this.orders = orders;
      return this;
    }

    public OrderManager build() {
      OrderManager orderManager = new OrderManager();
      orderManager.orders = this.orders;
      return orderManager;
    }
    //endregion
  }
}
