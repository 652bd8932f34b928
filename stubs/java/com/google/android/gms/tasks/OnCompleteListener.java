package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' OnCompleteListener (stubs/, with the Firebase stand-ins).
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
