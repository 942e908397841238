/*
 * Calculation step of the order pool run plan that runs the production data check (resource
 * check scheme "productcheckscheme" of the plan) on the plan's orders; DataChecker writes the
 * results on the orders and the mps_checkdetail records.
 */
package kd.mmc.mps.calcnode.orderpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.mservice.orderpool.OrderManager;

public class OrderPoolDataCheckStep extends AbstractOrderPoolCheckStep {

    @Override
    protected OrderManager.OrderManagerBuilder check(OrderManager.OrderManagerBuilder builder, DynamicObject runPlan) {
        return builder.checkData("DataChecker", runPlan);
    }
}
