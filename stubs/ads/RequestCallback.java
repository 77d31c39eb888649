// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): the answer of a request.
package ads;

import requests.Request;

import responses.ApiResponse;

public interface RequestCallback<T, R> {

    void onSuccess(Request<T, R> request, ApiResponse<R> response);

    void onFailure(Request<T, R> request, ApiResponse<String> response, Throwable throwable);
}
