/*
 * Runtime context passed through the MPS planning engine. It exposes the run's ids, its
 * termination flags, the work calendar, configuration values and strategy parameters, the
 * in-memory requirement, supply and BOM tables, field mappings, and factories for savers and
 * fetchers. Many default methods exist so that lighter implementations still compile; they return
 * null, zero, false or a fresh empty collection, or they do nothing. getMatchResolver and
 * getDataSourceResolver read a ResDataModelCollection through getService, so their behaviour
 * depends on how an implementation registers and returns services.
 */
package kd.mmc.mps.mservice.planengine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSplitStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mps.mservice.planengine.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mps.mservice.planengine.integrate.entity.ResDataModelCollection;
import kd.mmc.mps.mservice.planengine.manager.MPSWorkCalendarManager;
import kd.mmc.mps.mservice.planengine.model.struct.ByQtyStruct;
import kd.mmc.mps.mservice.planengine.model.struct.SupplyStruct;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.MergeDataTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.res.BOMStructDataTable;
import kd.mmc.mps.mservice.planengine.model.table.res.FlexFieldDataTable;
import kd.mmc.mps.mservice.planengine.model.table.res.RequirementDataTable;
import kd.mmc.mps.mservice.planengine.model.table.res.SupplymentDataTable;
import kd.mmc.mps.mservice.planengine.model.wrapper.FieldMapping;
import kd.mmc.mps.mservice.planengine.vo.MergeCycleVo;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 运行上下文环境接口
 */
public interface IMPSEnvProvider {

    /**
     * The default returns null. Any default method that looks up a service here, such as
     * getMatchResolver or getDataSourceResolver, therefore gets null unless an implementation
     * overrides this.
     */
    @SdkDeprecated
    default <T> T getService(Class<?> type) {
        return null;
    }

    /**
     * No-op by default: a registered service is dropped unless the implementation stores it where
     * getService can find it.
     */
    default void addService(Class<?> type, Object service) {
    }

    /**
     * Also a no-op by default.
     */
    default void replaceService(Object service) {
    }

    /**
     * 请注意，强烈建议今后MPS求解引擎模块中获取MPSCTX从环境里获取，不要从总线传入
     */
    String getMPSContextId();

    /**
     * 设置跳出标识
     */
    void setManuTerminated();

    /**
     * 是否结束错误循环
     */
    boolean isManuTerminated();

    /**
     * 设置程序跳出标识，这里暂不定义内部提供业务实现，由外部具体负责
     */
    void setTerminated();

    /**
     * 是否程序结束
     */
    boolean isTerminated();

    /**
     * 工作日历
     *
     * @return 工作日历
     */
    MPSWorkCalendarManager dateManager();

    /**
     * 环境配置化属性获取
     *
     * @param item 缓存配置项
     * @return T
     */
    <T> T getCfgValue(EnvCfgItem item);

    /**
     * 获取MPS运行记录的单据编码
     *
     * @return String
     */
    @SdkDeprecated
    String getRunLogNumber();

    /**
     * 获取MPS运行记录
     *
     * @return DynamicObject
     */
    @SdkDeprecated
    DynamicObject getRunLog();

    /**
     * 获取运行记录的类型EntityName
     *
     * @return String
     */
    String getRunLogEntity();

    /**
     * 请注意，强烈建议今后MPS求解引擎模块中获取组织id从环境里获取，不要从DynamicObject 里获取
     */
    String getPlanOrgId();

    /**
     * 请注意，强烈建议今后MPS求解引擎模块中获取方案id从环境里获取，不要从DynamicObject 里获取
     */
    String getPlanId();

    /**
     * 算法一致性参数
     */
    boolean isAllowPast();

    /**
     * 初始化环境参数 初始化偏移时间及参数等任务
     *
     * @return Integer 1 OK  other false
     */
    int initRuntimeEnv();

    /**
     * 初始化工作日历
     *
     * @return Integer 1 OK  other false
     */
    int initWorkCalendars();

    /**
     * 判定过程中，可能会导致环境中止
     */
    void testEnvStatus();

    /**
     * 物料级的拆单规则定义
     */
    Map<String, BillSplitStrategy> strategys();

    /**
     * 优先级应用方式，取值包括：
     * Constants.APPLYTYPE_CUSTOMONLY 优先级仅按自定义优先级
     * Constants.APPLYTYPE_ORDERDATE  优先级仅按优先级+订单日期
     * Constants.APPLYTYPE_CUSTOMSTATANDARD 按自定义+标准优先级
     */
    PriorityLevelApplyType getPriorityLevelApplyType();

    /**
     * 优先级的运算模式，取值包括：
     * 0-绝对优先级
     * 1-超前相对优先级
     * 2-延后相对优先级
     */
    PriorityLevelCalcMode getPriorityLevelCalcMode();

    /**
     * 容限天数 超前容限
     */
    Object getTolerOfForward();

    /**
     * 容限天数 滞后容限
     */
    Object getTolerOfDelay();

    /**
     * 计划展望期
     */
    int getPlanOutLook();

    /**
     * 参考ERP MFG_PLANNING_PARA 参数
     * MRP_ADVANCE_ADJUST_PERIOD 超天数是否允许提前(默认为0)
     */
    Object advanceAdjustPeriod();

    /**
     * 参考ERP MFG_PLANNING_PARA 参数
     * MRP_DELAY_ADJUST_PERIOD   超天数是否允许延后(默认为0)
     */
    Object delayAdjustPeriod();

    /**
     * 参考ERP MFG_PLANNING_PARA 参数
     * MRP_NEED_DELAY_DAYS  需求延后天数,默认为0天
     */
    int requireDelayPeriod();

    /**
     * 需供延后天数，默认为0天，一般由MPS内部提供,一般为执行方案提供该属性
     */
    int supplyDelayPeriod();

    /**
     * 初始化需求记录字段
     */
    List<FieldMapping> b2r();

    /**
     * 从需求到供给的单据转换关系
     *
     * @param isDepentReq 是否连带需求（为真时优先弹性映射）
     */
    List<FieldMapping> r2s(boolean isDepentReq);

    /**
     * pegging逻辑中(R)需求到(S)供给转换的所有字段映射关系
     *
     * @return List
     */
    List<FieldMapping> r2s();

    /**
     * pegging逻辑中(R)需求到(P)PAR的所有字段映射关系
     *
     * @return List
     */
    List<FieldMapping> r2po();

    /**
     * 需求内存表
     */
    RequirementDataTable requireDatas();

    /**
     * 供给内存表
     */
    SupplymentDataTable supplyDatas();

    /**
     * BOM内存表
     */
    BOMStructDataTable bomDatas();

    /**
     * 需求供给平衡关系，应用动态参数平衡取值值
     */
    DataBalanceTable calcBalanceDetails();

    /**
     * 是否耗用余料
     */
    boolean isScrapRation();

    /**
     * 是否使用产出率
     */
    boolean isYield();

    /**
     * 是否使用替换件
     */
    boolean isReplace();

    /**
     * 获取单据转换解析器
     */
    IMPSDataSaveResolver createMappingSaver();

    IMPSDataFetcher createDataFetcher();

    /**
     * 将MPS物料层级BOM拓扑全量数据存入mtdao_mps_bom表
     *
     * @param log       日志记录器
     * @param stepIdx   步骤日志序号
     * @return MPS物料层级BOM全量数据
     */
    BOMStructDataTable createBOMDatas(IExecuteLogRecorder log, int stepIdx);

    /**
     * 将MPS求解的需求数据存入mtdao_mps_requirement表
     *
     * @param log       日志记录器
     * @param stepIdx   步骤日志序号
     * @return 保存的数据条数
     */
    int createRequireDatas(IExecuteLogRecorder log, int stepIdx);

    /**
     * 将MPS求解的供给数据存入mtdao_mps_supplyment表
     *
     * @param log       日志记录器
     * @param stepIdx   步骤日志序号
     * @return 保存的数据条数
     */
    int createSupplyDatas(IExecuteLogRecorder log, int stepIdx);

    /**
     * 还原关系表
     *
     * @param evtId     事件Id
     * @param id        模型Id
     * @param groupKey  分组键（物料Id）
     * @param datas     数据值
     * @param isRequire 是否为需求数据（否则为供给数据）
     */
    void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas, boolean isRequire);

    /**
     * 还原需求平衡方案关系数据
     *
     * @param mpsContextId 运行上下文Id
     */
    void restore(String mpsContextId);

    /**
     * 还原BOM缓存
     */
    void restoreBOM();

    /**
     * 返回优先级的供求关系
     */
    Map<String, SupplyStruct> getPriorityRelations();

    /**
     * 需要采购件的物料扩展属性 现存只考虑 归应时长，物料采购类型
     */
    void loadRequireMaterialExtProps();

    /**
     * 供给物料扩展属性，现存只考虑供给类型
     */
    void loadSupplyMaterialExtProps();

    /**
     * BOM物料扩展属性，现存只考虑是否成品，传递批号，及父项层级物料属性
     */
    void loadBOMMaterialExtProps();

    /**
     * 需求行数据按照自定义字段扩展，补充需求行数据
     */
    void loadRequireMaterialExtProps(RequireRowData rowdata);

    /**
     * The default ignores ignoreException and delegates to the one-argument overload, so any
     * exception it throws propagates unchanged unless an implementation overrides this.
     */
    default void loadRequireMaterialExtProps(RequireRowData rowData, boolean ignoreException) {
        this.loadRequireMaterialExtProps(rowData);
    }

    /**
     * 供给行数据参数扩展
     *
     * @param rowData 物料需求行数据
     */
    void loadSupplyMaterialExtProps(RowData rowData);

    /**
     * 请同志们同意，在此提早预加载一下系统配置、解析需求源数据之前。以确保从一开始就可获取配置模型相关参数
     */
    default void preLoadSysConfiguration() {
    }

    /**
     * 保存计算明细
     *
     * @param recorder  日志跟踪记录器
     * @param stepIdx   步骤日志序号
     * @return 保存的总数
     */
    @SdkDeprecated
    int saveCalcDetails(IExecuteLogRecorder recorder, int stepIdx);

    /**
     * MPS运行模式，单跑:SingleJobRun联跑:BatchJobRun 手动:ManualJobRun
     *
     * @return String
     */
    String getRunMode();

    /**
     * 销毁本地上下文对象
     */
    void clearRuntimeEnv();

    @SdkDeprecated
    Date getPlanDate();

    Long getPlanTs();

    /**
     * Both overloads take and return lists of row indices into the supply table rather than the
     * rows themselves.
     */
    List<Integer> sortByPriority(SupplymentDataTable supplyTbl, String orgId, List<Integer> rows, String requiretypeId);

    List<Integer> sortByPriority(SupplymentDataTable supplyTbl, String orgId, List<Integer> rows, String requiretypeId,
            boolean checkCenterWarehouse);

    int createMaterialTableDatas();

    String[] getMaterialDataById(String materialid);

    String[] getOrgById(String orgId);

    /**
     * 请从MaterialTabels 下获取物料的字段信息。尽量少加字段，有需求尽量与产品沟通是否通用
     */
    String getMaterialAttr(String materialId, String orgId);

    MergeDataTable createMergeTable(String ruleId);

    String getAdjustEffectSet();

    Map<Integer, String> getUnit(Object key);

    Set<String> getRequirorgs();

    /**
     * 从供给行，获取到其合单的需求数据
     */
    default Map<String, DynamicObject> getColBill2DynamicObj() {
        // A new empty map is returned on every call, so entries put into it are not kept under the
        // default.
        return new HashMap<>(0);
    }

    /**
     * 创建合单供给信息集合（缺料数据）
     *
     * @param requireRowDataList 需求数据
     * @return java.util.List<kd.mmc.mps.mservice.planengine.model.table.RowData [ ]>
     */
    List<RowData[]> createCollaborateSupply(List<RequireRowData> requireRowDataList);

    void tearDown();

    /**
     * 物料在途与调出需求是否必须交货日期与供应日期重叠
     *
     * @param orgId 组织Id
     * @return boolean
     */
    boolean isOnWayTransfer(String orgId);

    /**
     * 在途调出行数据解析策略（本方案、所规划、全部）
     *
     * @return 策略
     */
    OORBillResolveStrategy getOORDataResolveStrategy();

    /**
     * Custom parameters are string-to-string and must be implemented. In contrast, putLocalParam
     * and getLocalParams can hold any object but do nothing by default.
     */
    void putCustomParams(String key, String val);

    String getCustomParams(String key);

    /**
     * 复制2个对象的数据，主要是环境+调整后的数据
     */
    IMPSEnvProvider copy();

    /**
     * 获取运行级别的优先级
     */
    int[] getSupplyPrioritys();

    /**
     * 根据资源数据Id获取优先级
     *
     * @param resDataId 资源数据Id
     * @return 优先级
     */
    Integer getSupplyPrioritys(String resDataId);

    /**
     * 设置正在解析的物料
     */
    void setCurrentResolveMaterial(String materialId);

    /**
     * 获取正在解析的物料
     */
    String getCurrentResolveMaterial();

    /**
     * 分库分表中明细的标识
     */
    Long getDetailId();

    Map<String, Object> getMaterialPlanInfo(String materialId, String planorgId);

    /**
     * 获取启用物料集合
     */
    default Set<String> getEnableMaterialIds() {
        // A new empty HashSet is returned on each call. Under the default, an empty result
        // therefore cannot be told apart from an implementation that found no enabled materials.
        return new HashSet<>();
    }

    default Object getPlanDataByParam(String param) {
        // Returns null for every param by default.
        return null;
    }

    default List<Long> getAllPlanTags() {
        // A new zero-capacity empty list on each call.
        return new ArrayList<>(0);
    }

    default String[] getPlanTagInfo(String id) {
        // Returns an empty array rather than null, so callers can test its length without a null
        // check.
        return new String[]{};
    }

    /**
     * Like the other collection defaults, this returns a new empty map per call, so writes to it
     * are lost.
     */
    default Map<Long, List<MergeCycleVo>> getSpecialCycleCache() {
        return new HashMap<>();
    }

    default Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings() {
        return new HashMap<>();
    }


    /**
     * Requires getService to return a ResDataModelCollection whose getRequire() is non-null.
     * Unlike getDataSourceResolver, this method has no fallback, so with the default getService
     * the call on the next line throws NullPointerException.
     */
    default IMPSDataMatchPlugin getMatchResolver() {
        ResDataModelCollection dataModelCollection = this.getService(ResDataModelCollection.class);
        return dataModelCollection.getRequire().getMatchResolver();
    }


    /**
     * Falls back to a permissive resolver whenever no model collection or no requirement model is
     * registered. With the default getService, the fallback is always used.
     */
    default IMPSDataSourceResolver getDataSourceResolver() {
        ResDataModelCollection dataModelCollection = this.getService(ResDataModelCollection.class);


        if (dataModelCollection == null || dataModelCollection.getRequire() == null) {
            // The fallback accepts every row and supplies a null algorithm filter. Splitting, date
            // checks and the fetch hooks keep the interface defaults: one row per input, every
            // date valid, and no-op hooks.
            return new IMPSDataSourceResolver() {
                @Override
                public boolean isValidRowData(String modelId, String fillterRule, Row rowData) {
                    return true;
                }

                @Override
                public String getAlgoFilterStr(String modelId, String fillterRule) {
                    return null;
                }
            };
        }

        return dataModelCollection.getRequire().getDataSourceResolver();
    }

    default FlexFieldDataTable getFlexDataTable() {
        // Builds a new FlexFieldDataTable bound to this environment on every call, with the flag
        // set to false; nothing is cached.
        return new FlexFieldDataTable(this, false);
    }

    /**
     * Local parameters are inert by default: put discards the value and get returns null. A value
     * put here cannot be read back unless the implementation overrides put, get and remove
     * together.
     */
    default void putLocalParam(String key, Object value) {

    }

    default <T> T getLocalParams(String key) {
        return null;
    }

    /**
     * Because the default returns null, a caller cannot tell a missing key from a key that held
     * null.
     */
    default <T> T removeLocalParam(String key) {
        return null;
    }

    /**
     * Returns null by default, not an empty queue, so callers must check for null before polling.
     */
    default ArrayBlockingQueue<String> getPoNumQueue(String orgId) {
        return null;
    }

    /**
     * The defaults mean no generation batch size, cascade adjustment off for every model, and an
     * empty nested business-parameter map.
     */
    default int getGenBatch() {
        return 0;
    }

    default boolean isCascadeAdjustEnabled(String modelId) {
        return false;
    }


    default Map<String, Map<String, String>> getPlanBizParam() {
        return new HashMap<>(0);
    }

    void addRunTaskId(String id);

    void removeRunTaskId(String id);

    /**
     * 待分配数量
     *
     * @return MaterialId_Org_WarehouseId_StockLocationId 待供应数量
     */
    default Map<String, Map<String, ByQtyStruct>> getProduct2MAllocateQty() {
        // The default reports no pending allocation quantities, using a new empty outer map on
        // each call.
        return new HashMap<>(0);
    }
}
