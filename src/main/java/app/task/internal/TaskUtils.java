/*
 * Static helpers that build and combine Task objects: forResult wraps a ready value, submit runs a
 * Callable on an executor and stores its outcome in a TaskSource, and whenAll waits for a group of
 * tasks through one shared countdown listener. whenAllResults and whenAllSuccess chain onto
 * whenAll to collect results or the tasks themselves, and await turns a finished task into its
 * value or an ExecutionException.
 */
package app.task.internal;

import app.common.concurrent.task.Continuation;
import app.common.concurrent.task.DirectExecutor;
import app.common.concurrent.task.OnCanceledListener;
import app.common.concurrent.task.OnFailureListener;
import app.common.concurrent.task.OnSuccessListener;
import app.common.concurrent.task.Task;
import app.common.concurrent.task.TaskSource;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public final class TaskUtils {

    public static <TResult> TResult await(Task<TResult> task)
            throws ExecutionException {
        // Reads the task's state without waiting, so it is meant for a task that has already
        // finished; a failed or canceled task becomes an ExecutionException wrapping whatever
        // getException returns.
        if (task.isSuccessful()) {
            return task.getResult();
        }
        throw new ExecutionException(task.getException());
    }

    public static void assertNotOnMainThread(String message) {
        // Compares the calling thread's looper with the main looper; a thread with no looper gets
        // null and passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }

    public static <TResult> Task<List<TResult>> whenAllResults(final Collection<? extends Task<?>> collection) {
        return whenAll(collection).continueWith(new Continuation<Void, List<TResult>>() {
            @Override
            public final List<TResult> apply(Task task) throws Exception {
                ArrayList arrayList = new ArrayList();
                // Walks the original collection, so results come back in input order, one entry
                // per task.
                for (Task result : collection) {
                    arrayList.add(result.getResult());
                }
                return arrayList;
            }
        });
    }

    public static Task<Void> whenAll(final Collection<? extends Task<?>> collection) {
        // An empty collection yields an already completed task with a null result, since there
        // would be nothing to count down.
        if (collection.isEmpty()) {
            return forResult(null);
        }
        // Every element is checked before any listener is attached, so a null element throws
        // NullPointerException and no task is left holding a listener.
        for (Task<?> task : collection) {
            Objects.requireNonNull(task, "task can not is null");
        }
        // Completes once every task in the collection has finished.
        final TaskImpl<Void> taskCompletionSource = new TaskImpl<>();
        // One listener is shared by all tasks and given the collection size plus the TaskImpl it
        // completes; with three tasks it starts from 3.
        CountDownListener countDownListener = new CountDownListener<>(collection.size(), taskCompletionSource);
        for (Task<?> task : collection) {
            task.addOnCompleteListener(DirectExecutor.getInstance(), countDownListener);
            task.addOnFailureListener(DirectExecutor.getInstance(), countDownListener);
            task.addOnCanceledListener(DirectExecutor.getInstance(), countDownListener);
        }
        return taskCompletionSource;
    }

    public static Task<List<Task<?>>> whenAllSuccess(final Collection<? extends Task<?>> collection) {
        return whenAll(collection).continueWith(new Continuation<Void, List<Task<?>>>() {
            @Override
            public final List<Task<?>> apply(Task<Void> task) throws Exception {
                // Returns a copy of the input tasks in input order, not their results.
                ArrayList arrayList = new ArrayList(collection.size());
                arrayList.addAll(collection);
                return arrayList;
            }
        });
    }

    public static <TResult> Task<TResult> forResult(TResult tResult) {
        TaskSource<TResult> taskSource = new TaskSource<>();
        // The result is set before the task is returned, so the caller receives an already
        // completed task.
        taskSource.setResult(tResult);
        return taskSource.getTask();
    }

    public final <TResult> Task<TResult> submit(Executor executor, final Callable<TResult> callable) {
        final TaskSource<TResult> taskSource = new TaskSource<>();
        // If execute itself throws, for example a RejectedExecutionException from a shut-down
        // pool, the exception is stored in the task instead of reaching the caller.
        try {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                        taskSource.setResult(callable.call());
                    } catch (Exception e) {
                        taskSource.setException(e);
                    }
                }
            });
        } catch (Exception e) {
            taskSource.setException(e);
        }
        return taskSource.getTask();
    }

    public static final class CountDownWaiter<TResult> implements OnSuccessListener<TResult>, OnFailureListener, OnCanceledListener {
        /**
         * A count of one lets whichever outcome arrives first (success, failure or cancellation)
         * release a thread waiting on the latch.
         */
        public final CountDownLatch latch = new CountDownLatch(1);

        @Override
        public final void onCanceled() {
            this.latch.countDown();
        }

        @Override
        public final void onFailure(Exception exc) {
            this.latch.countDown();
        }

        @Override
        public final void onSuccess(TResult tresult) {
            this.latch.countDown();
        }
    }
}
