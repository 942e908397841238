/*
 * Contract for persisting MPS demand–supply matching results and for creating purchase order
 * entries from them. saveMapping must be implemented and returns a list of maps. Writing to Redis
 * and reporting a count of created orders are optional: the first defaults to a no-op and the
 * second to -1. createFabPOEntry comes in a list form and in an iterator form that also takes an
 * index.
 */
package kd.mmc.mps.mservice.planengine;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;

public interface IMPSDataSaveResolver {

    /**
     * MPS匹配解析结果入库
     *
     * @param env            环境
     * @param mappings       匹配到的结果集合
     */
    List<Map<String, Object>> saveMapping(IMPSEnvProvider env, List<DataBalanceTable.RSMapping> mappings);

    /**
     * MPS匹配解析结果入库 且将mpsid和ssid对应关系写入redis
     *
     * @param env      环境
     * @param mappings 匹配到的结果集合
     */
    default void saveMappingAndWriteRedis(IMPSEnvProvider env, List<DataBalanceTable.RSMapping> mappings) {
    }

    /**
     * The -1 default lets a caller tell an implementation that does not count created orders apart
     * from one that created none.
     */
    default int getCreatePoCount() {
        return -1;
    }

    /**
     * 根据MPS匹配结果创建采购订单单据
     *
     * @param env         环境
     * @param matchResult 匹配的结果数据
     * @param matchEntry  匹配到的partab分录数据
     * @param rowDatas    partab分录对应的MPS需求数据
     */
    void createFabPOEntry(IMPSEnvProvider env, Map<String, Object> matchResult, List<Map<String, Object>> matchEntry,
        List<RequireRowData> rowDatas);

    /**
     * 根据MPS匹配结果创建采购订单单据
     *
     * @param env         环境
     * @param matchResult 匹配的结果数据
     * @param matchEntry  匹配到的partab分录数据
     * @param rowDatas    partab分录对应的MPS需求数据
     * @param index       index
     */
    void createFabPOEntry(IMPSEnvProvider env, Map<String, Object> matchResult, List<Map<String, Object>> matchEntry,
        Iterator<RequireRowData> rowDatas, int index);
}
