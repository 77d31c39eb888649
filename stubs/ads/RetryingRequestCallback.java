// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): retries a request that failed on the network or with a 5xx, up to the policy's
// retry count with a doubling backoff, then passes the failure on.
package ads;

import android.os.Handler;
import android.os.Looper;

import requests.Request;

import responses.ApiResponse;

public final class RetryingRequestCallback<T, R> implements RequestCallback<T, R> {

    private final DefaultRequestPolicy policy;
    private final RequestCallback<T, R> delegate;
    private int retries;

    public RetryingRequestCallback(DefaultRequestPolicy.Builder policy, RequestCallback<T, R> delegate) {
        this.policy = policy.build();
        this.delegate = delegate;
    }

    public DefaultRequestPolicy getPolicy() {
        return policy;
    }

    @Override
    public void onSuccess(Request<T, R> request, ApiResponse<R> response) {
        delegate.onSuccess(request, response);
    }

    @Override
    public void onFailure(Request<T, R> request, ApiResponse<String> response, Throwable throwable) {
        boolean retryable = response.getCode() < 0 || response.getCode() >= 500;
        if (retryable && retries < policy.getRetryCount()) {
            long delay = (long) policy.getBackoff() << retries;
            retries++;
            new Handler(Looper.getMainLooper()).postDelayed(request::execute, delay);
            return;
        }
        delegate.onFailure(request, response, throwable);
    }
}
