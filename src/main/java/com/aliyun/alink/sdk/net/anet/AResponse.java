/*
 * Holds the reply text that onSuccess hands to a request's callback.
 */
package com.aliyun.alink.sdk.net.anet;

public class AResponse {
    public String data;
}
