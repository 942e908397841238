/*
 * Data-init step that has the context build supply rows, stores their count in dataAmount, and
 * returns the inherited table.
 */
package kd.mmc.mps.mservice.planengine.step;

import kd.mmc.mps.mservice.planengine.model.table.res.SupplymentDataTable;

public class MPSGetSupplymentData extends AbstractMPSDataInitStep<SupplymentDataTable> {
    @Override
    protected SupplymentDataTable pumpDatas() {
        dataAmount = ctx.createSupplyDatas(lr, stepIdx);
        return table;
    }
}
