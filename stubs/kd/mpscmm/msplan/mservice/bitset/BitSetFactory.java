/*
 * Stand-in for the planning framework's bit set factory.
 */
package kd.mpscmm.msplan.mservice.bitset;

public class BitSetFactory {

    private BitSetFactory() {
    }

    public static IntBitSet createIntBitSet() {
        return new IntBitSet();
    }
}
