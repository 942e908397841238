/*
 * Stand-in for the platform's ID service: increasing long ids from one process-wide counter. The
 * counter starts at 100000000000 and the start moves it past every id in the data file, so runs on
 * the same data give the same ids.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(100_000_000_000L);

    public static long genLongId() {
        return NEXT.getAndIncrement();
    }

    public static long[] genLongIds(int count) {
        long first = NEXT.getAndAdd(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = first + i;
        }
        return ids;
    }

    /** A new id as text. */
    public static String genStringId() {
        return longTo36Radix(genLongId());
    }

    public static String longTo36Radix(long id) {
        return Long.toString(id, 36).toUpperCase();
    }

    /** Later ids are greater than id (an id given by a loaded record). */
    public static void reserve(long id) {
        NEXT.accumulateAndGet(id + 1, Math::max);
    }
}
