/*
 * Expands requirement-to-supply mappings into dependent child requirements, one per entry of the
 * parent's BOM, giving each child its quantity, date, supply organisation, exception codes and
 * replacement data. executeImpl visits the unvisited mappings in this thread's index range and
 * calls processMapping for each. For a LESS match with positive quantity, findBOM locates the
 * parent BOM and createDependentRequireByBomChildren calls createDependentRequire for every child
 * index. Phantom or jump children are expanded in place by inserting their own BOM children into
 * the shared list held by a DependentRequireContext, which also carries per-index quantity and
 * lead-time overrides and cloned replacement structures. serializableReplacestruct then attaches
 * those structures to the finished child rows. Instance fields keep BOM lookups, generated BOM ids
 * and a timing scratch value across all mappings this instance handles.
 */
package kd.mmc.mps.mservice.planengine.step.sub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mps.common.enums.CopTypeEnum;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.common.enums.ExceptionInfo;
import kd.mmc.mps.common.util.SerializableUtils;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.consts.Tips;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.BOMField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.enums.LocalParamField;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSupplyStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialAttribute;
import kd.mmc.mps.mservice.planengine.integrate.entity.CacheDatas;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.manager.MultiThreadCacheManager;
import kd.mmc.mps.mservice.planengine.model.MetaConsts;
import kd.mmc.mps.mservice.planengine.model.date.OrgBasedCalendarModel;
import kd.mmc.mps.mservice.planengine.model.struct.OrgSupplyStruct;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceMaterialStruct;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceStruct;
import kd.mmc.mps.mservice.planengine.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mps.mservice.planengine.model.struct.SupplyStruct;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable.MatchType;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mps.mservice.planengine.model.table.MemoryGrid;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.step.algo.GenOrderBomService;
import kd.mmc.mps.mservice.planengine.step.result.MPSDependentReqResult;
import kd.mmc.mps.mservice.planengine.utils.DataBalanceUtil;
import kd.mmc.mps.mservice.planengine.utils.DataMatchUtils;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mmc.mps.mservice.planengine.utils.ReplaceUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * Sub-step of the plan engine that builds dependent requirements. It relies on ctx for the BOM
 * table (bomDatas), the requirement table (requireDatas), configuration values and services, and
 * it records exceptions on requirement rows instead of throwing.
 */
public class MPSDependentReqSubStep
        extends AbstractMPSSubStep {

	protected static final Log logger = LogFactory.getLog(MPSDependentReqSubStep.class);

	/**
	 * Passed with keyBuffer to DataMatchUtils.findBOM as its lookup cache. It lives as long as
	 * this instance, so matches found for one mapping are reused by every later mapping and by
	 * virtual-part lookups.
	 */
	private Map<String, Integer> bomCache = new HashMap<>(16);
	/**
	 * Passed to DataMatchUtils.findBOMChildren, which receives the BOM id as a string. Kept for
	 * the life of the instance, like bomCache.
	 */
	private Map<String, List<Integer>> bomChildrenCache = new HashMap<>(16);
	/**
	 * Scratch buffer reused by DataMatchUtils.findBOM to build keys, so the instance keeps no
	 * per-call key state of its own.
	 */
	private StringBuilder keyBuffer = new StringBuilder();
	/**
	 * Shared timing scratch overwritten by every timed block. Each block must read it back before
	 * calling anything that sets it again. The date routine uses a local variable of the same
	 * name, so that routine never touches this field.
	 */
	private long start;

	/**
	 * Total time spent in findBOMChildren across all mappings. It is written only to the detail
	 * log in executeImpl.
	 */
	private long findBomChildrenTime = 0L;
	// 动态的还原bom机制
	private final boolean isDynamicBOM;
	// 方案内部匹配的配置代码BOM进行缓存避免重复查询
	private Set<Integer> configBomCache = new HashSet<>(16);

	// 配置代码对应新生成的BOM ID缓存
	private Map<Integer, Long> configToNewBomId = new HashMap<>(16);

	public MPSDependentReqSubStep(IMPSEnvProvider ctx) {
		super(ctx);
		// The config value is unboxed into a primitive boolean, so DYNAMIC_BOM_RESTORE must be
		// set; a null value throws NullPointerException here.
		isDynamicBOM = (Boolean) ctx.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE);
	}

	@Override
	protected MPSDependentReqResult executeImpl() {
		// The result object carries no data; the real output is the children, cops and exception
		// rows written onto each RSMapping.
		MPSDependentReqResult ret = new MPSDependentReqResult();
		// The start and end indices come from the multi-thread cache, so each worker handles only
		// its own slice of the balance mappings.
		int startIdx = (Integer) MultiThreadCacheManager.getCacheData(MultiThreadCacheKey.KEY_MAPPING_START_IDX);
		int endIdx = (Integer) MultiThreadCacheManager.getCacheData(MultiThreadCacheKey.KEY_MAPPING_END_IDX);
		Iterator<RSMapping> iter = ctx.calcBalanceDetails().getUnVisitedMappings(startIdx, endIdx);
		// Slot 0 accumulates environment-check and cache-access time, slot 1 findBOM time, and
		// slot 2 calcDate time for LESS matches.
		long[] timeStats = new long[3];
		while (iter.hasNext()) {
			processMapping(iter.next(), timeStats);
		}
		// The four timings are logged only when RECORD_DETAIL_LOG equals the string "1".
		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("ctxid: %s, mpsrunner-mpsdependentreq-cacheacctime timecost: %s(ms)",
					ctx.getMPSContextId(), timeStats[0]));
			logger.warn(String.format("ctxid: %s, mpsrunner-mpsdependentreq-findBomTime timecost: %s(ms)",
					ctx.getMPSContextId(), timeStats[1]));
			logger.warn(String.format("ctxid: %s, mpsrunner-mpsdependentreq-findBomChildrenTime timecost: %s(ms)",
					ctx.getMPSContextId(), findBomChildrenTime));
			logger.warn(String.format("ctxid: %s, mpsrunner-mpsdependentreq-calcDateTime timecost: %s(ms)",
					ctx.getMPSContextId(), timeStats[2]));
		}
		return ret;
	}

	private void processMapping(RSMapping mapping, long[] timeStats) {
		// 测试中断状态
		start = System.currentTimeMillis();
		// Checks whether the run has been interrupted before any data of this mapping is changed.
		// The time spent is counted in slot 0.
		ctx.testEnvStatus();
		timeStats[0] += System.currentTimeMillis() - start;
		RequireRowData rData = mapping.getRequire();
		// Mappings that do not create dependent requirements still get their dates recalculated
		// from the mapped quantity. A LESS mapping may run calcDate again in handleLessMatchType.
		if (!mapping.isCreateDepentRequire()) {
			BigDecimal rQty = mapping.getrQty();
			calcDate(rData, rQty);
		}
		// Mappings that do not need a planned order stop here, so only they get the date
		// recalculation above.
		if (!mapping.isGenPlanOrder()) {
			return;
		}
		// Only a LESS match expands the BOM. Every other match type just has its remaining
		// quantity cleared.
		if (mapping.getMt() == MatchType.LESS) {
			handleLessMatchType(mapping, rData, timeStats);
		} else {
			handleOtherMatchType(mapping);
		}
	}

	/**
	 * For a LESS match this recalculates the parent date, then looks up a BOM unless the parent is
	 * a purchased part. It either expands that BOM or records exception CODE_30 on the parent.
	 */
	private void handleLessMatchType(RSMapping mapping, RequireRowData rData, long[] timeStats) {
		start = System.currentTimeMillis();
		BigDecimal rQty = mapping.getrQty();
		calcDate(rData, rQty);
		timeStats[2] += (System.currentTimeMillis() - start);
		// A zero or negative remaining quantity produces no child demand. For example, an rQty of
		// 0 returns right after the date calculation.
		if (BigDecimal.ZERO.compareTo(rQty) >= 0) {
			return;
		}
		// A missing material attribute is treated as a purchased part, so such rows skip the BOM
		// search and get no exception.
		Integer mAttr = MPSUtil.convert(rData.getValue(RequireField.MATERIALATTR.getName()),
				MaterialAttribute.PURCHASEDPART.getValue());
		int bomRowIdx = -1;
		if (MaterialAttribute.PURCHASEDPART.getValue() != mAttr) {
			start = System.currentTimeMillis();
			bomRowIdx = findBOM(rData, rQty);
			timeStats[1] += (System.currentTimeMillis() - start);
		}
		// A BOM that is not found counts as an error only for non-purchased parts. Purchased parts
		// finish silently with no children.
		if (bomRowIdx != -1) {
			processBOMFound(mapping, rData, rQty, bomRowIdx, timeStats);
		} else if (MaterialAttribute.PURCHASEDPART.getValue() != mAttr) {
			handleBOMNotFound(rData);
		}
	}

	/**
	 * Records the matched BOM header on the mapping, gathers its children (co- and by-products
	 * included) and generates the child rows. Environment-check time from that generation is added
	 * to slot 0.
	 */
	private void processBOMFound(RSMapping mapping, RequireRowData rData, BigDecimal rQty, int bomRowIdx,
			long[] timeStats) {
		// The BOM must be set on the mapping before the children are generated.
		// processVirtualBOMChildren reads its BOMID back to restore the context BOM id.
		mapping.setBom(ctx.bomDatas().fetchRow(bomRowIdx));
		String bomFID = String.valueOf(mapping.getBom().getValue(BOMField.BOMID.getName()));
		// The BOM table filter is cleared before the children search, as it is again before a
		// virtual part's BOM search.
		ctx.bomDatas().setFilter(null);
		start = System.currentTimeMillis();
		// Co- and by-product entries are kept here (true), so createDependentRequire can route
		// them to the mapping's cops list.
		List<Integer> children = findBOMChildren(bomFID, true);
		findBomChildrenTime += (System.currentTimeMillis() - start);
		// A BOM without children is detached from the mapping and the parent row's BOM fields are
		// left alone. Generation still runs and leaves the mapping with an empty children list.
		if (children.isEmpty()) {
			mapping.setBom(null);
		} else {
			updateRDataBomField(rData, mapping.getBom(), bomFID);
		}
		timeStats[0] += createDependentRequireByBomChildren(rData, mapping, children, rQty, bomFID);
	}

	/**
	 * Handles every non-LESS match. It logs an EQUAL match that has no supplies, with a stack
	 * trace for context, when detail logging is on.
	 */
	private void handleOtherMatchType(RSMapping mapping) {
		if ((mapping.getSupplys() == null || mapping.getSupplys().isEmpty())
				&& mapping.getMt() == DataBalanceTable.MatchType.EQUAL) {
			String materialId = String
					.valueOf(mapping.getRequire().getValue(DefaultField.RequireField.MATERIAL.getName()));
			if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				// The RuntimeException is created only to give the log entry a stack trace; it is
				// never thrown.
				logger.warn(String.format("mpsrunner-empty-mapping-datas, mid: %s", materialId),
						new RuntimeException());
			}
		}
		// 汇总量消耗完毕就可以停止处理
		mapping.setrQty(BigDecimal.ZERO);
	}

	private void handleBOMNotFound(RequireRowData rData) {
		// The exception text and number are appended to any values already on the parent row, so
		// earlier exceptions are kept.
		String msg = MPSUtil.appendExceptionMsg(rData.getValue(RequireField.EXCEPTIONMESSAGE.getName()),
				ExceptionInfo.CODE_30.getName());
		rData.update(RequireField.EXCEPTIONMESSAGE.getName(), msg);
		String num = MPSUtil.appendExceptionNumber(rData.getValue(RequireField.EXCEPTIONNUMBER.getName()),
				ExceptionInfo.CODE_30.getCode());
		rData.update(RequireField.EXCEPTIONNUMBER.getName(), num);
	}

	private Long createDependentRequireByBomChildren(RequireRowData rData, RSMapping mapping, List<Integer> children,
			BigDecimal rQty, String bomFID) {
		// Normal path: bench mode off, so rows dropped by exception checks are not added as
		// children.
		return createDependentRequireByBomChildren(rData, mapping, children, rQty, bomFID, false);
	}

	private Long createDependentRequireByBomChildren(RequireRowData rData, RSMapping mapping, List<Integer> children,
			BigDecimal rQty, String bomFID, boolean isBenchCreate) {
		// The local param switches updateException into bench mode, so even removable exception
		// rows become children. It is reset to "0" after the loop.
		if (isBenchCreate) {
			ctx.putLocalParam(LocalParamField.__BENCH_MARK_CREATE_DEPENDENTREQUIRE__.name(), "1");
		}
		long redisAccTime = 0L;
		// The context owns the children list, and handleVirtualRequire may insert into it while
		// the loop below is running.
		DependentRequireContext context = new DependentRequireContext(children, bomFID);
		// Any children from an earlier call on this mapping are replaced by a fresh empty list.
		mapping.setChildren(new ArrayList<>());
		// The loop uses an index and reads children.size() on every pass, because a virtual child
		// inserts its own BOM children right after position i and they must be processed next.
		for (int i = 0; i < children.size(); i++) {
			// 测试中断状态
			start = System.currentTimeMillis();
			ctx.testEnvStatus();
			redisAccTime += (System.currentTimeMillis() - start);
			int childIdx = children.get(i);
			// dataAmount is inherited and is incremented once per BOM entry handled, including
			// entries added by virtual expansion.
			dataAmount++;
			createDependentRequire(mapping, rData, rQty, context, childIdx, i);
		}
		// Runs once after all children exist, because it needs the complete child list to see
		// which replacement structures were referenced.
		serializableReplacestruct(mapping, isBenchCreate, context.getRepStructs());
		if (isBenchCreate) {
			ctx.putLocalParam(LocalParamField.__BENCH_MARK_CREATE_DEPENDENTREQUIRE__.name(), "0");
		}
		return redisAccTime;
	}

	/**
	 * Copies the chosen BOM's ECN, id, version, number and yield onto the parent requirement, and
	 * gives the parent a replacement key that its children inherit.
	 */
	protected void updateRDataBomField(RequireRowData rData, RowData bom, String bomFID) {
		rData.update(RequireField.ECN.getName(), bom.getValue(BOMField.ECN.getName()));
		String superBomId = String.valueOf(bom.getValue(BOMField.__SUPER_BOMID__.getName()));
		// A null-string or zero super BOM id falls back to the BOM's own id. This is the same rule
		// getReplaceKey uses, so parent and child replacement keys line up.
		if (DynamicObjDataUtil.isNullStringOr0Long(superBomId)) {
			superBomId = bomFID;
		}
		rData.update(RequireField.__BOMID__.getName(), superBomId);
		rData.update(RequireField.__BOM_VERSION__.getName(), bom.getValue(BOMField.BOMVERSION.getName()));
		rData.update(RequireField.BOMNUMBER.getName(), bom.getValue(BOMField.BOMNUMBER.getName()));
		// Yield is copied only when the BOM has one, so a yield already on the parent stays when
		// the BOM yield is null.
		if (bom.getValue(BOMField.YIELD.getName()) != null) {
			rData.update(RequireField.YIELD.getName(), bom.getValue(BOMField.YIELD.getName()));
		}
		// 生成父需求的替换结构唯一标识
		String uuid = (String) rData.getValue(RequireField.__PARENT_REPLACE_KEY__.getName());
		// The key is generated only once per parent row. A later expansion of the same row reuses
		// it, so all its children share one __REPLACE_KEY__.
		if (uuid == null) {
			// REPLACE_KEY_USE_UUID chooses between a random UUID and a platform-generated string
			// id. A missing setting means the platform id.
			boolean useUuid = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.REPLACE_KEY_USE_UUID), false);
			if (useUuid) {
				uuid = UUID.randomUUID().toString();
			} else {
				uuid = ID.genStringId();
			}
			rData.update(RequireField.__PARENT_REPLACE_KEY__.getName(), uuid);
		}
	}

	/**
	 * Builds one child requirement from BOM entry childIdx, where childrenListIdx is its position
	 * in the context list. The child becomes an exception row, a filtered zero-quantity row, a
	 * co-product, a virtual-part expansion, a replacement row or a plain child, and each case ends
	 * with an early return.
	 */
	protected void createDependentRequire(RSMapping mapping, RequireRowData rData, BigDecimal rQty,
			DependentRequireContext context, int childIdx, int childrenListIdx) {
		RowData bomEntryRow = ctx.bomDatas().fetchRow(childIdx);
		// The child starts as a copy of the parent, so every field not overwritten or cleared
		// below is inherited.
		RequireRowData dependent = rData.clone();
		dependent.update(RequireField.__ISDEPENDENT__.getName(), 1);
		String copType = String.valueOf(bomEntryRow.getValue(BOMField.COPTYPE.getName()));
		// An entry is a co- or by-product whenever its COPTYPE string maps to a CopTypeEnum. A
		// null COPTYPE becomes the string "null".
		boolean isCop = CopTypeEnum.fromValue(copType) != null;
		// qty is the standard quantity before yield and scrap. applyYieldAndScrap reassigns only
		// its own parameter, so STAND_QTY receives this value and QTY receives reqQty.
		BigDecimal qty = calculateRequireQuantity(bomEntryRow, rQty, context, childIdx);
		Object value = bomEntryRow.getValue(BOMField.CHILDQTY.getName());
		BigDecimal quota = MPSUtil.toBigDecimal(value);
		String childMid = String.valueOf(bomEntryRow.getValue(BOMField.CHILDMATERIAL.getName()));
		// The parent's supply org is taken as a string. It must parse as a long further down,
		// where it becomes the child's SUPPLIER_ORG.
		String org = String.valueOf(rData.getString(RequireField.SUPPLYORGUNIT.getName()));
		BigDecimal reqQty = applyYieldAndScrap(bomEntryRow, qty, childMid, org);
		dependent.update(RequireField.MATERIALFLEXPROPS.getName(),
				bomEntryRow.getValue(BOMField.ENTRYMATERIALFLEXPROP.getName()));
		// The parent's supply org becomes the child's production org. fetchMaterialPlanInfo and
		// the supply-network lookup use it in that role.
		dependent.update(RequireField.PRODUCTIONORGUNIT.getName(),
				rData.getValue(RequireField.SUPPLYORGUNIT.getName()));
		dependent.update(RequireField.MATERIAL.getName(), bomEntryRow.getValue(BOMField.CHILDMATERIAL.getName()));
		// BOM entries without a positive child material are logged and skipped, and no child row
		// is produced for them.
		if (MPSUtil.convert(dependent.getValue(RequireField.MATERIAL.getName()), 0L) <= 0) {
			logger.warn(String.format("ctxid: %s, mpsrunner-mpsdependentreq-isempty bomentry : %s",
					ctx.getMPSContextId(), bomEntryRow));
			return;
		}
		updateDependentBasicFields(dependent, bomEntryRow, reqQty, qty, quota, childIdx);
		updateDependentBOMFields(dependent, rData, bomEntryRow);
		updateReplaceField(dependent, bomEntryRow);
		// Clearing has to come after the field copies and before __REPLACE_KEY__ is set, since it
		// nulls parent-only values, that key among them.
		clearDependRequireField(dependent);
		String uuid = (String) rData.getValue(RequireField.__PARENT_REPLACE_KEY__.getName());
		dependent.update(RequireField.__REPLACE_KEY__.getName(), uuid);
		Long orgId = Long.parseLong(org);
		dependent.update(RequireField.SUPPLIER_ORG.getName(), orgId);
		dependent.update(RequireField.PARENT_STRATEGY.getName(),
				rData.getValue(RequireField.PLAN_STRATEGY.getName()));
		// The plan info is looked up by child material and production org. It is never null, only
		// empty when no plan exists.
		Map<String, Object> info = fetchMaterialPlanInfo(dependent, isCop);
		boolean notHavInfo = isMissingPlanInfo(info, isCop);
		CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
		// This sets MATERIALATTR, which the date calculation next reads to choose its parent date.
		// So this step must come before syncDateCalcSettings.
		updateDependentSupplyOrg(dependent, bomEntryRow, info);
		// The balance period from the context adds the lead time built up by virtual parents above
		// this entry.
		boolean flag = syncDateCalcSettings(rData, dependent, bomEntryRow,
				context.getBalancePeriod(Integer.valueOf(childIdx)));
		// A BOM entry outside its effectivity dates records CODE_87 and, with isRemove true, is
		// dropped from the children unless bench creation is active. The computed date stays on
		// the row.
		if (!flag) {
			updateException(dependent, bomEntryRow, mapping, ExceptionInfo.CODE_87.getCode(),
					ExceptionInfo.CODE_87.getName(), true);
			return;
		}
		int childAttr = MPSUtil.convert(dependent.getValue(RequireField.MATERIALATTR.getName()),
				MaterialAttribute.OTHER.getValue());
		boolean isPhanto = MaterialAttribute.PHANTOMPART.getValue() == childAttr;
		boolean isJump = MPSUtil.convert(bomEntryRow.getValue(BOMField.ISJUMP.getName()), Boolean.FALSE);
		// The key combines the super BOM id (or BOM id) with the replacement plan id. It is used
		// to look up the main material group.
		String replaceKey = getReplaceKey(bomEntryRow, childrenListIdx);
		// This check runs before the plan-info check, so a replacement entry with no matching
		// group becomes a zero-quantity child even without plan info.
		if (shouldFilterReplace(replaceKey, bomEntryRow)) {
			filterReplaceMaterial(dependent, bomEntryRow, mapping);
			return;
		}
		// Missing plan info records CODE_90 and keeps the row as a child, because isRemove is
		// false.
		if (notHavInfo) {
			updateException(dependent, bomEntryRow, mapping, ExceptionInfo.CODE_90.getCode(),
					ExceptionInfo.CODE_90.getName());
			return;
		}
		updateDependRequire(rData, dependent, bomEntryRow);
		// Returns supplier org, warehouse and shipping values for processPlanScope. It may already
		// have moved the child to a receiving org.
		Long[] supplyValues = processSupplyNetwork(dependent, info);
		VirtualRequireResult virtualResult = handleVirtualRequire(dependent, bomEntryRow,
				mapping, context, childIdx, childrenListIdx, childMid, childAttr, isPhanto, isJump, isCop, replaceKey,
				reqQty, cacheDatas, rData);
		if (virtualResult == VirtualRequireResult.RETURN) {
			return;
		}
		// Co-products reach this point because the virtual check excludes them. They are collected
		// on the mapping's cops list instead of its children, so plan scope and replacement
		// handling are skipped.
		if (isCop) {
			handleCopProduct(mapping, dependent);
			return;
		}
		// This runs for virtual rows too, before the VIRTUAL_RETURN check, so their supplier
		// fields are still updated.
		processPlanScope(mapping, dependent, org, orgId, supplyValues);
		if (virtualResult == VirtualRequireResult.VIRTUAL_RETURN) {
			return;
		}
		handleReplacement(dependent, bomEntryRow, mapping, context, replaceKey, isPhanto, isJump);
	}

	/**
	 * CONTINUE goes on with normal handling, VIRTUAL_RETURN stops after plan scope is applied, and
	 * RETURN stops at once.
	 */
	protected enum VirtualRequireResult {
		CONTINUE, RETURN, VIRTUAL_RETURN
	}

	private boolean shouldFilterReplace(String replaceKey, RowData bomEntryRow) {
		// A row is filtered only in a replacement run, when the entry is flagged ISREPLACE and no
		// main material group exists for its key.
		return ctx.isReplace() && !ctx.bomDatas().getMainMaterialGroup().containsKey(replaceKey)
				&& MPSUtil.convert(bomEntryRow.getValue(BOMField.ISREPLACE.getName()), Boolean.FALSE);
	}

	/**
	 * Turns a requirement into a zero-quantity child, both QTY and STAND_QTY set to 0, so it stays
	 * visible in the results without creating demand.
	 */
	private void filterReplaceMaterial(RequireRowData dependent, RowData bomEntryRow, RSMapping mapping) {
		dependent.update(RequireField.QTY.getName(), BigDecimal.ZERO);
		dependent.update(RequireField.STAND_QTY.getName(), BigDecimal.ZERO);
		RequireRowData row = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, ctx);
		mapping.addChild(row);
	}

	/**
	 * The array holds {supplier org, warehouse, shipping}. Only the first slot can become
	 * non-zero, and only when the first strategy-bearing org in the material's supply network uses
	 * RECEIVE.
	 */
	private Long[] processSupplyNetwork(RequireRowData dependent, Map<String, Object> info) {
		Long[] values = { 0L, 0L, 0L };
		Long supply_network = MPSUtil.getLong(info, "supplynetwork");
		SupplyOrgTypeStruct defSupplyOrgTypeStruct = null;
		PlanModel planModel = ctx.getService(PlanModel.class);
		// A supply network is consulted only when the plan info gives a positive id, looked up by
		// production org and material.
		if (supply_network != null && supply_network > 0) {
			defSupplyOrgTypeStruct = planModel.getSupplyOrgTypeStruct(supply_network,
					MPSUtil.convert(dependent.getValue(RequireField.PRODUCTIONORGUNIT.getName()), ""),
					MPSUtil.convert(dependent.getValue(RequireField.MATERIAL.getName()), ""));
		}
		if (defSupplyOrgTypeStruct != null) {
			OrgSupplyStruct orgSupplyStruct = null;
			Long supply_org = null;
			// The loop stops at the first org that has a strategy. If none has one, the last entry
			// visited is kept, and its null strategy fails the RECEIVE test.
			for (Map.Entry<String, OrgSupplyStruct> entry : defSupplyOrgTypeStruct.getMap().entrySet()) {
				orgSupplyStruct = entry.getValue();
				supply_org = Long.parseLong(entry.getKey());
				if (orgSupplyStruct.getStrategy() != null) {
					break;
				}
			}
			// Example: with entries "100" without a strategy and "200" with RECEIVE, the child
			// moves to org 200 and the method returns {200, 0, 0}.
			if (orgSupplyStruct != null && orgSupplyStruct.getStrategy() == BillSupplyStrategy.RECEIVE) {
				handleCrossOrgSupply(dependent, orgSupplyStruct, supply_org);
				values = new Long[] { supply_org, 0L, 0L };
			}
			return values;
		}
		return values;
	}

	/**
	 * Moves the child to the supplying org. The requirement date is pulled forward by the transit
	 * days, and the plan id and attribute are replaced with that org's values when it has a plan.
	 */
	private void handleCrossOrgSupply(RequireRowData dependent, OrgSupplyStruct orgSupplyStruct, Long supply_org) {
		dependent.update(RequireField.DEMAND_SUPPLY_STRATEGY.getName(), orgSupplyStruct.getStrategy().getValue());
		Long date = MPSUtil.convert(dependent.getValue(RequireField.DATE.getName()), 0L);
		// The date is in epoch milliseconds. Example: 2 transit days subtract 2 × 86400000 =
		// 172800000 ms, and a missing date counts as 0.
		dependent.update(RequireField.DATE.getName(),
				date - (orgSupplyStruct.getTransDays() * MetaConsts.ONE_DAY));
		Map<String, Object> info = ctx.getMaterialPlanInfo(
				MPSUtil.convert(dependent.getValue(RequireField.MATERIAL.getName()), ""), supply_org.toString());
		if (info != null) {
			dependent.update(RequireField.__CHILDMATERIALPLAN__.getName(),
					MPSUtil.convert(info.get("id"), 0L));
			dependent.update(RequireField.MATERIALATTR.getName(), MPSUtil.convert(info.get("materialattr"), ""));
		}
		dependent.update(RequireField.SUPPLYORGUNIT.getName(), supply_org);
	}

	/**
	 * Decides whether the child is a virtual requirement, a non-purchased phantom or jump entry
	 * that is not a co-product. If so it either passes it to replacement handling or expands its
	 * own BOM into the current child list.
	 */
	private VirtualRequireResult handleVirtualRequire(RequireRowData dependent, RowData bomEntryRow,
			RSMapping mapping, DependentRequireContext context, int childIdx, int childrenListIdx, String childMid,
			int childAttr, boolean isPhanto, boolean isJump, boolean isCop, String replaceKey, BigDecimal reqQty,
			CacheDatas cacheDatas, RequireRowData rData) {
		String mid = String.valueOf(dependent.getValue(RequireField.MATERIAL.getName()));
		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format(
					"mpsrunner-dependent-req-resolve, mid: %s, mattr: %s, isJump: %s, bom-detail: %s", mid, childAttr,
					isJump, bomEntryRow));
		}
		// Purchased parts never count as virtual, even when flagged as jump or phantom on the BOM
		// entry.
		boolean isVirtualRequire = ((childAttr != MaterialAttribute.PURCHASEDPART.getValue()) && (isPhanto || isJump)
				&& !isCop);
		if (!isVirtualRequire) {
			return VirtualRequireResult.CONTINUE;
		}
		dependent.update(RequireField.IS_VIRTUAL_REQUIRE.getName(), true);
		if (ctx.isReplace()) {
			// When a main material group exists, the cloned group is marked as a virtual
			// replacement. serializableReplacestruct then turns its materials into zero-quantity
			// children instead of attaching the structure.
			if (ctx.bomDatas().getMainMaterialGroup().containsKey(replaceKey)) {
				ReplaceStruct replaceStruct = getOrCloneReplaceStruct(context, replaceKey);
				if (replaceStruct != null) {
					replaceStruct.setVirReplace(true);
				}
				// When ReplaceUtil.isNoReplaceMaterialAndMainMaterial returns false, the row is
				// initialised into the replacement structure and its BOM is not expanded.
				if (replaceStruct != null
						&& !ReplaceUtil.isNoReplaceMaterialAndMainMaterial(ctx, replaceStruct, dependent)) {
					initReplaceRow(replaceStruct, dependent, bomEntryRow);
					return VirtualRequireResult.VIRTUAL_RETURN;
				}
			}
		}
		ctx.bomDatas().setFilter(null);
		// The configuration properties and variant flag from the cache decide which branch findBOM
		// takes, so they must be set on the row before the search.
		String configProperties = cacheDatas.getConfigProperties(childMid);
		Boolean isVariant = cacheDatas.getmIsVariantCache(childMid);
		dependent.update(RequireField.CONFIGPROPERTIES.getName(), configProperties);
		dependent.update(RequireField.ISVARIANT.getName(), isVariant);
		// The one-argument overload searches with no quantity.
		int bomRowIdx = findBOM(dependent);
		// With no BOM found, CODE_30 is recorded and the row becomes a child. CODE_112 is then
		// appended to the dependent object only, after it has been filled into the requirement
		// table.
		if (bomRowIdx == -1) {
			// 没有找到BOM，记录异常
			updateException(dependent, bomEntryRow, mapping, ExceptionInfo.CODE_30.getCode(),
					ExceptionInfo.CODE_30.getName());
			onlyUpdateException(dependent, ExceptionInfo.CODE_112.getCode(), ExceptionInfo.CODE_112.getName());
			return VirtualRequireResult.VIRTUAL_RETURN;
		}
		// The BOM children are spliced in first. The virtual row itself is then kept as a child
		// carrying CODE_112.
		processVirtualBOMChildren(bomEntryRow, mapping, context, childIdx, childrenListIdx, bomRowIdx, reqQty);
		updateException(dependent, bomEntryRow, mapping, ExceptionInfo.CODE_112.getCode(),
				ExceptionInfo.CODE_112.getName());
		return VirtualRequireResult.VIRTUAL_RETURN;
	}

	/**
	 * Splices the virtual part's BOM children (co-products excluded) into the context list right
	 * after the current position. Each is given the virtual part's required quantity as its parent
	 * quantity and a cumulative lead-time offset.
	 */
	private void processVirtualBOMChildren(RowData bomEntryRow, RSMapping mapping,
			DependentRequireContext context, int childIdx, int childrenListIdx, int bomRowIdx, BigDecimal reqQty) {
		String virtualBomFID = String
				.valueOf(ctx.bomDatas().getValue(BOMField.BOMID.getName(), bomRowIdx));
		start = System.currentTimeMillis();
		List<Integer> children2 = findBOMChildren(virtualBomFID, false);
		findBomChildrenTime += (System.currentTimeMillis() - start);
		Integer delayDays = (Integer) bomEntryRow.getValue(BOMField.CHILDPRODUCEDELAYTIME.getName());
		if (delayDays == null) {
			delayDays = 0;
		}
		for (Integer idx : children2) {
			// reqQty already includes the virtual part's yield and scrap. Its children multiply
			// their quota by it rather than by the mapping's rQty.
			context.putRQty(idx, reqQty);
			// Offsets build up through nested virtual levels. Example: a virtual part at period 3
			// with a 2-day delay gives its children period 5, and at top level they get just 2.
			if (context.containsBalancePeriod(childIdx)) {
				context.putBalancePeriod(idx, context.getBalancePeriod(childIdx) + delayDays);
				continue;
			}
			context.putBalancePeriod(idx, delayDays);
		}
		// Inserting at childrenListIdx + 1 makes the outer loop reach these children next, in BOM
		// order.
		context.getChildren().addAll(childrenListIdx + 1, children2);
		// The context BOM id goes back to the mapping's top-level BOM, so later processing does
		// not keep the virtual part's BOM.
		context.setBomFID(String.valueOf(mapping.getBom().getValue(BOMField.BOMID.getName())));
	}

	private void handleCopProduct(RSMapping mapping, RequireRowData dependent) {
		// The cops list is created lazily on the first co-product and then shared for the rest of
		// the mapping.
		List<RequireRowData> cops = mapping.getCops();
		if (cops == null) {
			cops = new ArrayList<>(16);
			mapping.setCops(cops);
		}
		cops.add(dependent);
	}

	/**
	 * Applies the supply-network result only when the plan model has a priority relation for the
	 * parent's org. Without one, the child keeps its earlier supply org.
	 */
	private void processPlanScope(RSMapping mapping, RequireRowData dependent, String org, Long orgId,
			Long[] supplyValues) {
		PlanModel planModel = ctx.getService(PlanModel.class);
		SupplyStruct ss = planModel.getPriorityRelations().get(org);
		if (ss != null) {
			// 供货组织
			dependent.update(RequireField.SUPPLIER_ORG.getName(), supplyValues[0]);
			// 供货仓库
			dependent.update(RequireField.SUPPLIER_WAREHOUSE.getName(), supplyValues[1]);
			// 发货地
			dependent.update(RequireField.SUPPLIER_SHIPPING.getName(), supplyValues[2]);

			// The supply org is set only when the network chose a different non-zero org,
			// otherwise it becomes null. Example: parent org 100 with supplier 200 gives 200, and
			// supplier 0 or 100 gives null.
			dependent.update(RequireField.SUPPLYORGUNIT.getName(), (supplyValues[0] != 0
					&& !(orgId.equals(supplyValues[0])) ? supplyValues[0] : null));
			dependent.update(RequireField.WAREHOUSE.getName(), supplyValues[1]);

		}
	}

	/**
	 * Routes the finished child either straight into the mapping's children or into its BOM
	 * replacement group. Rows that take part in replacement are held by the structure until
	 * serializableReplacestruct emits them.
	 */
	private void handleReplacement(RequireRowData dependent, RowData bomEntryRow, RSMapping mapping,
			DependentRequireContext context, String replaceKey, boolean isPhanto, boolean isJump) {
		if (ctx.isReplace() || MPSUtil.convert(
				dependent.getValue(RequireField.ISREPLACE.getName()), false)) {
			if (!ctx.isReplace()) {
				return;
			}
			RequireRowData row = dependent;
			Map<String, ReplaceStruct> mainMaterialGroup = ctx.bomDatas().getMainMaterialGroup();
			if (mainMaterialGroup.isEmpty() && "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(
						String.format("ctxid: %s, mpsrunner-replaceStruct-isNull", ctx.getMPSContextId()));
			}
			// Entries with no group for their key are added as plain children.
			ReplaceStruct replaceStruct = getOrCloneReplaceStruct(context, replaceKey);
			if (replaceStruct == null) {
				row = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, ctx);
				mapping.addChild(row);
				return;
			} else if (isPhanto || isJump) {
				replaceStruct.setVirReplace(true);
			}
			// When ReplaceUtil.isNoReplaceMaterialAndMainMaterial returns true, the row is a plain
			// child carrying the structure object. serializableReplacestruct later replaces it
			// with JSON outside bench mode.
			if (ReplaceUtil.isNoReplaceMaterialAndMainMaterial(ctx, replaceStruct, dependent)) {
				row = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, ctx);
				mapping.addChild(row);
				row.update(RequireField.__REPLACE_STRUCT__.getName(), replaceStruct);
			} else {
				// Otherwise the row is not added to the mapping here. It is passed with the
				// structure to ReplaceUtil, and the structure decides later which row is emitted.
				initReplaceRow(replaceStruct, row, bomEntryRow);
			}
		} else {
			RequireRowData row = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, ctx);
			mapping.addChild(row);
		}
	}

	/**
	 * Attaches the BOM entry and sets a row index of -1 before ReplaceUtil initialises replacement
	 * data. Auxiliary-property matching is used when ENABLE_MATERIAL_EXT_PROPS is on.
	 */
	private void initReplaceRow(ReplaceStruct replaceStruct, RequireRowData row, RowData bomEntryRow) {
		row.setBomRow(bomEntryRow);
		row.setRowIdx(-1);
		// The config value is cast and unboxed, so ENABLE_MATERIAL_EXT_PROPS must be set.
		boolean isFlexPropMatch = (Boolean) ctx
				.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
		if (!isFlexPropMatch) {
			// 整替代组首层匹配替代组使用这个再初始化数据
			ReplaceUtil.initRequireData4Replace(replaceStruct, row);
		} else {
			// 按辅助属性初始化替代数据
			ReplaceUtil.initRequireData4ReplaceByAuxProperty(ctx, replaceStruct, row);
		}
	}

	/**
	 * Returns this parent expansion's own copy of the replacement group for the key, cloning it
	 * from the BOM table on first use. It returns null when the BOM data has no group for the key.
	 */
	private ReplaceStruct getOrCloneReplaceStruct(DependentRequireContext context, String replaceKey) {
		ReplaceStruct replaceStruct = context.getRepStructs().get(replaceKey);
		if (replaceStruct != null) {
			return replaceStruct;
		}
		// 获取替代结构
		replaceStruct = ctx.bomDatas().getMainMaterialGroup().get(replaceKey);
		if (replaceStruct == null) {
			return null;
		} else {
			// 克隆一个备份，被消耗的只是备份的，不影响多个需求父复用同一个bom的情况
			replaceStruct = replaceStruct.clone();
			context.getRepStructs().put(replaceKey, replaceStruct);
		}
		return replaceStruct;
	}

	/**
	 * Builds a source bill number for a child. It is a random UUID when REPLACE_KEY_USE_UUID is
	 * on, otherwise the parent material's first data element, the parent date, the current time,
	 * the parent row's identity hash and the child index, joined with underscores.
	 */
	private String buildDependSourceBillNo(RequireRowData rData, RequireRowData dependent, int childrenListIdx) {
		boolean useUuid = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.REPLACE_KEY_USE_UUID), false);
		if (useUuid) {
			return UUID.randomUUID().toString();
		} else {
			// 父物料编码_父日期_时间戳_父需求行Hash Code_子需求序列Idx
			String[] materialData = ctx
					.getMaterialDataById(rData.getString(RequireField.MATERIAL.getName()));
			// A parent without a date falls back to the current time before formatting.
			Long date = MPSUtil.convert(rData.getValue(RequireField.DATE.getName()),
					System.currentTimeMillis());
			String dateStr = MPSUtil.createSimpleDateFormat().format(date);
			return String.format("%s_%s_%s_%s_%s",
					materialData[0], dateStr, System.currentTimeMillis(),
					System.identityHashCode(rData), childrenListIdx);
		}
	}

	/**
	 * Copies every replacement setting from the BOM entry onto the child, so that ReplaceUtil and
	 * the replacement-group logic read them from the requirement row.
	 */
	private void updateReplaceField(RequireRowData dependent, RowData bomEntryRow) {
		dependent.update(RequireField.REPLACEPLAN.getName(),
				bomEntryRow.getValue(BOMField.REPLACEPLAN.getName()));
		dependent.update(RequireField.ISREPLACEPLANMM.getName(),
				bomEntryRow.getValue(BOMField.ISREPLACEPLANMM.getName()));
		dependent.update(RequireField.ISREPLACE.getName(),
				bomEntryRow.getValue(BOMField.ISREPLACE.getName()));
		dependent.update(RequireField.REPLACEPRIORITY.getName(),
				bomEntryRow.getValue(BOMField.REPLACEPRIORITY.getName()));
		dependent.update(RequireField.REPLACESTRA.getName(),
				bomEntryRow.getValue(BOMField.REPLACESTRA.getName()));
		dependent.update(RequireField.REPLACEMETHOD.getName(),
				bomEntryRow.getValue(BOMField.REPLACEMETHOD.getName()));
		dependent.update(RequireField.ISRATIOSPLIT.getName(),
				bomEntryRow.getValue(BOMField.ISRATIOSPLIT.getName()));
		dependent.update(RequireField.ISBYQTY.getName(),
				bomEntryRow.getValue(BOMField.ISBYQTY.getName()));
		dependent.update(RequireField.CPSREPLACETYPE.getName(),
				bomEntryRow.getValue(BOMField.CPSREPLACETYPE.getName()));
		dependent.update(RequireField.REPLACERATIO.getName(),
				bomEntryRow.getValue(BOMField.REPLACERATIO.getName()));
		dependent.update(RequireField.BENCHMARK.getName(),
				bomEntryRow.getValue(BOMField.BENCHMARK.getName()));
		dependent.update(RequireField.GROUPREPCLASS.getName(),
				bomEntryRow.getValue(BOMField.GROUPREPCLASS.getName()));
		dependent.update(RequireField.REPLACEGROUP.getName(),
				bomEntryRow.getValue(BOMField.REPLACEGROUP.getName()));
	}

	/**
	 * Derives the group key from the super BOM id, falling back to BOMID when it is a null string
	 * or zero, together with the REPLACEPLAN id. A missing plan id becomes the string "null".
	 */
	private String getReplaceKey(RowData bomEntryRow, int childrenListIdx) {
		String repId = String
				.valueOf(bomEntryRow.getValue(BOMField.REPLACEPLAN.getName()));
		String bomId = String
				.valueOf(bomEntryRow.getValue(BOMField.__SUPER_BOMID__.getName()));
		if (DynamicObjDataUtil.isNullStringOr0Long(bomId)) {
			bomId = String.valueOf(bomEntryRow.getValue(BOMField.BOMID.getName()));
		}
		return MPSRuntimeConsts.getReplaceKey(bomId, repId);
	}

	/**
	 * Nulls parent-only values the cloned child must not inherit, such as supplier, in-progress
	 * quantities, flex metrics, replacement and benchmark keys and dependency flags.
	 * DataBalanceUtil.clearRequireData then runs further clearing. Subclasses may override it to
	 * clear more.
	 */
	protected void clearDependRequireField(RequireRowData dependent) {
		dependent.update(RequireField.SUPPLIER.getName(), null);
		dependent.update(RequireField.ONWORKQTY.getName(), null);
		dependent.update(RequireField.PICKEDQTY.getName(), null);
		dependent.update(RequireField.FLEXMETRICVALUE.getName(), null);
		dependent.update(RequireField.FLEXMETRICID.getName(), null);
		dependent.update(RequireField.__REPLACE_REQUIRE_KEY__.getName(), null);
		dependent.update(RequireField.__MAIN_REPLACE_RATIO__.getName(), null);
		dependent.update(RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName(), null);
		dependent.update(RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName(),
				null);
		// 对标件的参数不能直接传递下去
		dependent.update(RequireField.__BENCHMARK_REQUIRE_KEY__.getName(), null);
		dependent.update(RequireField.__BENCHMARK_SUB_REQUIRE_KEY__.getName(), null);
		dependent.update(RequireField.__BENCHMARK_CHILD_REQUIRE_KEY__.getName(), null);

		dependent.update(RequireField.ISJUMPSUPPLY.getName(), null);
		dependent.update(RequireField.IS_VIRTUAL_REQUIRE.getName(), null);
		dependent.update(RequireField.DEPEND_SOURCE_BILLNO.getName(), null);
		dependent.update(RequireField.PRODUCT.getName(), null);
		dependent.update(RequireField.ISDEPENDENT.getName(), null);
		dependent.update(RequireField.__BENCH_OLD_MATERIAL__.getName(), null);
		dependent.update(RequireField.__REPLACE_KEY__.getName(), null);
		dependent.update(RequireField.__PARENT_REPLACE_KEY__.getName(), null);
		dependent.update(RequireField.__ISONWORK__.getName(), null);
		dependent.update(RequireField.CONSISTSUPPLIERS.getName(), null);
		DataBalanceUtil.clearRequireData(dependent);
	}

	/**
	 * Each replacement material still holding a requirement row becomes a zero-quantity child. A
	 * virtual replacement group therefore adds no demand of its own.
	 */
	private void filterVirReplaceChildren(ReplaceStruct replaceStruct, RSMapping mapping) {
		List<ReplaceMaterialStruct> reps = replaceStruct.getReplaceMs();
		if (reps == null) {
			return;
		}
		for (ReplaceMaterialStruct rep : reps) {
			RequireRowData dependent = rep.getRequireRowData();
			if (dependent != null) {
				filterReplaceMaterial(dependent, dependent.getBomRow(), mapping);
			}
		}
	}

	/**
	 * Attaches replacement structures after all children exist. Groups already referenced by a
	 * child row are serialised onto that row, and groups nobody referenced emit their
	 * highest-priority material as a new child that carries the group.
	 */
	private void serializableReplacestruct(RSMapping mapping, boolean isBenchCreate, Map<String, ReplaceStruct> repStructs) {
		// 将替代结构填充到子需求行
		if (!repStructs.isEmpty()) {
			// 原始替代结构复制一个副本，在后面的检查中如果发现没有引用的替代结构由主物料构造新需求行
			repStructs = new HashMap<>(repStructs);
			Iterator<RequireRowData> iter = mapping.getChildrenIterator();
			while (iter.hasNext()) {
				RequireRowData row = iter.next();
				ReplaceStruct replaceStruct = ReplaceUtil.getReplaceStructByRequire(row);
				if (replaceStruct != null) {
					// Removing the key marks this group as referenced, so the second pass does not
					// emit a second row for it.
					repStructs.remove(MPSRuntimeConsts.getReplaceKey(replaceStruct.getBOMId(),
							replaceStruct.getId()));
					if (replaceStruct.isVirReplace()) {
						filterVirReplaceChildren(replaceStruct, mapping);
						continue;
					}
					List<ReplaceMaterialStruct> reps = replaceStruct.getReplaceMs();
					if (reps == null) {
						// An empty list stands in for null so the structure serialises with an
						// empty replacement list.
						replaceStruct.setReplaceMs(reps = new ArrayList<ReplaceMaterialStruct>(0));
					}
					if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
						for (ReplaceMaterialStruct struct : reps) {
							logger.warn(String.format(
									"ctxid: %s, mpsrunner-SerializableReplaceStruct, mid: %s, rowData: %s",
									ctx.getMPSContextId(), struct.getMaterial(), struct.getRequireRowData()));
						}
					}
					// 对标时候的数据架构，不能序列化
					if (!isBenchCreate) {
						// Outside bench creation the structure is stored as a serialised string.
						// In bench mode the live object is stored, so later in-memory changes stay
						// visible.
						String json = SerializableUtils.toSerializedString(replaceStruct);
						row.update(RequireField.__REPLACE_STRUCT__.getName(), json);
					} else {
						row.update(RequireField.__REPLACE_STRUCT__.getName(), replaceStruct);
					}
				}
			}
			// 其他主物料需求
			for (Map.Entry<String, ReplaceStruct> entry : repStructs.entrySet()) {
				ReplaceStruct replaceStruct = entry.getValue();
				if (replaceStruct != null) {
					if (replaceStruct.isVirReplace()) {
						filterVirReplaceChildren(replaceStruct, mapping);
						continue;
					}
					List<ReplaceMaterialStruct> reps = replaceStruct.getReplaceMs();
					if (reps != null && !reps.isEmpty()) {
						// Materials whose row was never initialised are dropped before ranking.
						reps.removeIf(rms -> rms.getRequireRowData() == null);
						// Ascending priority puts the lowest number first. Example: priorities 3,
						// 1, 2 make the priority-1 material the main replacement and leave [2, 3].
						Collections.sort(reps, (o1, o2) -> {
							return o1.getPriority() - o2.getPriority();
						});
						RequireRowData row = null;
						if (!reps.isEmpty()) {
							Iterator<ReplaceMaterialStruct> its = reps.listIterator();
							if (its.hasNext()) {
								ReplaceMaterialStruct replaceMaterialStruct = its.next();
								// The chosen material's held row is filled into the requirement
								// table with its own BOM entry and becomes the group's child row.
								row = DataBalanceUtil.fillDependentRequire(
										replaceMaterialStruct.getRequireRowData().getBomRow(),
										replaceMaterialStruct.getRequireRowData(), ctx);
								// 需求行数据已经填充完，就把引用释放
								replaceMaterialStruct.setRequireRowData(null);
								// 选择第一个为主替代物料
								replaceStruct.setMainReplaceM(replaceMaterialStruct);
								// The main material is removed from the remaining list, so it is
								// not also treated as an alternative.
								its.remove();
							}
						}
						// 只需要在其中一个需求行上挂替代结构
						if (row != null) {
							mapping.addChild(row);
							// 对标时候的数据架构，不能序列化
							if (!isBenchCreate) {
								String json = SerializableUtils.toSerializedString(replaceStruct);
								row.update(RequireField.__REPLACE_STRUCT__.getName(), json);
							} else {
								row.update(RequireField.__REPLACE_STRUCT__.getName(), replaceStruct);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Hook called after the exception and filter checks and before supply-network handling, so a
	 * subclass can adjust each surviving child. It does nothing here.
	 */
	protected void updateDependRequire(RequireRowData rData, RequireRowData dependent, RowData bomEntryRow) {
		// 供子类扩展
	}

	protected void calcDate(RequireRowData require, BigDecimal qty) {
		// Delegates to MPSUtil.calcDate, which receives the quantity and ctx along with the row.
		MPSUtil.calcDate(require, qty, ctx);
	}

	/**
	 * Sets the child's date from the parent and BOM entry, returning false when the entry is
	 * outside its effectivity window. MPSUtil.methodReplace receives a switch based on
	 * MPSUtil.isV1Supported for the child's attribute, plus the V1 and V0 routines.
	 */
	protected boolean syncDateCalcSettings(RequireRowData parent, RequireRowData dependent,
			RowData bomEntryRow, Integer parentBalancePeriod) {
		return MPSUtil.methodReplace(() -> {
			int mt = MPSUtil.convert(
					dependent.getValue(RequireField.MATERIALATTR.getName()), 10070);
			// 方法开关
			return MPSUtil.isV1Supported(ctx, mt);
		}, () -> {
			return syncDateCalcSettingsV1(parent, dependent,
					bomEntryRow, parentBalancePeriod);
		}, () -> {
			return syncDateCalcSettingsV0(parent, dependent,
					bomEntryRow, parentBalancePeriod);
		});
	}

	private boolean syncDateCalcSettingsV1(RequireRowData parent, RequireRowData dependent,
			RowData bomEntryRow, Integer parentBalancePeriod) {
		// The business parameters are keyed by the material attribute as a string. A missing entry
		// for the attribute leaves dateSettings null, and the next read then throws.
		Map<String, Map<String, String>> params = ctx.getPlanBizParam();
		int mt = MPSUtil.convert(
				dependent.getValue(RequireField.MATERIALATTR.getName()), 10070);
		// 按物料属性取对应的日期配置
		Map<String, String> dateSettings = params.get(String.valueOf(mt));
		// 父日期取开始（下达）日期还是要货日期，取决于配置
		String dateField4Start = "A".equals(dateSettings.get("cdatefrom"))
				? RequireField.__START_DATE__.getName()
				: RequireField.__ORDER_DATE__.getName();
		boolean ret = syncDateCalcSettings((Long) parent.getValue(dateField4Start), parent, dependent,
				bomEntryRow, parentBalancePeriod);
		return ret;
	}

	/**
	 * Chooses the parent date by attribute. Fabricated parts use the parent's start date, while
	 * storage parts and all others use its order date.
	 */
	private boolean syncDateCalcSettingsV0(RequireRowData parent, RequireRowData dependent,
			RowData bomEntryRow, Integer parentBalancePeriod) {
		int value = MPSUtil.convert(
				dependent.getValue(RequireField.MATERIALATTR.getName()), 10070);
		Long parentStart = (Long) parent.getValue(RequireField.__START_DATE__.getName());
		if (value == MaterialAttribute.FABRICATEDPART.getValue()) {
			parentStart = (Long) parent.getValue(RequireField.__START_DATE__.getName());
		} else if (value == MaterialAttribute.STORAGEPART.getValue()) {
			parentStart = (Long) parent.getValue(RequireField.__ORDER_DATE__.getName());
		} else {
			parentStart = (Long) parent.getValue(RequireField.__ORDER_DATE__.getName());
		}
		return syncDateCalcSettings(parentStart, parent, dependent, bomEntryRow, parentBalancePeriod);
	}

	/**
	 * Checks the BOM entry's effectivity against the BOM base time, then sets the child date to
	 * the parent date shifted by the entry's delay plus the inherited balance period. It uses the
	 * org calendar when one exists.
	 */
	protected boolean syncDateCalcSettings(Long parentStart, RequireRowData parent,
			RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod) {
		boolean ret = true;
		// bom基准时间
		Long bomTime = MPSUtil.getExpendBomTime(ctx, parent);
		/*
		 * 如果BOM版本生效期间，判断不满足返回false，后面会打异常日志，并加异常框。BOM版本生效期间都为空的情况，不需要报BOM不可用异常。
		 */
		Object validdateObj = bomEntryRow.getValue(BOMField.CHILDVALIDDATE.getName());
		// Missing dates become 0 but are only compared when both are present. An entry with an
		// open window is therefore always valid.
		Long validdate = (validdateObj != null) ? Long.parseLong(validdateObj.toString()) : 0L;
		Object invaliddateObj = bomEntryRow.getValue(BOMField.CHILDINVALIDDATE.getName());
		Long invaliddate = (invaliddateObj != null) ? Long.parseLong(invaliddateObj.toString()) : 0L;
		if (validdateObj != null && invaliddateObj != null) {
			// The bounds are inclusive. Example: valid 1000, invalid 2000 and base time 2000
			// passes, while 2001 fails. The date is still computed in either case.
			if (bomTime.compareTo(validdate) < 0 || bomTime.compareTo(invaliddate) > 0) {
				ret = false;
			}
		}
		/* 使用时间计算 */
		OrgBasedCalendarModel cal = ctx.dateManager()
				.get(String.valueOf(dependent.getValue(RequireField.SUPPLYORGUNIT.getName())),
						String.valueOf(dependent.getValue(RequireField.PRODUCTIONORGUNIT.getName())),
						String.valueOf(dependent.getValue(RequireField.MATERIAL.getName())));
		Integer delayDays = (Integer) bomEntryRow.getValue(BOMField.CHILDPRODUCEDELAYTIME.getName());
		if (delayDays == null) {
			delayDays = 0;
		}
		// 累加上层依赖层级的满足周期
		delayDays = delayDays + parentBalancePeriod;
		// Without a calendar the shift is whole calendar days of 86400000 ms each, and it may be
		// negative.
		long start = parentStart + delayDays * MetaConsts.ONE_DAY;
		if (cal != null) {
			// With a calendar, positive offsets move forward and zero or negative offsets move
			// backward by the absolute value. An offset of -1 therefore goes back one day on the
			// calendar.
			if (delayDays > 0) {
				start = cal.getDate(new Date(parentStart), true, delayDays).getTimeInMillis();
			} else {
				delayDays = Math.abs(delayDays);
				start = cal.getDate(new Date(parentStart), false, delayDays).getTimeInMillis();
			}
		}
		dependent.update(RequireField.DATE.getName(), start);
		return ret;
	}

	/**
	 * 判断物料属性是否为 STORAGEPART
	 */
	protected boolean isFabricatedpart(RequireRowData row) {
		// A missing attribute falls back to 10070 before the comparison. updateDependentSupplyOrg
		// uses the result to decide whether to clear the supply org.
		int value = MPSUtil.convert(row.getValue(RequireField.MATERIALATTR.getName()),
				10070);
		if (MaterialAttribute.STORAGEPART.getValue() == value) {
			return true;
		}
		return false;
	}

	/**
	 * 寻找BOM，采用方案内的bom自动匹配的规则来处理
	 */
	private int findBOM(RowData requireData) {
		return findBOM(requireData, null);
	}

	/**
	 * 寻找BOM，采用方案内的bom自动匹配的规则来处理
	 */
	public int findBOM(RowData requireData, BigDecimal rQty) {
		String mid = String.valueOf(requireData.getValue(RequireField.MATERIAL.getName()));
		if (isDynamicBOM) {
			// 相同的物料只还原一次
			if (ctx.bomDatas().getAlreadyDynamicRestoreBOMMaterial().add(mid)) {
				try (TraceSpan ts = Tracer.create("MPSDependentReqSubStep.loadDynamicBOM", "loadDynamicBOM")) {
					// 只还原相关的数据行
					List<Object[]> datas = MPSCacheManager.getInst()
							.getBOMTableSrcDataByGroup(ctx, mid);
					ctx.bomDatas().restoreDatas(datas);
				}
			}
		}
		Long bomId = getSelectBomId(requireData);
		// The supply org is preferred. A missing or non-positive value falls back to the
		// production org.
		Long org = MPSUtil.convert(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()), 0L);
		if (org <= 0) {
			org = MPSUtil.convert(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
		}
		Long matid = MPSUtil.convert(requireData.getValue(RequireField.MATERIAL.getName()), 0L);
		Long configId = MPSUtil.convert(requireData.getValue(RequireField.CONFIGUREDCODE.getName()), 0L);
		String configProperty = MPSUtil.convert(requireData.getValue(RequireField.CONFIGPROPERTIES.getName()), "");
		Boolean isVariant = MPSUtil.convert(requireData.getValue(RequireField.ISVARIANT.getName()), false);
		// A BOM chosen explicitly in the calc scope wins over automatic matching.
		if (bomId != null && bomId > 0) {
			int idx = ctx.bomDatas().getCol(BOMField.BOMID.getName()).getFirstNoCheck(bomId);
			// A chosen BOM missing from the table overwrites, rather than appends, the exception
			// with CODE_121 and returns the negative index.
			if (idx < 0) {
				requireData.update(RequireField.EXCEPTIONNUMBER.getName(), ExceptionInfo.CODE_121.getCode());
				requireData.update(RequireField.EXCEPTIONMESSAGE.getName(), ExceptionInfo.CODE_121.getName());
				return idx;
			}
			RowData bomData = ctx.bomDatas().fetchRow(idx);
			// 是否超级BOM
			Boolean isSuperBom = MPSUtil.convert(bomData.getValue(BOMField.ISSUPERBOM.getName()), Boolean.FALSE);
			// 是虚拟配置才去生成新的BOMID key增加 物料id 生效供应组织id 模型配置id
			if (isVariant) {
				bomId = resolveVariantBomId(org, matid, configId, bomId);
				idx = ctx.bomDatas().getCol(BOMField.BOMID.getName()).getFirstNoCheck(bomId);
				return idx;
			} else if (isSuperBom && "2".equals(configProperty) && configId > 0) {
				// The cache key joins material, org, config id and BOM id with dots, for example
				// "5001.100.7.42". Its hashCode is used as the map key.
				String key = matid.toString() + '.' + org + '.' + configId + '.' + bomId;
				Integer hashKey = key.hashCode();
				if (configToNewBomId.containsKey(hashKey)) {
					bomId = (configToNewBomId.get(hashKey) == null) ? bomId : configToNewBomId.get(hashKey);
				} else {
					Map<Long, List<Long>> config2bomIds = GenOrderBomService.genOrderBomBySingleConfigCode(ctx,
							"model_pom", org, matid, bomId, Collections.singletonList(configId), new MemoryGrid(6000),
							new HashMap<>(0), ctx.bomDatas(), ctx.bomDatas().getColIdx(), null);
					Long newBomId = config2bomIds.get(configId) != null && !config2bomIds.get(configId).isEmpty()
							? config2bomIds.get(configId).get(0)
							: null;
					// A failed generation caches null. Later calls with the same key reuse the
					// original BOM id without generating again.
					configToNewBomId.put(hashKey, newBomId);
					bomId = (newBomId == null) ? bomId : newBomId;
				}
				idx = ctx.bomDatas().getCol(BOMField.BOMID.getName()).getFirstNoCheck(bomId);
				return idx;
			}
			return idx;
		} else if (isVariant) {
			bomId = resolveVariantBomId(org, matid, configId, bomId);
			return ctx.bomDatas().getCol(BOMField.BOMID.getName()).getFirstNoCheck(bomId);
		}
		// 因子需求，这种情况一般是发生在下层物料通过替代或者虚拟件展开而来
		int bomRowIdx = DataMatchUtils.findBOM(ctx, keyBuffer, bomCache, requireData);
		// 如果BOM匹配不到，肯定是没有对应配置代码的BOM，匹配特有配置代码的BOM后需要再进行匹配一次
		String key = matid.toString() + '.' + org + '.' + configId;
		// Generation is tried only once per material.org.config key, since the set's add returns
		// false afterwards. The match is then retried a single time.
		if (bomRowIdx == -1 && configId > 0 && "2".equals(configProperty) && configBomCache.add(key.hashCode())) {
			GenOrderBomService.genOrderBomBySingleConfigCode(ctx, "model_pom", org, matid, null,
					Collections.singletonList(configId), new MemoryGrid(6000), new HashMap<>(0), ctx.bomDatas(),
					ctx.bomDatas().getColIdx(), null);
			bomRowIdx = DataMatchUtils.findBOM(ctx, keyBuffer, bomCache, requireData);
		}
		return bomRowIdx;
	}

	/**
	 * Returns the BOM id generated for a variant material, caching it by the hash of
	 * material.org.config.bomId. It falls back to the given id when nothing was generated.
	 */
	private Long resolveVariantBomId(Long org, Long matid, Long configId, Long bomId) {
		String key = matid.toString() + '.' + org + '.' + configId + '.' + bomId;
		Integer hashKey = key.hashCode();
		if (configToNewBomId.containsKey(hashKey)) {
			return (configToNewBomId.get(hashKey) == null) ? bomId : configToNewBomId.get(hashKey);
		}
		Map<Long, List<Long>> genOrderBomByVitCode = GenOrderBomService.genOrderBomByVitCode(ctx, "model_pom",
				org, bomId, Collections.singletonList(matid), new MemoryGrid(6000),
				new HashMap(0), ctx.bomDatas(), ctx.bomDatas().getColIdx(), null);
		// An empty result caches nothing, so the next call with the same key tries generation
		// again.
		if (!genOrderBomByVitCode.isEmpty()) {
			for (List<Long> bomIds : genOrderBomByVitCode.values()) {
				// Each returned list's first id is cached. With several lists, the last one
				// visited decides both the cache entry and the result.
				Long newBomId = (bomIds.get(0) != null) ? bomIds.get(0) : null;
				configToNewBomId.put(hashKey, newBomId);
				bomId = (newBomId == null) ? bomId : newBomId;
			}
		}
		return bomId;
	}

	/**
	 * 如果是独立需求，且独立需求行物料和子需求物料是同一个物料，获取独立需求行上设置的bom
	 */
	private Long getSelectBomId(RowData requireData) {
		RunLogModel runLogModel = ctx.getService(RunLogModel.class);
		Map<String, DynamicObject> calcScopeEntryMap = runLogModel.getCalcScopeEntryMap();
		Long billId = MPSUtil.convert(requireData.getValue(RequireField.BILLID.getName()), 0L);
		Long billEntryId = MPSUtil.convert(requireData.getValue(RequireField.BILLENTRYID.getName()), 0L);
		if (calcScopeEntryMap != null && !calcScopeEntryMap.isEmpty()) {
			// Scope entries are keyed as billId_billEntryId. Missing ids default to 0 and give the
			// key "0_0".
			String key = billId + "_" + billEntryId;
			DynamicObject scopeEntry = calcScopeEntryMap.get(key);
			if (scopeEntry != null) {
				Long scopeMaterialId = scopeEntry.getLong("scope_material.id");
				Long requireMaterialId = MPSUtil.convert(requireData.getValue(RequireField.MATERIAL.getName()), 0L);
				boolean isIndependentRequirement = !MPSUtil
						.convert(requireData.getValue(RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE);
				// Only independent requirements whose material matches the scope material use the
				// scope BOM. Dependent rows always return null here.
				if (isIndependentRequirement && scopeMaterialId != null && scopeMaterialId.equals(requireMaterialId)) {
					return scopeEntry.getLong("scope_bom.id");
				}
			}
		}
		return null;
	}

	private void updateException(RequireRowData dependent, RowData bomEntryRow, RSMapping mapping,
			String code, String msg) {
		// The default keeps the exception row as a child.
		updateException(dependent, bomEntryRow, mapping, code, msg, false);
	}

	/**
	 * Appends the exception to the child, fills it into the requirement table and attaches its BOM
	 * entry. The row goes into the table even when it is not added to the mapping.
	 */
	private void updateException(RequireRowData dependent, RowData bomEntryRow, RSMapping mapping,
			String code, String msg, boolean isRemove) {
		onlyUpdateException(dependent, code, msg);
		RequireRowData row = ctx.requireDatas().fetchRow(ctx.requireDatas().fill(dependent));
		row.setBomRow(bomEntryRow);
		// 需要移除的异常需求不加入子需求，对标件生成子需求时除外
		boolean isCreateByBench = MPSUtil.convert(ctx.getLocalParams(LocalParamField.__BENCH_MARK_CREATE_DEPENDENTREQUIRE__.name()), Boolean.FALSE);
		if (!isRemove || isCreateByBench) {
			mapping.addChild(row);
		}
	}

	/**
	 * Appends to, rather than overwrites, the row's existing exception message and number, using
	 * the MPSUtil helpers.
	 */
	private void onlyUpdateException(RequireRowData dependent, String code, String msg) {
		msg = MPSUtil.appendExceptionMsg(dependent.getValue(RequireField.EXCEPTIONMESSAGE.getName()), msg);
		dependent.update(RequireField.EXCEPTIONMESSAGE.getName(), msg);
		code = MPSUtil.appendExceptionNumber(dependent.getValue(RequireField.EXCEPTIONNUMBER.getName()), code);
		dependent.update(RequireField.EXCEPTIONNUMBER.getName(), code);
	}

	/**
	 * 查找BOM明细
	 * 
	 * @param bomFID
	 *            BOM ID
	 * @param isHaveCops
	 *            是否包含联副产品
	 * @return BOM明细行索引
	 */
	private List<Integer> findBOMChildren(String bomFID, boolean isHaveCops) {
		// The list comes from DataMatchUtils with the children cache. The co-product removal below
		// changes that returned list in place.
		List<Integer> boms = DataMatchUtils.findBOMChildren(ctx, bomChildrenCache, bomFID);
		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mpsrunner-findBOMChildren: bomFID: %s, subCount: %s", bomFID, boms.size()));
		}
		// With false, entries whose COPTYPE maps to a CopTypeEnum are removed. Virtual expansion
		// uses false, so co-products of a phantom part never become children.
		if (!isHaveCops) {
			int idx = ctx.bomDatas().getColIdx().get(BOMField.COPTYPE.getName());
			Iterator<Integer> it = boms.iterator();
			while (it.hasNext()) {
				Integer i = it.next();
				Object v = ctx.bomDatas().fetchRow(i).get(idx);
				CopTypeEnum copTypeEnum = CopTypeEnum.fromValue(String.valueOf(v));
				if (copTypeEnum != null) {
					it.remove();
				}
			}
		}
		return boms;
	}

	/**
	 * 计算需求数量
	 *
	 * @param bomEntryRow
	 *            BOM条目行
	 * @param rQty
	 *            父需求数量
	 * @param context
	 *            依赖需求上下文
	 * @param childIdx
	 *            子需求索引
	 * @return 计算后的需求数量
	 */
	private BigDecimal calculateRequireQuantity(RowData bomEntryRow, BigDecimal rQty, DependentRequireContext context,
			int childIdx) {
		BigDecimal quota = MPSUtil.toBigDecimal(bomEntryRow.getValue(BOMField.CHILDQTY.getName()));
		String qtyType = (bomEntryRow.getValue(BOMField.CHILDAMTTYPE.getName()) == null)
				? "A"
				: (String) bomEntryRow.getValue(BOMField.CHILDAMTTYPE.getName());
		BigDecimal qty = quota;
		if (qtyType.equalsIgnoreCase("A") || qtyType.equalsIgnoreCase("C")) {
			// Children spliced in by a virtual part use the quantity stored for their index
			// instead of the mapping's rQty. Example: quota 2 with parent quantity 10 gives 20,
			// and with a fixed type it stays 2.
			if (context.containsRQty(childIdx)) {
				qty = MPSUtil.multiply(context.getRQty(childIdx), qty);
			} else {
				qty = MPSUtil.multiply(rQty, qty);
			}
		}
		return qty;
	}

	/** 应用产出率和报废率 */
	private BigDecimal applyYieldAndScrap(RowData bomEntryRow, BigDecimal qty, String childMid, String org) {
		// The wastage formula is looked up for the child material and org before the yield and
		// scrap steps.
		MPSUtil.findWastageFormula(ctx, bomEntryRow, childMid, org);
		/* 计算子项产出率 */
		qty = MPSUtil.calcYield(null, bomEntryRow.getValue(BOMField.CHILDUNIT.getName()), qty, ctx, true);
		return MPSUtil.calScrapRation(ctx, qty, bomEntryRow);
	}

	/** 更新依赖需求的基本字段 */
	private void updateDependentBasicFields(RequireRowData dependent, RowData bomEntryRow, BigDecimal reqQty,
			BigDecimal qty, BigDecimal quota, int childIdx) {
		// QTY includes yield and scrap, STAND_QTY keeps the plain scaled quota, and __REAL_QUATA__
		// keeps the raw quota.
		dependent.update(RequireField.QTY.getName(), reqQty);
		dependent.update(RequireField.STAND_QTY.getName(), qty);
		dependent.update(RequireField.__REAL_QUATA__.name(), quota);
		dependent.update(RequireField.ECN.getName(), bomEntryRow.getValue(BOMField.CHILDECN.getName()));
		dependent.update(RequireField.BASEUNIT.getName(), bomEntryRow.getValue(BOMField.CHILDUNIT.getName()));
		dependent.update(RequireField.__BOM_VERSION__.getName(),
				bomEntryRow.getValue(BOMField.CHILDBOMVERSION.getName()));
		dependent.update(RequireField.__CHILDTYPE__.getName(), bomEntryRow.getValue(BOMField.CHILDTYPE.getName()));
		dependent.update(RequireField.__CHILDAMTTYPE__.getName(),
				bomEntryRow.getValue(BOMField.CHILDAMTTYPE.getName()));
		dependent.update(RequireField.__CHILDNUMERATOR__.getName(),
				bomEntryRow.getValue(BOMField.CHILDNUMERATOR.getName()));
		dependent.update(RequireField.__CHILDDENOMINATOR__.getName(),
				bomEntryRow.getValue(BOMField.CHILDDENOMINATOR.getName()));
		dependent.update(RequireField.__CHILDQTY__.getName(), bomEntryRow.getValue(BOMField.CHILDQTY.getName()));
		dependent.update(RequireField.__IS_KEYPART__.getName(),
				bomEntryRow.getValue(BOMField.__IS_KEY_MATERIAL__.getName()));
		dependent.update(RequireField.__EXIST_KEYPART__.getName(),
				bomEntryRow.getValue(BOMField.__EXIST_KEYPART__.getName()));
		// The child remembers its BOM table row index so later steps can fetch the same entry
		// again.
		dependent.update(RequireField.__BOM_IDX__.getName(), childIdx);
		dependent.update(RequireField.__CHILDSUPPLYTYPE__.getName(),
				bomEntryRow.getValue(BOMField.CHILDSUPPLYTYPE.getName()));
	}

	/** 更新依赖需求的BOM相关字段 */
	private void updateDependentBOMFields(RequireRowData dependent, RequireRowData rData, RowData bomEntryRow) {
		// The child points to the parent's BOM. Its own BOM id and number are cleared, so any
		// later search for the child's own BOM starts fresh.
		dependent.update(RequireField.__PARENT_BOMID__.getName(), rData.getValue(RequireField.__BOMID__.getName()));
		dependent.update(RequireField.__BOMID__.getName(), null);
		dependent.update(RequireField.BOMNUMBER.getName(), null);
		dependent.update(RequireField.PARENT_BOMNUMBER.getName(),
				bomEntryRow.getValue(BOMField.BOMNUMBER.getName()));
		dependent.update(RequireField.__PARENT_MATERIAL__.getName(),
				rData.getValue(RequireField.MATERIAL.getName()));
		dependent.update(RequireField.__REAL_PARENT_MATERIAL__.getName(),
				bomEntryRow.getValue(BOMField.MATERIAL.getName()));
		dependent.update(RequireField.__DYNAMICSCRAPRATIO__.getName(),
				bomEntryRow.getValue(BOMField.CHILDSCRAPRATE.getName()));
		dependent.update(RequireField.__FIXSCRAP__.getName(),
				bomEntryRow.getValue(BOMField.CHILDFIXEDSCRAP.getName()));
		dependent.update(RequireField.__DYNAMICSCRAPFORMULA__.getName(),
				bomEntryRow.getValue(BOMField.WASTAGERATEFORMULA.getName()));
		dependent.update(RequireField.__LEADTIME__.getName(),
				bomEntryRow.getValue(BOMField.CHILDPRODUCEDELAYTIME.getName()));
		// 如果是传递BOM展开，可能返回true（传递展开），false （不是传递BOM子展开），null（非传递BOM子节点跳出）
		if (MPSUtil.convert(dependent.getValue(RequireField.__IS_EXPANDABLE__.getName()), Boolean.TRUE)) {
			dependent.update(RequireField.__IS_EXPANDABLE__.getName(),
					bomEntryRow.getValue(BOMField.ISPASSREQ.getName()));
		}
		dependent.update(RequireField.__COPTYPE__.getName(), bomEntryRow.getValue(BOMField.COPTYPE.getName()));
		dependent.update(RequireField.__COPOPERATION__.getName(),
				bomEntryRow.getValue(BOMField.COPOPERATION.getName()));
		dependent.update(RequireField.__CHILDVALIDDATE__.getName(),
				bomEntryRow.getValue(BOMField.CHILDVALIDDATE.getName()));
		dependent.update(RequireField.__CHILDINVALIDDATE__.getName(),
				bomEntryRow.getValue(BOMField.CHILDINVALIDDATE.getName()));
		dependent.update(RequireField.__ENTRYAUXPROPERTY__.getName(),
				bomEntryRow.getValue(BOMField.ENTRYMATERIALFLEXPROP.getName()));
		dependent.update(RequireField.__REMARK__.getName(), bomEntryRow.getValue(BOMField.REMARK.getName()));
		dependent.update(RequireField.CONFIGUREDCODE.getName(),
				bomEntryRow.getValue(BOMField.ENTRYCONFIGUREDCODE.getName()));
		dependent.update(RequireField.ISDEPENTREQ.getName(), false);
		dependent.update(RequireField.__BOM_ENTRYID__.getName(),
				bomEntryRow.getValue(BOMField.ENTRYID.getName()));
		// The attribute inherited from the parent is cleared so that updateDependentSupplyOrg sets
		// the child's own value.
		dependent.update(RequireField.MATERIALATTR.getName(), null);
	}

	/** 获取物料计划信息 */
	private Map<String, Object> fetchMaterialPlanInfo(RequireRowData dependent, boolean isCop) {
		// At this point the production org holds the parent's supply org, so the lookup is by
		// child material at the producing org.
		Map<String, Object> info = ctx.getMaterialPlanInfo(
				MPSUtil.convert(dependent.getValue(RequireField.MATERIAL.getName()), ""),
				MPSUtil.convert(dependent.getValue(RequireField.PRODUCTIONORGUNIT.getName()), ""));
		if (info == null) {
			// 数据不能为空
			info = new HashMap<>(0);
		}
		return info;
	}

	/** 检查是否缺少物料计划信息 */
	private boolean isMissingPlanInfo(Map<String, Object> info, boolean isCop) {
		// Co-products are exempt, so an empty plan map marks only ordinary children as missing
		// plan info.
		return (info.isEmpty() && !isCop);
	}

	/** 更新依赖需求的供货组织信息 */
	private void updateDependentSupplyOrg(RequireRowData dependent, RowData bomEntryRow,
			Map<String, Object> info) {
		// A child without plan info gets plan id 0.
		dependent.update(RequireField.__CHILDMATERIALPLAN__.getName(), MPSUtil.convert(info.get("id"), 0L));
		// An attribute set on the BOM entry overrides the material plan's attribute.
		if (bomEntryRow.getValue(BOMField.CHILDMATERIALATTR.getName()) != null) {
			dependent.update(RequireField.MATERIALATTR.getName(), bomEntryRow.getValue(BOMField.CHILDMATERIALATTR.getName()));
		} else {
			dependent.update(RequireField.MATERIALATTR.getName(), MPSUtil.convert(info.get("materialattr"), ""));
		}
		boolean isJump = MPSUtil.convert(bomEntryRow.getValue(BOMField.ISJUMP.getName()), Boolean.FALSE);
		// A non-jump row for which isFabricatedpart returns true has its supply org cleared. Every
		// other row takes the production org, which is the parent's supply org.
		if (isFabricatedpart(dependent) && !isJump) {
			dependent.update(RequireField.SUPPLYORGUNIT.getName(), null);
		} else {
			dependent.update(RequireField.SUPPLYORGUNIT.getName(),
					dependent.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
		}
	}

	@Override
	public String getDesc() {
		// The step description shown to users comes from Tips.
		return Tips.getCreateDependentReq();
	}
}
