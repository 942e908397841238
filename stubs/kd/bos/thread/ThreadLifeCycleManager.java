/* Stand-in for the platform's thread life-cycle manager: timer tasks run with the request context of the thread that wrapped them. */
package kd.bos.thread;

import java.util.TimerTask;

import kd.bos.context.RequestContext;

public class ThreadLifeCycleManager {

    public static TimerTask wrapTimerTask(Runnable runnable) {
        RequestContext ctx = RequestContext.get();
        return new TimerTask() {
            @Override
            public void run() {
                RequestContext prev = RequestContext.get();
                RequestContext.set(ctx);
                try {
                    runnable.run();
                } finally {
                    RequestContext.set(prev);
                }
            }
        };
    }
}
