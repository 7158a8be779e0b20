/*
 * Stand-in for the service's client library, which no registry serves: the members that WSFNet and
 * WSFConnect use. TcpAliServiceClient does the transport, in plain TCP.
 */
package com.alibaba.wsf.client.android.task;

public interface ICallBack {
    /** The type the reply's data is handed over as. */
    Class getResultClass();

    void handleSuccess(Object request, Object result);

    void handleFailed(Object request, Throwable error);
}
