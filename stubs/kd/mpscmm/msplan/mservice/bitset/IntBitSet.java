/*
 * Stand-in for the planning framework's int bit set: a set of non-negative row indexes, iterated
 * in ascending order.
 */
package kd.mpscmm.msplan.mservice.bitset;

import java.util.BitSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class IntBitSet {

    private final BitSet bits;

    IntBitSet() {
        this(new BitSet());
    }

    private IntBitSet(BitSet bits) {
        this.bits = bits;
    }

    public void set(int index) {
        bits.set(index);
    }

    public boolean get(int index) {
        return bits.get(index);
    }

    public void remove(int index) {
        bits.clear(index);
    }

    public void or(IntBitSet other) {
        bits.or(other.bits);
    }

    public void and(IntBitSet other) {
        bits.and(other.bits);
    }

    public int cardinate() {
        return bits.cardinality();
    }

    @Override
    public IntBitSet clone() {
        return new IntBitSet((BitSet) bits.clone());
    }

    /** Ascending indexes. */
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int next = bits.nextSetBit(0);

            @Override
            public boolean hasNext() {
                return next >= 0;
            }

            @Override
            public Integer next() {
                if (next < 0) {
                    throw new NoSuchElementException();
                }
                int i = next;
                next = bits.nextSetBit(i + 1);
                return i;
            }
        };
    }
}
