/*
 * Signals that no network is available, always with the same message.
 */
package com.aliyun.alink.sdk.net.anet;

public class NetworkException extends Exception {
    public NetworkException() {
        super("network not available");
    }
}
