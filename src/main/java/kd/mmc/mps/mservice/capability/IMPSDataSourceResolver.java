/*
 * Extension points, published through @SdkPublic, for adjusting demand rows during capacity load
 * calculation. Every method has a default body, so an implementation overrides only what it needs.
 * An empty implementation passes each row through whole, accepts every row and does nothing after
 * fetching.
 */
package kd.mmc.mps.mservice.capability;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "MPS产能负荷计算-获取需求数据进行处理二开接口")
public interface IMPSDataSourceResolver {

    /**
     * 拆分分录数据行
     *
     * @param ctx
     *            上下文环境
     * @param resId
     *            解析服务器资源唯一标识
     * @param colIdx
     *            字段坐标
     * @param rowData
     *            行数据
     * @return 拆分后的结果
     */
    default List<Object[]> splitRowData(ExecutionEnv ctx, String resId, Map<String, Integer> colIdx, Object[] rowData) {
        // The default wraps the untouched row in an immutable one-element list, so callers must
        // not add to the result. An override may return several rows in its place.
        return Collections.singletonList(rowData);
    }

    /**
     * 行记录有效日期判定
     *
     * @param ctx
     *            上下文环境
     * @param colIdx
     *            字段坐标
     * @param rowData
     *            计算作用行
     * @param modelId
     *            单据模型主键
     * @param resDataId
     *            数据源记录主键
     * @param type
     *            数据出源单据
     * @return true：使用该行数据，否则不使用。
     */
    default boolean isValidDate(ExecutionEnv ctx, Map<String, Integer> colIdx, Object[] rowData, String modelId, String resDataId, int type) {
        // The default accepts every row, whatever its dates.
        return true;
    }

    /**
     * 需求获取完成后的处理
     *
     * @param ctx
     *            上下文环境
     * @param resId
     *            解析服务器资源唯一标识
     * @param resNumber
     *            需求源单号
     */
    default void endDataFetch(ExecutionEnv ctx, String resId, String resNumber) {
    }

}
