// Stand-in for Play services' OnCompleteListener (not the real library), used with the stand-in Task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
