/*
 * Sizes a demand row's merged supply into fixed lots and registers the resulting plan orders; a
 * zero lot size does nothing. The merged quantity is rounded up to whole lots, and a single lot is
 * used when that is enough. Larger totals are split only when a partition quantity is set, and the
 * surplus over demand is handed to the stacked orders. No allocation across merged demands happens
 * here: splitOrderByMergedMapping only sets the clear-supply flag and registers the mapping.
 */
package kd.mmc.mps.mservice.planengine.step.sub.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;

/**
 * 固定批量：根据固定批量（最小批量）拆单
 *
 */
public class FixedBatchProcessor extends AbstractBatchProcessor {

    public FixedBatchProcessor(IMPSEnvProvider provider) {
        super(provider);
    }

	public void splitOrdersByFixedLotPolicy(DataBalanceTable.RSMapping mapping, Map<Integer, Boolean> supplyConsumeDirectlySubtable) {
		RequireRowData require = mapping.getRequire();
		BigDecimal batchincrement = require.getBigDecimal(RequireField.BATCHINCREMENT.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(RequireField.BATCHINCREMENT.getName());//批量批次增量
		BigDecimal batchQty = require.getBigDecimal(RequireField.BATCHINCQTY.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(RequireField.BATCHINCQTY.getName());//批量
		// Only an exact zero lot size is caught here; the division below needs a non-zero divisor.
		if (batchQty.compareTo(BigDecimal.ZERO) == 0)
			return;
		//供给合并
		BigDecimal rQty = richMappingSupply(mapping, supplyConsumeDirectlySubtable);
		if (rQty == null || rQty.compareTo(BigDecimal.ZERO) <= 0)
			return;
		if (mapping.getBeforeMergedQty() == null)
			mapping.setBeforeMergedQty(rQty);
		// E.g. rQty 7, increment 0 and lot 10 give ceil(0.7)=1, so mQty is 10, which takes the
		// single-lot branch with a surplus of 3.
		BigDecimal mQty = rQty.add(batchincrement).divide(batchQty, 0, RoundingMode.CEILING).multiply(batchQty);
		BigDecimal partitionbase = require.getBigDecimal(RequireField.PARTITIONQTY.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(RequireField.PARTITIONQTY.getName());
		int intervalperiod = getIntervalperiod(require);
		// Unlike the direct policy, the date passed to the split is not adjusted by the calendar.
		Date cycleDate = new Date((Long) mapping.getRequire().getValue(RequireField.DATE.getName()));

		Stack<RSMapping> rsMappingStack = new Stack<>();

		//根据批量规则拆单(拆分出小于空缺量的计划订单)
		if (mQty.compareTo(batchQty) <= 0) {
			//当前供给小于最小批量
			mQty = batchQty;
			//当前供给设置为最小批量
			setCurrentMappingToBatchQty(mapping, batchQty, rsMappingStack);
		} else {
			// E.g. rQty 25 with lot 10 gives 30; without a positive partition quantity the method
			// returns before any surplus is distributed.
			if(partitionbase.compareTo(BigDecimal.ZERO) > 0){
				//有拆批批量的情况(供给包含多个批次)
				splitMappingByBatchQty(mapping, mQty, partitionbase, cycleDate, intervalperiod, rsMappingStack);
			} else {
				//当前合并供给量大于批量，但是不拆批时，返回
				return;
			}
		}
		//计算理论供给，即剩余空缺
		BigDecimal richQty = mQty.subtract(rQty);
		if (richQty.compareTo(BigDecimal.ZERO) > 0) {
			BigDecimal qty = richQty;
			// productRichMapping returns the surplus still unassigned; the loop also stops when no
			// stacked order remains.
			while (qty.compareTo(BigDecimal.ZERO) > 0 && !rsMappingStack.isEmpty()) {
				qty = productRichMapping(rsMappingStack, mapping, qty);
			}
		}

	}

	@Override
	public void splitOrderByMergedMapping(IMPSEnvProvider provider, BigDecimal batchQty, RSMapping supplyentity, RSMapping rsmapping, String poNum, Long poId, List<RSMapping> richSupList) {
		//供给时间大于计划结束时间,生成需求保留
		setIsClearSupplys(rsmapping);
		//缩量分配完成后，加入结束集合中
		provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
	}
}
