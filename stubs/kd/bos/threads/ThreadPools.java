/* Stand-in for the platform's thread pool factory: executors of named daemon threads. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    /**
     * Up to maxThreads threads, each ended after a minute idle; at most queueSize tasks wait, a
     * task beyond that runs on the submitting thread.
     */
    public static ThreadPool newCachedThreadPool(String name, int maxThreads, int queueSize) {
        int n = Math.max(1, maxThreads);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(n, n, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(Math.max(1, queueSize)), factory(name),
            new ThreadPoolExecutor.CallerRunsPolicy());
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(executor);
    }

    /** A fixed pool of threads (at least one); the caller shuts it down. */
    public static ExecutorService newExecutorService(String name, Integer threads) {
        int n = threads == null ? 1 : Math.max(1, threads);
        return new ThreadPoolExecutor(n, n, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), factory(name));
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
