// Stand-in for com.google.android.gms.tasks.Task (play-services-tasks). Not the real library.
// Answers: a Task that is already complete when it is handed out (see Tasks.forResult/forException);
// listeners run at once, on the calling thread, and get the stored result or exception.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract Exception getException();

    /** @throws RuntimeExecutionException when the task failed */
    public abstract TResult getResult();

    /** Throws the failure itself when it is of type {@code exceptionType}. */
    public abstract <X extends Throwable> TResult getResult(@NonNull Class<X> exceptionType) throws X;

    @NonNull
    public abstract Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener);

    @NonNull
    public abstract Task<TResult> addOnSuccessListener(@NonNull OnSuccessListener<? super TResult> listener);

    @NonNull
    public abstract Task<TResult> addOnFailureListener(@NonNull OnFailureListener listener);
}
