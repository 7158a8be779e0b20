/*
 * Stand-in for the service's client library, which no registry serves: the members that WSFNet and
 * WSFConnect use. TcpAliServiceClient does the transport, in plain TCP.
 */
package com.alibaba.wsf.client.android;

import com.alibaba.wsf.client.android.simple.SimpleRequest;
import com.alibaba.wsf.client.android.task.ICallBack;

public interface IAliServiceClient {
    /** Sends the request; the callback hears the reply. Throws when there is no connection. */
    void asyncRequest(SimpleRequest request, ICallBack callback) throws Exception;
}
