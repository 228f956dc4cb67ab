/*
 * Runs background work on one shared cached thread pool, which starts threads as tasks need them
 * and reuses idle ones.
 */
package b.a.q.u;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's background executor. */
public class TaskExecutor {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
