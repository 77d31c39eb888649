// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): the callback wrapper that would retry a failed request by its policy; the stand-in
// makes no retries and passes each answer on.
package ads;

import requests.Request;

import responses.ApiResponse;

public final class RetryingRequestCallback<T, R> implements RequestCallback<T, R> {

    private final RequestCallback<T, R> delegate;

    public RetryingRequestCallback(DefaultRequestPolicy.Builder policy, RequestCallback<T, R> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Request<T, R> request, ApiResponse<R> response) {
        delegate.onSuccess(request, response);
    }

    @Override
    public void onFailure(Request<T, R> request, ApiResponse<String> response, Throwable throwable) {
        delegate.onFailure(request, response, throwable);
    }
}
