// Stand-in for com.google.android.gms.tasks.OnSuccessListener (play-services-tasks). Not the real library.
// Called with the result of a Task that succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
