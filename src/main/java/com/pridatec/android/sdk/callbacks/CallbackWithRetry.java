package com.pridatec.android.sdk.callbacks;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * A Retrofit callback whose default onFailure sends the same request again. Subclasses override
 * onFailure and call super.onFailure while getRetryCount() is below their limit.
 */
public abstract class CallbackWithRetry<T> implements Callback<T> {

    private int retryCount = 0;

    public CallbackWithRetry() {
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Counts the attempt and enqueues a fresh copy of the call with this same callback.
     */
    @Override
    public void onFailure(Call<T> call, Throwable t) {
        retryCount++;
        call.clone().enqueue(this);
    }
}
