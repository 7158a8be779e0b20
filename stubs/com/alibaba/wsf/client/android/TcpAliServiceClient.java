/*
 * Stand-in for the client of the service's client library, which no registry serves. It does the
 * transport for real, in plain TCP: it does no TLS, so enableSSL and the certificate are not used.
 * One JSON object a line each way: a request {"id", "service", "method", "data"}; a reply
 * {"id", "data"} or {"id", "error"}; a pushed command {"push": command}; {"disconnect": true}.
 */
package com.alibaba.wsf.client.android;

import android.util.Log;

import com.alibaba.wsf.client.android.simple.SimpleRequest;
import com.alibaba.wsf.client.android.task.ICallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TcpAliServiceClient implements IAliServiceClient, Runnable {
    private static final String TAG = "TcpAliServiceClient";
    private final DefaultAliServiceClientConfig config;
    /** Requests sent and not yet answered, by id: the request and its callback. */
    private final Map<Long, Object[]> pending = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();
    private volatile Writer writer;

    /** Starts connecting to the config's host; the session listener hears when the session is up. */
    public TcpAliServiceClient(DefaultAliServiceClientConfig config) {
        this.config = config;
        if (config.ssl) {
            Log.w(TAG, "SSL asked for: this stand-in speaks plain TCP");
        }
        Thread thread = new Thread(this, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public void asyncRequest(SimpleRequest request, ICallBack callback) throws IOException, JSONException {
        Writer out = writer;
        if (out == null) {
            throw new IOException("not connected to " + config.host);
        }
        long id = lastId.incrementAndGet();
        JSONObject line = new JSONObject().put("id", id).put("service", request.service)
                .put("method", request.method).put("data", request.data);
        pending.put(id, new Object[] {request, callback});
        try {
            synchronized (out) {
                out.write(line + "\n");
                out.flush();
            }
        } catch (IOException e) {
            pending.remove(id);
            throw e;
        }
    }

    public void run() {
        int colon = config.host.lastIndexOf(':');
        try (Socket socket = new Socket(config.host.substring(0, colon), Integer.parseInt(config.host.substring(colon + 1)))) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            config.sessionStateListener.onSessionEffective();
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    receive(line);
                }
            } finally {
                writer = null;
                for (Long id : pending.keySet()) {
                    Object[] call = pending.remove(id);
                    if (call != null) {
                        ((ICallBack) call[1]).handleFailed(call[0], new IOException("connection closed"));
                    }
                }
                config.sessionStateListener.onSessionInvalid();
            }
        } catch (IOException e) {
            Log.w(TAG, "connection to " + config.host + " ended: " + e.getMessage());
        }
    }

    private void receive(String line) {
        try {
            JSONObject message = new JSONObject(line);
            if (message.has("push")) {
                IDownstreamCommandListener listener = config.pushCommandListener;
                listener.onCommand(config.marshaller.unmarshal(message.get("push"), listener.getDownstreamCommandType()));
            } else if (message.optBoolean("disconnect")) {
                config.disconnectCommandListener.onDisconnectCommand();
            } else {
                Object[] call = pending.remove(message.getLong("id"));
                if (call == null) {
                    Log.w(TAG, "reply to no request: " + line);
                    return;
                }
                ICallBack callback = (ICallBack) call[1];
                if (message.has("error")) {
                    callback.handleFailed(call[0], new IOException(message.getString("error")));
                } else {
                    callback.handleSuccess(call[0], config.marshaller.unmarshal(message.opt("data"), callback.getResultClass()));
                }
            }
        } catch (JSONException | RuntimeException e) {
            Log.w(TAG, "bad line from the service: " + line + ": " + e);
        }
    }
}
