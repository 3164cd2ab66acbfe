// Stand-in for Play services' Task (not the real library): an already-finished, successful task;
// complete-listeners run on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    /** A task that has already succeeded with this result (made by the stand-ins). */
    public Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() { return true; }

    public TResult getResult() { return result; }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
