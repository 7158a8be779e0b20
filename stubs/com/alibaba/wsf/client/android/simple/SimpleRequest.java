/*
 * Stand-in for the service's client library, which no registry serves: the members that WSFNet and
 * WSFConnect use. TcpAliServiceClient does the transport, in plain TCP.
 */
package com.alibaba.wsf.client.android.simple;

public class SimpleRequest {
    public final String service;
    public final String method;
    public final String data;

    public SimpleRequest(String service, String method, String data) {
        this.service = service;
        this.method = method;
        this.data = data;
    }
}
