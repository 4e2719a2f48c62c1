/*
 * Holds the outcome of an asynchronous operation (a result, an exception or cancellation) and
 * delivers it to callbacks registered before or after it settles. Every callback kind is wrapped
 * in a CompletionListener and queued under one lock until the first of setResult, setException or
 * trySetCancelled marks the task complete; later completion calls are ignored. The chaining
 * methods create a fresh TaskImpl and complete it from a callback on this task, so outcomes flow
 * down a chain of tasks. Overloads without an executor use DirectExecutor, and Activity overloads
 * also hand the wrapper to ActivityListenerRegistry.
 */
package app.task.internal;

import app.lib.core.task.Task;
import app.lib.core.task.DirectExecutor;
import app.lib.core.task.Continuation;
import app.lib.core.task.OnCanceledListener;
import app.lib.core.task.OnCompleteListener;
import app.lib.core.task.OnFailureListener;
import app.lib.core.task.OnSuccessListener;
import app.lib.core.task.SuccessContinuation;
import app.lib.core.task.CompletionListener;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class TaskImpl<TResult> extends Task<TResult> {
	/**
	 * Written once, under the lock, by whichever completion setter wins; both this and exception
	 * read as null before completion.
	 */
	private TResult result;
	private Exception exception;
	/**
	 * Volatile so isCanceled can read it without the lock; it is only written inside
	 * trySetCancelled while the lock is held.
	 */
	private volatile boolean cancelled;
	/**
	 * Becomes true exactly once; each setter checks it first, so the first outcome wins and later
	 * calls are ignored.
	 */
	private boolean completed;
	private final Object lock = new Object();

	/**
	 * Set to null by notifyListeners; after that addCompletionListener never touches it, because
	 * isComplete is already true.
	 */
	private List<CompletionListener<TResult>> listeners = new ArrayList<>();

	// Runs the listener at once if the task is already complete, otherwise queues it.
	private Task<TResult> addCompletionListener(CompletionListener<TResult> listener) {
		boolean done;
		// The completion check and the add share one synchronized block, so a listener cannot be
		// queued just after notifyListeners has run and then be missed.
		synchronized (lock) {
			done = isComplete();
			if (!done) {
				this.listeners.add(listener);
			}
		}
		// An already complete task runs the listener on the caller's thread, outside the lock.
		if (done) {
			listener.onComplete(this);
		}
		return this;
	}

	// Notifies every queued listener once; the list is dropped afterwards.
	private void notifyListeners() {
		synchronized (lock) {
			// Runs with the lock held, on the thread that completed the task. Checked exceptions
			// are wrapped in RuntimeException so they propagate out of that setter.
			for (CompletionListener<TResult> listener : this.listeners) {
				try {
					listener.onComplete(this);
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			this.listeners = null;
		}
	}

	@Override
	public final Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		// Activity overloads always use DirectExecutor, and the wrapper is registered before it is
		// queued or run.
		OnCompleteCompletionListener<TResult> wrapper = new OnCompleteCompletionListener<TResult>(DirectExecutor.getInstance(), listener);
		ActivityListenerRegistry.registerActivityListener(activity, wrapper);
		return addCompletionListener(wrapper);
	}

	@Override
	public final Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		return addOnCompleteListener(DirectExecutor.getInstance(), listener);
	}

	@Override
	public final Task<TResult> addOnCompleteListener(Executor executor,
			OnCompleteListener<TResult> listener) {
		return addCompletionListener(new OnCompleteCompletionListener<TResult>(executor, listener));
	}

	@Override
	public final Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
		OnFailureCompletionListener<TResult> wrapper = new OnFailureCompletionListener<TResult>(DirectExecutor.getInstance(), listener);
		ActivityListenerRegistry.registerActivityListener(activity, wrapper);
		return addCompletionListener(wrapper);
	}

	@Override
	public final Task<TResult> addOnFailureListener(OnFailureListener listener) {
		return addOnFailureListener(DirectExecutor.getInstance(), listener);
	}

	@Override
	public final Task<TResult> addOnFailureListener(Executor executor,
			OnFailureListener listener) {
		return addCompletionListener(new OnFailureCompletionListener<TResult>(executor, listener));
	}

	@Override
	public final Task<TResult> addOnSuccessListener(Activity activity,
			OnSuccessListener<TResult> listener) {
		OnSuccessCompletionListener<TResult> wrapper = new OnSuccessCompletionListener<TResult>(DirectExecutor.getInstance(), listener);
		ActivityListenerRegistry.registerActivityListener(activity, wrapper);
		return addCompletionListener(wrapper);
	}

	@Override
	public final Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
		return addOnSuccessListener(DirectExecutor.getInstance(), listener);
	}

	@Override
	public final Task<TResult> addOnSuccessListener(Executor executor,
			OnSuccessListener<TResult> listener) {
		return addCompletionListener(new OnSuccessCompletionListener<TResult>(executor, listener));
	}

	@Override
	public final <TContinuationResult> Task<TContinuationResult> continueWith(
			Continuation<TResult, TContinuationResult> continuation) {
		return continueWith(DirectExecutor.getInstance(), continuation);
	}

	@Override
	public final <TContinuationResult> Task<TContinuationResult> continueWith(Executor executor, final Continuation<TResult, TContinuationResult> continuation) {
		// The continuation's return value becomes the new task's result, and anything it throws
		// becomes its exception. It also runs when this task failed: if then calls
		// task.getResult() on a task that failed with an IOException, resultTask fails with a
		// RuntimeException wrapping that IOException.
		final TaskImpl<TContinuationResult> resultTask = new TaskImpl<TContinuationResult>();
		addOnCompleteListener(executor, new OnCompleteListener<TResult>() {
			@Override
			public final void onComplete(Task<TResult> task) {
				// Cancellation skips the continuation entirely and cancels the new task.
				if (task.isCanceled()) {
					resultTask.trySetCancelled();
					return;
				}
				try {
					resultTask.setResult(continuation.then(task));
				} catch (Exception e) {
					resultTask.setException(e);
				}
			}
		});
		return resultTask;
	}

	@Override
	public final <TContinuationResult> Task<TContinuationResult> continueWithTask(
			Continuation<TResult, Task<TContinuationResult>> continuation) {
		return continueWithTask(DirectExecutor.getInstance(), continuation);
	}


	@Override
	public final <TContinuationResult> Task<TContinuationResult> continueWithTask(Executor callbackExecutor, final Continuation<TResult, Task<TContinuationResult>> continuation) {
		// Two stages: the continuation returns an inner task, and resultTask mirrors that inner
		// task's outcome. A throwing continuation or a null inner task fails resultTask straight
		// away.
		final TaskImpl<TContinuationResult> resultTask = new TaskImpl<TContinuationResult>();
		addOnCompleteListener(callbackExecutor, new OnCompleteListener<TResult>() {
					@Override
					public final void onComplete(Task<TResult> task) {
						Task<TContinuationResult> continuationTask;
						try {
							continuationTask = continuation.then(task);
						} catch (Exception e) {
							resultTask.setException(e);
							return;
						}
						if (continuationTask == null) {
							resultTask.setException(new NullPointerException("Continuation returned null"));
						} else
							continuationTask.addOnCompleteListener(new OnCompleteListener<TContinuationResult>() {
								@Override
								public final void onComplete(Task<TContinuationResult> task) {
									// Success is tested first; a cancelled task carries no
									// exception, so cancellation has to be checked before falling
									// through to getException.
									if (task.isSuccessful()) {
										resultTask.setResult(task.getResult());
									} else if (task.isCanceled()) {
										resultTask.trySetCancelled();
									} else {
										resultTask.setException(task.getException());
									}
								}
							});
						}
				});
		return resultTask;
	}

	@Override
	public final Exception getException() {
		synchronized (this.lock) {
			// Null before completion, after success and after cancellation.
			return this.exception;
		}
	}
	@Override
	public final TResult getResult() {
		synchronized (this.lock) {
			// Does not wait for completion: before completion it returns null. Any stored
			// exception is wrapped, runtime exceptions included.
			if (this.exception != null) {
				throw new RuntimeException(this.exception);
			}
			return this.result;
		}
	}
	@Override
	public final <E extends Throwable> TResult getResult(Class<E> exceptionType) throws E {
		synchronized (this.lock) {
			// With an exception of type IOException, passing IOException.class rethrows it
			// unwrapped, while IllegalStateException.class falls through to the wrapping below; a
			// null type skips the check.
			if (exceptionType != null) {
				if (exceptionType.isInstance(this.exception)) {
					throw exceptionType.cast(this.exception);
				}
			}
			if (this.exception != null) {
				throw new RuntimeException(this.exception);
			}
			return this.result;
		}
	}

	@Override
	public final boolean isCanceled() {
		return this.cancelled;
	}

	@Override
	public final boolean isComplete() {
		synchronized (this.lock) {
			return this.completed;
		}
	}

	@Override
	public final boolean isSuccessful() {
		synchronized (this.lock) {
			// A cancelled task counts as complete but never as successful.
			return (this.completed) && (!isCanceled()) && (this.exception == null);
		}
	}

	@Override
	public final <TContinuationResult> Task<TContinuationResult> onSuccessTask(
			SuccessContinuation<TResult, TContinuationResult> continuation) {
		return onSuccessTask(DirectExecutor.getInstance(), continuation);
	}

	@Override
	public final <TContinuationResult> Task<TContinuationResult> onSuccessTask(Executor executor,
			final SuccessContinuation<TResult, TContinuationResult> continuation) {
		// The success continuation runs on the given executor. The failure and cancel callbacks
		// registered below take no executor, so they run on DirectExecutor whatever executor was
		// passed.
		final TaskImpl<TContinuationResult> resultTask = new TaskImpl();
		addOnSuccessListener(executor, new OnSuccessListener<TResult>() {
			@Override
			public final void onSuccess(TResult result) {
				Task<TContinuationResult> continuationTask;
				try {
					continuationTask = continuation.then(result);
				} catch (Exception e) {
					resultTask.setException(e);
					return;
				}
				if (continuationTask == null) {
					// Whether the continuation throws or returns null, resultTask fails without an
					// inner task to wait on.
					resultTask.setException(new NullPointerException("SuccessContinuation returned null"));
				} else
					continuationTask.addOnCompleteListener(new OnCompleteListener<TContinuationResult>() {
						@Override
						public final void onComplete(Task<TContinuationResult> task) {
							if (task.isSuccessful()) {
								resultTask.setResult(task.getResult());
							} else if (task.isCanceled()) {
								resultTask.trySetCancelled();
							} else {
								resultTask.setException(task.getException());
							}
						}
					});
			}
		});
		addOnFailureListener(new OnFailureListener() {
			@Override
			public final void onFailure(Exception e) {
				// The exception from this task is passed to resultTask unchanged, not wrapped.
				resultTask.setException(e);
			}
		});
		addOnCanceledListener(new OnCanceledListener() {
			@Override
			public final void onCanceled() {
				resultTask.trySetCancelled();
			}
		});
		return resultTask;
	}

	public final void setException(Exception exception) {
		synchronized (this.lock) {
			if (this.completed) {
				return;
			}
			// completed is set before listeners run, so a listener that registers another callback
			// from inside gets it run at once (the lock is reentrant) rather than added to the
			// list being iterated.
			this.completed = true;
			this.exception = exception;
			// Wakes any threads waiting on the lock's monitor; listeners then run while the lock
			// is still held.
			this.lock.notifyAll();
			notifyListeners();
		}
	}

	public final void setResult(TResult result) {
		synchronized (this.lock) {
			if (this.completed) {
				return;
			}
			this.completed = true;
			this.result = result;
			this.lock.notifyAll();
			notifyListeners();
		}
	}

	/**
	 * Unlike the other setters, this one reports whether it won: false means an outcome was
	 * already set and nothing changed.
	 */
	public final boolean trySetCancelled() {
		synchronized (this.lock) {
			if (this.completed) {
				return false;
			}
			this.completed = true;
			this.cancelled = true;
			this.lock.notifyAll();
			notifyListeners();
			return true;
		}
	}

	@Override
	public final Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
		// Cancel listeners are wrapped in ForwardingCompletionListener and queued like every other
		// callback.
		return addCompletionListener(new ForwardingCompletionListener<>(executor, listener));
	}

	@Override
	public final Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
		return addOnCanceledListener(DirectExecutor.getInstance(), listener);
	}

	@Override
	public final Task<TResult> addOnCanceledListener(Activity activity, OnCanceledListener listener) {
		// As with the other Activity overloads, DirectExecutor is used and the wrapper is
		// registered with the registry first.
		ForwardingCompletionListener<TResult> wrapper = new ForwardingCompletionListener<>(DirectExecutor.getInstance(), listener);
		ActivityListenerRegistry.registerActivityListener(activity, wrapper);
		return addCompletionListener(wrapper);
	}
}
