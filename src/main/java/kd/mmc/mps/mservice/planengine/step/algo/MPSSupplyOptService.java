/*
 * Applies optimisation results to the supply-demand balance. adjustRSMappingByResult goes through
 * each demand row's occupied supplies. It updates the demand-supply mapping in the context's
 * balance details, or creates one, and hands each demand to setNewOccupySupply. That method splits
 * partly used supplies, marks the rows occupied with a balance-calculation sequence, runs
 * recalculateSupplyAdjust where a whole-bill adjustment was just applied, and locks the rows to
 * the demand. The static helpers build "group-material" or "org-material" keys that match demands
 * with supplies.
 */
package kd.mmc.mps.mservice.planengine.step.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillAdjustStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSplitStrategy;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.model.table.AdjustSuggestTable;
import kd.mmc.mps.mservice.planengine.model.table.ColumnDatas;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.utils.DataBalanceUtil;
import kd.mmc.mps.mservice.planengine.utils.DecimalUtil;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * 供应优化服务
 * <p>
 * 1.供需数据调整与关系建立
 * <p>
 */
public class MPSSupplyOptService {

	/**
	 * 上下文
	 */
	private final IMPSEnvProvider ctx;

	public MPSSupplyOptService(IMPSEnvProvider ctx) {
		this.ctx = ctx;
	}

	/**
	 * 根据结果调整需求供应映射关系,并且按顺序依次标识均衡计算序号
	 *
	 * @param result  以需求行下标为key,以供应行下标为key、占用数量为值的供应结果
	 * @param calcSeq 起始均衡计算序号
	 * @return 下一个均衡计算序号
	 */
	public <T> Integer adjustRSMappingByResult(Map<T, Map<T, BigDecimal>> result, Integer calcSeq) {
		// Each entry's key is a demand row index and its value maps supply row indexes to occupied
		// quantities.
		for (Map.Entry<T, Map<T, BigDecimal>> r2sps : result.entrySet()) {
			// A key that cannot be converted becomes -1, which keeps it out of the create-mapping
			// branch below.
			int requireIdx = MPSUtil.convert(r2sps.getKey(), -1);
			Map<T, BigDecimal> sp2Qty = r2sps.getValue();
			// 需求供应映射关系调整
			DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireIdx);
			// Every entry uses up one sequence number, even one that ends up mapped to nothing;
			// starting at 5 with three entries returns 8.
			int seq = calcSeq++;
			if (rsMapping != null) {
				List<RowData> supplys = rsMapping.getSupplys();
				// An existing mapping may have no supply list yet, so one is created and attached
				// before new occupied supplies are added to it.
				if (supplys == null) {
					supplys = new ArrayList<>(sp2Qty.size());
					rsMapping.setSupplys(supplys);
				}
				setNewOccupySupply(rsMapping.getRequire(), sp2Qty, supplys, seq);
			} else if (!sp2Qty.isEmpty() && requireIdx >= 0) {
				// A new mapping is built only when there are occupied supplies and the demand
				// index is valid.
				RequireRowData requireRowData = ctx.requireDatas().fetchRow(requireIdx);
				List<RowData> supplys = new ArrayList<>(sp2Qty.size());
				setNewOccupySupply(requireRowData, sp2Qty, supplys, seq);
				ctx.calcBalanceDetails().addMapping(requireRowData, supplys, DataBalanceTable.MatchType.LESS);
			}
		}
		return calcSeq;
	}

	/**
	 * 计算调整后的供应数据，同时把供应分解
	 *
	 * @param requireRowData 调整后的需求数据
	 * @param occupySupplys  占用的供应数据 key:供应行下标 value:占用的供应数量
	 * @param supplys        调整后的供应数据
	 * @param seq            均衡计算序号
	 * @return 占用数量合计
	 */
	public BigDecimal setNewOccupySupply(RequireRowData requireRowData, Map<?, BigDecimal> occupySupplys,
			List<RowData> supplys, int seq) {
		// The returned total is the sum of the requested occupied quantities, not of the rows'
		// quantities after splitting.
		BigDecimal sumQty = BigDecimal.ZERO;
		List<Integer> occupySp = new ArrayList<>(2);
		MPSUtil.UnitPrecisionParam unit = MPSUtil.getUnitPrecisionParam(
				requireRowData.getValue(DefaultField.RequireField.BASEUNIT.getName()), ctx);
		for (Map.Entry<?, BigDecimal> entry : occupySupplys.entrySet()) {
			// The unit scale and rounding mode come from the demand's base unit and decide when
			// quantities count as equal below.
			RowData sp = ctx.supplyDatas().fetchRow(MPSUtil.convert(entry.getKey(), -1));
			BigDecimal sQty = MPSUtil.convert(sp.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
			BigDecimal qty = entry.getValue();
			sumQty = sumQty.add(qty);
			BillSplitStrategy ajustType = MPSUtil.getStrategy(ctx, sp);
			boolean isWholeAdjustFirst = false;
			AdjustSuggestTable suggestTable = DataBalanceUtil.adjustSuggestTable(ctx, requireRowData, sp);
			// If no adjustment suggestion exists, a default that means no adjustment is used, so
			// the balance calls always get a table.
			if (suggestTable == null) {
				suggestTable = getDefAdjustSuggestTable();
			} else if (ajustType == BillSplitStrategy.WHOLE) {
				// 先占用再整单调整 需要记录一下本单已整单调整的供应
				Object tmp = sp.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
				// Set only for whole-bill strategy supplies that have a suggestion and no
				// whole-adjust flag yet; combined with the later flag check, it tells if this call
				// applied the whole adjustment.
				isWholeAdjustFirst = tmp == null;
			}
			// A supply of 100 with 60 occupied is partly used: the remainder of 40 goes to
			// surplusDataBalance, and the row at the returned index is the one marked occupied and
			// recorded.
			if (qty.compareTo(sQty) < 0 && !DecimalUtil.areAlmostEqual(qty, sQty,
					unit.scale, unit.roundingMode)) {
				// 剩余数量大于0,分离新的供应
				int idx2 = DataBalanceUtil.surplusDataBalance(ctx, sp, suggestTable,
						ctx.supplyDatas(), sQty.subtract(qty));
				RowData split = ctx.supplyDatas().fetchRow(idx2);
				split.update(DefaultField.SupplyField.__BALANCE_CALC_SEQ__.getName(), seq);
				split.update(DefaultField.SupplyField.__IS_OCCUPIED__.name(), true);
				Object tmp = sp.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
				// The flag is read again after balancing, so the recalculation runs only when it
				// appeared during this step.
				if (isWholeAdjustFirst && tmp != null) {
					recalculateSupplyAdjust(split);
				}
				supplys.add(split);
				occupySp.add(idx2);
			} else {
				// 供应被全部占用
				DataBalanceUtil.lessOrEqualsDataBalance(ctx, sp, suggestTable);
				// Full or near-full use keeps the original row, tagged with this sequence and
				// marked occupied.
				sp.update(DefaultField.SupplyField.__BALANCE_CALC_SEQ__.getName(), seq);
				sp.update(DefaultField.SupplyField.__IS_OCCUPIED__.name(), true);
				Object tmp = sp.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
				if (isWholeAdjustFirst && tmp != null) {
					recalculateSupplyAdjust(sp);
				}
				supplys.add(sp);
				occupySp.add(sp.getRowIdx());
			}
		}
		// All occupied rows are locked to the demand row together, after the loop.
		ctx.supplyDatas().lock(occupySp, requireRowData.getRowIdx());
		return sumQty;
	}

	/**
	 * 针对先占用后续需求才整单调整的供应，调整更新供应数量变化
	 * @param supply 指定供应
	 */
	private void recalculateSupplyAdjust(RowData supply) {
		// Only rows flagged as the first split of a whole adjustment are changed.
		Object tmp = supply.get(DefaultField.SupplyField.__WHOLE_ADJUST_FIRST_SPLIT__.name());
		if (tmp != null) {
			// 重置调整为原始数量
			supply.update(DefaultField.SupplyField.__ADJUST_QTY__.name(),
					MPSUtil.convert(supply.getValue(DefaultField.SupplyField.__INTERNALE_SRC_QTY__.getName()), BigDecimal.ZERO));
			// The adjusted quantity goes back to the internal source quantity, and a row with no
			// split source is treated as its own source.
			Integer srcID = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.__SPLIT_SRC_ID__.name()), supply.getRowIdx());
			// 按拆分源供应ID找出同源拆分出的所有供应
			ColumnDatas splitSrcCol = ctx.supplyDatas().getCol(DefaultField.SupplyField.__SPLIT_SRC_ID__.name());
			// All rows split from the same source are found through the split-source column index.
			List<Integer> sps = splitSrcCol.get(srcID);
			for (Integer idx : sps) {
				if (!supply.getRowIdx().equals(idx)) {
					ctx.supplyDatas().updateValue(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name(), idx, Boolean.TRUE);
				}
			}
			// Every sibling and the source row get the whole-adjust flag, but the current row is
			// skipped, so later occupation of those rows sees the adjustment already done.
			if (!supply.getRowIdx().equals(srcID)) {
				ctx.supplyDatas().updateValue(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name(), srcID, Boolean.TRUE);
			}
		}
	}

	/**
	 * Default suggestion: no adjustment, no adjust flag and no planned date.
	 */
	private AdjustSuggestTable getDefAdjustSuggestTable() {
		AdjustSuggestTable suggestTable = new AdjustSuggestTable();
		suggestTable.setAdjust(false);
		suggestTable.setAdjustFlag(BillAdjustStrategy.NONE.getValue());
		suggestTable.setAdjustPlanDate(null);
		return suggestTable;
	}

	/**
	 * 是否为参与优化的供应单据，即非锁定非新创建单据，参与优化
	 *
	 * @param supply 供给行数据
	 * @return boolean 优化标识
	 */
	public boolean isOptSupply(RowData supply) {
		// A missing lock value counts as unlocked.
		return !isNewCreateSupply(supply) && !MPSUtil.convert(supply.getValue(DefaultField.SupplyField.LOCKSUPPLY.getName()), Boolean.FALSE);
	}

	/**
	 * 是否为新创建供给单据
	 *
	 * @param supply 供给信息
	 * @return boolean
	 */
	public boolean isNewCreateSupply(RowData supply) {
		String module = supply.getString(DefaultField.CommonField.__MODEL_NUMBER__.name());
		// The model number is compared by prefix with two localised strings.
		return StringUtils.startsWith(module, ResManager.loadKDString("新创建", "MPSSupplyOptService_0",
				"mmc-mps-mservice", new Object[0])) || StringUtils.startsWith(module,
				ResManager.loadKDString("新建", "MPSSupplyOptService_1", "mmc-mps-mservice", new Object[0]));
	}

	public static String getRequireKeyByDemandGroup(IMPSEnvProvider ctx, RequireRowData requireRowData) {
		PlanModel planModel = ctx.getService(PlanModel.class);
		String requireOrg = getRequireOrg(requireRowData);
		Long mid = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.MATERIAL.getName()),
				0L);
		String demandGroup = planModel.getDemandGroupByOrg(requireOrg);
		// With no demand group configured for the org, the org itself forms the key.
		if (DynamicObjDataUtil.isNullStringOr0Long(demandGroup)) {
			demandGroup = requireOrg;
		}
		// Group "1001" and material 42 give "1001-42".
		return String.format("%s-%s", demandGroup, mid);
	}

	public static String getRequireOrg(RequireRowData requireRowData) {
		Long org = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()),
				0L);
		// A missing or non-positive supply org falls back to the production org; if both are
		// missing, the result is "0".
		if (org <= 0L) {
			org = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()),
					0L);
		}
		return org.toString();
	}

	public static String getRequireKeyByOrg(RequireRowData requireRowData) {
		String requireOrg = getRequireOrg(requireRowData);
		Long mid = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.MATERIAL.getName()),
				0L);
		return String.format("%s-%s", requireOrg, mid);
	}

	public static String getSupplyKeyByDemandGroup(IMPSEnvProvider ctx, RowData supply) {
		PlanModel planModel = ctx.getService(PlanModel.class);
		// Supply keys use only the supply org, with no production-org fallback, and line up with
		// demand keys when both orgs belong to the same demand group.
		Long org = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()), 0L);
		String demandGroup = planModel.getDemandGroupByOrg(org.toString());
		if (DynamicObjDataUtil.isNullStringOr0Long(demandGroup)) {
			demandGroup = org.toString();
		}
		Long mid = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.MATERIAL.getName()), 0L);
		return String.format("%s-%s", demandGroup, mid);
	}
}
