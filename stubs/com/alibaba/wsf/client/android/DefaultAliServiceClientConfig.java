/*
 * Stand-in for the service's client library, which no registry serves: the members that WSFNet and
 * WSFConnect use. TcpAliServiceClient does the transport, in plain TCP.
 */
package com.alibaba.wsf.client.android;

import com.alibaba.wsf.client.android.marshaller.JsonMarshaller;

import java.io.InputStream;

public class DefaultAliServiceClientConfig {
    String logLevel;
    String protocol;
    /** "host:port" of the service. */
    String host;
    String tempWorkPath;
    boolean ssl;
    InputStream certFileStream;
    JsonMarshaller marshaller;
    IDownstreamCommandListener pushCommandListener;
    IDisconnectCommandListener disconnectCommandListener;
    ISessionStateListener sessionStateListener;

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setTempWorkPath(String tempWorkPath) {
        this.tempWorkPath = tempWorkPath;
    }

    public void enableSSL(boolean ssl) {
        this.ssl = ssl;
    }

    public void setCertFileStream(InputStream certFileStream) {
        this.certFileStream = certFileStream;
    }

    public void setMarshaller(JsonMarshaller marshaller) {
        this.marshaller = marshaller;
    }

    public void setPushCommandListener(IDownstreamCommandListener listener) {
        this.pushCommandListener = listener;
    }

    public void setDisconnectCommandListener(IDisconnectCommandListener listener) {
        this.disconnectCommandListener = listener;
    }

    public void setSessionStateListener(ISessionStateListener listener) {
        this.sessionStateListener = listener;
    }
}
