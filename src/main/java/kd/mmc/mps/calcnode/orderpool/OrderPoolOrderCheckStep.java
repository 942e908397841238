/*
 * Calculation step of the order pool run plan that runs the order check (resource check scheme
 * "ordercheckscheme" of the plan) on the plan's orders; OrderChecker writes the results on the
 * orders and the mps_checkdetail records.
 */
package kd.mmc.mps.calcnode.orderpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.mservice.orderpool.OrderManager;

public class OrderPoolOrderCheckStep extends AbstractOrderPoolCheckStep {

    @Override
    protected OrderManager.OrderManagerBuilder check(OrderManager.OrderManagerBuilder builder, DynamicObject runPlan) {
        return builder.checkOrders("OrderChecker", runPlan);
    }
}
