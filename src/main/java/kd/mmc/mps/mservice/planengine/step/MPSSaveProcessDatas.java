/*
 * Saves the calculation details held by ctx, adds the saved count to dataAmount and links the step
 * to the mps_calcdetail form.
 */
package kd.mmc.mps.mservice.planengine.step;

/**
 * 保存处理过程数据
 *
 */
public class MPSSaveProcessDatas extends AbstractMPSStep {

    @Override
    protected void innerExecute() {
        // 执行保存计算明细的方法，并返回数据量，需要累加
        this.dataAmount += ctx.saveCalcDetails(this.lr, this.stepIdx);
    }

    @Override
    public String getAssociateForm() {
        return "mps_calcdetail";
    }

}
