/* Stand-in for Google Play services' OnCompleteListener, for the push stand-in's Task. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
