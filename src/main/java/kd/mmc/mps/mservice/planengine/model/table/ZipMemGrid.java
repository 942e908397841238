/*
 * Stores table rows in memory in fixed-size buffers, compressing each row that contains nulls into
 * a bitmap plus a dense array of its non-null values. Rows are appended to the last buffer, and a
 * new buffer opens when it fills, so a row index maps to a buffer by division and to a slot by
 * remainder. Each ZipRowDesc keeps one bit per column, set meaning null, and uses a precomputed
 * table of zero-bit counts per 16-bit pattern to find where a column's value sits in the dense
 * array. Expanded rows are cached through a weak reference, and every write keeps that cache in
 * step.
 */
package kd.mmc.mps.mservice.planengine.model.table;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class ZipMemGrid implements GridData.Grid, Serializable {

	private static final String full_short_string = "1111111111111111";

	/**
	 * Bit mask for column k within a 64-column word, most significant bit first: index 63 is 1L
	 * and index 0 is the sign bit, so column 0 of a word is its top bit.
	 */
	private static final long[] long_pointers = new long[64];

	/**
	 * Complements of long_pointers, used to clear a single column bit; index 63 is ~1L, which is
	 * -2.
	 */
	private static final long[] reverse_long_pointers = new long[64];

	/**
	 * Keyed by the 16-bit pattern cast to short, so patterns 0x8000 and up appear as negative
	 * keys.
	 */
	private static final Map<Short, Integer> short_bucket = new HashMap<>(65536);

	/**
	 * Four 16-bit masks covering a long, from the lowest chunk at index 0 to the top chunk at
	 * index 3; findPos walks them from index 3 down.
	 */
	private static final long[] long_masks = new long[4];

	private static final short full_short_mask = (short) Integer.parseInt(full_short_string, 2);

	private static final long full_long = 0xffffffffffffffffL;

	private static final long serialVersionUID = -1258986521797592744L;

	static {
		long_pointers[63] = 1L;
		reverse_long_pointers[63] = -2L;
		for (int i = 62; i >= 0; i--) {
			long_pointers[i] = long_pointers[i + 1] << 1;
			reverse_long_pointers[i] = ~long_pointers[i];
		}

		short test = 1;
		// Counts set bits by shifting right; every shifted value is smaller than i and so already
		// cached, letting the walk stop at the first cached value. Example: i = 6 checks 6
		// (absent, low bit clear), then 3, whose cached count of 2 gives the result.
		for (int i = 0; i < 65536; i++) {
			int cnt = 0;
			for (int tmp = i; tmp != 0; tmp >>= 1) {
				if (short_bucket.containsKey((short) tmp)) {
					cnt += short_bucket.get((short) tmp);
					break;
				}
				if ((tmp & test) != 0)
					cnt++;
			}
			short_bucket.put((short) i, cnt);
		}

		// each 16-bit pattern maps to the number of its zero bits (non-null columns)
		for (Map.Entry<Short, Integer> entry : short_bucket.entrySet()) {
			entry.setValue(16 - entry.getValue());
		}

		long_masks[0] = Long.parseLong(full_short_string, 2);
		for (int i = 1; i < 4; i++) {
			long_masks[i] = long_masks[i - 1] << 16;
		}

	}

	/**
	 * Rows per buffer; must be positive, since innerGet divides by it and a zero size would open a
	 * new buffer on every add.
	 */
	private int bufferSize = 6000;
	/**
	 * Every buffer but the last is full, which is what lets innerGet locate a row arithmetically.
	 */
	private List<List<ZipRowDesc>> store;
	private List<ZipRowDesc> currentBuffer;
	private int size = 0;
	private boolean isTraceEnabled = false;

	public ZipMemGrid(int bufferSize, boolean isTraceEnabled) {
		this.bufferSize = bufferSize;
		this.isTraceEnabled = isTraceEnabled;
		store = new ArrayList<>(10000);
		store.add(currentBuffer = new ArrayList<>(bufferSize));
	}

	public boolean isTraceEnabled() {
		return this.isTraceEnabled;
	}

	@Override
	public Iterator<Object[]> iterator() {
		return new InnerIterator();
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public void add(Object[] row) {
		this.size++;
		// Opens a new buffer only when the current one is full, so buffers stay packed.
		if (currentBuffer.size() == bufferSize) {
			store.add(currentBuffer = new ArrayList<>(bufferSize));
		}
		currentBuffer.add(new ZipRowDesc(row, isTraceEnabled));
	}

	@Override
	public Object[] get(int idx) {
		ZipRowDesc row = innerGet(idx);
		return row.getValues();
	}

	@Override
	public Object get(int row, int col) {
		ZipRowDesc desc = innerGet(row);
		return desc.get(col);
	}

	public ZipRowDesc innerGet(int idx) {
		// Example with bufferSize 6000: index 12345 is slot 345 of buffer 2. No check against size
		// is made; an index past the end fails in the list lookup.
		int pos = idx / bufferSize;
		return store.get(pos).get(idx % bufferSize);
	}

	@Override
	public void addAll(List<Object[]> rows) {
		Iterator<Object[]> iter = rows.iterator();
		while (iter.hasNext()) {
			add(iter.next());
		}
	}

	@Override
	public void clear() {
		this.size = 0;
		store.clear();
		currentBuffer.clear();
		store.add(currentBuffer = new ArrayList<>(bufferSize));
	}

	@Override
	public boolean isEmpty() {
		// An empty grid always holds exactly one empty buffer, as set up by the constructor and
		// clear.
		return currentBuffer.isEmpty() && store.size() == 1;
	}

	@Override
	public void update(int rowIdx, Object[] row) {
		ZipRowDesc rowDesc = innerGet(rowIdx);
		// Recompresses the whole row from the given array and drops its cached expansion.
		rowDesc.update(row);
	}

	@Override
	public void updateValue(int rowIdx, int colIdx, Object colValue) {
		ZipRowDesc row = innerGet(rowIdx);
		row.updateValue(colIdx, colValue);
	}

	private class InnerIterator implements Iterator<Object[]> {

		private Iterator<List<ZipRowDesc>> storeIter = store.iterator();
		/**
		 * The store always has at least one buffer, so this first next cannot fail.
		 */
		private Iterator<ZipRowDesc> currentIter = storeIter.next().iterator();

		@Override
		public boolean hasNext() {
			boolean ret = currentIter.hasNext();
			if (ret)
				return true;
			// Only the last buffer can be partly filled or empty, so one step forward is enough to
			// find the next row.
			if (storeIter.hasNext()) {
				currentIter = storeIter.next().iterator();
				ret = currentIter.hasNext();
			}
			return ret;
		}

		@Override
		public Object[] next() {
			// Relies on hasNext having moved to the next buffer at a buffer boundary.
			ZipRowDesc row = currentIter.next();
			return row.getValues();
		}
	}

	public static class ZipRowDesc implements Serializable, Cloneable {
		private static final long serialVersionUID = 7427350059582557718L;
		private long[] pointers;
		private Object[] objs;
		private int length;
		private boolean isCompressed = false;
		private boolean isTraceEnabled = false;
		/**
		 * Weakly held expanded copy of a compressed row; transient, so it is rebuilt after
		 * deserialization.
		 */
		private transient WeakReference<Object[]> ref;

		public ZipRowDesc(Object[] row, boolean isTraceEnabled) {
			update(row);
			this.isTraceEnabled = isTraceEnabled;
		}

		private ZipRowDesc(long[] pointers, Object[] objs, int length, boolean isCompressed, boolean isTraceEnabled) {
			this.pointers = pointers;
			this.objs = objs;
			this.length = length;
			this.isCompressed = isCompressed;
			this.isTraceEnabled = isTraceEnabled;
		}

		@Override
		public ZipRowDesc clone() {
			// Copies both arrays so the clone can be updated independently, though the values
			// themselves are shared; the clone starts without a cached expansion.
			return new ZipRowDesc(pointers == null ? null : pointers.clone(), objs.clone(), length,
					isCompressed, isTraceEnabled);
		}

		public final void update(Object[] row) {
			if (isTraceEnabled) {
				// When tracing, the work runs inside a named span that closes when it returns.
				try (TraceSpan ts = Tracer.create("mpsrunner.ZipMemGrid.rowUpdateCnt", "rowUpdateCnt")) {
					updateImpl(row);
				}
			} else {
				updateImpl(row);
			}
		}

		private void updateImpl(Object[] row) {
			length = row.length;
			// Always one word more than the full words: 64 columns take two words. Unused trailing
			// bits stay set from the fill below, so they read as null and are never counted.
			int n = length / 64 + 1;
			pointers = new long[n];

			for (int i = 0; i < n; i++) {
				pointers[i] = full_long;
			}

			int compressCnt = 0;
			List<Object> buffer = new ArrayList<>(64);

			for (int i = 0; i < length; i++) {
				int j = i / 64;
				int k = i % 64;
				if (row[i] == null) {
					compressCnt++;
					pointers[j] = pointers[j] | long_pointers[k];
				} else {
					pointers[j] = pointers[j] & reverse_long_pointers[k];
					buffer.add(row[i]);
				}
			}
			if (compressCnt != 0) { // if there are null values.
				isCompressed = true;
				objs = buffer.toArray();
			} else {
				// With no nulls the bitmap is dropped and the given array is kept as is, so later
				// updateValue calls write straight into it.
				isCompressed = false;
				pointers = null;
				objs = row;
			}
			// Discards any expansion of the previous contents.
			ref = null;
		}

		public void updateValue(int colIdx, Object value) {
			if (isTraceEnabled) {
				try (TraceSpan ts = Tracer.create("mpsrunner.ZipMemGrid.updateValueCnt", "updateValueCnt")) {
					updateValueImpl(colIdx, value);
				}
			} else {
				updateValueImpl(colIdx, value);
			}
		}

		public Object get(int colIdx) {
			if (!isCompressed) {
				return objs[colIdx];
			}
			int i = colIdx / 64;
			int j = colIdx % 64;
			if ((pointers[i] & long_pointers[j]) == long_pointers[j]) {
				return null;
			} else {
				Object[] values;
				// Prefers the cached expansion, falling back to counting the non-null columns
				// before colIdx.
				if (ref != null) {
					values = ref.get();
					if (values != null) {
						return values[colIdx];
					}
				}
				int pos = findPos(pointers, colIdx);
				return objs[pos];
			}
		}

		private void updateValueImpl(int colIdx, Object value) {
			if (!isCompressed) {
				objs[colIdx] = value;
				return;
			}

			Object[] values;
			// Writes into a live cached expansion first so it stays consistent with the changes
			// below.
			if (ref != null) {
				values = ref.get();
				if (values != null) {
					values[colIdx] = value;
				}
			}

			int i = colIdx / 64;
			int j = colIdx % 64;
			if ((pointers[i] & long_pointers[j]) == long_pointers[j]) { // pointer==1
				if (value != null) {
					// Example: row [A, null, B] holds objs [A, B] with column 1's bit set; setting
					// column 1 to C finds pos 1 and yields [A, C, B].
					Object[] expand = new Object[objs.length + 1];
					int pos = findPos(pointers, colIdx);
					expand[pos] = value;
					System.arraycopy(objs, 0, expand, 0, pos);
					System.arraycopy(objs, pos, expand, pos + 1, objs.length - pos);
					pointers[i] = pointers[i] & reverse_long_pointers[j];
					objs = expand;
				}
			} else { // pointer==0, means the value is not null.
				if (value == null) {
					Object[] reduce = new Object[objs.length - 1];
					int pos = findPos(pointers, colIdx);
					System.arraycopy(objs, 0, reduce, 0, pos);
					System.arraycopy(objs, pos + 1, reduce, pos, objs.length - pos - 1);
					// Marks the column null; isCompressed is never reset here, so a row stays
					// compressed even once it has no nulls left.
					pointers[i] = pointers[i] | long_pointers[j];
					objs = reduce;
				} else {
					int pos = findPos(pointers, colIdx);
					objs[pos] = value;
				}
			}
		}

		/**
		 * Counts the non-null columns before colIdx, i.e. the index of colIdx in the compressed values.
		 */
		private static int findPos(long[] pointers, int colIdx) {
			int pos = 0;
			int len = colIdx / 64 + 1;
			for (int i = 0; i < len; i++) {
				long pointer = pointers[i];
				// Full words count all 64 bits; the word holding colIdx counts only the bits
				// before it, so colIdx % 64 of zero adds nothing from that word.
				int bitLen = (i == len - 1) ? colIdx % 64 : 64;
				int m = long_masks.length;
				for (int j = 0; j < bitLen;) {
					int tmp = j + 16;
					m--;
					if (tmp > bitLen) {
						// For a partial chunk, shifts out the bits at and after colIdx and fills
						// the vacated high bits with ones so they are not counted. Example: colIdx
						// 5 keeps the top 5 bits of the word and ORs in 0xFFE0, so the lookup
						// counts the non-null columns 0 to 4.
						short tag = (short) ((pointer & long_masks[m]) >> (64 - tmp) >> (tmp - bitLen));
						tag |= (full_short_mask << (16 - tmp + bitLen));
						pos += short_bucket.get(tag);
					} else {
						// Brings the next 16 bits down to the low end; the short cast drops the
						// sign extension of the right shift.
						short tag = (short) ((pointer & long_masks[m]) >> (64 - tmp));
						pos += short_bucket.get(tag);
					}
					j = tmp;
				}
			}
			return pos;
		}

		/**
		 * get values
		 * 
		 * the expanded values of a compressed row are cached by the "ref" field.
		 * 
		 */
		public Object[] getValues() {
			if (isTraceEnabled) {
				try (TraceSpan ts = Tracer.create("mpsrunner.ZipMemGrid.getValuesCnt", "getValuesCnt")) {
					return getValuesImpl();
				}
			} else {
				return getValuesImpl();
			}
		}

		private Object[] getValuesImpl() {
			if (!isCompressed)
				return objs;

			Object[] values;
			if (ref != null) {
				values = ref.get();
				if (values != null)
					return values;
			}
			// Rebuilds the row by placing dense values at the clear-bit columns in order; trailing
			// bits past length are set, so nothing is written past length.
			Object[] values1 = new Object[length];
			int j = 0;
			loop: for (int i = 0; i < pointers.length; i++) {
				int prefix = 64 * i;
				for (int x = 0; x < 64; x++) {
					if ((pointers[i] & long_pointers[x]) != 0) {
						continue;
					} else {
						values1[prefix + x] = objs[j++];
						if (j > objs.length)
							break loop;
					}
				}
			}

			// Holds the expansion weakly so it can be reclaimed once no caller keeps it; the
			// returned array is the cached one, so get and updateValue read and write that same
			// array while it lives.
			if (ref == null || ref.get() == null) {
				ref = new WeakReference<Object[]>(values1);
			}
			return values1;
		}
	}
}
