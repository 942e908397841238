/*
 * Data-init step that has the context build requirement rows, stores the returned count in
 * dataAmount, and returns the inherited table.
 */
package kd.mmc.mps.mservice.planengine.step;

import kd.mmc.mps.mservice.planengine.model.table.res.RequirementDataTable;

public class MPSGetRequirementData extends AbstractMPSDataInitStep<RequirementDataTable> {
    @Override
    protected RequirementDataTable pumpDatas() {
         dataAmount = ctx.createRequireDatas(lr, stepIdx);
         return table;
    }
}
