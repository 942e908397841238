/*
 * Clears earlier plan orders and collaborative plan bills, but only when the required output is a
 * plan order extension entity. The target entity names come from RequireDataModel and the base
 * filters from ClearDataUtil, with an extra bill-status filter for collaborative bills. The plan
 * order header, entry and collaborative bill counts are summed into dataAmount and reported in the
 * step log.
 */
package kd.mmc.mps.mservice.planengine.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.resolver.save.MPSDataSaveResolver;
import kd.mmc.mps.mservice.planengine.utils.ClearDataUtil;

/**
 * @Description 清理历史数据
 */
public class MPSClearHistoryData extends AbstractMPSStep {

    private String outputType;

    private String outputCollaborativeorder;

    private int clearCount = 0;

    private int clearEntryCount = 0;

    private int clearColCount = 0;

    @Override
    protected void innerExecute() {
        RequireDataModel require = ctx.getService(RequireDataModel.class);
        outputType = require.getOutputType();
        outputCollaborativeorder = require.getOutputCollaborativeorder();
        // 计划订单扩展实体才需要清理
        if (require.isPlanOrderExtendEntity()) {
            List<QFilter> qFilters = ClearDataUtil.getMRPClearHistoryDataFilter(ctx);
            this.clearOrder(qFilters);
        }

        String info = String.format(
            ResManager.loadKDString("清理计划订单%1$s条，清理计划订单分录%2$s条，清理协同计划单%3$s条。", "MPSClearHistoryData_0",
                "mmc-mps-mservice", new Object[0]),
            clearCount, clearEntryCount, clearColCount);

        lr.updateStepLog("entrydetailmsg", info);
        lr.saveStepLog(false);
        this.dataAmount = clearCount + clearEntryCount + clearColCount;
    }

    private void clearOrder(List<QFilter> qFilters) {
        // Copied so the status filter added for collaborative bills leaves the caller's list
        // unchanged; the plan-order query sees only the base filters.
        List<QFilter> qFilterList = new ArrayList<>(qFilters);
        // 清理计划订单
        try (DataSet dataset = QueryServiceHelper.queryDataSet("MRP-PLANORDER-CLEANER", this.outputType, "id",
            this.getPlanOrderClearFilters(qFilterList), "")) {
            // counts[0] goes to the plan order count and counts[1] to the entry count shown in the
            // log message.
            int[] counts = ClearDataUtil.clearHisData(dataset, ctx, outputType,
                "po-clear", MPSDataSaveResolver.class);
            clearCount += counts[0];
            clearEntryCount += counts[1];
        }

        // 清理协同计划单
        ClearDataUtil.addCollaborativeorderBillStatusFilter(qFilterList);
        try (DataSet dataset = QueryServiceHelper.queryDataSet("MRP-PLANORDER-CLEANER", this.outputCollaborativeorder, "id",
            this.getCollaborativeOrderClearFilters(qFilterList), "")) {
            int[] counts = ClearDataUtil.clearHisData(dataset, ctx, this.outputCollaborativeorder,
                "colPlanBill-clear", MPSDataSaveResolver.class);
            clearColCount += counts[0];
        }

    }

    private QFilter[] getCollaborativeOrderClearFilters(List<QFilter> qFilterList) {
        return qFilterList.toArray(new QFilter[] {});
    }

    private QFilter[] getPlanOrderClearFilters(List<QFilter> qFilterList) {
        return qFilterList.toArray(new QFilter[] {});
    }
}
