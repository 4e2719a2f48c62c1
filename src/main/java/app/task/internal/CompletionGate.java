/*
 * Holds a completion flag and a queue of pending runnables guarded by one monitor, so an action
 * registered before completion is stored in pending and one registered after completion runs at
 * once on the caller's thread.
 */
package app.task.internal;

import app.common.concurrent.task.CancelListenerEntry;

import java.util.ArrayList;
import java.util.List;

public final class CompletionGate extends CancelListenerEntry {

    public final List<Runnable> pending = new ArrayList<>();
    public final Object monitor = new Object();
    public boolean completed = false;

    // Runs the action at once when completed, otherwise queues it.
    @Override
    public final CancelListenerEntry runWhenComplete(Runnable runnable) {
        // The flag check and the add share this monitor, so code that sets completed while holding
        // it cannot miss a queued action.
        synchronized (this.monitor) {
            if (completed) {
                runnable.run();
            } else {
                this.pending.add(runnable);
            }
        }
        return this;
    }

    @Override
    public final boolean isComplete() {
        return this.completed;
    }
}
