/*
 * Builds one capability requirement table for an assessment run. It loads the plan named by the
 * run log and walks the plan's requirement entries, fetching rows from each enabled entry's data
 * source. The first data set fixes the column layout. Four extra columns for exception counts,
 * exception details, bill type and bill source type follow it, and later data sets only append
 * field names not seen yet. Each row is copied into an array by that layout, optionally filtered
 * and split by an extension resolver, then tagged with its bill type and source. The result is
 * stored in the environment for later steps.
 */
package kd.mmc.mps.mservice.capability;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginFilter;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.mservice.capability.model.CapabilityRequireTable;
import kd.mmc.mps.mservice.capability.model.Constants;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

/**
 * Fills the requirement table during the run's step sequence and stores it under the
 * CapabilityRequireTable class name.
 */
public class CalcCapabilityRequireStep implements IMPSCapabilityAssessCalcStep {
    private static final Log logger = LogFactory.getLog(CalcCapabilityRequireStep.class);

    /**
     * Id of the data source definition being processed. It is overwritten for each enabled entry
     * and read by logSql and the resolver calls.
     */
    private String resId;

    /**
     * Number of the data source definition being processed, used together with resId in SQL logs
     * and in the endDataFetch call.
     */
    private String resNumber;

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        IExecuteLogRecorder logRecorder = env.createLogRecorder();
        logRecorder.findStepLog(stepIdx);
        // Stays null when no plugin is registered for the resolver case, because the default
        // passed in is null. Rows are then added unchanged and never filtered.
        IMPSDataSourceResolver impsDataSourceResolver = getProxyPlugin(null, IMPSDataSourceResolver.class, "MPS_DATASOURCERESOLVER_EXT", null);
        DynamicObject runlog = env.getRunLog();
        Long planId = runlog.getLong("plangram");
        DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache("mps_capability_assess", new QFilter[]{new QFilter("id", "=", planId)});
        // The plan's requirement model id is the cgnumber filter for the definitions loaded next,
        // which are keyed by id so each entry can find its source.
        Long requireModelId = plan.getDynamicObject("requireres").getLong("id");
        // 取资源定义
        Map<Object, DynamicObject> querys = BusinessDataServiceHelper.loadFromCache("msplan_resource_dataconf", new QFilter[]{new QFilter("cgnumber", "=", requireModelId)});
        DynamicObjectCollection requires = plan.getDynamicObjectCollection("requireentry");
        CapabilityRequireTable requireTable = null;
        Map<String, Integer> cols = null;
        // The layout and table persist across entries, so rows from every enabled data source land
        // in the same table.
        for(DynamicObject require : requires) {
            // 取数源
            Boolean isEnabled = require.getBoolean("assessenabled");// 是否参与评估
            // An entry whose flag is null or false is skipped entirely.
            if(isEnabled != null && isEnabled){
                ORM orm = ORM.create();
                Long dsId = require.getDynamicObject("datsource").getLong("id");
                // Read without a null check, so every enabled entry's data source must be among
                // the definitions loaded for the plan's requirement model.
                DynamicObject dsDefine = querys.get(dsId);
                this.resId = String.valueOf(dsDefine.get("id"));
                this.resNumber = dsDefine.getString("number");
                FetchDataQueryModule queryModule = DataSourceFetchDataUtil.getQueryModuleByModel(dsId, null, null);
                String mt = queryModule.getMt();
                String oql = queryModule.getOql();
                logger.info(String.format("capability-%s-%s-%s-oql: %s", env.getCtxId(), dsId, runlog.getLong("id"), oql));
                QFilter[] qFilters = queryModule.getqFilters();
                // The try block closes each data set once its rows are read. The inner query comes
                // from loadRealTimeDatas, which logs the SQL before running it.
                try (DataSet ds = DataSourceFetchDataUtil.getDataSetByModel(queryModule, loadRealTimeDatas(orm, env.getRunLog().getString("number"), mt, qFilters, dsDefine, oql))) {
                    // 首次除理
                    if(requireTable == null){
                        // Maps each field name to its array index. The first data set's fields get
                        // indexes 0 to n-1 in row-meta order.
                        cols = new HashMap<>(16);
                        RowMeta meta = ds.getRowMeta();
                        int len = meta.getFieldCount();
                        for(int i = 0; i < len; i ++){
                            cols.put(meta.getFieldName(i), i);
                        }
                        // 异常的字段放背最后
                        cols.put(Constants.RequireModel.EXCEPTION_NUMS.getField(), cols.size());
                        // Each extra column takes the next free index from cols.size(). With five
                        // fetched fields, exception counts get 5, details 6, bill type 7 and bill
                        // source type 8.
                        cols.put(Constants.RequireModel.EXCEPTION_DETAILS.getField(), cols.size());
                        cols.put(Constants.RequireModel.BILL_TYPE.getField(), cols.size());
                        cols.put(Constants.RequireModel.BILL_SRC_TYPE.getField(), cols.size());
                        requireTable = new CapabilityRequireTable(6000, cols,
                                Constants.RequireModel.MATERIAL,
                                Constants.RequireModel.PROJECT);
                    }else{
                        // 重新整理列名, 出现一个数据源有多个数据
                        RowMeta meta = ds.getRowMeta();
                        int len = meta.getFieldCount();
                        for(int i = 0; i < len; i ++){
                            // Fields a later data source has that the layout lacks get indexes
                            // after the existing ones. Rows already added keep their shorter
                            // arrays.
                            if(!cols.containsKey(meta.getFieldName(i))){
                                cols.put(meta.getFieldName(i), cols.size());
                            }
                        }
                    }
                    RowMeta meta = ds.getRowMeta();
                    while (ds.hasNext()) {
                        Row next = ds.next();
                        // Sized to the layout at this moment, so fields this data set lacks and
                        // the four extra columns start as null.
                        Object[] row = new Object[cols.size()];
                        int len = meta.getFieldCount();
                        for(int i = 0; i < len; i ++){
                            Integer idx = cols.get(meta.getFieldName(i));
                            if(idx != null){
                                Object val = next.get(i);
                                // 日期转为毫秒数
                                if(val instanceof Date){
                                    val = ((Date)val).getTime();
                                }else if(val instanceof java.sql.Timestamp){
                                    val = ((java.sql.Timestamp)val).getTime();
                                }

                                row[idx.intValue()] = val;
                            }
                        }

                        if(impsDataSourceResolver != null){
                            // Rows the resolver rejects are dropped before any splitting or
                            // tagging.
                            if(impsDataSourceResolver.isValidDate(env, cols, row, mt, resId, 0) == false){
                                continue;
                            }
                        }

                        // 特殊处理
                        // 数源改造, 类型改造与拆分
                        if(impsDataSourceResolver != null){
                            // Each array returned becomes its own table row, so an empty list adds
                            // nothing for this source row.
                            List<Object[]> splitList = impsDataSourceResolver.splitRowData(env, resId, cols, row);
                            for(Object[] o : splitList){
                                requireTable.add(o);
                                // size() - 1 addresses the row just added, so add must come before
                                // updateValue. The bill type is the id of the source bill on the
                                // definition's bill field transfer.
                                requireTable.updateValue(requireTable.size() - 1, Constants.RequireModel.BILL_TYPE, dsDefine.getDynamicObject("billfieldtransfer").getDynamicObject("srcbill").get("id"));
                                requireTable.updateValue(requireTable.size() - 1, Constants.RequireModel.BILL_SRC_TYPE, dsId);
                            }
                        }else{
                            requireTable.add(row);
                            requireTable.updateValue(requireTable.size() - 1, Constants.RequireModel.BILL_TYPE, dsDefine.getDynamicObject("billfieldtransfer").getDynamicObject("srcbill").get("id"));
                            requireTable.updateValue(requireTable.size() - 1, Constants.RequireModel.BILL_SRC_TYPE, dsId);
                        }
                    }

                    if(impsDataSourceResolver != null){
                        // Called once per data source after all its rows are consumed.
                        impsDataSourceResolver.endDataFetch(env, resId, resNumber);
                    }
                }
            }
        }
        // Stays null when no entry is enabled for assessment.
        env.setLocalParam(CapabilityRequireTable.class.getName(), requireTable);
        return "";
    }

    /**
     * Builds the SQL only to log it. A failure there is logged and ignored, so the real query
     * below still runs with the same entity, OQL and filters.
     */
    private DataSet loadRealTimeDatas(ORM orm, String runLogNumber, String mt, QFilter[] filters, DynamicObject mrpDs, String oql) {
        try{
            SqlTreeNode root = orm.getQuerySql(mt, oql, filters, null, 0, -1);
            this.logSql(runLogNumber, root, mrpDs.getString("name"), mrpDs.getString("number"), mt);
        }catch (Throwable e){
            logger.error(String.format("capability-%s-parseSQLFailed", runLogNumber), e);
        }
        return orm.queryDataSet(this.getClass().getName(), mt, oql, filters, null);
    }

    /**
     * Walks the SQL tree depth first and logs one warning for each node that carries a request. A
     * node with null children ends that branch.
     */
    private void logSql(String runLogNumber, SqlTreeNode node, String dsName, String dsNumber, String mt){
        SqlRequest req = node.getValue();
        if(req != null){
            logger.warn(String.format("capability-fetch-datas-%s-%s, rl: %s, dsname: %s(%s), mt: %s, route: %s, sql: %s, ppk: %s", this.resId, this.resNumber, runLogNumber, dsName, dsNumber, mt, req.getDbRoute(), req.getSql(), req.getParentFK()));
        }
        List<SqlTreeNode> children = node.getChildren();
        if(children == null){
            return;
        }
        for(SqlTreeNode c : children){
            logSql(runLogNumber, c,dsName, dsNumber, mt);
        }
    }

    /**
     * Returns the first plugin registered for the case name, or the given default when none is
     * registered.
     */
    private <T> T getProxyPlugin(T defaultPlugin, Class<T> pluginClass, String caseName, PluginFilter pluginFilter) {
        PluginProxy<T> pluginProxy = PluginProxy.create(defaultPlugin, pluginClass, caseName, pluginFilter);
        List<T> plugins = pluginProxy.getPlugins();
        return plugins != null && !plugins.isEmpty() ? plugins.get(0) : defaultPlugin;
    }
}
