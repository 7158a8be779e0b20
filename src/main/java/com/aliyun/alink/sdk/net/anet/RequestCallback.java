/*
 * Hears how a request ended: a reply, a failed request, or no network.
 */
package com.aliyun.alink.sdk.net.anet;

public interface RequestCallback {
    void onSuccess(ARequest request, AResponse response);

    void onFailed(ARequest request);

    void onNetworkError(ARequest request);
}
