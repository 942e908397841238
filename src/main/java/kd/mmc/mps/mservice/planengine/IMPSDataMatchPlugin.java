/*
 * Plugin contract that turns one demand row, together with the environment and a given list of row
 * indices, into row-index lists for supply planning and for BOM lookup.
 */
package kd.mmc.mps.mservice.planengine;

import java.util.List;

import kd.mmc.mps.mservice.planengine.model.table.RowData;

public interface IMPSDataMatchPlugin {

    /**
     * 根据需求行数据解析出对应的可用于供应计划的物料列表
     *
     * @return 物料行
     */
    List<Integer> resolveSupplys(IMPSEnvProvider env, RowData data, List<Integer> filterRows);

    /**
     * 根据需求行数据解析出对应的可用于获取BOM物料列表
     *
     * @return 物料行
     */
    List<Integer> resolveBoms(IMPSEnvProvider env, RowData data, List<Integer> filterRows);

}
