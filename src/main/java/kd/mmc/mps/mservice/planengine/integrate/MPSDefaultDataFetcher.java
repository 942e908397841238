/*
 * Builds the planning data set for one data-source model: it loads the model's configuration
 * record, builds a query module from it, queries the entity in real time and then narrows,
 * transforms and sorts the result. queryDatas runs the whole pipeline and records the model id,
 * number, query module and source entity in instance fields. fetchDatas calls queryDatas first and
 * then reads those fields to wrap the result in a DynamicRowSet. Because each call overwrites the
 * fields, an instance holds only the state of its latest query.
 */
package kd.mmc.mps.mservice.planengine.integrate;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.mservice.planengine.IMPSDataFetcher;
import kd.mmc.mps.mservice.planengine.IMPSDataSourceResolver;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.model.wrapper.DynamicRowSet;
import kd.mmc.mps.mservice.planengine.utils.DataSourceUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

public class MPSDefaultDataFetcher implements IMPSDataFetcher {
    private static final Log logger = LogFactory.getLog(MPSDefaultDataFetcher.class);
    protected IMPSEnvProvider ctx;
    private DynamicObject mrpDs;
    private FetchDataQueryModule dataQueryModule;
    private String resId;
    private String resNumber;
    private String sourceEntity;
    protected String TYPE_ASC = "asc";
    protected String TYPE_DESC = "desc";

    public MPSDefaultDataFetcher(IMPSEnvProvider ctx) {
        this.ctx = ctx;
    }

    @Override
    public DynamicRowSet fetchDatas(String modelId, Set<String> metaCols) {
        // Delegates with no filter, so the query module is built without a run condition and no
        // extra filtering is applied.
        return fetchDatas(modelId,metaCols,null,false);
    }

    /**
     * Returns a new array one longer with the added filter placed first, leaving the passed array
     * unchanged; for example [a, b] plus c gives [c, a, b].
     */
    private QFilter[] addFilter(QFilter[] qFilters, QFilter qFilter){
        QFilter[] newFilters = new QFilter[qFilters.length + 1];
        System.arraycopy(qFilters, 0, newFilters, 1, qFilters.length);
        newFilters[0] = qFilter;
        qFilters = newFilters;
        return qFilters;
    }

    @Override
    public DataSet queryDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter) {
        ORM orm = ORM.create();
        this.mrpDs = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "mrp_resource_dataconfig");
        this.resId = String.valueOf(mrpDs.get("id"));
        this.resNumber = mrpDs.getString("number");
        // A filter that is not a select filter is treated as a run condition and goes into the
        // query module itself; a select filter is applied further down instead.
        if(filter!=null && !isSelectFilter ){//运算条件
            dataQueryModule = DataSourceUtil.getQueryModuleByModelFilter(Long.valueOf(modelId), QFilter.fromSerializedString(filter));
        }else {
            dataQueryModule = DataSourceUtil.getQueryModuleByModel(Long.valueOf(modelId),null);
        }
        String mt = dataQueryModule.getMt(), oql = dataQueryModule.getOql();
        String className = this.getClass().getName();
        QFilter[] qFilters = dataQueryModule.getqFilters();
        // Stays true only while a select filter still has to be applied; it is cleared once the
        // filter has been pushed into the ORM query.
        boolean isFilter = filter != null && isSelectFilter;//查询条件
        this.sourceEntity = mt;
        if(isFilter){
            QFilter qFilter = QFilter.fromSerializedString(filter);
            // When the filter's property maps to a source material field, the filter is rewritten
            // to that field and sent to the database; otherwise it waits until after the code
            // configuration step.
            String srcMaterial = DataSourceUtil.getSrcMaterialField(mrpDs, qFilter.getProperty());
            if (StringUtils.isNotBlank(srcMaterial)) {
                qFilter.__setProperty(srcMaterial);
                qFilters = addFilter(qFilters,qFilter);
                isFilter = false; //已经过滤
            }
        }
        DataSet ds = loadRealTimeDatas(orm, mt, qFilters, this.mrpDs , className, oql);//实时取值
        IMPSDataSourceResolver dataResolver = this.ctx.getDataSourceResolver();
        String algoFilter;
        // The resolver's algorithm filter, when present, narrows the raw rows before the model's
        // code configuration transforms them.
        if(dataResolver != null && (algoFilter = dataResolver.getAlgoFilterStr(this.resId, this.resNumber)) != null){
            ds = ds.where(algoFilter);
        }
        ds = DataSourceUtil.getDataSetByModel(this.dataQueryModule, ds);//代码配置
        // Reached only when the select filter could not be mapped to a source field, so it is
        // matched against the transformed columns.
        if(isFilter){
            QFilter qFilter = QFilter.fromSerializedString(filter);
            ds = ds.filter(qFilter.toString());
        }
        DynamicObject transferDyn = this.mrpDs.getDynamicObject("billfieldtransfer");
        // Reloads the field-transfer record by id so its mapping entries are available.
        transferDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(transferDyn.getLong("id")),"mrp_billfieldtransfer");
        DynamicObjectCollection fieldMappingAll = transferDyn.getDynamicObjectCollection("entryentity");
        RowMeta rowMeta = ds.getRowMeta();
        // Drops requested columns the result does not contain, which changes the caller's set in
        // place.
        metaCols.removeIf(s -> rowMeta.getFieldIndex(s, false) < 0);
        Set<String> metaColSet = new LinkedHashSet<>(metaCols);
        // "0" sorts ascending, "1" sorts descending, and any other value or a missing property
        // leaves the sort direction to the data set default.
        String sorttype = transferDyn.containsProperty("sorttype") ? transferDyn.getString("sorttype") : "";
        String sort = "";
        if(StringUtils.equals(sorttype,"0")){
            sort = TYPE_ASC;
        }else if(StringUtils.equals(sorttype,"1")){
            sort = TYPE_DESC;
        }
        // Sort-flagged mapping targets are appended after the requested columns; the LinkedHashSet
        // keeps that order and drops duplicates.
        for(DynamicObject mappingEntry : fieldMappingAll){
            boolean issortfield = mappingEntry.containsProperty("issortfield")? mappingEntry.getBoolean("issortfield"): false;
            if(issortfield){
                metaColSet.add(mappingEntry.getString("destfieldflag"));
            }
        }
        DataSet metaRs = null;
        // With no columns to sort by, the data set is returned in query order.
        if(metaColSet.isEmpty()){
            metaRs = ds;
        }else{
        String[] metaArrays = metaColSet.toArray(new String[]{});
            if(StringUtils.isNotBlank(sort)){
                // Each sort column gets the direction appended, for example "material" with a
                // descending setting becomes "material desc".
                for(int i = 0; i<metaArrays.length; i++){
                    metaArrays[i] = String.format("%s %s",metaArrays[i],sort);
                }
            }
            metaRs = ds.orderBy(metaArrays);
        }
        return metaRs;
    }

    @Override
    public DynamicRowSet fetchDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter) {
        DataSet ds = queryDatas(modelId,metaCols,filter,isSelectFilter);
        // The row map is passed empty; the rows themselves stay in the data set given to the row
        // set.
        Map<String, List<Object[]>> all = new HashMap<>();
        IMPSDataSourceResolver dataResolver = this.ctx.getDataSourceResolver();
        return visitDataSet(ds, metaCols, all, dataResolver, this.resId, this.resNumber,this.sourceEntity);
    }

    /**
     * The SQL tree is built only so it can be logged; if building it fails, the error is logged
     * and the query still runs.
     */
    private DataSet loadRealTimeDatas(ORM orm, String mt, QFilter[] filters, DynamicObject mrpDs, String className, String oql) {
        try {
            SqlTreeNode root = orm.getQuerySql(mt, oql, filters, null, 0, -1);
            logSql(this.ctx, root, mrpDs.getString("name"), mrpDs.getString("number"), className, mt);
        } catch (Throwable e) {
            logger.error(String.format("mpsrunner-fetch-datas-%s-parseSQLFailed", className), e);
        }
        return orm.queryDataSet(className, mt, oql, filters, null);
    }

    /**
     * Copies the field names in column order as the row-set metadata and attaches the data set
     * together with the model id, number and source entity.
     */
    private DynamicRowSet visitDataSet(DataSet ds, Set<String> metaCols, Map<String, List<Object[]>> all
                                        , IMPSDataSourceResolver dataResolver, String resId, String resNumber, String sourceEntity) {
        RowMeta meta = ds.getRowMeta();
        String[] metas = new String[meta.getFieldCount()];
        int idx = 0;
        int len = meta.getFieldCount();
        for (int i = 0; i < len; i++) {
            String name = meta.getFieldName(i);
            metas[idx++] = name;
        }
        DynamicRowSet rs = new DynamicRowSet();
        rs.setMetas(metas);
        rs.setRows(all);
        rs.setData(ds);
        rs.setModelId(resId);
        rs.setModelNumber(resNumber);
        rs.setSourceEntity(sourceEntity);
        return rs;
    }

    /**
     * Walks the SQL tree depth first, logging every node that carries a request; a node without a
     * request is skipped but its children are still visited.
     */
    public static void logSql(IMPSEnvProvider ctx,SqlTreeNode node, String dsName, String dsNumber, String className, String mt) {
        SqlRequest req = node.getValue();
        if (req != null) {
            logger.warn(String.format("mpsrunner-fetch-datas-%s, rl: %s, dsname: %s(%s), mt: %s, route: %s, sql: %s, ppk: %s", className, ctx.getRunLogNumber(), dsName, dsNumber, mt, req.getDbRoute(), req.getSql(), req.getParentFK()));
        }
        List<SqlTreeNode> children = node.getChildren();
        if (children == null) {
            return;
        }
        for (SqlTreeNode c : children) {
            logSql(ctx, c, dsName, dsNumber, className, mt);
        }
    }
}
