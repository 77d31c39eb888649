// Stand-in for com.google.android.gms.tasks.OnFailureListener (play-services-tasks). Not the real library.
// Called with the exception of a Task that failed.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
