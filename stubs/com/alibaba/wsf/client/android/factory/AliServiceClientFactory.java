/*
 * Stand-in for the service's client library, which no registry serves: the members that WSFNet and
 * WSFConnect use. TcpAliServiceClient does the transport, in plain TCP.
 */
package com.alibaba.wsf.client.android.factory;

import com.alibaba.wsf.client.android.DefaultAliServiceClientConfig;
import com.alibaba.wsf.client.android.IAliServiceClient;
import com.alibaba.wsf.client.android.TcpAliServiceClient;

public class AliServiceClientFactory {
    /** A client that starts connecting to the config's host at once. */
    public static IAliServiceClient createAliServiceClient(DefaultAliServiceClientConfig config) {
        return new TcpAliServiceClient(config);
    }
}
