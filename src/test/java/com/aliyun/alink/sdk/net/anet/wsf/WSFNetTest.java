/*
 * Checks WSFNet's request channel against a loopback server socket that plays the service, with
 * one JSON object per line in each direction. The client sends each request with an id and the
 * service answers with that id plus a data or error field; the service may also push lines holding
 * a push or a disconnect field at any time. openChannel connects once and every test reuses that
 * socket, so a request a test leaves unanswered would be read by the next test's serve. Events
 * records what it hears and tags main-looper deliveries with @main, which shows which
 * registrations asked to be called on the main thread.
 */
package com.aliyun.alink.sdk.net.anet.wsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alibaba.wsf.client.android.IAliServiceClient;
import com.alibaba.wsf.client.android.IDisconnectCommandListener;
import com.alibaba.wsf.client.android.ISessionStateListener;
import com.aliyun.alink.sdk.net.anet.ARequest;
import com.aliyun.alink.sdk.net.anet.AResponse;
import com.aliyun.alink.sdk.net.anet.AsyncRequest;
import com.aliyun.alink.sdk.net.anet.RequestCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The service is played by a server socket on this machine. WSFNet is a static singleton that outlives
 * each test and destroy() is for good, so the tests share one channel and run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WSFNetTest {
    /**
     * Static because every test after the first reuses the channel that openChannel opened.
     */
    private static ServerSocket service;
    private static Socket connection;
    private static BufferedReader fromClient;
    private static PrintWriter toClient;
    /**
     * Registered once in openChannel, it hears the session's state for the whole class, ending
     * with invalid in e_.
     */
    private static final Events session = new Events();

    /** Records what a callback or listener heard, and on which thread. */
    static class Events implements RequestCallback, IWSFNetDownstreamCommandListener,
            IDisconnectCommandListener, ISessionStateListener {
        /**
         * Filled from whichever thread delivers the event.
         */
        final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

        private void add(String event) {
            // A command heard on the main thread is recorded as "command ...@main", one heard
            // elsewhere without the tag.
            heard.add(event + (Looper.getMainLooper().isCurrentThread() ? "@main" : ""));
        }

        public void onSuccess(ARequest request, AResponse response) {
            add("success " + request.data + " " + response.data);
        }

        public void onFailed(ARequest request) {
            add("failed " + request.data);
        }

        public void onNetworkError(ARequest request) {
            add("network error " + request.data);
        }

        public boolean filter(String method) {
            // Takes only the light method, so the door push in d_ reaches no Events listener.
            return "light".equals(method);
        }

        public void onCommand(String command) {
            add("command " + command);
        }

        public void onDisconnectCommand() {
            add("disconnect");
        }

        public void onSessionEffective() {
            add("effective");
        }

        public void onSessionInvalid() {
            add("invalid");
        }

        /** The next event, idling the main looper while it waits. */
        String next() throws InterruptedException {
            // Up to 500 rounds of a 20 ms idle plus a 20 ms wait, about 20 seconds in all; idling
            // the main looper runs the callbacks posted to it.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                String event = heard.poll(20, TimeUnit.MILLISECONDS);
                if (event != null) {
                    return event;
                }
            }
            throw new AssertionError("nothing heard");
        }
    }

    @Before
    public void openChannel() throws Exception {
        // Only the first test opens the channel; later tests find the instance and keep it.
        if (WSFNet.getInstance() != null) {
            return;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port; the backlog of 1 is the queue the two filler connections fill.
        service = new ServerSocket(0, 1, loopback);
        // Every accept waits at most 10 seconds.
        service.setSoTimeout(10000);
        // Two connections fill the service's accept queue, so the client's connect waits for a retried
        // SYN and the session listener is registered before the session is up.
        Socket filler1 = new Socket(loopback, service.getLocalPort());
        Socket filler2 = new Socket(loopback, service.getLocalPort());
        WSFConfigure.wsfHostAddress = "127.0.0.1:" + service.getLocalPort();
        // init reads the host address set on the line above.
        WSFNet.init(RuntimeEnvironment.getApplication());
        // false delivers on the calling thread, so the "effective" heard at the end of this method
        // carries no @main.
        WSFNet.getInstance().registerSessionStateListener(session, false);
        // Accepting and closing the fillers empties the queue, so the client's retried connect
        // comes through as the third connection.
        service.accept().close();
        service.accept().close();
        filler1.close();
        filler2.close();
        connection = service.accept();
        connection.setSoTimeout(10000);
        // A UTF-8 line reader and an auto-flushing writer, because each side sends one JSON object
        // per line.
        fromClient = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        toClient = new PrintWriter(connection.getOutputStream(), true);
        assertEquals("effective", session.next());
    }

    private static ARequest request(String data) {
        ARequest request = new ARequest();
        request.data = data;
        return request;
    }

    /** The next request that the service gets, answered with the given reply fields. */
    private static JSONObject serve(String key, String value) throws Exception {
        JSONObject request = new JSONObject(fromClient.readLine());
        // The reply echoes the request's id, which is how the client matches the reply to the
        // waiting call.
        toClient.println(new JSONObject().put("id", request.get("id")).put(key, value));
        return request;
    }

    @Test
    public void a_sendGetsTheReplyText() throws Exception {
        Events callback = new Events();
        ARequest request = request("{\"q\":1}");
        WSFNet.getInstance().asyncSend(request, callback);
        // Each request goes out as service openAppService, method request, with the ARequest's
        // data as text.
        JSONObject sent = serve("data", "pong");
        assertEquals("openAppService", sent.getString("service"));
        assertEquals("request", sent.getString("method"));
        assertEquals("{\"q\":1}", sent.getString("data"));
        // The callback receives the request's data and the reply's data field.
        assertEquals("success {\"q\":1} pong", callback.next());
    }

    @Test
    public void b_failuresAreRetriedOnceThenReported() throws Exception {
        Events callback = new Events();
        WSFNet.getInstance().asyncSend(request("bad"), callback);
        // An error reply makes the client send the same data once more, and only the second error
        // reaches onFailed.
        assertEquals("bad", serve("error", "no such thing").getString("data"));
        assertEquals("bad", serve("error", "no such thing").getString("data"));
        assertEquals("failed bad", callback.next());

        ConnectivityManager connectivity = (ConnectivityManager) WSFNet.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        // With no active network the request gets onNetworkError and nothing reaches the service,
        // since the next line the service reads is "after empty".
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WSFNet.getInstance().asyncSend(request("offline"), callback);
        assertEquals("network error offline", callback.next());
        // The network is restored so that later requests are sent.
        shadowOf(connectivity).setActiveNetworkInfo(active);

        // Empty data is never sent and hears nothing back: the service's next line is "after
        // empty", and the request stays waitingToSend.
        AsyncRequest empty = WSFNet.getInstance().asyncSend(request(""), callback);
        WSFNet.getInstance().asyncSend(request("after empty"), callback);
        assertEquals("after empty", serve("data", "ok").getString("data"));
        assertEquals("success after empty ok", callback.next());
        assertEquals(AsyncRequest.RequestState.waitingToSend, empty.getState());
    }

    @Test
    public void c_retrySendsACompletedRequestAgainAndRefusesOthers() throws Exception {
        Events callback = new Events();
        AsyncRequest sent = WSFNet.getInstance().asyncSend(request("again"), callback);
        serve("data", "1");
        assertEquals("success again 1", callback.next());
        // Retrying a completed request sends its data again and calls its callback a second time,
        // with the new reply.
        WSFNet.getInstance().retry(sent);
        assertEquals("again", serve("data", "2").getString("data"));
        assertEquals("success again 2", callback.next());

        // Neither null nor an AsyncRequest of another class is sent, since the service's next line
        // is "next".
        WSFNet.getInstance().retry(null);
        WSFNet.getInstance().retry(new AsyncRequest(request("not WSFConnect"), callback) { });
        WSFNet.getInstance().asyncSend(request("next"), callback);
        assertEquals("next", serve("data", "3").getString("data"));
        assertEquals("success next 3", callback.next());
    }

    @Test
    public void d_pushedCommandsReachTheListenersThatAcceptThem() throws Exception {
        Events atOnce = new Events();
        Events onMain = new Events();
        Events gone = new Events();
        Events refusing = new Events() {
            @Override
            public boolean filter(String method) {
                return false;
            }
        };
        WSFNet net = WSFNet.getInstance();
        // true delivers on the main looper; gone is unregistered before any push arrives.
        net.registerDownstreamCommandListener(atOnce, false);
        net.registerDownstreamCommandListener(onMain, true);
        net.registerDownstreamCommandListener(refusing, false);
        net.registerDownstreamCommandListener(gone, false);
        net.unregisterDownstreamCommandListener(gone);

        String light = "{\"method\":\"light\",\"on\":true}";
        toClient.println(new JSONObject().put("push", light));
        // The door push between the two light pushes must reach no listener, since every filter
        // here rejects its method.
        toClient.println(new JSONObject().put("push", new JSONObject().put("method", "door")));
        toClient.println(new JSONObject().put("push", light));
        assertEquals("command " + light, atOnce.next());
        assertEquals("command " + light, atOnce.next());
        assertEquals("command " + light + "@main", onMain.next());
        assertEquals("command " + light + "@main", onMain.next());
        // refusing rejects every method, so after both light pushes were delivered its queue is
        // still empty.
        assertTrue(refusing.heard.isEmpty());
        assertTrue(gone.heard.isEmpty());
    }

    @Test
    public void e_disconnectCommandAndSessionEnd() throws Exception {
        Events disconnect = new Events();
        Events sessionOnMain = new Events();
        WSFNet.getInstance().registerDisconnectCommandListener(disconnect, true);
        WSFNet.getInstance().registerSessionStateListener(sessionOnMain, true);
        toClient.println("{\"disconnect\":true}");
        assertEquals("disconnect@main", disconnect.next());

        // Closing the service's side ends the session; both session listeners hear invalid, the
        // one from openChannel off the main thread.
        connection.close();
        assertEquals("invalid", session.next());
        assertEquals("invalid@main", sessionOnMain.next());
    }

    @Test
    public void f_afterDestroyNothingIsBuiltOrSent() throws Exception {
        WSFNet net = WSFNet.getInstance();
        IAliServiceClient client = net.getClient();
        // destroy is final: a later init keeps the same instance and client, and no new connection
        // arrives within the 200 ms accept timeout.
        WSFNet.destroy();
        WSFNet.init(RuntimeEnvironment.getApplication());
        assertSame(net, WSFNet.getInstance());
        assertSame(client, WSFNet.getInstance().getClient());
        service.setSoTimeout(200);
        assertThrows(SocketTimeoutException.class, service::accept);
        // asyncSend now throws RejectedExecutionException, the exception a shut-down executor
        // raises.
        assertThrows(RejectedExecutionException.class, () -> net.asyncSend(request("late"), new Events()));
    }
}
