// Stand-in for com.google.android.gms.tasks.OnCompleteListener (play-services-tasks). Not the real library.
// Called once a Task is complete, whether it succeeded or failed.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
