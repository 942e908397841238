package kd.mmc.mps.mservice.planengine.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mps.common.enums.ExceptionInfo;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.consts.Tips;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.StockSetUpEnum;
import kd.mmc.mps.mservice.planengine.enums.status.MPSPlanModelStatus;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.integrate.InvTransRatio;
import kd.mmc.mps.mservice.planengine.model.struct.InvRealBalanceStruct;
import kd.mmc.mps.mservice.planengine.model.struct.InvSupplyStruct;
import kd.mmc.mps.mservice.planengine.model.struct.InvWareHouseStruct;
import kd.mmc.mps.mservice.planengine.model.struct.MaterialStruct;
import kd.mmc.mps.mservice.planengine.model.struct.PriorityStruct;
import kd.mmc.mps.mservice.planengine.model.struct.SupplyStruct;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.res.AbstractResModelDataTable;
import kd.mmc.mps.mservice.planengine.model.table.res.SupplymentDataTable;
import kd.mmc.mps.mservice.planengine.model.wrapper.FieldMapping;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

public class ResDataModelCollection {

	private static Log logger = LogFactory.getLog(ResDataModelCollection.class);

	private static final ORM orm = ORM.create();
	private BomDataModel bom;
	private RequireDataModel require;
	private SupplyDataModel supply;
	private IMPSEnvProvider env;
	private Map<String, DynamicObject[]> dataQueryCache = new HashMap<>();
	private HashMap<String, InvTransRatio> materialWasteRatios = new HashMap<>();
	private DynamicObject runLog;

	public ResDataModelCollection(IMPSEnvProvider env, IResDataInfo resDataInfo, DynamicObject runLog) {
		this.env = env;
		this.env.addService(ResDataModelCollection.class, this);
		this.runLog = runLog;
	}

	public void init() {
		IResDataInfo resDataInfo = env.getService(PlanModel.class);
		this.require = new RequireDataModel(resDataInfo.getRequireResId(), resDataInfo.getR2STransId(), this.env);
		this.supply = new SupplyDataModel(resDataInfo.getSupplyResId(), resDataInfo.getR2STransId(), this.env);
		if (this.require.getR2b() != null) {
			this.bom = new BomDataModel(resDataInfo.getBomResId(), this.require.getR2b(), this.env);
		} else {
			this.bom = new BomDataModel(0L, null, this.env);
		}
		checkResData();

		initMaterialWaster();
	}

	private void checkResData() {
		validateSupplyModel();
		validateRequireModel();
		validateBomModel();
		validateR2sRelation();
	}

	private void validateSupplyModel() {
		DynamicObject supplymentModel = getSupply().getModel();
		if (supplymentModel == null) {
			throw new MPSBizException(Errors.getNoSupplyModel(), Tips.getNosupplymodel());
		}
		if (!MPSPlanModelStatus.APPROVED.getValue().equals(supplymentModel.getString("status"))) {
			throw new MPSBizException(
					new ErrorCode("UNAPPROVED_SUPPLY_MODEL",
							String.format(
									ResManager.loadKDString("编码“%s”资源模型（供应）未审核。", "ResDataModelCollection_0", "mmc-mps-mservice", new Object[0]), supplymentModel.get("number"))),
					'【' + supplymentModel.getString("number") + '】' + Tips.getModelDisabled());
		}
		/**
		 * 输出转供应Mapping 检查
		 */
		validateOutToSupplyMapping(supplymentModel);
	}

	private void validateOutToSupplyMapping(DynamicObject supplymentModel) {
		if (supplymentModel.get("outtosupply") == null) {
			throw new MPSBizException(new ErrorCode("EMPTTY_OUTTOSUPPLY",
					String.format(ResManager.loadKDString("编码为“%s”的资源模型（供应）未设置输出转供应映射。", "ResDataModelCollection_1", "mmc-mps-mservice", new Object[0]), supplymentModel.get("number"))),
					'【' + supplymentModel.getString("number") + '】' + Tips.getEmptyOuttosupply());
		}
		final String supplySrcBill = getSupplySrcBill(supplymentModel);
		final String outPutType = getOutputType();
		if (!supplySrcBill.equals(outPutType)) {
			throw new MPSBizException(
					new ErrorCode("EMPTTY_OUTTOSUPPLY",
							String.format(ResManager.loadKDString("编码为“%1$s”的资源模型（供应）对应的输出转供应映射的源实体与编码为“%2$s”的资源模型（需求）的输出结果类型不一致。",
									"ResDataModelCollection_3", "mmc-mps-mservice", new Object[0]), supplymentModel.get("number"),
									getRequire().getModel().get("number"))),
					String.format(ResManager.loadKDString("编码为“%1$s”的资源模型（供应）对应的输出转供应映射的源实体与编码为“%2$s”的资源模型（需求）的输出结果类型不一致。",
							"ResDataModelCollection_3", "mmc-mps-mservice", new Object[0]), supplymentModel.get("number"),
							getRequire().getModel().get("number")));
		}
	}

	private String getSupplySrcBill(DynamicObject supplymentModel) {
		String supplySrcBill = "";
		DynamicObject outToSupply = (DynamicObject) supplymentModel.get("outtosupply");
		if (!(outToSupply == null || outToSupply.get("srcbill.id") == null)) {
			supplySrcBill = outToSupply.getString("srcbill.id");
		}
		return supplySrcBill;
	}

	private String getOutputType() {
		DynamicObject requirementModel = getRequire().getModel();
		if (requirementModel == null) {
			throw new MPSBizException(Errors.getNoRequireModel(), Tips.getNorequiremodel());
		}
		String outPutType = "";
		if (requirementModel.get("outputtype.id") != null) {
			outPutType = requirementModel.getString("outputtype.id");
		}
		return outPutType;
	}

	private void validateRequireModel() {
		DynamicObject requirementModel = getRequire().getModel();
		if (requirementModel == null) {
			throw new MPSBizException(Errors.getNoRequireModel(), Tips.getNorequiremodel());
		}

		if (!MPSPlanModelStatus.APPROVED.getValue().equals(requirementModel.getString("status"))) {
			throw new MPSBizException(new ErrorCode("UNAPPROVED_REQUIRE_MODEL",
					String.format(ResManager.loadKDString("编码“%s”资源模型（需求）未审核。", "ResDataModelCollection_2", "mmc-mps-mservice", new Object[0]), requirementModel.get("number"))),
					'【' + requirementModel.getString("number") + '】' + Tips.getModelDisabled());
		}
	}

	private void validateBomModel() {

		if (getBom().isFake())
			return;

		DynamicObject bomModel = getBom().getModel();

		if (bomModel == null) {
			throw new MPSBizException(Errors.getNoBomModel(), Tips.getNobommodel());
		}

		if (!MPSPlanModelStatus.APPROVED.getValue().equals(bomModel.getString("status"))) {
			throw new MPSBizException(new ErrorCode("UNAPPROVED_BOM_MODEL",
					String.format(ResManager.loadKDString("编码%s资源模型(BOM)未审核", "ResDataModelCollection_4", "mmc-mps-mservice", new Object[0]), bomModel.get("number"))),
					'【' + bomModel.getString("number") + '】' + Tips.getModelDisabled());
		}
		List<FieldMapping> b2r = getRequire().getR2b();
		if (MPSUtil.isEmpty(b2r)) {
			throw new MPSBizException(Errors.getEmptyB2rRelation());
		}
	}

	private void validateR2sRelation() {

		List<FieldMapping> r2s = getRequire().getR2s();
		if (r2s != null && !MPSUtil.isEmpty(r2s))
			return;
		throw new MPSBizException(Errors.getEmptyR2sRelation());
	}

	public BomDataModel getBom() {
		return this.bom;
	}

	public RequireDataModel getRequire() {
		return this.require;
	}

	public SupplyDataModel getSupply() {
		return this.supply;
	}

	public Map<String, DynamicObject[]> getDataQueryCache() {
		return this.dataQueryCache;
	}

    public void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas,
        boolean isRequire) {
        if ("null".equals(id)) {
            AbstractResModelDataTable table = isRequire ? this.getRequire().getTable() : this.getSupply().getTable();
            String modelNumber = isRequire
                ? ResManager.loadKDString("相关需求", "ResDataModelCollection_5", "mmc-mps-mservice")
                : ResManager.loadKDString("新建计划订单（联副产品）", "ResDataModelCollection_6", "mmc-mps-mservice");
            table.getFieldsMap().clear();
            ArrayList<String> metas = new ArrayList<>(table.getColIdx().keySet());
            for (String key : table.getColIdx().keySet()) {
                ArrayList<String> labels = new ArrayList<>();
                labels.add(key);
                table.getFieldsMap().put(key, labels);
                metas.set(table.getColIdx().get(key), key);
            }

            StringBuilder message = new StringBuilder();
            StringBuilder fill = table.fill(metas, datas, null, null,
                modelNumber, modelNumber);
            message.append(fill);
            if (message.length() > 0) {
                String MSG_EMPTY = ResManager.loadKDString("值为空。", "ResDataModelCollection_7", "mmc-mps-mservice");
                message = new StringBuilder(modelNumber).append(":\r\n").append(message).append(MSG_EMPTY);
                logger.warn(String.format("ctxid: %s, mpsrunner-restoreTableDatas-error,message:%s",
                    env.getMPSContextId(), message.toString()));
                if (isRequire) {
                    this.getRequire().writeMRPExceptionInfo(message.toString());
                } else {
                    this.getSupply().writeMRPExceptionInfo(message.toString());
                }
            }
        } else {
            if (isRequire) {
                this.getRequire().restoreTableDatas(evtId, id, groupKey, datas);
            } else {
                this.getSupply().restoreTableDatas(evtId, id, groupKey, datas);
            }
        }
    }


	/**
	 * 供应按优先级排序
	 */
	public List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows, String strategyId) {
		return sortByPriority(table, orgId, rows, strategyId, false);
	}

	public List<Integer> sortByPriority(SupplymentDataTable supplyTbl, String orgId, List<Integer> rows, String strategyId, boolean checkCenterWarehouse) {
		return sortByPriority(this.env, supplyTbl, orgId, rows, strategyId, checkCenterWarehouse, this.materialWasteRatios);
	}

	public static List<Integer> sortByPriority(IMPSEnvProvider env, SupplymentDataTable supplyTbl, String orgId, List<Integer> rows, String strategyId, boolean checkCenterWarehouse,
			HashMap<String, InvTransRatio> materialWasteRatios) {

		PlanModel planModel = env.getService(PlanModel.class);
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		SupplyStruct struct = planModel.getPriorityRelations().get(orgId);
		if (struct == null) {
			return new ArrayList<>();
		}

		final boolean[] stockConfig = loadRequireTypeConfig(cacheDatas, strategyId);
		final boolean isCurrentStock = stockConfig[0];
		final boolean inway = stockConfig[1];

		Map<String, List<PriorityStruct>> priorityMap = buildPriorityMap(env, supplyTbl, rows, struct, isCurrentStock, inway, checkCenterWarehouse, planModel, materialWasteRatios);

		return sortAndCollectResults(supplyTbl, planModel, priorityMap);
	}

	private static boolean[] loadRequireTypeConfig(CacheDatas cacheDatas, String strategyId) {
		boolean isCurrentStock = true;
		boolean inway = true;

		try (TraceSpan ts = Tracer.create("ResDataModelCollection.sortByPriority-loadManuStrategy", "sortByPriority-tmp_safe_inv")) {
			if (!DynamicObjDataUtil.isNullStringOr0Long(strategyId)) {
				// 查询生产策略
				final DynamicObject requiretype = cacheDatas.reloadDataById("bd_requiretype", strategyId, "id,currentstock,inway");
				isCurrentStock = (requiretype == null || requiretype.getBoolean("currentstock"));
				inway = (requiretype == null || requiretype.getBoolean("inway"));
			}
		}

		return new boolean[] {isCurrentStock, inway};
	}

	private static Map<String, List<PriorityStruct>> buildPriorityMap(IMPSEnvProvider env, SupplymentDataTable supplyTbl, List<Integer> rows, SupplyStruct struct, boolean isCurrentStock, boolean inway,
			boolean checkCenterWarehouse, PlanModel planModel, HashMap<String, InvTransRatio> materialWasteRatios) {

		Map<String, List<PriorityStruct>> priorityMap = new HashMap<>(rows.size());

		try (TraceSpan ts = Tracer.create("ResDataModelCollection.sortByPriority-group", "sortByPriority-group")) {
			for (final Integer next : rows) {
				final RowData rowData = supplyTbl.fetchRow(next);
				processSupplyRow(env, supplyTbl, struct, rowData, next, priorityMap, isCurrentStock, inway, checkCenterWarehouse, planModel, materialWasteRatios);
			}
		}

		return priorityMap;
	}

	private static void processSupplyRow(IMPSEnvProvider env, SupplymentDataTable supplyTbl, SupplyStruct struct, RowData rowData, int next, Map<String, List<PriorityStruct>> priorityMap,
			boolean isCurrentStock, boolean inway, boolean checkCenterWarehouse, PlanModel planModel, HashMap<String, InvTransRatio> materialWasteRatios) {
		Object moduleId = rowData.getValue(DefaultField.CommonField.__MODEL_ID__.name());
		if (moduleId == null) {
			moduleId = 0L;
		}

		final List<PriorityStruct> prioritys = priorityMap.computeIfAbsent(String.valueOf(moduleId), k -> new ArrayList<>());

		if (isReserveSupply(rowData, prioritys, next)) {
			return;
		}

		final Object isInv = rowData.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName());

		if (MPSUtil.convert(isInv, false)) {
			processInventorySupply(env, supplyTbl, struct, rowData, next, prioritys, isCurrentStock, checkCenterWarehouse, planModel, materialWasteRatios);
		} else {
			processNonInventorySupply(inway, prioritys, next);
		}
	}

	private static boolean isReserveSupply(RowData rowData, List<PriorityStruct> prioritys, int next) {
		Object requireKey = rowData.getValue(DefaultField.SupplyField.__RESERVE_REQUIRE_KEY_.getName());
		Object isReserveSupply = rowData.getValue(DefaultField.SupplyField._IS_RESERVE_SUPPLY_.getName());

		if (MPSUtil.convert(isReserveSupply, false) && StringUtils.isNotBlank(requireKey)) {
			prioritys.add(new PriorityStruct(false, next, BigDecimal.ZERO));
			return true;
		}
		return false;
	}

	private static void processInventorySupply(IMPSEnvProvider env, SupplymentDataTable supplyTbl, SupplyStruct struct, RowData rowData, int next, List<PriorityStruct> prioritys, boolean isCurrentStock,
			boolean checkCenterWarehouse, PlanModel planModel, HashMap<String, InvTransRatio> materialWasteRatios) {
		if (!isCurrentStock) {
			return;
		}

		final InvRealBalanceStruct invacc = new InvRealBalanceStruct(env, rowData);
		if (!invacc.isInvalidInv()) {
			prioritys.add(new PriorityStruct(false, next, BigDecimal.ZERO));
			return;
		}

		final RowData supply = supplyTbl.fetchRow(next);
		isStorageSupplyMatch(supplyTbl, struct, invacc, supply, checkCenterWarehouse, planModel, next, prioritys, materialWasteRatios);
	}

	private static void processNonInventorySupply(boolean inway, List<PriorityStruct> prioritys, int next) {
		if (!inway) {
			return;
		}
		prioritys.add(new PriorityStruct(false, next, BigDecimal.ZERO));
	}

	private static List<Integer> sortAndCollectResults(SupplymentDataTable supplyTbl, PlanModel planModel, Map<String, List<PriorityStruct>> priorityMap) {
		List<Integer> newRows = new ArrayList<>();

		try (TraceSpan ts = Tracer.create("ResDataModelCollection.sortByPriority-tmp_safe_inv", "sortByPriority-tmp_safe_inv")) {
			if (priorityMap.containsKey("tmp_safe_inv")) {
				newRows.addAll(getSortList(supplyTbl, priorityMap.remove("tmp_safe_inv"), null, false));
			}
		}

		try (TraceSpan ts = Tracer.create("ResDataModelCollection.sortByPriority-byDataSource", "sortByPriority-byDataSource")) {
			final DynamicObjectCollection resPrioritys = planModel.getResPrioritys();
			if (!resPrioritys.isEmpty()) {
				for (int i = 0; i < resPrioritys.size(); i++) {
					final DynamicObject res = resPrioritys.get(i);
					final String resDataId = res.getDynamicObject("resourceregisters").getString("id");
					final int priority = res.getInt("supplypriority");
					final List<PriorityStruct> prioritys = priorityMap.get(resDataId);
					if (prioritys != null) {
						newRows.addAll(getSortList(supplyTbl, prioritys, priority, true));
					}
				}
			}
		}

		try (TraceSpan ts = Tracer.create("ResDataModelCollection.sortByPriority-default", "sortByPriority-default")) {
			final List<PriorityStruct> prioritys = priorityMap.get("0");
			if (prioritys != null) {
				newRows.addAll(getSortList(supplyTbl, prioritys, 0, true));
			}
		}

		return newRows;
	}

	public boolean isStorageSupplyMatch(SupplymentDataTable supplyTbl, SupplyStruct struct, InvRealBalanceStruct invacc, RowData supply,
			boolean checkCenterWarehouse, PlanModel planModel, int supplyRowIdx, List<PriorityStruct> prioritys) {

		return isStorageSupplyMatch(supplyTbl, struct, invacc, supply, checkCenterWarehouse, planModel, supplyRowIdx, prioritys, this.materialWasteRatios);
	}

	public static boolean isStorageSupplyMatch(SupplymentDataTable supplyTbl, SupplyStruct struct, InvRealBalanceStruct invacc, RowData supply,
			boolean checkCenterWarehouse, PlanModel planModel, int supplyRowIdx, List<PriorityStruct> prioritys, HashMap<String, InvTransRatio> materialWasteRatios) {

		if (struct == null)
			return false;

		final Object[] values = supply.getValues();

		checkCenterWarehouse = checkCenterWarehouse && planModel.isCenterWarehouse();

		// 校验库存类型和质量状态
		if (!checkStockTypeAndStatus(supplyTbl, struct, invacc, values)) {
			return false;
		}
		// 设置库存信息
		final Object supplyId = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName())];
		final String wareHouseId = invacc.getWareHouseId();
		final String locationId = invacc.getLocationId();
		fillWarehouseInfo(values, supplyTbl, invacc, wareHouseId, locationId);

		BigDecimal reserveQty = BigDecimal.ZERO;
		final InvSupplyStruct inv = struct.getInvSupplys().get(String.valueOf(supplyId));
		if (inv == null)
			return false;
		final Object materialId = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())];
		final MaterialStruct materialStruct = inv.getMaterials().get(String.valueOf(materialId));

		final int sizeBefore = prioritys.size();
		boolean flag = isMaterialSetInv(supplyTbl, supply, reserveQty, materialStruct, wareHouseId, locationId, supplyRowIdx, prioritys);
		if (!flag) {
			matchByStockSetUp(supplyTbl, supply, struct, inv, materialId, wareHouseId, locationId, supplyRowIdx, prioritys, checkCenterWarehouse, planModel, materialWasteRatios);
		}
		return prioritys.size() > sizeBefore;
	}

	private static void fillWarehouseInfo(Object[] values, SupplymentDataTable supplyTbl, InvRealBalanceStruct invacc, String wareHouseId, String locationId) {
		if ((values[supplyTbl.getColIdx().get(DefaultField.SupplyField.WAREHOUSE.getName())] == null) && StringUtils.isNotBlank(wareHouseId)) {
			values[supplyTbl.getColIdx().get(DefaultField.SupplyField.WAREHOUSE.getName())] = MPSUtil.convert(wareHouseId, 0L);
		}
		if ((values[supplyTbl.getColIdx().get(DefaultField.SupplyField.WAREHOUSENAME.getName())] == null) && StringUtils.isNotBlank(invacc.getWareHouseName())) {
			values[supplyTbl.getColIdx().get(DefaultField.SupplyField.WAREHOUSENAME.getName())] = invacc.getWareHouseName();
		}
		if ((values[supplyTbl.getColIdx().get(DefaultField.SupplyField.STOCKLOT.getName())] == null) && StringUtils.isNotBlank(locationId)) {
			values[supplyTbl.getColIdx().get(DefaultField.SupplyField.STOCKLOT.getName())] = MPSUtil.convert(locationId, 0L);
		}
		if ((values[supplyTbl.getColIdx().get(DefaultField.SupplyField.LOCATIONNAME.getName())] == null) && StringUtils.isNotBlank(invacc.getLocationName())) {
			values[supplyTbl.getColIdx().get(DefaultField.SupplyField.LOCATIONNAME.getName())] = invacc.getLocationName();
		}
	}

	private static void matchByStockSetUp(SupplymentDataTable supplyTbl, RowData supply, SupplyStruct struct, InvSupplyStruct inv, Object materialId, String wareHouseId, String locationId,
			int next, List<PriorityStruct> prioritys, boolean checkCenterWarehouse, PlanModel planModel, HashMap<String, InvTransRatio> materialWasteRatios) {
		BigDecimal reserveQty = BigDecimal.ZERO;
		// 所有仓库都适用
		if (StockSetUpEnum.ALL_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
			setSupplyQty(supplyTbl, supply, reserveQty, inv.getRatio(), next, inv.getPriority(), prioritys);
		} else if (StockSetUpEnum.IS_MRP_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
			matchMrpWarehouse(supplyTbl, supply, inv, materialId, wareHouseId, locationId, next, prioritys, checkCenterWarehouse, planModel, materialWasteRatios);
		} else if (StockSetUpEnum.IS_NOT_MRP_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
			isNotMrpSetInv(supplyTbl, supply, reserveQty, inv, wareHouseId, locationId, next, prioritys);
		}
	}

	private static void matchMrpWarehouse(SupplymentDataTable supplyTbl, RowData supply, InvSupplyStruct inv, Object materialId, String wareHouseId, String locationId, int next,
			List<PriorityStruct> prioritys, boolean checkCenterWarehouse, PlanModel planModel, HashMap<String, InvTransRatio> materialWasteRatios) {
		final List<InvWareHouseStruct> invWareHouses = new ArrayList<>(inv.getInvWareHouses());
		if (checkCenterWarehouse) {
			String key = String.format("%s\u0001%s", inv.getCenterWarehouseId(), inv.getCenterLocationId() == null ? "" : inv.getCenterLocationId());
			final List<InvWareHouseStruct> centerWhs = planModel.getCenterWarehouse().getOrDefault(key, Collections.emptyList());
			invWareHouses.addAll(centerWhs);
		}

		final HashSet<String> checked = new HashSet<>();
		// 领料仓库完全满足,以此调整优先级
		for (final InvWareHouseStruct wareHouseStruct : invWareHouses) {
			final String mWareHouseId = wareHouseStruct.getWarehouseId() == null ? "" : wareHouseStruct.getWarehouseId();
			final String mLocationId = wareHouseStruct.getLocationId() == null ? "" : wareHouseStruct.getLocationId();
			String key = mWareHouseId + mLocationId;
			if (checked.contains(key)) {
				continue;
			}
			checked.add(key);
			if (wareHouseId.equalsIgnoreCase(mWareHouseId) && ("".equals(mLocationId) || locationId.equalsIgnoreCase(mLocationId))) {
				processWarehouseMatch(supplyTbl, supply, inv, materialId, wareHouseStruct, next, prioritys, materialWasteRatios);
				break;
			}
		}
	}

	private static void processWarehouseMatch(SupplymentDataTable supplyTbl, RowData supply, InvSupplyStruct inv, Object materialId, InvWareHouseStruct wareHouseStruct, int next,
			List<PriorityStruct> prioritys, HashMap<String, InvTransRatio> materialWasteRatios) {
		final Object[] values = supply.getValues();
		BigDecimal reserveQty = BigDecimal.ZERO;
		// 可用库存
		final BigDecimal useQty = MPSUtil.convert(values[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())], BigDecimal.ZERO).subtract(reserveQty);
		BigDecimal qty = calcSupplyRatio(useQty, inv.getRatio(), supply, supplyTbl);

		Object changed = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__WASTE_CHANGED__.getName())];
		if (wareHouseStruct.isWasteWH() && changed == null) { // 废料
			qty = applyWasteRatio(supply, materialId, qty, wareHouseStruct, materialWasteRatios);
		}

		supply.update(DefaultField.SupplyField.QTY.getName(), qty);
		supply.update(DefaultField.SupplyField.USABLESTOQTY.getName(), useQty);
		supply.update(DefaultField.SupplyField.__SUPPLY_PRIORITY__.getName(), Integer.valueOf(wareHouseStruct.getPriority().intValue()));

		prioritys.add(new PriorityStruct(true, next, wareHouseStruct.getPriority()));
	}

	private static BigDecimal applyWasteRatio(RowData supply, Object materialId, BigDecimal qty, InvWareHouseStruct wareHouseStruct, HashMap<String, InvTransRatio> materialWasteRatios) {
		if (materialWasteRatios.containsKey(String.valueOf(materialId))) {
			final InvTransRatio itr = materialWasteRatios.get(String.valueOf(materialId));
			qty = MPSUtil.multiply(itr.getRatio(), qty);
			supply.update(DefaultField.SupplyField.__WASTE_STORAGE_RATIO__.getName(), itr.getRatio());
			supply.update(DefaultField.SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName(), itr.getDealTime());
			logger.warn(String.format("mpsrunner-have-materialWasteRatios mid: %s, wareHouseid: %s, locationid: %s, iswaste: %s", materialId, wareHouseStruct.getWarehouseId(),
					wareHouseStruct.getLocationId(), wareHouseStruct.isWasteWH()));
		} else {
			supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), ExceptionInfo.CODE_93.getCode());
			supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), ExceptionInfo.CODE_93.getName());
		}
		supply.update(DefaultField.SupplyField.__WASTE_CHANGED__.getName(), 1);
		return qty;
	}

	public static boolean checkStockTypeAndStatus(SupplymentDataTable supplyTbl, SupplyStruct struct, InvRealBalanceStruct invacc, Object[] values) {
		// 库存类型
		final Set<String> stockType = struct.getStockTypes();
		// 质量状态
		final Set<String> stockStatus = struct.getStockStatus();
		final String typeId = invacc.getTypeId();
		final String statusId = invacc.getStatusId();
		final boolean isTypeEnabled = stockType.contains(typeId);
		final boolean isStatusEnabled = stockStatus.contains(statusId);

		if (isTypeEnabled && isStatusEnabled) {
			return true;
		}
		return false;
	}

	private static void isNotMrpSetInv(SupplymentDataTable supplyTbl, RowData supply, BigDecimal reserveQty, InvSupplyStruct inv, String wareHouseId, String locationId, Integer next,
			List<PriorityStruct> prioritys) {
		boolean isMrp = true;
		final List<InvWareHouseStruct> invWareHouses = inv.getInvWareHouses();
		for (final InvWareHouseStruct wareHouseStruct : invWareHouses) {
			final String mWareHouseId = wareHouseStruct.getWarehouseId() == null ? "" : wareHouseStruct.getWarehouseId();
			final String mLocationId = wareHouseStruct.getLocationId() == null ? "" : wareHouseStruct.getLocationId();
			if (wareHouseId.equalsIgnoreCase(mWareHouseId) && ("".equals(mLocationId) || locationId.equalsIgnoreCase(mLocationId))) {
				isMrp = false;
				break;
			}
		}
		if (isMrp) {
			setSupplyQty(supplyTbl, supply, reserveQty, inv.getRatio(), next, inv.getPriority(), prioritys);
		}
	}

	private static boolean isMaterialSetInv(SupplymentDataTable supplyTbl, RowData supply, BigDecimal reserveQty, MaterialStruct materialStruct, String wareHouseId, String locationId, Integer next,
			List<PriorityStruct> prioritys) {
		boolean flag = false;
		// 物料库存设置
		if (materialStruct != null) {
			final String mWareHouseId = materialStruct.getWarehouseId();
			final String mLocationId = (materialStruct.getLocationId() == null ? "" : materialStruct.getLocationId());
			if ((mWareHouseId != null) && mWareHouseId.equalsIgnoreCase(wareHouseId) && mLocationId.equalsIgnoreCase(locationId)) {
				setSupplyQty(supplyTbl, supply, reserveQty, materialStruct.getRatio(), next, materialStruct.getPriority(), prioritys);
				flag = true;
			}
		}
		return flag;
	}

	private static void setSupplyQty(SupplymentDataTable supplyTbl, RowData supply, BigDecimal reserveQty, BigDecimal ratio, Integer next, BigDecimal priority,
			List<PriorityStruct> prioritys) {
		final BigDecimal useQty = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO).subtract(reserveQty);
		final BigDecimal qty = calcSupplyRatio(useQty, ratio, supply, supplyTbl);
		// 库存系数处理
		supply.update(DefaultField.SupplyField.QTY.getName(), qty);
		// 可用库存
		supply.update(DefaultField.SupplyField.USABLESTOQTY.getName(), useQty);
		final PriorityStruct invAccStruct = new PriorityStruct(true, next, priority);
		prioritys.add(invAccStruct);
	}

	private static BigDecimal calcSupplyRatio(BigDecimal useQty, BigDecimal ratio, RowData supply, SupplymentDataTable supplyTbl) {
		// 判断是否已计算库存系数
		Object changed = supply.getValue(DefaultField.SupplyField.__INV_CHANGED__.getName());
		BigDecimal qty = useQty;
		if (changed == null) {
			qty = MPSUtil.multiply(ratio, useQty);
			supply.update(DefaultField.SupplyField.__INV_CHANGED__.getName(), 1);
		}
		return qty;
	}

	private static List<Integer> getSortList(SupplymentDataTable table, List<PriorityStruct> prioritys, Integer supplypriority, boolean isUsePriority) {
		if (prioritys == null || prioritys.isEmpty()) {
			return new ArrayList<>();
		}
		List<Integer> newRows = new ArrayList<>(prioritys.size());
		final boolean isInvData = prioritys.get(0).getInvData();
		if (isInvData) {
			// 当前仓库按照仓库优先级排序
			prioritys.sort((o1, o2) -> (o2.getPriority().intValue() - o1.getPriority().intValue()));
		}
		for (PriorityStruct struct : prioritys) {
			newRows.add(struct.getRow());
			if (isUsePriority) {
				table.updateValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName(), struct.getRow(), supplypriority);
			} else {
				table.updateValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName(), struct.getRow(), struct.getPriority() == null ? -1 : struct.getPriority().intValue());
			}
		}
		return newRows;
	}

	private void initMaterialWaster() {
		PlanModel planModel = env.getService(PlanModel.class);
		QFilter[] wasteRatioFilters = {new QFilter("org", "=", Long.valueOf(planModel.getPlanOrgId()))};

		final HashMap<String, InvTransRatio> groupWasteRatios = loadWasteRatios(wasteRatioFilters);
		loadMaterialGroupDetails(groupWasteRatios);
	}

	private HashMap<String, InvTransRatio> loadWasteRatios(QFilter[] wasteRatioFilters) {
		final HashMap<String, InvTransRatio> groupWasteRatios = new HashMap<>();
		String etStr = "mrp_wasteratio";
		String selectFields = "id, materialstandard, materialtype, wastertime, ratio";
		final DataSet cds = orm.queryDataSet(getClass().getName(), etStr, selectFields, wasteRatioFilters, null);

		try {
			for (Row ratio : cds) {
				Long ms = ratio.getLong("materialstandard"); // 物料标准号
				Long mt = ratio.getLong("materialtype"); // 废料物料组
				if ((mt != null) && (mt > 0L)) {
					final BigDecimal t = ratio.getBigDecimal("wastertime"); // 废料处理周期
					final BigDecimal r = ratio.getBigDecimal("ratio"); // 废料转换率
					final InvTransRatio itr = new InvTransRatio();
					itr.setDealTime(t);
					itr.setRatio(r);
					String key = String.format("%s\u0001%s", ms, mt);
					groupWasteRatios.put(key, itr);
					logger.warn(String.format("mpsrunner-query-materialWasteRatios key: %s", key));
				}
			}
		} finally {
			if (cds != null)
				cds.close();
		}
		return groupWasteRatios;
	}

	private void loadMaterialGroupDetails(HashMap<String, InvTransRatio> groupWasteRatios) {
		if (groupWasteRatios.isEmpty())
			return;

		QFilter filter = buildMaterialGroupFilter(groupWasteRatios);
		if (filter == null)
			return;

		String etStr = "bd_materialgroupdetail";
		String selectFields = "id,standard,group,material";
		QFilter[] filters = {filter};

		final DataSet cds = ORM.create().queryDataSet(getClass().getName(), etStr, selectFields, filters);

		try {
			while (cds.hasNext()) {
				Row row = cds.next();

				final String key = row.getString("standard") + "\u0001" + row.getString("group");

				materialWasteRatios.put(row.getString("material"), groupWasteRatios.get(key));
			}
		} finally {
			if (cds != null)
				cds.close();
		}
	}

	private QFilter buildMaterialGroupFilter(HashMap<String, InvTransRatio> groupWasteRatios) {
		QFilter filter = null;

		for (String str : groupWasteRatios.keySet()) {
			final String[] keys = str.split("\u0001");
			if (keys.length != 2)
				continue;

			Long ms = Long.valueOf(keys[0]);
			Long mt = Long.valueOf(keys[1]);

			if (filter == null) {
				filter = new QFilter("standard", "=", ms);
				filter.and(new QFilter("group", "=", mt));
			} else {
				QFilter sub = new QFilter("standard", "=", ms);
				sub.and(new QFilter("group", "=", mt));
				filter.or(sub);
			}
		}

		return filter;
	}

	public String getMaterialPlanKeys(String material, String org) {
		return material + '\u0001' + org;
	}
}
