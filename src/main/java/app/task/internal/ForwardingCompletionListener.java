/*
 * Adapts a cancellation callback into a completion listener: when a finished task reports
 * cancellation, onCanceled is delivered on the given executor unless cancel has already cleared
 * the delegate. The lock makes clearing the delegate and the null check plus call atomic with each
 * other.
 */
package app.task.internal;

import app.lib.core.task.CompletionListener;
import app.lib.core.task.OnCanceledListener;
import app.lib.core.task.Task;

import java.util.concurrent.Executor;

public final class ForwardingCompletionListener<TResult> implements CompletionListener<TResult> {
    private OnCanceledListener delegate;
    private Executor executor;
    private final Object lock = new Object();

    public ForwardingCompletionListener(Executor executor, OnCanceledListener onCanceledListener) {
        this.delegate = onCanceledListener;
        this.executor = executor;
    }

    @Override
    public final void cancel() {
        synchronized (this.lock) {
            this.delegate = null;
        }
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Successful and failed completions are ignored; only cancellation is forwarded.
        if (task.isCanceled()) {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // The lock is held during the callback itself, so cancel blocks until a
                    // running onCanceled returns, and once cancel returns no later callback fires.
                    synchronized (ForwardingCompletionListener.this.lock) {
                        if (ForwardingCompletionListener.this.delegate != null) {
                            ForwardingCompletionListener.this.delegate.onCanceled();
                        }
                    }
                }
            });
        }
    }
}
