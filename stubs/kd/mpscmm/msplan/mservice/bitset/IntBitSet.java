/*
 * Stand-in for the planning framework's int bit set: a set of non-negative row indexes, iterated
 * in ascending order, on the platform's bit set with the set operations the framework adds.
 */
package kd.mpscmm.msplan.mservice.bitset;

import java.util.BitSet;

public class IntBitSet extends kd.bos.algo.util.bitset.IntBitSet {

    IntBitSet() {
    }

    private IntBitSet(BitSet bits) {
        super(bits);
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
}
