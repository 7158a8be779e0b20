/*
 * Stand-in for the service's client library, which no registry serves: the members that WSFNet and
 * WSFConnect use. TcpAliServiceClient does the transport, in plain TCP.
 */
package com.alibaba.wsf.client.android;

public interface IDisconnectCommandListener {
    void onDisconnectCommand();
}
