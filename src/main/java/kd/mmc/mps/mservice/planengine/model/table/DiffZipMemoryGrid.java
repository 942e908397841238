/*
 * Stores rows in a MemoryGrid but replaces a row that repeats much of a preceding row with a
 * RowDesc holding only the differing columns. An added row is compared with the base row of the
 * last stored row. A compressed row is a one-element array whose RowDesc names that base, marks
 * equal columns in a bit mask and lists the other values in column order. get, the iterator and
 * update expand or re-encode through the same base lookup, and updates to a base row are pushed
 * into the compressed rows that directly follow it, so those rows must stay contiguous after their
 * base.
 */
package kd.mmc.mps.mservice.planengine.model.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 差异压缩内存表格：与原始行相同的列不重复存放，只存放存在差异的数据。
 */
public class DiffZipMemoryGrid implements GridData.Grid {
	/**
	 * Entry i is 1L shifted left by i, used to test and set bit i of a 64-column mask word.
	 */
	private static final long[] fastPointers = new long[64];
	static {
		fastPointers[0] = 1;
		for (int i = 1; i < 64; i++)
			fastPointers[i] = fastPointers[i - 1] << 1;
	}
	// 压缩比，内容完全相同占比达到compressRatio才压缩
	private float compressFactor = 0.5f;
	// 底层存储的内存表格
	private final MemoryGrid grid;

	/**
	 * compressRatio is a percentage: 50 means at least half the columns must equal the base row.
	 */
	public DiffZipMemoryGrid(int bufferSize, int compressRatio) {
		this.grid = new MemoryGrid(bufferSize);
		this.compressFactor = compressRatio / 100f;
	}

	@Override
	public Iterator<Object[]> iterator() {
		return new InnerIterator();
	}

	private class InnerIterator implements Iterator<Object[]> {
		private Iterator<Object[]> storeIter = grid.iterator();

		@Override
		public boolean hasNext() {
			return storeIter.hasNext();
		}

		@Override
		public Object[] next() {
			Object[] next = storeIter.next();
			return expand(next);
		}

	}

	@Override
	public int size() {
		return grid.size();
	}

	@Override
	public void add(Object[] row) {
		grid.add(compress(row));
	}

	@Override
	public Object[] get(int idx) {
		return expand(grid.get(idx));
	}

	@Override
	public void addAll(List<Object[]> rows) {
		for (Object[] row : rows)
			grid.add(compress(row));
	}

	@Override
	public void clear() {
		grid.clear();
	}

	@Override
	public boolean isEmpty() {
		return grid.isEmpty();
	}

	@Override
	public void update(int rowIdx, Object[] row) {
		Object[] next = grid.get(rowIdx);// 当前行
		// For a base row, every following compressed row that points at it is re-encoded against
		// the new values before the base is overwritten, because get(idx) still expands those rows
		// from the old base; the scan ends at the first row that does not point here.
		if (!(next[0] instanceof RowDesc)) {// 当前行为父数据行
			for (int idx = rowIdx + 1; idx < size(); idx++) {
				Object[] n = grid.get(idx);
				if ((n[0] instanceof RowDesc) && ((RowDesc) n[0]).srcIdx == rowIdx) {// 后续行为当前行压缩数据
					grid.update(idx, compressRowByPreRow(row, rowIdx, get(idx), true));// 更新后续压缩数据
				} else {
					break;
				}
			}
			// 更新父数据行
			grid.update(rowIdx, row);
		} else {// 当前行为子数据行
			RowDesc rd = (RowDesc) next[0];
			int prevIndex = rd.srcIdx;
			Object[] prevRow = grid.get(prevIndex);
			// A compressed row is re-encoded against its own base, compressing even below the
			// ratio so that the row keeps its base.
			grid.update(rowIdx, compressRowByPreRow(prevRow, prevIndex, row, true));
		}
	}

	@Override
	public void updateValue(int rowIdx, int colIdx, Object colValue) {
		Object[] next = grid.get(rowIdx);// 当前行
		if (next[0] instanceof RowDesc) {// 当前行为子数据行
			RowDesc rd = (RowDesc) next[0];
			updateCompressRowValue(rd, colIdx, colValue);
		} else {// 当前行为父数据行
			// On a base row, writing an equal value changes nothing.
			if (equals(next[colIdx], colValue))
				return;
			Object oldColValue = next[colIdx];
			// 更新父数据行值
			grid.updateValue(rowIdx, colIdx, colValue);
			// 后续行为当前行压缩数据
			for (int idx = rowIdx + 1; idx < size(); idx++) {
				Object[] n = grid.get(idx);
				if ((n[0] instanceof RowDesc) && ((RowDesc) n[0]).srcIdx == rowIdx) {
					RowDesc rd = (RowDesc) n[0];
					// 原始行数据已被修改，相应的子数据行也需同步做修改,相反则不变
					if ((rd.pointers[colIdx / 64] & fastPointers[colIdx % 64]) != 0) {
						updateCompressRowValue(rd, colIdx, oldColValue);
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * 更新子数据行值
	 */
	private void updateCompressRowValue(RowDesc rd, int colIdx, Object colValue) {
		// If the column was shared and the value now differs, its bit is cleared and diffObjs is
		// rebuilt with the value at its column position: with columns 0 and 2 shared and diffObjs
		// [c1, c3], changing column 2 gives [c1, c2, c3].
		Object[] srcRow = grid.get(rd.srcIdx);// 当前行对应原始行数据
		// 子数据行对应原数据行同列状态由相同变为不同
		if ((rd.pointers[colIdx / 64] & fastPointers[colIdx % 64]) != 0) {
			if (!equals(srcRow[colIdx], colValue)) {
				int bitPosition = colIdx % 64;
				long mask = ~(1L << bitPosition);
				// 更新原始行对应列状态至不同状态
				rd.pointers[colIdx / 64] = rd.pointers[colIdx / 64] & mask;

				// 新增列变化数据
				List<Object> buffer = new ArrayList<>(rd.diffObjs.length + 1);
				int pos = 0;// 当前子数据在原始数据行中下标
				int diff = 0;// 子数据下标
				for (int i = 0; i < rd.pointers.length && pos < srcRow.length; i++) {
					for (int j = 0; j < 64 && pos < srcRow.length; pos++, j++) {
						if (pos == colIdx) {// 更新列值
							buffer.add(colValue);
						} else if ((rd.pointers[i] & fastPointers[j]) == 0) {
							buffer.add(rd.diffObjs[diff++]);// 拷贝其它列数据
						}
					}
				}
				rd.diffObjs = buffer.toArray(new Object[0]);
			}
		} else {// 子数据行对应列与原数据行不同，直接更新差异数据
			// For a column that already differs, the slot is found by counting cleared bits before
			// colIdx and overwritten in place; a value that now equals the base still stays stored
			// as a difference.
			int pos = 0;// 当前子数据在原始数据行中下标
			int diff = 0;// 子数据下标
			for (int i = 0; i < rd.pointers.length && pos < srcRow.length; i++) {
				for (int j = 0; j < 64 && pos < srcRow.length; pos++, j++) {
					if (colIdx == pos) {
						break;
					} else if ((rd.pointers[i] & fastPointers[j]) == 0) {
						diff++;
					}
				}
				if (colIdx == pos) {
					break;
				}
			}
			if (colIdx == pos) {
				rd.diffObjs[diff] = colValue;// 更新子数据值
			}
		}
	}

	/**
	 * Uncompressed rows are returned as the stored array itself. Compressed ones are rebuilt into
	 * a new array that takes set-bit columns from the base and the rest from diffObjs in order.
	 */
	private Object[] expand(Object[] next) {
		// 如果是压缩行，需要展开
		if ((next[0] instanceof RowDesc)) {
			RowDesc rd = (RowDesc) next[0];
			Object[] srcRow = grid.get(rd.srcIdx);
			Object[] expand = new Object[srcRow.length];
			int pos = 0;// 当前数据在原始数据行中下标
			int diff = 0;// 存放的差异数据下标
			for (int i = 0; i < rd.pointers.length && pos < srcRow.length; i++) {
				for (int j = 0; j < 64 && pos < srcRow.length; pos++, j++) {
					if ((rd.pointers[i] & fastPointers[j]) != 0) {
						expand[pos] = srcRow[pos];
					} else {
						expand[pos] = rd.diffObjs[diff++];
					}
				}
			}
			next = expand;
		}
		return next;
	}

	private Object[] compress(Object[] row) {
		// The first row is always stored whole.
		if (grid.size() == 0) {
			return row;
		}
		int prevIndex = grid.size() - 1;
		Object[] prevRow = grid.get(prevIndex);
		// 如果是压缩的行,获取实际的父行
		if (prevRow[0] instanceof RowDesc) {
			prevIndex = ((RowDesc) prevRow[0]).srcIdx;
			// 获取实际的父行
			prevRow = grid.get(prevIndex);
		}
		// Rows whose length differs from the base or from the first row are stored whole.
		if (prevRow.length != row.length || grid.get(0).length != row.length) {
			return row;
		}
		return compressRowByPreRow(prevRow, prevIndex, row, false);
	}

	private Object[] compressRowByPreRow(Object[] prevRow, int prevIndex, Object[] row, boolean ignoreCompressFactor) {
		// 创建指针数组和插槽数组
		long[] pointers = new long[row.length / 64 + 1];
		for (int i = 0; i < pointers.length; i++)
			pointers[i] = 0;
		int compressCnt = 0;
		List<Object> buffer = new ArrayList<>(80);
		for (int i = 0; i < row.length; i++) {
			if (equals(prevRow[i], row[i])) {
				++compressCnt;
				pointers[i / 64] = pointers[i / 64] | fastPointers[i % 64];
			} else {
				buffer.add(row[i]);
			}
		}
		// 是否压缩 相同个数/总列数 大于压缩因子才压缩
		if ((ignoreCompressFactor) || (float) compressCnt / (float) row.length >= compressFactor) {
			return new Object[] { new RowDesc(prevIndex, pointers, buffer.toArray()) };
		} else {
			return row;
		}
	}

	/**
	 * Null-aware equality, so two nulls count as the same column value.
	 */
	private boolean equals(Object prevObj, Object obj) {
		if (prevObj == null && obj == null) {
			return true;
		} else if (prevObj == null || obj == null) {
			return false;
		}
		return prevObj.equals(obj);
	}

	private static class RowDesc {
		// 源数据下标
		private int srcIdx;
		// 源数据行和差异数据行的列状态
		private long[] pointers;
		// 需要存储的差异化数据
		private Object[] diffObjs;

		public RowDesc(int srcIdx, long[] pointers, Object[] diffObjs) {
			this.srcIdx = srcIdx;
			this.pointers = pointers;
			this.diffObjs = diffObjs;
		}
	}

	@Override
	public String toString() {
		// Counts the stored rows that are compressed and reports them with the total row count and
		// the factor in a localized message.
		int compressCnt = 0;
		for (Object[] row : grid) {
			if (row[0] instanceof RowDesc)
				++compressCnt;
		}
		String msg = ResManager.loadKDString("数据压缩内存表格，总数据行为%1$s，压缩数据行为%2$s，压缩系数为%3$s。",
				"DiffZipMemoryGrid_0", "mmc-mps-mservice");
		return String.format(msg, grid.size(), compressCnt, compressFactor);
	}
}
