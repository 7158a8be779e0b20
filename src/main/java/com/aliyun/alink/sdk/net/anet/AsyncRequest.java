/*
 * Pairs a request with the callback that hears its outcome and keeps its progress in state,
 * starting at waitingToSend; nothing here changes the state or sets response.
 */
package com.aliyun.alink.sdk.net.anet;

public abstract class AsyncRequest {
    public enum RequestState {
        waitingToSend, waitingToComplete, completed
    }

    protected ARequest request;
    protected RequestCallback callback;
    protected AResponse response;
    protected RequestState state = RequestState.waitingToSend;

    public AsyncRequest(ARequest request, RequestCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    public ARequest getRequest() {
        return request;
    }

    public RequestState getState() {
        return state;
    }
}
