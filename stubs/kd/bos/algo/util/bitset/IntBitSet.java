/* Stand-in for the platform's int bit set: set bits, walked in ascending order. */
package kd.bos.algo.util.bitset;

import java.util.BitSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class IntBitSet {

    protected final BitSet bits;

    protected IntBitSet() {
        this(new BitSet());
    }

    protected IntBitSet(BitSet bits) {
        this.bits = bits;
    }

    public void set(int i) {
        bits.set(i);
    }

    /** The set bits in ascending order. */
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
