/*
 * Sorts requirement row indexes. Without a priority comparator, it fetches each row from the
 * context's requirement table and applies RequirePriorityComparator's priority-then-date order.
 * With one, it wraps each index in a MapWrapper that carries a computed sort placeholder and lets
 * that comparator decide. Both paths read the context's requirement table, so the context must not
 * be null.
 */
package kd.mmc.mps.mservice.planengine.step.sub.comparator;

import java.util.Comparator;
import java.util.List;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.model.table.MapWrapper;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;
import kd.mpscmm.msplan.business.helper.model.PriorityModelData;

/**
 * 表示MPS/MRP组合情况下的需求表排序规则类
 */
public class RequirePriorityComparatorByIdx implements Comparator<Integer>{

	private IMPSEnvProvider ctx = null;
	/**
	 * MPS/MRP组合规则
	 */
	private PriorityCalculationHelper.PriorityComparator priorityComparator;
	/**
	 * 表示需求维度
	 */
	private String requireDim = "";
	/**
	 * 构造过程
	 * @param ctx
	 * */
	public RequirePriorityComparatorByIdx(IMPSEnvProvider ctx, PriorityCalculationHelper.PriorityComparator priorityComparator, String requireDim) {
		this.ctx = ctx;
		this.priorityComparator = priorityComparator;
		this.requireDim = requireDim;
	}
	
	/**
	 * 
	 * @see Comparator#compare(Object, Object)
	 * 比较规则计算逻辑实现
	 */
	@Override
	public int compare(Integer o1, Integer o2) {
		// A null comparator selects the plain requirement ordering. The else branch needs a
		// non-null comparator, because getMapWrapper reads its rule list.
		if(priorityComparator == null) {
			final RequireRowData r1 = ctx.requireDatas().fetchRow(o1);
			final RequireRowData r2 = ctx.requireDatas().fetchRow(o2);
			return RequirePriorityComparator.compareTo(ctx, r1, r2);
		}else {
			final MapWrapper mapWrapper1 = getMapWrapper(o1);
			final MapWrapper mapWrapper2 = getMapWrapper(o2);
			return priorityComparator.compare(mapWrapper1, mapWrapper2);
		}
	}

	public PriorityCalculationHelper.PriorityComparator getPriorityComparator() {
		return priorityComparator;
	}
	
	public MapWrapper getMapWrapper(Integer o1) {		
		return getMapWrapper(ctx, priorityComparator.getRuleList(), requireDim, o1);
	}
	
	public static MapWrapper getMapWrapper(IMPSEnvProvider ctx, List<PriorityModelData> ruleList, String requireDim, Integer o1) {
		MapWrapper mapWrapper = new MapWrapper(ctx.requireDatas(), o1);
		// The placeholder is derived from the rule list, the requirement dimension and the wrapped
		// row's values.
		int placeHolder = PriorityCalculationHelper.getPlaceHolder(ruleList, requireDim, mapWrapper);
		// Every call builds a new wrapper, so each comparison recomputes the placeholder for both
		// rows.
		mapWrapper.put("_____ROW_SORT_FACTORS_____", placeHolder);
		return mapWrapper;
	}

}
