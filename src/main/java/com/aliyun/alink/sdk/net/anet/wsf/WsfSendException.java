/*
 * Signals a failed send, carrying the caller's message.
 */
package com.aliyun.alink.sdk.net.anet.wsf;

public class WsfSendException extends Exception {
    public WsfSendException(String message) {
        super(message);
    }
}
