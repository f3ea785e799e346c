/*
 * Holds the outcome of one asynchronous request and passes it to listeners. A subclass starts the
 * work in execute(). The result arrives through the package-private success, failure and
 * doOnComplete methods, which store it and then notify every listener registered so far. A
 * listener added after a result is stored is called at once instead of queued, so subscribing late
 * still sees the outcome. Typed outcome listeners and raw-response completion listeners are kept
 * and replayed separately.
 */
package com.fendavan.sdk.http;

import com.fendavan.sdk.http.callbacks.Callback;
import com.fendavan.sdk.http.callbacks.OnCompleteCallback;
import com.fendavan.sdk.http.callbacks.OnFailureCallback;
import com.fendavan.sdk.http.callbacks.OnSuccessCallback;
import com.fendavan.sdk.http.request.PostRequest;
import com.fendavan.sdk.http.request.Request;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Call<SUCCESS, FAILURE> {

    private SUCCESS successResponse;
    private FAILURE failureResponse;
    /**
     * Copy-on-write lists let a result be delivered while other threads register listeners; each
     * delivery loop walks a snapshot and throws no ConcurrentModificationException.
     */
    private List<Callback<SUCCESS, FAILURE>> callbacks = new CopyOnWriteArrayList<>();
    private List<OnCompleteCallback> onCompleteCallbacks = new CopyOnWriteArrayList<>();
    protected final Request request;
    protected Response response;

    Call(PostRequest request) {
        this.request = request;
    }

    Call(Request request) {
        this.request = request;
    }

    /**
     * Full listener: it is replayed at once with whichever outcome is stored, otherwise queued for
     * both success and failure.
     */
    public Call<SUCCESS, FAILURE> subscribe(Callback<SUCCESS, FAILURE> callback) {
        if (callback == null) {
            return this;
        }
        if (successResponse != null) {
            callback.success(successResponse);
        } else if (failureResponse != null) {
            callback.failure(failureResponse);
        } else {
            callbacks.add(callback);
        }
        return this;
    }

    /**
     * Success-only listener, queued through an adapter whose failure branch does nothing, so a
     * failure result never reaches it.
     */
    public Call<SUCCESS, FAILURE> subscribe(OnSuccessCallback<SUCCESS> callback) {
        if (callback == null) {
            return this;
        }
        if (successResponse != null) {
            callback.success(successResponse);
        } else {
            callbacks.add(new Callback<SUCCESS, FAILURE>() {
                @Override
                public void success(SUCCESS response) {
                    callback.success(response);
                }

                @Override
                public void failure(FAILURE response) {
                    //empty
                }
            });
        }
        return this;
    }

    /**
     * Same as subscribe with a success-only listener.
     */
    public Call<SUCCESS, FAILURE> onSuccess(OnSuccessCallback<SUCCESS> callback) {
        subscribe(callback);
        return this;
    }

    /**
     * Failure-only mirror of the success subscription above.
     */
    public Call<SUCCESS, FAILURE> onFailure(OnFailureCallback<FAILURE> callback) {
        if (callback == null) {
            return this;
        }
        if (failureResponse != null) {
            callback.failure(failureResponse);
        } else {
            callbacks.add(new Callback<SUCCESS, FAILURE>() {
                @Override
                public void success(SUCCESS response) {
                    //empty
                }

                @Override
                public void failure(FAILURE response) {
                    callback.failure(response);
                }
            });
        }
        return this;
    }

    /**
     * Completion listeners receive the raw Response, and replay depends on whether a Response has
     * been stored, not on the typed outcome.
     */
    public Call<SUCCESS, FAILURE> onComplete(OnCompleteCallback callback) {
        if (callback == null) {
            return this;
        }
        if (response != null) {
            callback.onComplete(response);
        } else {
            onCompleteCallbacks.add(callback);
        }
        return this;
    }

    /**
     * Stores the result before notifying, so a listener added during or after the loop is replayed
     * instead of missed.
     */
    void success(SUCCESS successResponse) {
        this.successResponse = successResponse;
        for (Callback<SUCCESS, FAILURE> callback : callbacks) {
            callback.success(successResponse);
        }
    }

    void failure(FAILURE failureResponse) {
        this.failureResponse = failureResponse;
        for (Callback<SUCCESS, FAILURE> callback : callbacks) {
            callback.failure(failureResponse);
        }
    }

    void doOnComplete(Response response) {
        this.response = response;
        for (OnCompleteCallback callback : onCompleteCallbacks) {
            callback.onComplete(response);
        }
    }

    /**
     * ProxyHttpClient calls this right after building the call.
     */
    abstract void execute();

    public abstract void stop();

}
