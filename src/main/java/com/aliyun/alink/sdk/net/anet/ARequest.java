/*
 * Holds a request's payload text in the public data field.
 */
package com.aliyun.alink.sdk.net.anet;

public class ARequest {
    public String data;
}
