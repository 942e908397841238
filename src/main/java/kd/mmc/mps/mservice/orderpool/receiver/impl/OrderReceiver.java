/*
 * Pulls rows from registered data sources and turns each source row not yet in the pool into a new
 * order pool record. receiveAll reads the register records whose business entity is the order
 * pool, gathers their data source ids and hands them to receive. receive fetches each source's
 * data set and skips rows whose source bill and entry ids already exist in the pool. For every
 * other row it copies each column into a new record through setData, derives billno, and saves all
 * new records in one call at the end. The returned list holds the same objects that were saved.
 */
package kd.mmc.mps.mservice.orderpool.receiver.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.mservice.api.orderpool.receiver.IOrderReceiver;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 *
 * 接收数据源产线接收订池的数据
 */
public class OrderReceiver implements IOrderReceiver {

    /**
     * Entity the new records are created in and checked against for existing source rows;
     * receiveAll also matches this value against the register's business entity.
     */
    private static final String TARGET_ENTITY_NUMBER = "mps_orderpoolmodel";
    /**
     * Register entity that receiveAll queries for data source configurations.
     */
    private static final String REGISTER_ENTITY_NUMBER = "mrp_resourceregister_cf";

    // 字段常量
    private static final String FIELD_ORDER_NO      = "orderno";
    private static final String FIELD_ORDER_SEQ     = "orderseq";
    private static final String FIELD_BUSINESS_ENTITY = "businessentity";
    private static final String FIELD_ID            = "id";

    @Override
    public List<DynamicObject> receive(Set<Long> dataSourceIds){
        // Null or empty input returns at once, with no query and no save.
        if (dataSourceIds == null || dataSourceIds.isEmpty()){
            return Collections.emptyList();
        }

        List<DynamicObject> processedOrders = new ArrayList<>();

        for (Long dataSourceId : dataSourceIds){
            // A data source that yields no data set is skipped, and the remaining ids still run.
            DataSet sourceDataSet = DataSourceFetchDataUtil.getDataSetByModel(dataSourceId, null);
            if (sourceDataSet == null) {
                continue;
            }

            // The copy is taken before the first loop reads sourceDataSet, so the second loop over
            // copy sees the same rows. rowMeta from the original supplies the column aliases for
            // both.
            DataSet copy = sourceDataSet.copy();
            RowMeta rowMeta = sourceDataSet.getRowMeta();

            //收集源单id
            Set<Object> srcbillids = new HashSet<>(2);
            for (Row sourceRow : sourceDataSet) {
                srcbillids.add( sourceRow.get("srcbillid"));
            }

            if (srcbillids.isEmpty()){
                continue;
            }

            // Loads every existing pool record that shares one of the collected source bill ids,
            // up to 999999 keys.
            List<Object> objects = QueryServiceHelper.queryPrimaryKeys(TARGET_ENTITY_NUMBER,new QFilter("srcbillid", QCP.in, srcbillids).toArray(), "", 999999);
            DynamicObject[] datas = BusinessDataServiceHelper.load(objects.toArray(), EntityMetadataCache.getDataEntityType(TARGET_ENTITY_NUMBER));
            // Key is source bill id and source entry id joined by the \001 character. For example,
            // srcbillid 100 and srcbillentryid 7 give "100\0017", and any source row with that
            // pair creates no record.
            Map<String, List<DynamicObject>> gDatas = Arrays.stream(datas).collect(Collectors.groupingBy(d-> d.getString("srcbillid")+"\001"+d.getString("srcbillentryid")));
            for (Row row :copy){
                String gKey= row.getString("srcbillid")+"\001"+row.getString("srcbillentryid");
                if (gDatas.containsKey(gKey)){
                    continue;
                }

                // 创建订单池动态对象
                DynamicObject order = BusinessDataServiceHelper.newDynamicObject(TARGET_ENTITY_NUMBER);
                // 设置创建人为当前用户
                order.set("creator", RequestContext.get().getCurrUserId());
                // 设置数据来源为计算
                order.set("datasrc","compute");
                // 设置订池数据
                setData(row, order, rowMeta);

                // 生成单据编号（订单编号_订单行号）
                String orderno = order.getString("orderno");
                Object orderseq = order.get("orderseq");
                // billno is set only when orderno is non-empty and orderseq is non-null; for
                // example, orderno "SO01" and orderseq 3 give "SO01_3". Otherwise billno keeps
                // whatever setData copied, if anything.
                if (orderno != null && !orderno.isEmpty() && orderseq != null) {
                    order.set("billno", orderno + "_" + orderseq);
                }

                // 将构建好的动态对象添加到待保存列表
                processedOrders.add(order);
            }

        }

        // One save covers the records from all data sources; nothing is saved when no row was new.
        if (!processedOrders.isEmpty()){
            SaveServiceHelper.save(processedOrders.toArray(new DynamicObject[0]));
        }

        return processedOrders;
    }

    /**
     * Copies each column into the record under its alias by position, so every alias must be a
     * field of the order pool entity. It runs after creator and datasrc are set, so a source
     * column with either name replaces those values.
     */
    private void setData(Row row, DynamicObject order, RowMeta rowMeta) {
        int columnCount = rowMeta.getFieldCount();
        for (int i = 0; i < columnCount; i++) {
            String fieldName = rowMeta.getFieldAlias(i);
            Object fieldValue = row.get(i);

            order.set(fieldName, fieldValue);
        }

    }

    /**
     * 批量接收所有数据源产线接收订池的数据
     *
     * 查询mrp_resourceregister_cf单据，获取受体单据为mps_orderpoolmodel的产线接收订池配置；
     * 若无相关配置，直接返回空列表；
     * 提取所有配置行的数据源ID到dataSourceIds集合中；
     * 调用receive方法，传入收集到的dataSourceIds
     *
     * @return 返回处理结果，通常为包含所有接收到并处理数据的动态对象列表
     */
    @Override
    public List<DynamicObject> receiveAll() {
        // 查询mrp_resourceregister_cf单据，获取受体单据为mps_orderpoolmodel的产线接收订池配置
        QFilter[] registerFilters = new QFilter[]{new QFilter(FIELD_BUSINESS_ENTITY, QCP.equals, TARGET_ENTITY_NUMBER)};
        // Loads each matching register record with the data source reference on its entryentityds
        // entry.
        DynamicObject[] registerConfigs = BusinessDataServiceHelper.load(REGISTER_ENTITY_NUMBER, "entryentityds.idds", registerFilters);

        // 若无相关配置，直接返回空列表
        if (registerConfigs.length == 0) {
            return Collections.emptyList();
        }

        Set<Long> allDataSourceIds = new HashSet<>();
        // 提取所有配置行的数据源ID到dataSourceIds集合中
        for (DynamicObject registerConfig : registerConfigs) {
            DynamicObjectCollection entryentityds = registerConfig.getDynamicObjectCollection("entryentityds");
            // A record with no entries adds nothing.
            if (entryentityds == null || entryentityds.isEmpty()) {
                continue;
            }

            // Reads the id of each entry's idds reference. The shared set drops ids listed under
            // several register records, so each data source is fetched once.
            Set<Long> idsFromThisConfig = entryentityds.stream()
                    .map(e -> e.getLong("idds.id"))
                    .collect(Collectors.toSet());
            allDataSourceIds.addAll(idsFromThisConfig);
        }

        // 调用receive方法，传入收集到的dataSourceIds
        return this.receive(allDataSourceIds);
    }
}
