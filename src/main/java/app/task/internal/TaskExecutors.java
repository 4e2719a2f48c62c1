/*
 * Supplies executors for task callbacks: one shared executor that posts work to the Android main
 * thread, and a factory for thread pools sized from the processor count. Each call to
 * newBackgroundExecutor builds a separate pool owned by its caller.
 */
package app.task.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutors {

    private static final TaskExecutors INSTANCE = new TaskExecutors();
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sizes scale with processors; with 4 processors the core size is 5 and the maximum is 9.
     */
    public static final int CORE_POOL_SIZE = TaskExecutors.CPU_COUNT + 1;
    public static final int MAX_POOL_SIZE = TaskExecutors.CPU_COUNT * 2 + 1;

    private final Executor mainThreadExecutor;

    public TaskExecutors() {
        mainThreadExecutor = new MainThreadExecutor();
    }

    public static Executor getMainThreadExecutor() {
        return INSTANCE.mainThreadExecutor;
    }

    public static ExecutorService newBackgroundExecutor() {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAX_POOL_SIZE,
                1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()
        );
        // Core threads also exit after one idle second, so an unused pool ends up holding no
        // threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return threadPoolExecutor;
    }

    public static final class MainThreadExecutor implements Executor {

        private MainThreadExecutor() {
        }

        @Override
        public final void execute(Runnable runnable) {
            // A Handler bound to the main looper is made per call; the runnable is queued to run
            // later on the main thread, even when execute is called from that thread.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
