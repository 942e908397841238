/*
 * Orders requirement rows. When the context applies dynamic priority levels, the row with the
 * higher priority level comes first. Ties, and the case without dynamic levels, fall back to the
 * earlier date first. The instance compare passes its stored context to the static compareTo,
 * which the index-based comparator also calls directly.
 */
package kd.mmc.mps.mservice.planengine.step.sub.comparator;

import java.util.Comparator;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

/**
 * 在计划需求表中对需求数据进行排序, 先按照动态排序策略计算中的"排序因子"进行排序, 然后按照日期排序
 * */
public class RequirePriorityComparator implements Comparator<RequireRowData>{
	private IMPSEnvProvider ctx = null;
	/**
	 * 构造过程
	 * @param ctx
	 * */
	public RequirePriorityComparator(IMPSEnvProvider ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * 无参构造过程, 不使用上下文
	 */
	public RequirePriorityComparator() {
		
	}
	
	@Override
	public int compare(RequireRowData o1, RequireRowData o2) {
		return compareTo(ctx, o1, o2);
	}
	
	/**
	 * 对需求数据进行排序, 先按照动态排序策略计算中的"排序因子"进行排序, 然后按照日期排序
	 */
	public static int compareTo(IMPSEnvProvider ctx, RequireRowData o1, RequireRowData o2) {
		// A null context, as from the no-arg constructor, skips the priority step and sorts by
		// date only.
		final PriorityLevelApplyType plat = ctx == null ? null : ctx.getPriorityLevelApplyType();		
		if(PriorityLevelApplyType.DYNAMIC == plat) {
			final Integer i1 = MPSUtil.convert(o1.getValue(RequireField.__PRIORITY_LEVEL__.getName()), -1);
			final Integer i2 = MPSUtil.convert(o2.getValue(RequireField.__PRIORITY_LEVEL__.getName()), -1);
			if(!i1.equals(i2)) {
				// The operands are swapped to give descending order: with levels 5 and 2,
				// 2.compareTo(5) is negative, so the level-5 row comes first. A missing level
				// counts as -1, so that row follows any row with a level of 0 or above.
				return i2.compareTo(i1);
			}
		}
		//日期为空时取系统时间
		final long now = System.currentTimeMillis();
		final Long date1 = MPSUtil.convert(o1.getValue(RequireField.DATE.getName()), now);
		final Long date2 = MPSUtil.convert(o2.getValue(RequireField.DATE.getName()), now);
		return date1.compareTo(date2);
	}
	
}
