/*
 * Keeps rows in memory as a list of fixed-size chunks, so appending never copies earlier rows into
 * a larger array. The last chunk receives appends, and a new one is opened only when it is full. A
 * row index maps to a chunk by division and to a slot by remainder. The size counter, the chunk
 * list and the current chunk are shared state that add, clear and the iterator rely on staying
 * consistent.
 */
package kd.mmc.mps.mservice.planengine.model.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MemoryGrid implements GridData.Grid, Serializable {
    private static final long serialVersionUID = 1L;

    private int bufferSize = 6000;

    private List<List<Object[]>> store;

    private List<Object[]> currentBuffer;

    private int size = 0;

    /**
     * Starts with one empty chunk, which both the iterator and isEmpty expect to exist.
     */
    public MemoryGrid(int bufferSize) {
        this.bufferSize = bufferSize;
        store = new ArrayList<>(10000);
        store.add(currentBuffer = new ArrayList<>(bufferSize));
    }

    @Override
    public Iterator<Object[]> iterator() {
        return new InnerIterator();
    }

    /**
     * Iterates the rows of all buffers in order.
     */
    private class InnerIterator implements Iterator<Object[]> {

        private Iterator<List<Object[]>> storeIter;

        private Iterator<Object[]> currentIter;

        public InnerIterator() {
            storeIter = store.iterator();
            currentIter = storeIter.next().iterator();
        }

        /**
         * Moves to the next chunk only when the current one is exhausted. next does not advance on
         * its own, so hasNext must be called before each next.
         */
        @Override
        public boolean hasNext() {
            boolean ret = currentIter.hasNext();
            if (ret) {
                return true;
            }
            if (storeIter.hasNext()) {
                currentIter = storeIter.next().iterator();
                ret = currentIter.hasNext();
            }
            return ret;
        }

        @Override
        public Object[] next() {
            return currentIter.next();
        }

    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void add(Object[] row) {
        size++;
        if (currentBuffer.size() == bufferSize) {
            store.add(currentBuffer = new ArrayList<>(bufferSize));
        }

        currentBuffer.add(row);
    }

    @Override
    public Object[] get(int idx) {
        // With bufferSize 6000, index 12005 gives chunk 2 and slot 5.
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

    /**
     * Leaves exactly one fresh empty chunk, the same state the constructor creates.
     */
    @Override
    public void clear() {
        size = 0;
        store.clear();
        currentBuffer.clear();
        store.add(currentBuffer = new ArrayList<>(bufferSize));
    }

    @Override
    public boolean isEmpty() {
        return currentBuffer.isEmpty() && store.size() == 1;
    }

    /**
     * Replace rowIdx's row to row.
     */
    @Override
    public void update(int rowIdx, Object[] row) {
        int pos = rowIdx / bufferSize;
        store.get(pos).set(rowIdx % bufferSize, row);
    }

    @Override
    public void updateValue(int rowIdx, int colIdx, Object colValue) {
        get(rowIdx)[colIdx] = colValue;
    }

}
