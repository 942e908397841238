/*
 * Saves plan order data by dispatching an MPSSavePlanOrderEventDispatch for type "po", which
 * receives the log recorder and step index. The returned count is added to dataAmount, and the
 * step is linked to the mrp_planorder form.
 */
package kd.mmc.mps.mservice.planengine.step;

import kd.mmc.mps.mservice.planengine.IDispatchEvent;
import kd.mmc.mps.mservice.planengine.resolver.save.MPSSavePlanOrderEventDispatch;

/**
 * 保存计划订单数据
 *
 */
public class MPSSavePlanOrderDatas extends AbstractMPSStep {

    @Override
    protected void innerExecute() {
        IDispatchEvent iDispatchEvent = new MPSSavePlanOrderEventDispatch(ctx, "po", lr, this.stepIdx);
        // 执行事件，返回数据量，需要累加
        dataAmount += iDispatchEvent.dispatchEvent();
    }

    @Override
    protected String getAssociateForm() {
        return "mrp_planorder";
    }

}
