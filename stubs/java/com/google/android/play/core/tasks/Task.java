// Stand-in for the Play Core task API (com.google.android.play.core.tasks): a task completed once,
// with a result or an exception; listeners run on the main thread.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<ResultT> {
    private final List<OnCompleteListener<ResultT>> listeners = new ArrayList<>();
    private boolean complete;
    private ResultT result;
    private Exception exception;

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.complete(result, null);
        return task;
    }

    public synchronized void complete(ResultT result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
        for (OnCompleteListener<ResultT> listener : listeners) {
            deliver(listener);
        }
        listeners.clear();
    }

    public synchronized Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        if (complete) {
            deliver(listener);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    private void deliver(OnCompleteListener<ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    /**
     * Gives null before completion, or the stored result after a failure; Play Core's Task throws
     * in both cases.
     */
    public ResultT getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
