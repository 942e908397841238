/*
 * Opens an MPS run. beforeExecute loads the run log record whose id is env.getCtxId() from the
 * entity named by env.getLogEntityNumber(), builds ctx from it and sets up the calculation manager
 * for that ctx. innerExecute then loads the runtime data and keeps the loaded row count as
 * dataAmount.
 */
package kd.mmc.mps.mservice.planengine.step;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mps.mservice.planengine.integrate.MPSIntegrateFactory;
import kd.mmc.mps.mservice.planengine.manager.MPSCalcManager;

/**
 * 运行开始的处理
 *
 */
public class MPSRunStart extends AbstractMPSStep {

    @Override
    protected void beforeExecute() {
        // 1.创建MPS环境
        String logEntityNumber = env.getLogEntityNumber();
        ORM orm = ORM.create();
        DynamicObject runLog = orm.queryOne(logEntityNumber, new QFilter[]{new QFilter("id", "=", env.getCtxId())});
        // The record is passed to the factory exactly as loaded; if no row matches the id, the
        // factory receives null.
        ctx = MPSIntegrateFactory.createMPSEnv(runLog);
        // 2.创建MPS环境的计算管理器
        MPSCalcManager.setup(ctx);
    }

    @Override
    protected void innerExecute() {
        // 初始化运行环境的数据，并返回加载数据的条数
        this.dataAmount = ctx.initRuntimeEnv();
    }

}
