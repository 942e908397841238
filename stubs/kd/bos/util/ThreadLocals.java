/* Stand-in for the platform's thread-local factory. */
package kd.bos.util;

import java.util.function.Supplier;

public class ThreadLocals {

    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        return ThreadLocal.withInitial(initial);
    }
}
