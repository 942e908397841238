/*
 * Turns a demand row's merged supply into plan-order quantities under a direct lot policy, then
 * spreads each resulting order over the demands merged into it. splitOrdersByDirectLotPolicy
 * merges the supply and rounds it up to the lot multiple. It then picks a split rule from the
 * minimum, maximum and partition quantities, and hands any excess over demand to orders popped
 * from a stack that the split fills. splitOrderByMergedMapping consumes an order's virtual
 * quantity: first the pre-merge quantity recorded on the supply, then each child demand, drawing
 * first on surplus left by earlier orders in the shared rich-supply list. Every full or partial
 * cover is recorded as a clone added to the provider's unvisited mappings.
 */
package kd.mmc.mps.mservice.planengine.step.sub.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;

/**
 * 直接批量 根据批量批次增量拆单
 *
 */
public class DirectBatchProcessor extends AbstractBatchProcessor {

    public DirectBatchProcessor(IMPSEnvProvider provider) {
        super(provider);
    }

	/**
	 * Lot rules come from the mapping's demand row; increment and lot size default to zero when
	 * absent, and a non-positive lot size leaves the merged quantity unrounded.
	 */
	public void splitOrdersByDirectLotPolicy(DataBalanceTable.RSMapping mapping, Map<Integer, Boolean> supplyConsumeDirectlySubtable) {
		RequireRowData require = mapping.getRequire();
		BigDecimal batchincrement = require.getBigDecimal(RequireField.BATCHINCREMENT.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(RequireField.BATCHINCREMENT.getName());// 批量批次增量
		BigDecimal batchQty = require.getBigDecimal(RequireField.BATCHINCQTY.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(RequireField.BATCHINCQTY.getName());// 批量

		BigDecimal rQty;
		try (TraceSpan ts = Tracer.create("DirectBatchProcessor.richMappingSupply", "richMappingSupply")) {
			rQty = richMappingSupply(mapping, supplyConsumeDirectlySubtable);
		}
		//合并供给
		if (rQty == null || rQty.compareTo(BigDecimal.ZERO) <= 0)
			return;
		// Set only on the first pass, so a mapping processed again keeps its quantity from before
		// merging; splitOrderByMergedMapping treats a positive value as a merged supply.
		if (mapping.getBeforeMergedQty() == null){
			mapping.setBeforeMergedQty(rQty);
		}
		// Rounds up to a whole number of lots: rQty 23, increment 2 and lot 10 give ceil(25/10)=3,
		// so mQty is 30.
		BigDecimal mQty = batchQty.compareTo(BigDecimal.ZERO) <= 0 ? rQty : rQty.add(batchincrement).divide(batchQty, 0, RoundingMode.CEILING).multiply(batchQty);
		BigDecimal minBatchQty = require.getBigDecimal(RequireField.MINBATCHQTY.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(RequireField.MINBATCHQTY.getName());
		BigDecimal maxBatchQty = require.getBigDecimal(RequireField.MAXBATCHQTY.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(RequireField.MAXBATCHQTY.getName());
		BigDecimal partitionbase = require.getBigDecimal(RequireField.PARTITIONQTY.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(RequireField.PARTITIONQTY.getName());

		int intervalperiod = getIntervalperiod(require);
		// The demand date is stored as epoch milliseconds; the unadjusted date goes to the
		// single-order branches, while the splitting branches get the calendar-adjusted one.
		Date cycleDate = new Date((Long) mapping.getRequire().getValue(RequireField.DATE.getName()));
		Date date = cycleDate;
		cycleDate = getDateByCalendar(cycleDate, mapping, provider);

		// The split helpers push the orders they create here, and the surplus loop below pops from
		// it.
		Stack<RSMapping> rsMappingStack = new Stack<>();

		// 根据批量规则拆单(拆分出小于空缺量的计划订单)
		if (minBatchQty.compareTo(BigDecimal.ZERO) > 0 && mQty.compareTo(minBatchQty) <= 0) {
			// 当前供给小于最小批量
			// 当前供给设置为最小批量
			mQty = minBatchQty;
			setCurrentMappingToBatchQty(mapping, date, intervalperiod, minBatchQty, rsMappingStack);
		} else if (mQty.compareTo(minBatchQty) > 0 && partitionbase.compareTo(BigDecimal.ZERO) > 0) {
			// 拆批拆单（拆成多个拆批批量的批次）
			splitMappingByBatchQty(mapping, mQty, partitionbase, cycleDate, intervalperiod, rsMappingStack);
		} else if (!(maxBatchQty.compareTo(BigDecimal.ZERO) > 0 || partitionbase.compareTo(BigDecimal.ZERO) > 0)) {
			// 其余：全物料供给无最小批量、最大批量、拆批批量
			// 当前供给设置为批量
			setCurrentMappingToBatchQty(mapping, date, intervalperiod, mQty, rsMappingStack);
		} else if (maxBatchQty.compareTo(BigDecimal.ZERO) > 0 && partitionbase.compareTo(BigDecimal.ZERO) <= 0) {
			// 有最大批量情况
			splitMappingByBatchQty(mapping, mQty, maxBatchQty, cycleDate, intervalperiod, rsMappingStack);
		} else {
			// 其余：只有拆批批量的情况(供给包含多个批次)
			setCurrentMappingToBatchQty(mapping, date, intervalperiod, mQty, rsMappingStack);
		}

		// Surplus of the batched quantity over the merged demand, e.g. 30 - 23 = 7;
		// productRichMapping hands it to stacked orders and returns what is left, so the loop ends
		// when the surplus is used up or the stack is empty.
		BigDecimal richQty = mQty.subtract(rQty);
		if (richQty.compareTo(BigDecimal.ZERO) > 0) {
			BigDecimal qty = richQty;
			while (qty.compareTo(BigDecimal.ZERO) > 0 && !rsMappingStack.isEmpty()){
				try (TraceSpan ts = Tracer.create("DirectBatchProcessor.productRichMapping", "productRichMapping")) {
					qty = productRichMapping(rsMappingStack, mapping, qty);
				}
			}
		}
	}

	/**
	 * 遍历合并供给，生成供需
	 * @param provider
	 * @param batchQty
	 * @param supplyentity
	 * @param rsmapping
	 * @param poNum
	 * @param poId
	 * @param richSupList
	 */
	@Override
	public void splitOrderByMergedMapping(IMPSEnvProvider provider, BigDecimal batchQty, RSMapping supplyentity, RSMapping rsmapping, String poNum, Long poId, List<RSMapping> richSupList) {
		rsmapping.setVirtualQty(batchQty);//记录挂接到本供给条目下面的理论需求量
		// Only a positive pre-merge quantity counts; null or zero means the supply was not merged.
		boolean isMergeMapping = supplyentity.getBeforeMergedQty() != null && supplyentity.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0;
		if (supplyentity.getChildMappings() == null || supplyentity.getChildMappings().isEmpty()){
			//1.无子需求，只存在本层需求
			if (isMergeMapping)
				singleMergeMappingHandle(supplyentity, rsmapping, poNum, poId);
			else
				rsmapping.setCalDetail(false); //无子需求和子合并需求，直接占用结束
		}else {
			//2.不为空，则遍历子需求
			if (isMergeMapping){ //传递给子关系
				// Must run before processChildMappings, because it lowers the virtual quantity
				// that the children then draw on.
				singleMergeMappingHandle(supplyentity, rsmapping, poNum, poId);
			}
			processChildMappings(supplyentity, rsmapping, poNum, poId, richSupList);
		}
		//最后，如果计划终止时间早于批量供给日期，是否需要清理本次供给的需求保留
        //供给时间大于计划结束时间,生成需求保留
        setIsClearSupplys(rsmapping);
		//缩量分配完成后，加入结束集合中
		provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
	}

	/**
	 * 处理子需求映射
	 */
	private void processChildMappings(RSMapping supplyentity, RSMapping rsmapping,
								String poNum, Long poId, List<RSMapping> richSupList) {
		// Fully covered children are removed from the supply's own child list through this
		// iterator; partly covered children stay with their remaining quantity.
		Iterator<RSMapping> mappingIterator = supplyentity.getChildMappings().iterator();
		boolean currentRsMappingOver = false;

		while (mappingIterator.hasNext()) {
			RSMapping childMapping = mappingIterator.next();
			boolean hasVirtualRichSupply = false;

			// 1. 尝试使用上一层合并供给分配
			if (!richSupList.isEmpty()) {
				hasVirtualRichSupply = trySupplyWithRichMappings(childMapping, mappingIterator, richSupList);
			}

			// 2. 如果其他合并供给没占完或没有其他合并供给，使用本层缩量
			if (!hasVirtualRichSupply) {
				// Once this order's virtual quantity is zero or used up, the remaining children
				// are left unserved and the loop stops.
				if (rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO) > 0 && !currentRsMappingOver) {
					currentRsMappingOver = supplyWithRsMapping(childMapping, mappingIterator, rsmapping, poNum, poId, richSupList);
				} else {
					break;
				}
			}
		}
	}

	/**
	 * 处理多层可合并的供给缩量分配、生成供需耦合
	 */
	private boolean trySupplyWithRichMappings(RSMapping childMapping,
											  Iterator<RSMapping> mappingIterator,
											  List<RSMapping> richSupList) {
		// Rich mappings are consumed in list order; each emptied one is dropped, so the list
		// shrinks across children.
		Iterator<RSMapping> richIterator = richSupList.iterator();
		
		while (richIterator.hasNext()) {
			RSMapping richMapping = richIterator.next();
			
			// 情况a: 合并供给量完全覆盖子需求
			if (richMapping.getVirtualQty().compareTo(childMapping.getrQty()) >= 0) {
				richMapping.setVirtualQty(richMapping.getVirtualQty().subtract(childMapping.getrQty()));
				// This iterator allows only one remove per child, which holds because the caller
				// skips supplyWithRsMapping when this returns true.
				mappingIterator.remove();
				
				batchRichUpdateFields(childMapping, richMapping,
						richMapping.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()),
						richMapping.getRequire().getLong(RequireField.__PO_ID__.getName()));
				return true;
			} 
			// 情况b: 合并供给量不足以覆盖子需求
			else {
				// Partial cover: a clone carrying the rich mapping's whole remaining quantity is
				// recorded and the child keeps the rest, e.g. rich 5 against child 8 leaves the
				// child at 3 for the next rich mapping or for the current order.
				curMappingOccupyByOrderMapping(childMapping, richMapping.getVirtualQty(),
						richMapping.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()),
						richMapping.getRequire().getLong(RequireField.__PO_ID__.getName()), richMapping);
						
				childMapping.setrQty(childMapping.getrQty().subtract(richMapping.getVirtualQty()));
				richMapping.setVirtualQty(BigDecimal.ZERO);
				
				// The exhausted rich mapping is marked done and removed, so later children skip
				// it.
				if (richMapping.getVirtualQty().compareTo(BigDecimal.ZERO) <= 0) {
					richMapping.setCalDetail(false);
					richIterator.remove();
				}
			}
		}
		
		return false;
	}

	/**
	 * 处理缩量分配、生成供需耦合
	 */
	private boolean supplyWithRsMapping(RSMapping childMapping,
									 Iterator<RSMapping> mappingIterator,
									 RSMapping rsmapping, String poNum, Long poId,
									 List<RSMapping> richSupList) {
		// 缩量控制，本次分配的合并供需量与子需求量的大小关系
		if (rsmapping.getVirtualQty().compareTo(childMapping.getrQty()) >= 0) {
			// 合并供需量 >= 子需求量：直接分配给子需求
			rsmapping.setVirtualQty(rsmapping.getVirtualQty().subtract(childMapping.getrQty()));
			// Full cover: e.g. virtual 10 against child 4 leaves 6, and the child leaves the
			// supply's child list.
			mappingIterator.remove();
			batchRichUpdateFields(childMapping, rsmapping, poNum, poId);
		} else {
			// 合并供需量 < 子需求量：创建需求保留后分配
			childMapping.setrQty(childMapping.getrQty().subtract(rsmapping.getVirtualQty()));
			// Partial cover: the child stays in the list with its reduced quantity, and the clone
			// records the part this order supplied.
			curMappingOccupyByOrderMapping(childMapping, rsmapping.getVirtualQty(), poNum, poId, rsmapping);
			rsmapping.setVirtualQty(BigDecimal.ZERO);
		}
		
		// Leftover quantity puts this order into the rich-supply list, where
		// trySupplyWithRichMappings offers it to the following children; a true return tells the
		// caller the order is used up.
		if (rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO) > 0) {
			richSupList.add(rsmapping);
		} else {
			rsmapping.setCalDetail(false);
			return true;
		}
		
		return false;
	}

	/**
	 * 单合并mapping的处理（每个子需求部分分配与分配条目类似）
	 */
	private void singleMergeMappingHandle(RSMapping supplyentity, RSMapping rsmapping, String poNum, Long poId){
		// 合并供给量完全满足当前需求
		if (supplyentity.getBeforeMergedQty().compareTo(rsmapping.getVirtualQty()) <= 0) {
			// The pre-merge quantity fits within the virtual quantity, so all of it is recorded as
			// an occupation, then zeroed so it is not handed out again.
			curMappingOccupyByOrderMapping(supplyentity, supplyentity.getBeforeMergedQty(), poNum, poId, rsmapping);
			rsmapping.setVirtualQty(rsmapping.getVirtualQty().subtract(supplyentity.getBeforeMergedQty()));
			supplyentity.setBeforeMergedQty(BigDecimal.ZERO);
			supplyentity.setCalDetail(false);
		} else {
			// 合并供给量部分满足当前需求
			supplyentity.setBeforeMergedQty(supplyentity.getBeforeMergedQty().subtract(rsmapping.getVirtualQty()));
			// Otherwise, e.g. pre-merge 12 against virtual 10, the supply keeps 2 and the whole
			// virtual 10 is recorded, leaving nothing for child demands.
			curMappingOccupyByOrderMapping(supplyentity, rsmapping.getVirtualQty(), poNum, poId, rsmapping);
			rsmapping.setVirtualQty(BigDecimal.ZERO);
		}
		if (rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO) <= 0) {
			rsmapping.setCalDetail(false);
		}
	}

	/**
	 * 生成供需/需求保留耦合
	 */
	private void curMappingOccupyByOrderMapping(RSMapping curMapping, BigDecimal rQty, String poNum, Long poId,
												RSMapping orderMapping) {
		// The clone, not curMapping, receives the occupied quantity, so callers keep control of
		// the source mapping's own remaining quantity.
		RSMapping cloneMapping = curMapping.clone();
		cloneMapping.setrQty(rQty);

		// Both flags are cleared on the clone, marking it as generating neither a plan order nor a
		// dependent demand, unlike its source.
		cloneMapping.setGenPlanOrder(false);
		cloneMapping.setCreateDepentRequire(false);

		batchRichUpdateFields(cloneMapping, orderMapping, poNum, poId);
		setIsClearSupplys(cloneMapping);
		provider.calcBalanceDetails().getUnVisitedMappings().add(cloneMapping);
	}
}
