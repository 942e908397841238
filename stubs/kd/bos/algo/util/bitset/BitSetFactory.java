/* Stand-in for the platform's bit set factory. */
package kd.bos.algo.util.bitset;

public class BitSetFactory {

    public static IntBitSet createInt() {
        return new IntBitSet();
    }
}
