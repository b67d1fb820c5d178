package com.qualetra.sdk.restclient;

/**
 * Answer of an HttpPostAsyncTask: the status with the parsed body (null unless 2xx), or the
 * exception that stopped the request.
 */
public interface HttpPostCallback<T> {
    void onResponse(int statusCode, T result);

    void onFailure(Throwable throwable);
}
