package com.aliyun.alink.sdk.net.anet.wsf;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Sends the provisioning parameters to a device over TCP, as one JSON object. */
public class TcpSender {
    /** The port the device listens on while it is a soft access point. */
    public static final int DEVICE_PORT = 65000;
    /** "host:port" that takes the place of the device's address, for a device on this machine. */
    public static final String ADDRESS_PROPERTY = "alink.tcpsender.address";

    private final String ip;
    private final HashMap params;

    public TcpSender(String ip, HashMap params) {
        this.ip = ip;
        this.params = params;
    }

    public void send() throws IOException {
        String host = ip;
        int port = DEVICE_PORT;
        String address = System.getProperty(ADDRESS_PROPERTY);
        if (address != null) {
            int colon = address.lastIndexOf(':');
            host = address.substring(0, colon);
            port = Integer.parseInt(address.substring(colon + 1));
        }
        try (Socket socket = new Socket(host, port)) {
            OutputStream out = socket.getOutputStream();
            out.write(JSON.toJSONString(params).getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
