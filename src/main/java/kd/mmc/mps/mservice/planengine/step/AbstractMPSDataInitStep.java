/*
 * Runs a data-loading step: innerExecute only calls pumpDatas and drops its result, so table is
 * set only if a subclass assigns it.
 */
package kd.mmc.mps.mservice.planengine.step;

import kd.mmc.mps.mservice.planengine.model.table.res.AbstractResModelDataTable;

public abstract class AbstractMPSDataInitStep<TableInst extends AbstractResModelDataTable> extends AbstractMPSStep {

    protected TableInst table;

    @Override
    protected void innerExecute() {
        pumpDatas();
    }

    protected abstract TableInst pumpDatas();
}
