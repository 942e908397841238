/*
 * Holds demand rows in insertion order, in chunks of bufferSize rows, addressed by a running row
 * number. For each indexed field it keeps a bitset of row numbers per distinct value, plus a
 * separate bitset for null values. getRows uses these to look up rows by field value. The cols map
 * translates a field path into a position in the Object[] row.
 */
package kd.mmc.mps.mservice.capability.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.IntBitSet;

public class CapabilityRequireTable {

    /**
     * Maps a field path to its array position. The constructor replaces this default with the
     * caller's map, which is then shared, not copied.
     */
    private Map<String, Integer> cols = new HashMap<String, Integer>(7);
    /**
     * For each indexed field, a TreeMap from value to a bitset of row numbers. The values of one
     * field must be mutually Comparable for the TreeMap to order them.
     */
    private Map<String, Map<Comparable<?>, IntBitSet>> indexes = new HashMap<String, Map<Comparable<?>, IntBitSet>>(2);
    private Map<String, IntBitSet> nullIndexes = new HashMap<String, IntBitSet>(2);
    private int bufferSize = 6000;
    private List<List<Object[]>> store;
    private List<Object[]> currentBuffer;
    private int size = 0;

    public CapabilityRequireTable(int bufferSize, Map<String, Integer> cols, Constants.RequireModel... indexCols) {
        this.bufferSize = bufferSize;
        store = new ArrayList<List<Object[]>>(10000);
        // The first chunk is created up front, so add always has a buffer to append to.
        store.add(currentBuffer = new ArrayList(bufferSize));
        this.cols = cols;
        for (Constants.RequireModel col : indexCols) {
            indexes.put(col.getField(), new TreeMap<Comparable<?>, IntBitSet>());
            nullIndexes.put(col.getField(), BitSetFactory.createInt());
        }
    }

    public int size() {
        return size;
    }

    public void add(Object[] row) {
        // size is raised first, so the new row's number is size - 1. With bufferSize 6000, the
        // 6001st row starts a second chunk and gets number 6000.
        size++;
        if (currentBuffer.size() == bufferSize) {
            store.add(currentBuffer = new ArrayList(bufferSize));
        }
        currentBuffer.add(row);
        for (Map.Entry<String, Map<Comparable<?>, IntBitSet>> entry : indexes.entrySet()) {
            String col = entry.getKey();
            Integer idx = cols.get(col);
            Object value;
            if (idx != null) {
                value = row[idx];
            } else {
                value = null;
            }
            // A null value, or a field missing from cols, goes to the field's null bitset. A value
            // seen for the first time gets a new bitset.
            IntBitSet index = value == null ? nullIndexes.get(col) : entry.getValue().get(value);
            if (index == null) {
                entry.getValue().put((Comparable<?>)value, index = BitSetFactory.createInt());
            }
            index.set(size - 1);
        }
    }

    public <T> T getValue(int idx, Constants.RequireModel field) {
        Object[] row = this.getRow(idx);
        Integer colIdx = cols.get(field.getField());
        if (colIdx != null) {
            if (colIdx >= row.length) {
                return null;
            }
            return (T)row[colIdx];
        }
        return null;
    }

    /**
     * Changes the row in place but not the indexes, so getRows still finds the row under the value
     * it had when added.
     */
    public void updateValue(int idx, Constants.RequireModel field, Object value) {
        Object[] row = this.getRow(idx);
        Integer colIdx = cols.get(field.getField());
        if (colIdx != null) {
            row[colIdx] = value;
        }
    }

    private Object[] getRow(int idx) {
        // Chunk = idx / bufferSize, offset = idx % bufferSize. With bufferSize 6000, idx 6005 is
        // chunk 1, offset 5.
        int pos = idx / bufferSize;
        return store.get(pos).get(idx % bufferSize);
    }

    public Iterator<Integer> getRows(Constants.RequireModel field, Object value) {
        // A null value returns the null-value rows. A non-null value on a field that is not
        // indexed throws, and a value never added returns an empty iterator.
        if (value == null) {
            return nullIndexes.get(field.getField()).iterator();
        }
        Map<Comparable<?>, IntBitSet> colIndexes = indexes.get(field.getField());
        if (colIndexes == null) {
            throw new RuntimeException(String.format("index struct not found by [%s].", field.getField()));
        }
        IntBitSet index = colIndexes.get(value);
        if (index == null) {
            return (new ArrayList<Integer>(0)).iterator();
        }
        return index.iterator();
    }

}
