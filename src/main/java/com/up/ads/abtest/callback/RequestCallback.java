package com.up.ads.abtest.callback;

/** Result of a server request; both methods run on the request's worker thread. */
public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(Exception e);
}
