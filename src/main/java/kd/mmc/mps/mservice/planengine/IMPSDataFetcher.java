/*
 * Deprecated SDK contract for reading rows of a data source model as a DynamicRowSet, limited to
 * the given metadata columns and optionally a filter string.
 */
package kd.mmc.mps.mservice.planengine;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.mmc.mps.mservice.planengine.model.wrapper.DynamicRowSet;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 提供配置化字段查询参数的查询接口
 */
@SdkDeprecated
public interface IMPSDataFetcher {

    /**
     * "modelid":"数据源模型id"
     * "filter":"查询过滤条件"
     * "metaCols":"元数据字段列表"
     */
    DynamicRowSet fetchDatas(String modelId, Set<String> metaCols);

    DynamicRowSet fetchDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter);

    /**
     * Returns null unless an implementation overrides it, so callers need a null check before
     * using the DataSet.
     */
    default DataSet queryDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter) {
        return null;
    }

}
