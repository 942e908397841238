/*
 * Orders supply rows by a fixed chain of keys: higher priority level first, then earlier date,
 * then smaller quantity, then bill ID and bill entry ID compared as strings. Each key gets a
 * default value when it is missing. The static compareTo is also used by the index-based supply
 * comparator.
 */
package kd.mmc.mps.mservice.planengine.step.sub.comparator;

import java.math.BigDecimal;
import java.util.Comparator;

import kd.mmc.mps.mservice.planengine.enums.DefaultField.SupplyField;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

public class SupplyDataSortComparator implements Comparator<RowData>{

	@Override
	public int compare(RowData o1, RowData o2) {
		return compareTo(o1, o2);
	}
	
	
	/**
	 * 比较两个供给数据的顺序
	 */
	public static int compareTo(RowData o1, RowData o2) {
		// A missing priority counts as -1, so that row follows rows with any level of 0 or above.
		final Integer p1 = MPSUtil.convert(o1.getValue(SupplyField.__PRIORITY_LEVEL__.getName()), -1);
		final Integer p2 = MPSUtil.convert(o2.getValue(SupplyField.__PRIORITY_LEVEL__.getName()), -1);
		int priority = p1.compareTo(p2);
		if(priority != 0) {
			return -priority; // 优先级越大的越小(排在前面)
		}
		
		// A missing date becomes 0, so undated supplies sort before all dated ones.
		final Long date1 = MPSUtil.convert(o1.getValue(SupplyField.DATE.getName()), 0L);
		final Long date2 = MPSUtil.convert(o2.getValue(SupplyField.DATE.getName()), 0L);
		priority = date1.compareTo(date2);
		if(priority != 0) {
			return priority; // 供给日期越小越优先
		}
		final BigDecimal qty1 = MPSUtil.convert(o1.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
		final BigDecimal qty2 = MPSUtil.convert(o2.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
		priority = qty1.compareTo(qty2);
		if(priority != 0) {
			return priority; // 供给数量越小越优先
		}
		
		final String billId1 = MPSUtil.convert(o1.getValue(SupplyField.BILLID.getName()), "0");
		final String billId2 = MPSUtil.convert(o2.getValue(SupplyField.BILLID.getName()), "0");

		final String billEntryId1 = MPSUtil.convert(o1.getValue(SupplyField.BILLENTRYID.getName()), "0");
		final String billEntryId2 = MPSUtil.convert(o2.getValue(SupplyField.BILLENTRYID.getName()), "0");
		// 单据ID相同时按分录ID排序, 否则按单据ID排序(均按字符串比较)
		if(billId1.equals(billId2)) {
			// This is string order, not numeric order: entry ID "10" sorts before "9", and missing
			// IDs compare as "0".
			return billEntryId1.compareTo(billEntryId2);
		}else {
			return billId1.compareTo(billId2);
		}
	}
	
	
}
