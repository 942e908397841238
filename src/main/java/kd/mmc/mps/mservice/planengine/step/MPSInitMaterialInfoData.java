/*
 * Gathers every material id from the BOM table's required materials and low-level-code sets,
 * builds the material plan info table for them, then initializes the plan infos linked to
 * requirements.
 */
package kd.mmc.mps.mservice.planengine.step;

import java.util.HashSet;
import java.util.Set;

import kd.mmc.mps.mservice.planengine.integrate.entity.MtPlanInfoModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.model.table.res.BOMStructDataTable;

public class MPSInitMaterialInfoData extends AbstractMPSStep {
    @Override
    protected void innerExecute() {
        BOMStructDataTable table = ctx.bomDatas();
        Set<String> mIds = new HashSet<>(16);
        if (!table.getRequireMaterials().isEmpty()) {
            mIds.addAll(table.getRequireMaterials());
        }
        for(Set<String> l : table.getLLC()){
            mIds.addAll(l);
        }
        //构造物料计划信息Map
        MtPlanInfoModel planInfo = ctx.getService(MtPlanInfoModel.class);
        // With no gathered ids the material table is not built, yet requirement plan infos are
        // still initialized below.
        if (!mIds.isEmpty()) {
            planInfo.createMaterialTableByMid(mIds);
        }
        //构造需求对应的物料计划明细信息
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        requireDataModel.initMaterialPlanInfos();
        // Counts only the materials the plan info model reports as enabled, not every gathered id.
        dataAmount += planInfo.getEnabledMaterialIds().size();
    }
}
