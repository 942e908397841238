package kd.mmc.mps.mservice.planengine.integrate;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.StringUtils;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSDataFetcher;
import kd.mmc.mps.mservice.planengine.IMPSDataSaveResolver;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.CollaboratePlanBillSource;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.LocalParamField;
import kd.mmc.mps.mservice.planengine.enums.status.CollaboratePlanBillStatus;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSplitStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mps.mservice.planengine.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mps.mservice.planengine.exception.ManualStopException;
import kd.mmc.mps.mservice.planengine.exception.StopException;
import kd.mmc.mps.mservice.planengine.integrate.entity.BomDataModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.CacheDatas;
import kd.mmc.mps.mservice.planengine.integrate.entity.MtPlanInfoModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.ResDataModelCollection;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.SupplyDataModel;
import kd.mmc.mps.mservice.planengine.manager.MPSWorkCalendarManager;
import kd.mmc.mps.mservice.planengine.model.date.OrgBasedCalendarModel;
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
import kd.mmc.mps.mservice.planengine.step.MPSRunEnd;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mmc.mps.mservice.planengine.vo.MergeCycleVo;
import kd.mpscmm.msplan.business.framework.log.TaskLogService;
import kd.mpscmm.msplan.mservice.framework.factory.TaskLogServiceFactory;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

/**
 * 计划引擎环境提供者的默认实现，为执行过程提供所需的数据资源
 */
public class MPSDefaultEnv implements IMPSEnvProvider {

	private static final Log logger = LogFactory.getLog(MPSDefaultEnv.class);

	private final static String USER_PARAMS = "USER_PARAMS";
	private String mpsContextId = ID.longTo36Radix(ID.genLongId());

	private ResDataModelCollection resDataModel;

	private DataBalanceTable calcBalanceDetails;

	private List<FieldMapping> r2po = new ArrayList<>();

	private PlanModel planModel;

	private MtPlanInfoModel planInfoModel;

	private MPSWorkCalendarManager dateManager;

	private MPSDefaultSysConfigProvider sysConfigManager;

	private ORM orm;

	private Map<String, String> contextParams = new HashMap<>();

	private String currentMaterialId;

	private Map<Long, List<MergeCycleVo>> specialCycleCache = new HashMap<>();

	private CacheDatas cacheDatas;

	private Map<Class<?>, Object> services = new HashMap<>(8);

	private RunLogModel runLogModel;

	private Map<Long, List<DataBalanceTable.RSMapping>> rsMappingMap = new HashMap<>(16);

	private volatile boolean isManuTerminated = false;

	private volatile boolean isTerminated = false;

	private Timer checkStatusTimer;

	//执行过程中阶梯任务id
	private Set<String> runTaskIds = ConcurrentHashMap.newKeySet(2);

	@Override
	public <T> T getService(Class<?> clazz) {
		return (T) services.get(clazz);
	}

	@Override
	public void addService(Class<?> clazz, Object service) {
		services.put(clazz, service);
	}

	/**
	 * 构造函数，接受运行日志作为构造输入
	 *
	 * @param runLog 运行日志
	 */
	public MPSDefaultEnv(DynamicObject runLog) {
		orm = ORM.create();
		init(runLog);
	}

	/**
	 * 初始化对象，构造运行日志、日历、配置、方案等模型
	 *
	 * @param runLog 运行日志
	 */
	private void init(DynamicObject runLog) {
		// 构造全局环境会话标识
		String mpsContextId = runLog.getString("mrpid");
		if (StringUtils.isEmpty(mpsContextId)) {
			runLog.set("mrpid", this.mpsContextId);
			SaveServiceHelper.save(new DynamicObject[] { runLog });
		} else {
			this.mpsContextId = mpsContextId;
		}

		this.runLogModel = new RunLogModel(this, runLog);
		this.dateManager = new MPSWorkCalendarManager(this);
		this.sysConfigManager = new MPSDefaultSysConfigProvider();
		this.cacheDatas = new CacheDatas(this);
		this.planInfoModel = new MtPlanInfoModel(this);
		planModel = new PlanModel(this);
		resDataModel = new ResDataModelCollection(this, planModel, runLog);

		checkStatusTimer = new Timer();
		startCheckStatusTimer();

	}

	/**
	 * 启动定时检测状态
	 */
	private void startCheckStatusTimer() {
		Runnable runnable = this::checkStatus;
		TimerTask threadTimerTask = ThreadLifeCycleManager.wrapTimerTask(runnable);
		checkStatusTimer.scheduleAtFixedRate(threadTimerTask, 0L, 10000L);
	}

	/**
	 * 检测执行中状态
	 */
	private void checkStatus() {
		DynamicObject runLog = getRunLog();
		DataSet ds = orm.queryDataSet(getClass().getSimpleName(), runLog.getDataEntityType().getName(), "calculatestatus", new QFilter[]{new QFilter("id", "=", runLog.getPkValue())}, null, 1);
		try (DataSet dataSet = ds){
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				String status = row.getString("calculatestatus");
				if(ExecuteStatus.MANU_STOP.getValue().equals(status)) {
					setManuTerminated();
				}else if (!ExecuteStatus.RUNNING.getValue().equals(status)) {
					setTerminated();
				}
				boolean isTerminated = isTerminated() || isManuTerminated();

				//手动终止，清理待处理的阶梯任务
				if(isTerminated && isManuTerminated()){
					//删除待执行的阶梯任务
					try {
						TaskLogService taskLogService = TaskLogServiceFactory.getTaskLogService("msplan_distribute_tasklog");
						for (String taskId : runTaskIds) {
							taskLogService.manuTerminatedTask(taskId);
						}
					}catch (Exception e){
						logger.error(e.getMessage(), e);
					}
				}

				if(isTerminated){
					MPSRunEnd.runEndFinal(this);
				}

			}
		}
	}

	@Override
	public void replaceService(Object service) {
		Class<?> aClass = service.getClass();
		services.put(aClass, service);
		if (service instanceof RunLogModel) {
			runLogModel = (RunLogModel)service;
		} else if (service instanceof MPSWorkCalendarManager) {
			dateManager = (MPSWorkCalendarManager)service;
		} else if (service instanceof CacheDatas) {
			cacheDatas = (CacheDatas)service;
		} else if (service instanceof MtPlanInfoModel) {
			planInfoModel = (MtPlanInfoModel)service;
		} else if (service instanceof PlanModel) {
			planModel = (PlanModel)service;
		} else if (service instanceof ResDataModelCollection) {
			resDataModel = (ResDataModelCollection)service;
		}
	}

	@Override
	public void testEnvStatus() {
		if(isManuTerminated()){
			throw new ManualStopException(getRunLogNumber());
		}
		if (isTerminated()) {
			throw new StopException(getRunLogNumber());
		}
	}

	@Override
	public void setManuTerminated() {
		this.isManuTerminated = true;
	}

	@Override
	public boolean isManuTerminated() {
		return isManuTerminated;
	}

	@Override
	public void setTerminated() {
		this.isTerminated = true;
	}

	@Override
	public boolean isTerminated() {
		return isTerminated;
	}

	@Override
	public <T> T getCfgValue(EnvCfgItem item) {
		return sysConfigManager.getCfgValue(item);
	}

	@Override
	public PriorityLevelCalcMode getPriorityLevelCalcMode() {
		return planModel.getPriorityLevelCalcMode();
	}

	@Override
	public PriorityLevelApplyType getPriorityLevelApplyType() {
		return planModel.getPriorityLevelApplyType();
	}

	@Override
	public Object getTolerOfForward() {
		return planModel.getTolerOfForward();
	}

	@Override
	public Object getTolerOfDelay() {
		return planModel.getTolerOfDelay();
	}

	@Override
	public int getPlanOutLook() {
		return planModel.getPlanOutLook();
	}

	@Override
	public Object advanceAdjustPeriod() {
		return planModel.advanceAdjustPeriod();
	}

	@Override
	public Object delayAdjustPeriod() {
		return planModel.delayAdjustPeriod();
	}

	@Override
	public int requireDelayPeriod() {
		return planModel.requireDelayPeriod();
	}

	@Override
	public int supplyDelayPeriod() {
		return planModel.supplyDelayPeriod();
	}

	@Override
	public List<FieldMapping> b2r() {
		return this.resDataModel.getRequire().getR2b();
	}

	@Override
	public List<FieldMapping> r2s(boolean isDepentReq) {
		return this.resDataModel.getRequire().getR2s(isDepentReq);
	}

	@Override
	public List<FieldMapping> r2s() {
		return this.resDataModel.getRequire().getR2s();
	}

	@Override
	public List<FieldMapping> r2po() {
		return r2po;
	}

	@Override
	public Map<String, BillSplitStrategy> strategys() {
		return planModel.getStrategys();
	}

	@Override
	public String getPlanId() {
		return String.valueOf(this.runLogModel.getPlanId());
	}

	@Override
	public boolean isAllowPast() {
		return this.runLogModel.isAllowPast();
	}

	@Override
	public String getRunLogNumber() {
		return this.runLogModel.getRunLogNumber();
	}

	@Override
	public DynamicObject getRunLog() {
		return this.runLogModel.getRunLog();
	}

	@Override
	public String getRunLogEntity() {
		return this.runLogModel.getRunLogEntity();
	}

	@Override
	public String getMPSContextId() {
		return this.mpsContextId;
	}

	@Override
	public String getPlanOrgId() {
		return planModel.getPlanOrgId();
	}

	@Override
	public Set<String> getEnableMaterialIds() {
		return planInfoModel.getEnabledMaterialIds();
	}

	@Override
	public int initRuntimeEnv() {
		sysConfigManager.load();
		cacheDatas.init();
		planModel.init();
		resDataModel.init();

		int dataAmount = 4;
		dataAmount += resDataModel.getBom().isFake() ? 0 : resDataModel.getBom().getFields().size();
		dataAmount += resDataModel.getRequire().getFields().size();
		dataAmount += resDataModel.getSupply().getFields().size();

		dataAmount += resDataModel.getBom().isFake() ? 0 : resDataModel.getRequire().getR2b().size(); //R2B数量
		dataAmount += resDataModel.getRequire().getR2s().size();
		dataAmount += planModel.getEnabledRequires().size();
		dataAmount += planModel.getEnabledSupplys().size();
		dataAmount += planModel.getStrategys().size();
		dataAmount += planModel.getOrgs().size();
		return dataAmount;
	}

	@Override
	public void preLoadSysConfiguration() {
		sysConfigManager.load();
	}

	@Override
	public int initWorkCalendars() {
		return dateManager.initWorkCalendars();
	}

	@Override
	public RequirementDataTable requireDatas() {
		return resDataModel.getRequire().getTable();
	}

	@Override
	public SupplymentDataTable supplyDatas() {
		return resDataModel.getSupply().getTable();
	}

	@Override
	public BOMStructDataTable bomDatas() {
		return resDataModel.getBom().getTable();
	}

	@Override
	public DataBalanceTable calcBalanceDetails() {
		if (calcBalanceDetails == null) {
			calcBalanceDetails = new DataBalanceTable();
		}
		return calcBalanceDetails;
	}

	@Override
	public MPSWorkCalendarManager dateManager() {
		return this.dateManager;
	}

	@Override
	public boolean isScrapRation() {
		return planModel.isScrapRation();
	}

	@Override
	public boolean isYield() {
		return planModel.isYield();
	}

	@Override
	public boolean isReplace() {
		return planModel.isReplace();
	}

	@Override
	public IMPSDataSaveResolver createMappingSaver() {
		return new MPSDefaultDataSaver(this);
	}

	@Override
	public IMPSDataFetcher createDataFetcher() {
		return new MPSDefaultDataFetcher(this);
	}

	@Override
	public Map<String, SupplyStruct> getPriorityRelations() {
		return planModel.getPriorityRelations();
	}

	@Override
	public BOMStructDataTable createBOMDatas(IExecuteLogRecorder lr, int stepIdx) {
		BomDataModel bom = resDataModel.getBom();
		bom.fetchDatas(this, lr, stepIdx);
		return bom.getTable();
	}

	@Override
	public int createRequireDatas(IExecuteLogRecorder lr, int stepIdx) {
		RequireDataModel require = resDataModel.getRequire();
		Set<Long> collect = planModel.getEnabledRequires().stream().map(Long::valueOf).collect(Collectors.toSet());
		int ret = require.fetchDatas(collect, this, lr, stepIdx);
		resDataModel.getBom().getTable().getRequireMaterials().addAll(require.getTable().getSrcDataKeys());
		MPSCacheManager.getInst().putData(this, MPSRuntimeConsts.getRequireMaterialKey(getMPSContextId()), JSON.toJSONString(resDataModel.getBom().getTable().getRequireMaterials()));
		return ret;
	}

	@Override
	public MergeDataTable createMergeTable(String ruleId) {
		return resDataModel.getRequire().createMergeTable(ruleId);
	}

	@Override
	public String getMaterialAttr(String id, String orgId) {
		return planInfoModel.getMaterialAttr(id, orgId);
	}

	@Override
	public int createSupplyDatas(IExecuteLogRecorder lr, int stepIdx) {
		SupplyDataModel supply = resDataModel.getSupply();
		Set<Long> collect = planModel.getEnabledSupplys().stream().map(Long::valueOf).collect(Collectors.toSet());
		int ret = supply.fetchDatas(collect, this, lr, stepIdx);
		resDataModel.getBom().getTable().getRequireMaterials().addAll(supply.getTable().getSrcDataKeys());
		MPSCacheManager.getInst().putData(this, MPSRuntimeConsts.getRequireMaterialKey(getMPSContextId()), JSON.toJSONString(resDataModel.getBom().getTable().getRequireMaterials()));
		return ret;
	}

	@Override
	public void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas, boolean isRequire) {
		this.resDataModel.restoreTableDatas(evtId, id, groupKey, datas, isRequire);
	}

	@Override
	public String[] getMaterialDataById(String id) {
		return planInfoModel.getMaterialDataById(id);
	}

	@Override
	public String[] getOrgById(String orgId) {
		return cacheDatas.getOrgById(orgId);
	}

	@Override
	public void restore(String mpsContextId) {
		this.mpsContextId = mpsContextId;
		this.initRuntimeEnv();
		this.initWorkCalendars();
		this.restoreBOM();
	}

	@Override
	public void restoreBOM() {
		this.resDataModel.getBom().restoreBOM();
	}

	@Override
	public String getAdjustEffectSet() {
		return this.planModel.getAdjustEffectSet();
	}

	@Override
	public int saveCalcDetails(IExecuteLogRecorder lr, int stepIdx) {
		return this.runLogModel.saveCalcDetails(lr, stepIdx);
	}

	@Override
	public String getRunMode() {
		return this.runLogModel.getRunMode();
	}

	@Override
	public void clearRuntimeEnv() {
	}

	@Override
	public Date getPlanDate() {
		return this.runLogModel.getPlanDate();
	}

	@Override
	public Long getPlanTs() {
		return this.runLogModel.getPlanTs();
	}

	@Override
	public void loadRequireMaterialExtProps() {
		// 加载需求物料扩展类型数据
		resDataModel.getRequire().loadRequireMaterialExtProps();
	}

	@Override
	public void loadRequireMaterialExtProps(RequireRowData rowData) {
		// 加载需求物料扩展类型数据
		resDataModel.getRequire().loadRequireMaterialExtProps(rowData);
	}

	@Override
	public void loadRequireMaterialExtProps(RequireRowData rowData, boolean ignoreException) {
		// 加载需求物料扩展类型数据
		resDataModel.getRequire().loadRequireMaterialExtProps(rowData,ignoreException);
	}

	@Override
	public void loadSupplyMaterialExtProps() {
		// 加载供给物料扩展类型数据
		resDataModel.getSupply().loadSupplyMaterialExtProps();
	}

	@Override
	public void loadBOMMaterialExtProps() {
		resDataModel.getBom().loadBOMMaterialExtProps();
	}

	@Override
	public Map<Integer, String> getUnit(Object unitId) {
		return cacheDatas.getUnit(unitId);
	}

	@Override
	public List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows,
			String requiretypeId) {
		return resDataModel.sortByPriority(table, orgId, rows, requiretypeId);
	}

	@Override
	public List<Integer> sortByPriority(SupplymentDataTable supplyTbl, String orgId, List<Integer> rows,
			String requiretypeId, boolean checkCenterWarehouse) {
		return resDataModel.sortByPriority(supplyTbl, orgId, rows, requiretypeId, checkCenterWarehouse);
	}

	@Override
	public int createMaterialTableDatas() {
		return planInfoModel.createMaterialTableDatas();
	}

	@Override
	public Set<String> getRequirorgs() {
		return planModel.getRequirorgs();
	}

	// 缓存待保存的协同单据
	private Map<String, DynamicObject> colBill2DynamicObj = new HashMap<>(0);

	@Override
	public Map<String, DynamicObject> getColBill2DynamicObj() {
		return colBill2DynamicObj;
	}
	@Override
	public List<RowData[]> createCollaborateSupply(List<RequireRowData> requires) {

		// 用于存放新建立的简供数据
		List<RowData[]> ret = new ArrayList<>(requires.size());
		List<DynamicObject> bills = new ArrayList<>(requires.size());

		// 中转一次使用，需求生成的供给存在单据，那么使用单据上的ID和编码，然后更新到需求单上
		Map<RequireRowData, Object[]> requireToBill = new HashMap<>(requires.size());

		// 定义要生成简供的规划标识，默认为通过页面选择的规划标识，即getAllPlanTags的值，
		// 当规划标识为空或者包含默认标识时，同时使用无规划标识
		List<Long> check = buildPlanTagCheckList();

		// 获取所需依赖数据
		RequireDataModel requireDataModel = this.getService(RequireDataModel.class);
		PlanModel planModel = this.getService(PlanModel.class);
		boolean isSave = MPSUtil.convert(getLocalParams(LocalParamField.IMMEDIATELY_SAVE_COLLABORATE_BILLS.name()), Boolean.TRUE);

		// 进行转换
		Iterator<RequireRowData> iter = requires.iterator();
		while (iter.hasNext()) {

			RequireRowData require = iter.next();
			// 获取当前行的规划标识
			Long tag = MPSUtil.convert(require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName()), 0L);
			String outputEntity = requireDataModel.getOutputCollaborativeorder();
			DynamicObject cb = orm.newDynamicObject(outputEntity);
			Long id = orm.genLongId(outputEntity);
			Object mId = require.getValue(DefaultField.RequireField.MATERIAL.getName());
			Object val = require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
			logDetailIfEnabled(mId, val);

			String num = MPSUtil.genCollaborateTemplateNum(this, String.valueOf(MPSUtil.convert(val, 0L)));

			populateBillBasicInfo(cb, id, num, require, mId);
			populateBillWarehouseInfo(cb);

			BigDecimal qty = MPSUtil.toBigDecimal(
					require.getValue(DefaultField.RequireField.QTY.getName()));
			if (qty.compareTo(BigDecimal.ZERO) <= 0) {
				// 需求数量不大于0时，不用生成协同计划单，直接跳过
				continue;
			}
			// 计算良率，如果有的话
			qty = MPSUtil.calcYield(null, require.getValue(DefaultField.RequireField.BASEUNIT.getName()), qty, this, true);
			require.update(DefaultField.RequireField.QTY.getName(), qty);
			populateBillQtyInfo(cb, qty);

			String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
			populateBillSupplyOrgInfo(cb, supplyOrgId, mId);
			// 计算出具体的供应组织后，偏移一次日期
			Long date = calcDemandDate(require, supplyOrgId);
			require.update(DefaultField.RequireField.DATE.getName(), date);
			cb.set("demanddate", date);

			populateBillPlanAndAuditInfo(cb, tag, require, planModel, requireDataModel);
			populateBillDemandSourceInfo(cb, require);

			if (check.contains(tag)) {
				bills.add(cb);
				// 如果不进行保存，则需要保留记录，方便在独立事务中生成
				if (!isSave) {
					colBill2DynamicObj.put(num, cb);
				}
			}

			requireToBill.put(require, new Object[]{id, num});

			// 到达5000条就处理一次，需要保存时进行保存，减少一次性保存过多的风险
			bills = flushBillsIfNeeded(bills, isSave);
		}

		flushRemainingBills(bills, isSave);
		return buildSupplyResult(ret, requires, requireToBill);
	}

	private List<Long> buildPlanTagCheckList() {
		List<Long> check = new ArrayList<>(getAllPlanTags());
		if (check.isEmpty() || check.contains(2233563073183013888L)) {
			check.add(0L);
		}
		return check;
	}

	private void logDetailIfEnabled(Object mId, Object val) {
		if ("1".equals(getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("ctxid: %s, mpsrunner mId: %s, prodorgid: %s, prodorgid-class: %s",
					getMPSContextId(), mId, val, val == null ? "null" : val.getClass()));
		}
	}

	private void populateBillBasicInfo(DynamicObject cb, Long id, String num, RequireRowData require, Object mId) {
		cb.set("id", id);
		cb.set("billno", num);
		cb.set("billstatus", CollaboratePlanBillStatus.SUBMITED.getValue());
		cb.set("org", require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
		cb.set("supplyorg", require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
		cb.set("baseunit", require.getValue(DefaultField.RequireField.BASEUNIT.getName()));
		cb.set("materiel", mId);
		cb.set("auxproperty", require.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
		cb.set("supplyrule", require.getValue(DefaultField.RequireField.SUPPLY_STRATEGY.getName()));
		cb.set("planscope", require.getValue(DefaultField.RequireField.PLANSCOPE.getName()));
		cb.set("inwarorg", require.getValue(DefaultField.RequireField.IN_STORAGE_ORG.getName()));
		cb.set("inwarehouse", require.getValue(DefaultField.RequireField.IN_STORAGE_WAREHOUSE.getName()));
		cb.set("inwarelocation", require.getValue(DefaultField.RequireField.IN_STORAGE_SHIPPING.getName()));
	}

	private void populateBillWarehouseInfo(DynamicObject cb) {
		if (MPSUtil.convert(cb.get("inwarorg"), 0L) <= 0) {
			cb.set("inwarorg", cb.get("org"));
		}
	}

	private void populateBillQtyInfo(DynamicObject cb, BigDecimal qty) {
		cb.set("demandqty", qty);
		cb.set("residualtransferqty", qty);
		cb.set("transferqty", BigDecimal.ZERO);
	}

	private void populateBillSupplyOrgInfo(DynamicObject cb, String supplyOrgId, Object mId) {
		Long[] values = new Long[]{MPSUtil.convert(supplyOrgId, 0L), 0L, 0L};
		Object[] mftDatas = cacheDatas.getMftData4OrgAndMaterial(MPSUtil.convert(supplyOrgId, 0L),
				MPSUtil.convert(mId, 0L));
		Long mftId = MPSUtil.convert(mftDatas[7], 0L);
		if (mftId > 0) {
			values[0] = MPSUtil.convert(mftDatas[0], 0L);
			values[1] = MPSUtil.convert(mftDatas[1], 0L);
			values[2] = MPSUtil.convert(mftDatas[2], 0L);
		}
		cb.set("supplyorgunitid", values[0]);
		cb.set("supplywarehouse", values[1]);
		cb.set("supplylocation", values[2]);
	}

	/**
	 * 根据供应组织的工作日历偏移需求日期
	 */
	private Long calcDemandDate(RequireRowData require, String supplyOrgId) {
		Long date = (Long) require.getValue(DefaultField.RequireField.DATE.getName());
		String requireProductOrgUnitID = String.valueOf(
				require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
		OrgBasedCalendarModel sOcm = this.dateManager().get(requireProductOrgUnitID, supplyOrgId);
		SupplyStruct ss = this.getPriorityRelations().get(requireProductOrgUnitID);
		int bodtime = (ss == null ? 0 : ss.getBodtime());
		date = sOcm.getDate(new Date(date), true, bodtime).getTimeInMillis();
		if (!this.isAllowPast() && date <= this.getPlanDate().getTime()) {
			date = sOcm.getDate(new Date(), false).getTimeInMillis();
		} else {
			date = sOcm.getDate(new Date(date), true).getTimeInMillis();
		}
		return date;
	}

	private void populateBillPlanAndAuditInfo(DynamicObject cb, Long tag, RequireRowData require,
			PlanModel planModel, RequireDataModel requireDataModel) {
		cb.set("datasource", CollaboratePlanBillSource.CALC.getValue());
		cb.set("planprogram", planModel.getPlanId());
		cb.set("planoperatenum", this.runLogModel.getNumber());
		cb.set("creator", RequestContext.get().getCurrUserId());
		cb.set("createtime", System.currentTimeMillis());
		cb.set("modifier", RequestContext.get().getCurrUserId());
		cb.set("modifytime", System.currentTimeMillis());
		cb.set("plantags", tag);
		cb.set("materialplanid",
				require.getValue(DefaultField.RequireField.__MATERIALPLAN__.getName()));
		cb.set("configuredcode",
				require.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()));
		cb.set("tracknumber", require.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
		cb.set("project", require.getValue(DefaultField.RequireField.PROJECTNUMBER.getName()));
		if ("mrp_simcolorder".equals(requireDataModel.getOutputCollaborativeorder())) {
			cb.set("billtype", 1452159312150411264L);
		} else {
			cb.set("billtype", 1302008343056875520L);
		}
	}

	private void populateBillDemandSourceInfo(DynamicObject cb, RequireRowData require) {
		cb.set("demandbillentity", getRequireValueWithFallback(require,
				DefaultField.RequireField.ORIGIN_BILLENTITY, DefaultField.RequireField.BILL_ENTITY));
		cb.set("demandbill", getRequireValueWithFallback(require,
				DefaultField.RequireField.ORIGIN_BILLNUMBER, DefaultField.RequireField.BILLNUMBER));
		cb.set("demandbillid", getRequireValueWithFallback(require,
				DefaultField.RequireField.ORIGIN_BILLID, DefaultField.RequireField.BILLID));
		cb.set("demandseq", getRequireValueWithFallback(require,
				DefaultField.RequireField.ORIGIN_BILLENTRYSEQ, DefaultField.RequireField.BILLENTRYSEQ));
		cb.set("demandbillentryid", getRequireValueWithFallback(require,
				DefaultField.RequireField.ORIGIN_BILLENTRYID, DefaultField.RequireField.BILLENTRYID));
	}

	private Object getRequireValueWithFallback(RequireRowData require,
			DefaultField.RequireField primary, DefaultField.RequireField fallback) {
		Object value = require.getValue(primary.getName());
		return value != null ? value : require.getValue(fallback.getName());
	}

	private List<DynamicObject> flushBillsIfNeeded(List<DynamicObject> bills, boolean isSave) {
		if (bills.size() == 5000) {
			if (isSave) {
				orm.save(bills);
			}
			bills.clear();
		}
		return bills;
	}

	private void flushRemainingBills(List<DynamicObject> bills, boolean isSave) {
		if (!bills.isEmpty()) {
			if (isSave) {
				orm.save(bills);
			}
			bills.clear();
		}
	}

	private List<RowData[]> buildSupplyResult(List<RowData[]> ret, List<RequireRowData> requires,
			Map<RequireRowData, Object[]> requireToBill) {
		Iterator<RequireRowData> iter = requires.iterator();
		while (iter.hasNext()) {
			RequireRowData require = iter.next();
			Object[] billValue = requireToBill.getOrDefault(require, new Object[2]);
			RowData supply = MPSUtil.createCollaborateSupplyByRequire(this, require, billValue[0], billValue[1]);
			ret.add(new RowData[]{require, supply});
		}
		return ret;
	}

	@Override
	public void tearDown() {
		//停止检测状态定时器
		if(checkStatusTimer!=null){
			checkStatusTimer.cancel();
		}
		BaseDataServiceHelper.clearCache(runLogModel.getRunLog());
		if (resDataModel.getBom() != null && bomDatas() != null) {
			bomDatas().clear();
		}
		MtPlanInfoModel model = getService(MtPlanInfoModel.class);
		if (model != null) {
			model.clear();
		}
		if (resDataModel.getRequire() != null && requireDatas() != null) {
			requireDatas().clear();
		}
		if (resDataModel.getSupply() != null && supplyDatas() != null) {
			supplyDatas().clear();
		}
	}

	@Override
	public boolean isOnWayTransfer(String orgId) {
		return planModel.isOnWayTransfer(orgId);
	}

	@Override
	public OORBillResolveStrategy getOORDataResolveStrategy() {
		return planModel.getOORDataResolveStrategy();
	}

	@Override
	public void putCustomParams(String key, String value) {
		contextParams.put(key, value);
		MPSCacheManager.getInst().putData(this, USER_PARAMS + "\u0001" + key, value);
	}

	@Override
	public String getCustomParams(String key) {
		if (!contextParams.containsKey(key)) {
			String value = MPSCacheManager.getInst().getData(this, USER_PARAMS + "\u0001" + key);
			contextParams.put(key, value);
			return value;
		}
		return contextParams.get(key);
	}

	@Override
	public MPSDefaultEnv copy() {
		try {
			RunLogModel logModel = getService(RunLogModel.class);
			DynamicObject runLog = logModel.getRunLog();
			MPSDefaultEnv ret = new MPSDefaultEnv(runLog);
			Timer ownTimer = ret.checkStatusTimer;
			for (Field f : MPSDefaultEnv.class.getDeclaredFields()) {
				int modifiers = f.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
					// 静态变量和常量不拷贝
				} else {
					AccessibleObject[] accessibleObjects = {f};
					AccessibleObject.setAccessible(accessibleObjects, true);
					f.set(ret, f.get(this));
				}
			}
			ret.checkStatusTimer = ownTimer;
			ret.calcBalanceDetails = new DataBalanceTable();
			return ret;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException("clone MPSDefaultEnv failed", e);
		}
	}

	@Override
	public int[] getSupplyPrioritys() {
		return planModel.getSupplyPrioritys();
	}

	@Override
	public Integer getSupplyPrioritys(String resDataId) {
		return planModel.getSupplyPrioritys(resDataId);
	}

	@Override
	public void setCurrentResolveMaterial(String materialId) {
		this.currentMaterialId = materialId;
	}

	@Override
	public String getCurrentResolveMaterial() {
		return currentMaterialId;
	}

	@Override
	public Long getDetailId() {
		return this.runLogModel.getDetailId();
	}

	@Override
	public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId) {
		return planInfoModel.getMaterialPlanInfo(materialId, orgId);
	}

	@Override
	public void loadSupplyMaterialExtProps(RowData rowData) {
		resDataModel.getSupply().loadSupplyMaterialExtProps(rowData);

	}

	@Override
	public Object getPlanDataByParam(String param) {
		return planModel.getPlanDataByParam(param);
	}

	@Override
	public List<Long> getAllPlanTags() {
		return planModel.getAllPlanTags();
	}

	@Override
	public String[] getPlanTagInfo(String id) {
		return cacheDatas.getPlanTagInfo(id);
	}

	@Override
	public Map<Long, List<MergeCycleVo>> getSpecialCycleCache() {
		return this.specialCycleCache;
	}

	@Override
	public Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings() {
		return rsMappingMap;
	}

	private FlexFieldDataTable flexDatas;

	@Override
	public synchronized FlexFieldDataTable getFlexDataTable() {
		if (flexDatas == null) {
			flexDatas = new FlexFieldDataTable(this, (Boolean) this.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS));
		}
		return flexDatas;
	}

	private Map<String, Object> localCache = new HashMap<>();

	@Override
	public void putLocalParam(String key, Object val) {
		localCache.put(key, val);
	}

	@Override
	public <T> T getLocalParams(String key) {
		return (T) localCache.get(key);
	}

	@Override
	public <T> T removeLocalParam(String key) {
		return (T) localCache.remove(key);
	}

	private Map<String, ArrayBlockingQueue<String>> poNumQueueMap = new HashMap<>(2);

	@Override
	public ArrayBlockingQueue<String> getPoNumQueue(String orgId) {
		int genBatch = this.getGenBatch();
		return poNumQueueMap.computeIfAbsent(orgId, k -> {
			return new ArrayBlockingQueue<String>(genBatch);
		});
	}

	private int genBatch = -1;

	@Override
	public int getGenBatch() {
		if (genBatch == -1) {
			// 初始化值，获取批处理的批量取值配置项
			genBatch = MPSUtil.convert(this.getCfgValue(EnvCfgItem.GEN_PLAN_ORDER_CODE_RULE_BATCH), 0);
			if (genBatch > 0) {
				// 不为0，说明在批处理下，优化获取batch
				int instanceQty = getEffectiveInstanceQty();

				genBatch = adjustGenBatchByHistory(genBatch, instanceQty);
			}
		}
		return genBatch;
	}

	private int getEffectiveInstanceQty(){
		// 容器实例并行数
		int instanceQty = MPSUtil.convert(this.getCfgValue(EnvCfgItem.MRP_CONTAINER_INSTANCE_QTY), 0);
		// 兜底
		if (instanceQty <= 0) {
			instanceQty = 1;
		}
		return instanceQty;
	}

	private int adjustGenBatchByHistory(int currentBatch, int instanceQty){
		// 获取同方案，同运行标记类型，同作业模式的上次执行的运行日志
		DynamicObject runLog = getRunLog();
		QFilter qf1 = new QFilter("runtype", "=", runLog.getString("runtype"));
		qf1.and("calculatestatus", "=", "A"); // 计算完成
		qf1.and("plangram", "=", runLog.getLong("plangram"));
		qf1.and("operatmodekey", "=", runLog.getString("operatmodekey"));
		Long id = 0L;
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
				this.getRunLogEntity(), "id,number", new QFilter[] {qf1}, "startdate desc", 1) ){
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				id = row.getLong("id");
			}
		}
		if (id > 0) {
			// 存在上次的运行日志，根据其流程数据量进行batch计算
			currentBatch = calcBatchFromLastRunLog(id, currentBatch, instanceQty);
		}
		return currentBatch;
	}

	private int calcBatchFromLastRunLog(Long lastRunLogId, int currentBatch, int instanceQty){
		// 获取本次的输出类型
		RequireDataModel require = getService(RequireDataModel.class);
		String outputType = require.getOutputType();
		// 从上次运行日志的分录中查找与输出类型匹配的一条
		DynamicObject lastRunLog = BusinessDataServiceHelper.loadSingle(lastRunLogId, this.getRunLogEntity());
		DynamicObjectCollection entryentity = lastRunLog.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryentity) {
			String associateForm = entry.getString("associateform");

			if (outputType.equals(associateForm)) {
				// 当前的流程读取的流程单据数量
				int entryprocessdata = entry.getInt("entryprocessdata");
				// 按实例数向上取整，得到每个实例的数据量
				entryprocessdata = entryprocessdata / instanceQty + (entryprocessdata % instanceQty != 0 ? 1 : 0);
				// 取值较小的
				return Math.min(currentBatch, entryprocessdata);
			}
		}
		return currentBatch;
	}

	/**
	 * 物料计划信息的转化与应用
	 */
	public interface IMaterialPlanInfoApply {
		/**
		 * 转化
		 *
		 * @param datas 待转化数据
		 * @return 转化后的数据
		 */
		Map<String, Object> toMap(Map<String, Object> datas);

		/**
		 * 运用
		 *
		 * @param datas 待运用数据
		 */
		void apply(Map<Integer, Map<String, Object>> datas);
	}

	@Override
	public boolean isCascadeAdjustEnabled(String modelId) {
		return planModel.isCascadeAdjust(modelId);
	}

	@Override
	public Map<String, Map<String, String>> getPlanBizParam() {
		return planModel.getPlanBizParam();
	}

	@Override
	public void addRunTaskId(String taskId) {
		this.runTaskIds.add(taskId);
	}

	@Override
	public void removeRunTaskId(String taskId) {
		this.runTaskIds.remove(taskId);
	}

	private final Map<String, Map<String, ByQtyStruct>> product2MAllocateQty = new HashMap<>(2);

	@Override
	public Map<String, Map<String, ByQtyStruct>> getProduct2MAllocateQty() {
		return this.product2MAllocateQty;
	}

}
