// Stand-in for com.google.android.gms.tasks.RuntimeExecutionException (play-services-tasks). Not the real library.
// Thrown by Task.getResult() when the task failed; the cause is the task's exception.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
