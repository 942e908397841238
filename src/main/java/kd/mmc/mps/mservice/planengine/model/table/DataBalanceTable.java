/*
 * Keeps the pairing between requirement rows and the supply rows matched to them during a
 * balancing run. addMapping is the entry point. It creates or extends one RSMapping per
 * requirement row index, subtracts non-zero supply quantities to leave a net quantity on the
 * requirement row, and stamps each supply with a running calculation sequence. It also files the
 * mapping by date and supply organisation, and into either an unvisited or an exception list.
 * Callers walk the unvisited list and may remove entries, then call finish to move everything
 * still pending into mappings; clear resets the index, groups, result list and sequence for the
 * next run.
 */
package kd.mmc.mps.mservice.planengine.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.SupplyField;
import kd.mmc.mps.mservice.planengine.model.wrapper.SimplePlanOrder;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.mservice.bitset.BitSetFactory;
import kd.mpscmm.msplan.mservice.bitset.IntBitSet;

public class DataBalanceTable implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by requirement row index; getNewRequireIndex and addMapping both read it to tell
	 * whether a row already has a mapping.
	 */
	private Map<Integer, RSMapping> allMappings = new HashMap<>(7);
	/**
	 * Mappings whose exception number MPSUtil.removeException accepts go to exceptionMappings
	 * instead; removeRsMapping and finish take entries out of both lists.
	 */
	private List<RSMapping> unVisitedMappings = new ArrayList<>(7);
	private List<RSMapping> mappings = new ArrayList<>(7);
	/**
	 * Date, then supply organisation id as text, then mappings in insertion order; both levels are
	 * TreeMaps, so iteration runs in ascending date and ascending org-id string order. Entries are
	 * never removed from here, not even by removeRsMapping.
	 */
	private TreeMap<Long, Map<String, List<RSMapping>>> groupMappings = new TreeMap<>();
	private List<RSMapping> exceptionMappings = new ArrayList<>(7);
    // 当次运算的计数器，用于标注运算顺序
	private int calcSeq = 1;

	/**
	 * Returns one past the largest index mapped so far, or 0 when nothing is mapped; with keys 0,
	 * 4 and 7 the next index is 8, so gaps below the maximum are not reused.
	 */
	public synchronized int getNewRequireIndex() {
		if (allMappings.isEmpty())
			return 0;
		return Collections.max(allMappings.keySet()) + 1;
	}

	/**
	 * The match type is always overwritten with mt, so for a requirement matched over several
	 * calls the last call's type wins. The quantity read here is the row's current total before
	 * this call's supplies are subtracted.
	 */
	public synchronized void addMapping(RequireRowData require, List<RowData> supplys, MatchType mt) {

		// 需求对应的供给数据
		RSMapping mapping = allMappings.get(require.getRowIdx());
		// 需求的总数量，作为需求的净需求数量的计算依据
		BigDecimal srcVal = MPSUtil.convert(require.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
		if (mapping != null) {// 需求同时满足多个供给
			// A later call for the same row index extends the stored mapping; the stored
			// requirement row is kept, and only exception text from the new row is merged into it.
			updateExistingMapping(mapping, require, supplys, srcVal);
		} else {
			mapping = createNewMapping(require, supplys, srcVal);
		}
		mapping.mt = mt;
	}

	/**
	 * 处理已存在的需求映射的情况
	 * 
	 * @param mapping
	 *            需求映射
	 * @param require
	 *            需求行数据
	 * @param supplys
	 *            供给列表
	 * @param srcVal
	 *            需求总量
	 */
	private void updateExistingMapping(RSMapping mapping, RequireRowData require, List<RowData> supplys,
			BigDecimal srcVal) {
		// The net quantity starts from the incoming row's total, so supplies already in the
		// mapping are not subtracted again; an incoming 100 with new supplies of 40 leaves 60 on
		// the incoming row.
		BigDecimal netDemandQty = srcVal;
		if (mapping.supplys != null) {
			if (supplys != null) {
				netDemandQty = processSupplies(supplys, netDemandQty);
				// 合并供给
				mapping.supplys.addAll(supplys);
			}
		} else if (supplys != null) {
			// When the mapping had no supply list, the incoming list is adopted without going
			// through processSupplies: no sequence is stamped, zero-quantity rows stay, and the
			// net quantity written below equals the full total.
			mapping.supplys = supplys;
		}

		// 更新需求数量为净需求数量
		require.update(RequireField.QTY.getName(), netDemandQty);
		// 合并异常信息
		mergeExceptionInfo(mapping, require);
	}

	/**
	 * 创建新的需求映射
	 * 
	 * @param require
	 *            需求行数据
	 * @param supplys
	 *            供给列表
	 * @param srcVal
	 *            需求总量
	 */
	private RSMapping createNewMapping(RequireRowData require, List<RowData> supplys, BigDecimal srcVal) {
		// A null supply list leaves the quantity untouched. Otherwise a requirement of 100 with
		// supplies 30, 0 and 50 drops the zero row and leaves 20, while supplies totalling 120
		// would leave -20, since nothing clamps at zero.
		if (supplys != null) {
			// 处理供给
			BigDecimal netDemandQty = processSupplies(supplys, srcVal);
			// 更新需求数量为净需求数量
			require.update(RequireField.QTY.getName(), netDemandQty);
		}

		RSMapping mapping = new RSMapping();
		mapping.require = require;
		mapping.supplys = supplys;

		// 根据异常标识分类
		String exp = String.valueOf(require.getValue(RequireField.EXCEPTIONNUMBER.getName()));
		// Classification happens only here at creation; exception numbers merged into the mapping
		// later do not move it between the two lists.
		if (MPSUtil.removeException(exp)) {
			exceptionMappings.add(mapping);
		} else {
			unVisitedMappings.add(mapping);
		}

		// Registered in the index and the date groups whichever pending list it joined.
		allMappings.put(require.getRowIdx(), mapping);
		addToGroupMappings(require, mapping);
		// 设置初始供给数量分录
		require.update(RequireField.__SUPPLY_QTY__.getName(), srcVal);

		return mapping;
	}

	/**
	 * 处理供给列表，计算净需求数量
	 * 
	 * @param supplys
	 *            供给列表
	 * @param initialDemandQty
	 *            初始需求数量
	 * @return 净需求数量
	 */
	private BigDecimal processSupplies(List<RowData> supplys, BigDecimal initialDemandQty) {
		BigDecimal netDemandQty = initialDemandQty;
		// Uses an explicit iterator so zero-quantity supplies can be removed from the caller's
		// list in place; callers then store that same trimmed list in the mapping.
		Iterator<RowData> iter = supplys.iterator();
		
		while (iter.hasNext()) {
			RowData supply = iter.next();
			// 记录数量分配计算顺序
			supply.update(SupplyField.__BALANCE_CALC_SEQ__.getName(), calcSeq++);
			// 获取供给数量并处理零供给
			BigDecimal sQty = MPSUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
			// compareTo rather than equals, so that 0 and 0.00 both count as zero.
			if (sQty.compareTo(BigDecimal.ZERO) == 0) {
				iter.remove();
			} else {
				netDemandQty = netDemandQty.subtract(sQty);
			}
		}
		
		return netDemandQty;
	}

	/**
	 * 合并异常信息
	 * 
	 * @param mapping
	 *            需求映射
	 * @param require
	 *            需求行数据
	 */
	private void mergeExceptionInfo(RSMapping mapping, RequireRowData require) {
		// Combines the stored row's text with the incoming row's, joining messages with CRLF and
		// numbers with commas, and writes the result back to the stored row only.
		String msg = MPSUtil.mergeException(mapping.require.getString(RequireField.EXCEPTIONMESSAGE.getName()),
				require.getString(RequireField.EXCEPTIONMESSAGE.getName()), "\r\n");
		String num = MPSUtil.mergeException(mapping.require.getString(RequireField.EXCEPTIONNUMBER.getName()),
				require.getString(RequireField.EXCEPTIONNUMBER.getName()), ",");

		mapping.require.update(RequireField.EXCEPTIONMESSAGE.getName(), msg);
		mapping.require.update(RequireField.EXCEPTIONNUMBER.getName(), num);
	}

	/**
	 * 将需求添加到分组映射中
	 * 
	 * @param require
	 *            需求行数据
	 * @param mapping
	 *            需求映射
	 */
	private void addToGroupMappings(RequireRowData require, RSMapping mapping) {
		// The date is cast straight to Long and used as a TreeMap key with natural ordering, so
		// the row must hold a non-null Long date.
		Long date = (Long) require.getValue(RequireField.DATE.getName());
		Map<String, List<RSMapping>> group = groupMappings.computeIfAbsent(date, k -> new TreeMap<>());
		// String.valueOf turns a missing org into the text "null", which then groups like any
		// other id.
		String supplyOrgId = String.valueOf(require.getValue(RequireField.SUPPLYORGUNIT.getName()));
		List<RSMapping> orgMappings = group.computeIfAbsent(supplyOrgId, k -> new ArrayList<>());
		orgMappings.add(mapping);
	}

	/**
	 * 移除需求对应的映射
	 */
	public void removeRsMapping(int requireIdx, RSMapping rsMapping) {
		// Removal is by identity and only from the index and the two pending lists; groupMappings
		// and the finished mappings list keep the entry.
		allMappings.remove(requireIdx);
		removeForLast(rsMapping, unVisitedMappings);
		removeForLast(rsMapping, exceptionMappings);
	}

	private void removeForLast(RSMapping rsMapping, List<RSMapping> mappings) {
		// Scans from the end and stops at the first identical object, so only the most recently
		// added occurrence is removed.
		for (int i = mappings.size() - 1; i >= 0; i--) {
			if (mappings.get(i) == rsMapping) {
				mappings.remove(i);
				break;
			}
		}
	}

	public TreeMap<Long, Map<String, List<RSMapping>>> getGroupMappings() {
		return groupMappings;
	}

	/**
	 * The iterator runs over a subList view with endIdx exclusive; structurally changing the list
	 * while the iterator is in use makes the view fail on its next access.
	 */
	public Iterator<RSMapping> getUnVisitedMappings(int startIdx, int endIdx) {
		return unVisitedMappings.subList(startIdx, endIdx).iterator();
	}

	public List<RSMapping> getUnVisitedMappings() {
		return unVisitedMappings;
	}

	public int getUnVisitedSize() {
		return unVisitedMappings.size();
	}

	public List<RSMapping> getMappings() {
		return mappings;
	}

	public Iterator<RSMapping> getMappings(int startIdx, int endIdx) {
		return mappings.subList(startIdx, endIdx).iterator();
	}

	/**
	 * Appends pending mappings after any already finished ones, unvisited first and then
	 * exceptions, and swaps in new empty lists, so references obtained earlier from the getters
	 * still see the old contents.
	 */
	public void finish() {
		mappings.addAll(unVisitedMappings);
		mappings.addAll(exceptionMappings);
		// 清空未处理的映射
		unVisitedMappings = new ArrayList<>(7);
		exceptionMappings = new ArrayList<>(7);
	}

	public RSMapping getMappingByRequireRowIdx(int rowIdx) {
		return allMappings.get(rowIdx);
	}

	public List<RSMapping> getExceptionMappings() {
		return exceptionMappings;
	}

	public void setExceptionMappings(List<RSMapping> exceptionMappings) {
		this.exceptionMappings = exceptionMappings;
	}

	/**
	 * 重置映射数据和计算顺序
	 */
	public void clear() {
		// The pending unvisited and exception lists are not reset here; finish is what empties
		// them.
		this.allMappings = new HashMap<>(7);
		this.groupMappings = new TreeMap<>();
		this.mappings = new ArrayList<>(7);
		this.calcSeq = 1;
	}

	public int getCalcSeq() {
		return calcSeq;
	}

	/**
	 * Holds one requirement row, its supplies, and per-row planning flags and results; equality is
	 * object identity, which removeForLast and the list removals rely on.
	 */
	public static class RSMapping implements Cloneable, Serializable {

		private static final long serialVersionUID = 1043465666790761083L;
		private RequireRowData require;
		private List<RowData> supplys;
		private MatchType mt;
		private RowData bom;
		/**
		 * Set of child requirement row indices; childrenSize mirrors the number of distinct set
		 * bits and must change with every change here so that getChildren is sized right.
		 */
		private IntBitSet children = BitSetFactory.createIntBitSet();
		private int childrenSize = 0;
		private BigDecimal rQty;
		private List<SimplePlanOrder> poList;
		private List<RequireRowData> cops;
		// 是否计算 需求对应的计划订单
		private boolean isGenPlanOrder = true;
		// 是否清除需求
		private boolean isClearRequire = false;
		private boolean isCreateDepentRequire = true;
		// 需求对应的虚拟供给数量
		private BigDecimal virtualQty = null;
		// 子件需求映射
		private List<RSMapping> childMappings;
		// 标记当前需求是否计算明细数据
		private boolean isCalDetail = true;
		// 需求合并前的数量
		private BigDecimal beforeMergedQty;
		// 标记非批次管控
		private boolean noBatchMapping = false;
		// 异常信息
		private String exceptionNumber;
		private String exceptionMsg;

		public boolean isNoBatchMapping() {
			return noBatchMapping;
		}

		public void setNoBatchMapping(boolean noBatchMapping) {
			this.noBatchMapping = noBatchMapping;
		}

		public String getExceptionNumber() {
			return exceptionNumber;
		}

		public void setExceptionNumber(String exceptionNumber) {
			this.exceptionNumber = exceptionNumber;
		}

		public String getExceptionMsg() {
			return exceptionMsg;
		}

		public void setExceptionMsg(String exceptionMsg) {
			this.exceptionMsg = exceptionMsg;
		}

		public BigDecimal getBeforeMergedQty() {
			return beforeMergedQty;
		}

		public void setBeforeMergedQty(BigDecimal beforeMergedQty) {
			this.beforeMergedQty = beforeMergedQty;
		}

		public boolean isCalDetail() {
			return isCalDetail;
		}

		public void setCalDetail(boolean calDetail) {
			isCalDetail = calDetail;
		}

		@Deprecated
		public List<RSMapping> getChildMappings() {
			return childMappings;
		}

		public void setChildMappings(List<RSMapping> childMappings) {
			this.childMappings = childMappings;
		}

		public boolean isGenPlanOrder() {
			return isGenPlanOrder;
		}

		public void setGenPlanOrder(boolean genPlanOrder) {
			isGenPlanOrder = genPlanOrder;
		}

		public boolean isCreateDepentRequire() {
			return isCreateDepentRequire;
		}

		public void setCreateDepentRequire(boolean createDepentRequire) {
			isCreateDepentRequire = createDepentRequire;
		}

		public boolean isClearRequire() {
			return isClearRequire;
		}

		public void setClearRequire(boolean clearRequire) {
			isClearRequire = clearRequire;
		}

		public List<RequireRowData> getCops() {
			return cops;
		}

		public void setCops(List<RequireRowData> cops) {
			this.cops = cops;
		}

		public RequireRowData getRequire() {
			return require;
		}

		public void setRequire(RequireRowData require) {
			this.require = require;
		}

		public List<RowData> getSupplys() {
			return supplys;
		}

		public void setSupplys(List<RowData> supplys) {
			this.supplys = supplys;
		}

		public MatchType getMt() {
			return mt;
		}

		public void setMt(MatchType mt) {
			this.mt = mt;
		}

		public RowData getBom() {
			return bom;
		}

		public void setBom(RowData bom) {
			this.bom = bom;
		}

		/**
		 * Each step wraps the grid row at the stored index in a new RequireRowData that shares the
		 * parent's data and columns, so children are read from the same grid as the parent.
		 */
		public Iterator<RequireRowData> getChildrenIterator() {
			GridData.Grid all = require.datas.getDatas();
			Iterator<Integer> iter = children.iterator();
			return new Iterator<RequireRowData>() {

				@Override
				public boolean hasNext() {
					return iter.hasNext();
				}

				@Override
				public RequireRowData next() {
					Integer idx = iter.next();
					return new RequireRowData(require.datas, idx, require.columns, all.get(idx));
				}

			};
		}

		public int getChildrenSize() {
			return this.childrenSize;
		}

		/**
		 * Setting an index that is already present is a no-op, so the size counts distinct rows
		 * only.
		 */
		public void addChild(RequireRowData child) {
			int pos = child.rowIdx;
			if (!children.get(pos)) {
				children.set(pos);
				this.childrenSize++;
			}
		}

		/**
		 * A null list clears all children, while a non-null list is added to the existing ones
		 * rather than replacing them; resetChildren is the replacing form.
		 */
		public void setChildren(List<RequireRowData> children) {
			if (children == null) {
				this.childrenSize = 0;
				this.children = BitSetFactory.createIntBitSet();
			} else {
				Iterator<RequireRowData> iter = children.iterator();
				while (iter.hasNext()) {
					RequireRowData next = iter.next();
					addChild(next);
				}
			}
		}

		public List<Integer> getChildren() {
			List<Integer> list = new ArrayList<>(this.childrenSize);
			Iterator<Integer> iter = children.iterator();
			while (iter.hasNext()) {
				list.add(iter.next());
			}
			return list;
		}

		/**
		 * Duplicates in the list are counted once; the list is iterated directly, so it must not
		 * be null.
		 */
		public void resetChildren(List<Integer> children) {
			this.childrenSize = 0;
			this.children = BitSetFactory.createIntBitSet();
			Iterator<Integer> iter = children.iterator();
			while (iter.hasNext()) {
				int pos = (int) iter.next();
				if (!this.children.get(pos)) {
					this.children.set(pos);
					this.childrenSize++;
				}
			}
		}

		public BigDecimal getrQty() {
			return rQty;
		}

		public BigDecimal getVirtualQty() {
			return virtualQty;
		}

		public void setrQty(BigDecimal rQty) {
			this.rQty = rQty;
		}

		public void setVirtualQty(BigDecimal virtualQty) {
			this.virtualQty = virtualQty;
		}

		@Deprecated
		public List<SimplePlanOrder> getPoList() {
			return poList;
		}

		/**
		 * The list is created on first use. The mapping's exception message and number are copied
		 * onto the order only when set, and only at add time, so orders added earlier keep their
		 * values after later setter calls.
		 */
		public void addPo(SimplePlanOrder po) {
			if (this.poList == null) {
				poList = new LinkedList<>();
			}
			this.poList.add(po);
			if (this.getExceptionMsg() != null) {
				po.setExceptionMsg(this.getExceptionMsg());
			}
			if (this.getExceptionNumber() != null) {
				po.setExceptionNumber(this.getExceptionNumber());
			}
		}

		private boolean isExceptionData = false;

		public boolean isExceptionData() {
			return isExceptionData;
		}

		public void setExceptionData(boolean exceptionData) {
			isExceptionData = exceptionData;
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return super.equals(obj);
		}

		@Override
		public RSMapping clone() {
			RSMapping info = null;
			try {
				info = (RSMapping) super.clone();
				info.require = info.require.clone();
				info.setVirtualQty(null);
				info.setCalDetail(true);
				info.children = info.children == null ? null : info.children.clone();
				info.poList = info.poList == null ? null : new LinkedList<>(info.poList);
				info.childMappings = childMappings == null ? null : new LinkedList<>(childMappings);
				return info;
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("clone RSMapping failed", e);
			}
		}
	}

	public enum MatchType {
		LESS, EQUAL, MORE
	}
}
