/*
 * Builds the supply side of a plan run: the constructor loads the registered supply model and its
 * field list, reads two field-transfer configurations into mapping lists, lays out the column
 * index of a SupplymentDataTable, and then registers the instance with the environment. The order
 * matters: the field set must exist before either mapping is built, and the table must exist
 * before any column is indexed. Once built, callers fill material-planning columns either for the
 * whole table or for one row. Both paths rely on services that other models register in the same
 * environment.
 */
package kd.mmc.mps.mservice.planengine.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.CommonField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.SupplyField;
import kd.mmc.mps.mservice.planengine.integrate.MPSDefaultEnv;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.res.SupplymentDataTable;
import kd.mmc.mps.mservice.planengine.model.wrapper.FieldMapping;
import kd.mmc.mps.mservice.planengine.resolver.query.MPSSupplyDataQueryResolver;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;

/**
 * 供应数据模型
 */
public class SupplyDataModel extends ResDataModel {

    /**
     * MPS运算上下文ID
     */
    private String mpsContextId;
    /**
     * 模型ID
     */
    private long resRegId;
    /**
     * 字段转换配置ID
     */
    private Long r2sTransId;
    /**
     * 供应模型
     */
    private DynamicObject supplyModel;
    /**
     * 供应数据表
     */
    private SupplymentDataTable supplyDatas;
    /**
     * 供应关系
     */
    private List<FieldMapping> r2s;
    /**
     * 供应模型字段
     */
    private Set<String> supplyFields;

    /**
     * 表2表 的拉单拉配置
     */
    private List<FieldMapping> po2s;

    /**
     * Needs a PlanModel already registered in env, because laying out columns asks it for the
     * combination-dimension setting. The instance is published to env only after init and
     * initTableCols finish, so env.getService(SupplyDataModel.class) never hands out a half-built
     * model.
     */
    public SupplyDataModel(long resRegId, Long r2sTransId, IMPSEnvProvider env){
        super(env);
        this.resRegId = resRegId;
        this.mpsContextId = env.getMPSContextId();
        this.r2sTransId = r2sTransId;
        init();
        initTableCols();
        //向env注册本服务实例，之后的获取使用env.getService(SupplyDataModel.class)获取
        env.addService(SupplyDataModel.class, this);
    }

    private void init() {
        // Loads the record whose id is resRegId from the mrp_resourceregister_cf entity; the field
        // set derived from it is used by both mapping builders, so it is filled first.
        supplyModel = BusinessDataServiceHelper.loadSingle(Long.valueOf(resRegId), "mrp_resourceregister_cf");
        supplyFields = buildFields(supplyModel);
        //初始化表2表的拉单配置信息
        this.po2s = checkPo2SRelation();
    }

    @Override
    public Class<? extends TaskMessageHandler> getEventHandler() {
        // Returns the class, not an instance, of the handler that the framework uses to answer
        // supply-data queries for this model.
        return MPSSupplyDataQueryResolver.class;
    }

    @Override
    public String getCacheKey() {
        // Fixed key, so every supply model shares the same cache slot name regardless of resRegId.
        return "SUPPLY_MODELS";
    }

    @Override
    public DynamicObject getModel() {
        return supplyModel;
    }

    @Override
    public SupplymentDataTable getTable() {
        return supplyDatas;
    }

    @Override
    public Set<String> getFields() {
        return supplyFields;
    }

    private void initTableCols() {
        Set<String> cols = initR2sCols();
        addBaseCols(cols);
        // The table starts from the mapping targets plus the base columns; everything after this
        // line only extends its column-to-index map.
        supplyDatas = new SupplymentDataTable(env, cols);
        initSupplyFieldCols();
        //公共字段
        int size = supplyDatas.getColIdx().size();
        size = addInventoryCols(size);
        size = addMaterialInfoCols(size);
        size = addModelCols(size);
        size = addAdjustFlagCols(size);
        size = addReserveFlagCols(size);
        size = addOtherFlagCols(size);
        initNotNullableCols();
    }

    /**
     * Returns an empty set when no transfer id was given; r2s then stays null, so getR2s can
     * return null.
     */
    private Set<String> initR2sCols() {
        Set<String> cols = new HashSet<>();
        if (r2sTransId != null){
            DynamicObject r2sTrans = BusinessDataServiceHelper.loadSingle(r2sTransId, "mrp_billfieldtransfer");
            DynamicObjectCollection entry = r2sTrans.getDynamicObjectCollection("entryentity");
            // Only the target side of each mapping becomes a table column; the source side belongs
            // to the transfer record.
            r2s = this.buildModelRelation(entry, supplyFields, false);
            for (FieldMapping r : r2s){
                cols.add(r.getTo());
            }
        }
        return cols;
    }

    private void addBaseCols(Set<String> cols) {
        // Null unless the plan uses combination dimensions, in which case FLEXMETRICID is added as
        // a base column.
        String defFlexmetric = getDefFlexmetric();
        if (StringUtils.isNotBlank(defFlexmetric)){
            cols.add(defFlexmetric);
        }
        cols.add(SupplyField.DATE.getName());
        cols.add(SupplyField.__RESERVE_REQUIRE_KEY_.getName());
    }

    /**
     * Writes the model fields at indices 0 to n-1 under their upper-cased names; iteration order
     * is that of the set returned by buildFields. The returned size is not used by initTableCols,
     * which reads the map size itself.
     */
    private int initSupplyFieldCols() {
        Iterator<String> its = supplyFields.iterator();
        int index = 0;
        while (its.hasNext()){
            supplyDatas.getColIdx().put(its.next().toUpperCase(), index++);
        }
        return supplyDatas.getColIdx().size();
    }

    private int addInventoryCols(int size) {
        // Columns added through addColIfAbsent keep their existing index when a model field
        // already has that exact key; only new keys consume the next index.
        size = addColIfAbsent(SupplyField.USABLESTOQTY.getName(), size);
        size = addColIfAbsent(SupplyField.ISSTORAGEDATA.getName(), size);
        size = addColIfAbsent(SupplyField.WAREHOUSE.getName(), size);
        size = addColIfAbsent(SupplyField.STOCKLOT.getName(), size);
        size = addColIfAbsent(SupplyField.STOCKTYPE.getName(), size);
        size = addColIfAbsent(SupplyField.STOCKSTATUS.getName(), size);
        size = addColIfAbsent(SupplyField.SUPPLYORGNAME.getName(), size);
        size = addColIfAbsent(SupplyField.WAREHOUSENAME.getName(), size);
        size = addColIfAbsent(SupplyField.WAREHOUSENUMBER.getName(), size);
        size = addColIfAbsent(SupplyField.LOCATIONNAME.getName(), size);
        // These four are written with put, so each takes the next index even if the key is already
        // mapped.
        supplyDatas.getColIdx().put(SupplyField.__WASTE_STORAGE_RATIO__.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__WASTE_CHANGED__.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__INV_CHANGED__.getName(), size++);
        return size;
    }

    private int addMaterialInfoCols(int size) {

        //物料相关信息
        size = addColIfAbsent(SupplyField.MATERIALATTR.getName(), size);
        size = addColIfAbsent(SupplyField.PLANMODE.getName(), size);
        size = addColIfAbsent(SupplyField.SUPPLYOPERATOR.getName(), size);
        size = addColIfAbsent(SupplyField.POSTPROCESSTIME.getName(), size);
        size = addColIfAbsent(SupplyField.SUPPLANTAG.getName(), size);
        size = addColIfAbsent(SupplyField.CONFIGPROPERTIES.getName(), size);
        size = addColIfAbsent(SupplyField.ISVARIANT.getName(), size);
        size = addColIfAbsent(SupplyField.MATERIALFLEXPROPS.getName(), size);
        return size;
    }

    private int addModelCols(int size) {
        size = addColIfAbsent(SupplyField.FLEXMETRICID.getName(), size);
        size = addColIfAbsent(SupplyField.FLEXMETRICVALUE.getName(), size);

        // CommonField entries use the enum constant name() rather than getName(), so the map key
        // is the Java constant identifier.
        supplyDatas.getColIdx().put(CommonField.ID.name(), size++);
        supplyDatas.getColIdx().put(CommonField.__MODEL_NUMBER__.name(), size++);
        supplyDatas.getColIdx().put(CommonField.__MODEL_ID__.name(), size++);
        supplyDatas.getColIdx().put(SupplyField.BILL_ENTITY.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__IS_REPLACE__.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__PRIORITY_LEVEL__.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__EXCEPTIONNUMBER__.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__EXCEPTIONMESSAGE__.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__ISCENTERTRANS__.getName(), size++);
        return size;
    }

    private int addAdjustFlagCols(int size) {
        size = addColIfAbsent(SupplyField.ORIGINQTY.getName(), size);
        // Mixes name() and getName() keys; readers of these columns must use the same accessor to
        // find them.
        supplyDatas.getColIdx().put(SupplyField.__ADJUST_FLAG__.name(), size++);
        supplyDatas.getColIdx().put(SupplyField.__ADJUST_QTY__.name(), size++);
        supplyDatas.getColIdx().put(SupplyField.__ADJUST_PLAN_DATE__.name(), size++);
        supplyDatas.getColIdx().put(SupplyField.__SUPPLY_PRIORITY__.name(), size++);
        supplyDatas.getColIdx().put(SupplyField.__SPLIT_SRC_ID__.name(), size++);
        supplyDatas.getColIdx().put(SupplyField.__IS_SPLITED__.name(), size++);
        supplyDatas.getColIdx().put(SupplyField.__INTERNALE_SRC_QTY__.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__HAS_WHOLE_ADJUST__.name(), size++);
        supplyDatas.getColIdx().put(SupplyField.__WHOLE_ADJUST_FIRST_SPLIT__.name(), size++);
        supplyDatas.getColIdx().put(SupplyField.__IS_OCCUPIED__.name(), size++);
        return size;
    }

    private int addReserveFlagCols(int size) {
        //预约标记
        supplyDatas.getColIdx().put(SupplyField.__RESERVE_REQUIRE_KEY_.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__REQUIRE_IDX__.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__IS_COP_SUPPLY__.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__MANUAL_CREATE_COP__.getName(), size++);
        return size;
    }

    private int addOtherFlagCols(int size) {

        supplyDatas.getColIdx().put(SupplyField.INV_IS_TRACK_MATCH.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.IS_TRACK_MATCH.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.IS_WBS_MATCH.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.IS_PROJECT_MATCH.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField._IS_RESERVE_SUPPLY_.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField._IS_WEAK_RESERVE_SUPPLY_.getName(), size++);
        //供需计算顺序
        supplyDatas.getColIdx().put(SupplyField.__BALANCE_CALC_SEQ__.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__MARK_SUPPLY_OPT__.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.ADJUST_SOURCE_BILLNO.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.INNERSUPPLYORG.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.DYNAMIC_PLANSCOPE.getName(), size++);
        supplyDatas.getColIdx().put(SupplyField.__VIRTUAL_SUPPLY__.getName(), size++);
        return size;
    }

    /**
     * Returns the index unchanged when the column exists, so the caller's running size only grows
     * on a real insert. Example: at size 10, adding a present key returns 10, an absent one is
     * placed at 10 and returns 11.
     */
    private int addColIfAbsent(String colName, int index) {
        if (!supplyDatas.getColIdx().containsKey(colName)){
            supplyDatas.getColIdx().put(colName, index++);
        }
        return index;
    }

    /**
     * Declares the columns that must carry a value, with the Java type each is expected to hold;
     * DATE is stored as a Long.
     */
    private void initNotNullableCols() {
        supplyDatas.getNotNullableColMap().put(SupplyField.MATERIAL.getName(), Long.class);
        supplyDatas.getNotNullableColMap().put(SupplyField.BILLID.getName(), Long.class);
        supplyDatas.getNotNullableColMap().put(SupplyField.QTY.getName(), BigDecimal.class);
        supplyDatas.getNotNullableColMap().put(SupplyField.SUPPLYORGUNIT.getName(), Long.class);
        supplyDatas.getNotNullableColMap().put(SupplyField.DATE.getName(), Long.class);
    }

    private String getDefFlexmetric() {
        PlanModel planModel = env.getService(PlanModel.class);
        // The plan parameter is converted with false as the fallback, so a missing setting behaves
        // as "not combination-dimension".
        Boolean iscombiznationdim = MPSUtil.convert(planModel.getPlanDataByParam("iscombiznationdim"), false);
        if (!iscombiznationdim){
            return null;
        }
        return SupplyField.FLEXMETRICID.getName();
    }

    /**
     * Never null: checkPo2SRelation returns an empty list when the model has no outtosupply
     * configuration.
     */
    public List<FieldMapping> getPo2s() {
        return po2s;
    }
    /**
     * 检查 表2表 的拉单关系
     */
    private List<FieldMapping> checkPo2SRelation() {
        if (supplyModel.get("outtosupply") == null){
            return new ArrayList<>();
        }
        DynamicObject outToSupply = this.supplyModel.getDynamicObject("outtosupply");
        // The reference on the model is replaced by a full mrp_billfieldtransfer record loaded by
        // its id, whose entry rows supply the mappings.
        outToSupply = BusinessDataServiceHelper.loadSingle(outToSupply.get("id"), "mrp_billfieldtransfer");
        DynamicObjectCollection relations = outToSupply.getDynamicObjectCollection("entryentity");
        // Built with the flag set to true, unlike the r2s mapping, which passes false.
        return this.buildModelRelation(relations, supplyFields, true);
    }

    public List<FieldMapping> getR2s() {
        return r2s;
    }

    /**
     * 填充物料计划相关信息
     */
    public void loadSupplyMaterialExtProps() {
        // Works on the table built in the constructor; initMaterialPlanInfos runs before loading
        // so that the plan-info data is ready for the lookup.
        SupplymentDataTable supplyDatas = getTable();
        this.initMaterialPlanInfos();
        // Adapter passed to the shared loader: toMap turns one plan-info record into column
        // values, and apply writes collected values, keyed by row index, back into this table.
        MPSDefaultEnv.IMaterialPlanInfoApply applier = new MPSDefaultEnv.IMaterialPlanInfoApply() {
            @Override
            public HashMap<String, Object> toMap(Map<String, Object> info) {
                return SupplyDataModel.this.infoToMap(info);
            }
            @Override
            public void apply(Map<Integer, Map<String, Object>> colVals) {
                supplyDatas.applyColValues(colVals);
            }
        };
        // Plan info is looked up per row by the material, supply-org and entry require-type
        // columns.
        loadMaterialPlanInfo(supplyDatas, SupplyField.MATERIAL.getName(), SupplyField.SUPPLYORGUNIT.getName(),
                SupplyField.ENTRYREQUIRETYPE.getName(), applier);
    }
    /**
     * 将supplyInfo转换成可直接赋值的map
     */
    public HashMap<String, Object> infoToMap(Map<String, Object> info) {

        // Only five material columns are produced; the track-match flags are set by the single-row
        // overload, not by this mapping.
        HashMap<String, Object> ret = new HashMap<>();
        ret.put(SupplyField.MATERIALATTR.getName(), MPSUtil.getInt(info, "materialattr"));
        ret.put(SupplyField.PLANMODE.getName(), MPSUtil.getString(info, "planmode"));
        Long operator = MPSUtil.getLong(info, "operator");
        ret.put(SupplyField.SUPPLYOPERATOR.getName(), operator);
        ret.put(SupplyField.SUPPLANTAG.getName(), MPSUtil.getLong(info, "plantags"));
        ret.put(SupplyField.POSTPROCESSTIME.getName(), MPSUtil.getInt(info, "postprocessingtime"));
        return ret;
    }

    public void loadSupplyMaterialExtProps(RowData rowData) {
        MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
        this.initMaterialPlanInfos();
        // String.valueOf turns a null cell into the text "null", which is then passed to the
        // lookup as the key.
        String materialId = String.valueOf(rowData.getValue(SupplyField.MATERIAL.getName()));
        String orgId = String.valueOf(rowData.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        Map<String, Object> info = planInfo.getMaterialPlanInfo(materialId, orgId);
        // When no plan info exists for the material and org, the row is left untouched, including
        // its track-match flags.
        if (info != null) {
            rowData.update(SupplyField.MATERIALATTR.getName(), MPSUtil.getInt(info, "materialattr"));
            rowData.update(SupplyField.PLANMODE.getName(), MPSUtil.getString(info, "planmode"));
            rowData.update(SupplyField.SUPPLYOPERATOR.getName(), MPSUtil.getLong(info, "operator"));
            rowData.update(SupplyField.SUPPLANTAG.getName(), MPSUtil.getLong(info, "plantags"));
            rowData.update(SupplyField.POSTPROCESSTIME.getName(), MPSUtil.getInt(info, "postprocessingtime"));
            //按生产策略设置跟踪匹配标记
            Long manustrategy = getManustrategyId(env, materialId, orgId);
            // The first element is taken as the track-match flag and the second as the
            // inventory-isolation flag.
            boolean[] param = getManustrategyParam(env, manustrategy);
            boolean isTrackMatch = param[0], isInvIsolation = param[1];
            rowData.update(SupplyField.IS_TRACK_MATCH.getName(), isTrackMatch);
            //库存供应数据
            if (MPSUtil.convert(rowData.getValue(SupplyField.ISSTORAGEDATA.getName()), 0) != 0){
                rowData.update(SupplyField.INV_IS_TRACK_MATCH.getName(), isInvIsolation);
            }else{
                rowData.update(SupplyField.INV_IS_TRACK_MATCH.getName(), true);
            }
        }
    }
}
