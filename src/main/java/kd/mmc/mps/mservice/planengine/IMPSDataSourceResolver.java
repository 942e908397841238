/*
 * Hook points for validating and reshaping demand rows around a data fetch for a given model id
 * and filter rule. Only row validation and the algorithm filter string must be implemented.
 * Splitting, date checks and the before and after hooks have pass-through defaults.
 */
package kd.mmc.mps.mservice.planengine;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

/**
 * mps物料自定义扩展钩子。若没有服务实现，采用默认实现
 */
public interface IMPSDataSourceResolver {

    /**
     * MPS需求数据行校验，rowData 是存放在真实的回传数据，而不是算法规范
     * 的Row数据格式
     *
     * @param modelId     需求模型Id
     */
    boolean isValidRowData(String modelId, String fillterRule, Row rowData);

    /**
     * 根据modelId 构造物料供应关系算法 过滤规则
     */
    public String getAlgoFilterStr(String modelId, String fillterRule);

    /**
     * 获取需求表英华聚数据，是否需要拆行,默认情况下不拆行，子类有需求的重新此函数
     */
    default List<Object[]> splitRowData(IMPSEnvProvider env, String modelId, Map<String, Integer> colIndexMap, Object[] rowData) {
        // By default each raw row yields exactly one row: the same array, wrapped in an immutable
        // single-element list.
        return Collections.singletonList(rowData);
    }

    default boolean isValidDate(IMPSEnvProvider env, Map<String, Integer> colIndex, Object[] rawData, String modelId, String fillterRule, int dataType) {
        // The default accepts every row, whatever the dataType or filter rule.
        return true;
    }

    /**
     * 前置操作 modelId 模型Id，fillterRule 需求列表业务规则
     */
    default void beforeDataFetch(IMPSEnvProvider env, String modelId, String fillterRule) {
    }

    /**
     * 后置操作 modelId 模型Id，fillterRule 需求列表业务规则
     */
    default void endDataFetch(IMPSEnvProvider env, String modelId, String fillterRule) {
    }

}
