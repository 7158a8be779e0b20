/*
 * Tracks one asynchronous request sent through WSFNet and serves as the client's result callback
 * for it, using the request, response, callback and state fields inherited from AsyncRequest. A
 * failure is resent once before being reported, and a success stores the response string and
 * reports it.
 */
package com.aliyun.alink.sdk.net.anet.wsf;

import android.util.Log;

import com.alibaba.wsf.client.android.task.ICallBack;
import com.aliyun.alink.sdk.net.anet.ARequest;
import com.aliyun.alink.sdk.net.anet.AResponse;
import com.aliyun.alink.sdk.net.anet.AsyncRequest;
import com.aliyun.alink.sdk.net.anet.NetworkException;
import com.aliyun.alink.sdk.net.anet.RequestCallback;

public final class WSFConnect extends AsyncRequest implements ICallBack {
    private byte retryCount = 0;


    public WSFConnect(ARequest arequest, RequestCallback callback) {
        super(arequest, callback);
    }

    public final Class getResultClass() {
        return String.class;
    }

    /**
     * arequest is not read; the logged request is the inherited field. retryCount counts failures
     * since the last success: at 1 the request is resent with isAuto true, at 2 or more it is
     * completed and reported, so a manually retried request that fails again is reported at once.
     */
    public final void handleFailed(Object arequest, Throwable error) {

        Log.e("WSFConnect", "handleFailed(): request: " + (request != null ? request.data : "null"));
        Log.e("WSFConnect", "handleFailed(): error: " + (error != null ? error.getMessage() : "unknown"));

        retryCount++;
        if (2 <= retryCount) {
            // With no callback the method returns before marking the request completed.
            if (callback == null) {
                return;
            }
            state = RequestState.completed;
            // A NetworkException, such as the one SendTask raises when no network is active, goes
            // to onNetworkError; anything else goes to onFailed.
            boolean networkError = error instanceof NetworkException;

            if (networkError) {
                callback.onNetworkError(request);
            } else {
                callback.onFailed(request);
            }


        } else {
            WSFNet.getInstance().retryRequest(this, true);
        }
    }

    public final void handleSuccess(Object arequest, Object result) {
        String responseData = (String) result;


        Log.d("WSFConnect", "handleSuccess(): request: " + (request != null ? request.data : "null"));
        Log.d("WSFConnect", "handleSuccess(): result: " + responseData);

        // Reset so that a later failure again gets one automatic resend.
        retryCount = 0;


        // Reuses the response object when the request has completed before, for example after a
        // retry.
        if (response == null) {
            response = new AResponse();
        }
        response.data = responseData;
        state = RequestState.completed;
        if (callback == null) {
            return;
        }
        callback.onSuccess(request, response);

    }

    /**
     * Package-private so SendTask can mark the request waitingToComplete or completed around a
     * send.
     */
    final void setState(RequestState requestState) {
        state = requestState;
    }
}
