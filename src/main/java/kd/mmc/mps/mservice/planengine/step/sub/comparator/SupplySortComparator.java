/*
 * Sorts supply row indexes by fetching each row from the context's supply table and applying
 * SupplyDataSortComparator's ordering.
 */
package kd.mmc.mps.mservice.planengine.step.sub.comparator;

import java.util.Comparator;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.model.table.RowData;

/**
 * 供给数据优先级排序比较器
 */
public class SupplySortComparator implements Comparator<Integer>{

	private IMPSEnvProvider ctx;
	
	/**
	 * 构造过程
	 * @param ctx
	 */
	public SupplySortComparator(IMPSEnvProvider ctx) {
		this.ctx = ctx;
	}

	/**
	 * 比较逻辑实现
	 */
	@Override
	public int compare(Integer o1, Integer o2) {
		// Each comparison fetches both rows again, so the context must not be null.
		final RowData supply1 = ctx.supplyDatas().fetchRow(o1);
		final RowData supply2 = ctx.supplyDatas().fetchRow(o2);
		return SupplyDataSortComparator.compareTo(supply1, supply2);
	}
	
	
	
	
}
