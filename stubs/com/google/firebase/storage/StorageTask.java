// Stand-in for Firebase Cloud Storage's StorageTask: a Task that delegates to a TaskCompletionSource's
// task (listeners run on the main thread, Tasks.await works) and adds progress listeners.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Unlike Firebase's StorageTask, this stub has no pause, resume or cancel, so a task only ends in
 * success or failure.
 */
public abstract class StorageTask<TResult> extends Task<TResult> {
    protected final TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TResult>> progressListeners = new ArrayList<>();
    private TResult lastProgress;

    /** Called on the main thread; a listener added after progress was made gets the latest snapshot. */
    public StorageTask<TResult> addOnProgressListener(OnProgressListener<? super TResult> listener) {
        synchronized (progressListeners) {
            progressListeners.add(listener);
            if (lastProgress != null) postProgress(listener, lastProgress);
        }
        return this;
    }

    protected void notifyProgress(TResult snapshot) {
        synchronized (progressListeners) {
            lastProgress = snapshot;
            for (OnProgressListener<? super TResult> listener : progressListeners) postProgress(listener, snapshot);
        }
    }

    private static <T> void postProgress(OnProgressListener<? super T> listener, T snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onProgress(snapshot));
    }

    private Task<TResult> task() {
        return source.getTask();
    }

    @Override public boolean isComplete() { return task().isComplete(); }
    @Override public boolean isSuccessful() { return task().isSuccessful(); }
    /**
     * Always false in this stub, because the source is built without a cancellation token, whereas
     * a Firebase task can be cancelled.
     */
    @Override public boolean isCanceled() { return task().isCanceled(); }
    @Override public TResult getResult() { return task().getResult(); }
    @Override public <X extends Throwable> TResult getResult(Class<X> type) throws X { return task().getResult(type); }
    @Override public Exception getException() { return task().getException(); }

    @Override public StorageTask<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> l) { task().addOnSuccessListener(l); return this; }
    @Override public StorageTask<TResult> addOnSuccessListener(Executor e, OnSuccessListener<? super TResult> l) { task().addOnSuccessListener(e, l); return this; }
    @Override public StorageTask<TResult> addOnSuccessListener(Activity a, OnSuccessListener<? super TResult> l) { task().addOnSuccessListener(a, l); return this; }
    @Override public StorageTask<TResult> addOnFailureListener(OnFailureListener l) { task().addOnFailureListener(l); return this; }
    @Override public StorageTask<TResult> addOnFailureListener(Executor e, OnFailureListener l) { task().addOnFailureListener(e, l); return this; }
    @Override public StorageTask<TResult> addOnFailureListener(Activity a, OnFailureListener l) { task().addOnFailureListener(a, l); return this; }
    @Override public StorageTask<TResult> addOnCompleteListener(OnCompleteListener<TResult> l) { task().addOnCompleteListener(t -> l.onComplete(this)); return this; }
    @Override public StorageTask<TResult> addOnCompleteListener(Executor e, OnCompleteListener<TResult> l) { task().addOnCompleteListener(e, t -> l.onComplete(this)); return this; }
    @Override public StorageTask<TResult> addOnCompleteListener(Activity a, OnCompleteListener<TResult> l) { task().addOnCompleteListener(a, t -> l.onComplete(this)); return this; }
    @Override public StorageTask<TResult> addOnCanceledListener(OnCanceledListener l) { task().addOnCanceledListener(l); return this; }
    @Override public StorageTask<TResult> addOnCanceledListener(Executor e, OnCanceledListener l) { task().addOnCanceledListener(e, l); return this; }
    @Override public StorageTask<TResult> addOnCanceledListener(Activity a, OnCanceledListener l) { task().addOnCanceledListener(a, l); return this; }

    @Override public <R> Task<R> continueWith(Continuation<TResult, R> c) { return task().continueWith(c); }
    @Override public <R> Task<R> continueWith(Executor e, Continuation<TResult, R> c) { return task().continueWith(e, c); }
    @Override public <R> Task<R> continueWithTask(Continuation<TResult, Task<R>> c) { return task().continueWithTask(c); }
    @Override public <R> Task<R> continueWithTask(Executor e, Continuation<TResult, Task<R>> c) { return task().continueWithTask(e, c); }
    @Override public <R> Task<R> onSuccessTask(SuccessContinuation<TResult, R> c) { return task().onSuccessTask(c); }
    @Override public <R> Task<R> onSuccessTask(Executor e, SuccessContinuation<TResult, R> c) { return task().onSuccessTask(e, c); }
}
