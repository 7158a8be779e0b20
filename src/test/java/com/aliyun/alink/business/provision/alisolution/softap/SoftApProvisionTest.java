/*
 * Drives the soft-AP provisioning run end to end under Robolectric: a background thread plays the
 * phone, moving the shadowed Wi-Fi connection to whichever network the code last enabled, and a
 * loopback server socket, reached through TcpSender's address property, receives the JSON the run
 * sends to the device. Each test lays out scan results, starts a run through
 * AlinkDeviceProvisionService and reads the reported states from a queue. setUp must put the phone
 * on the saved home network first, because the run sends that network's BSSID to the device and
 * the tests expect the phone back on it afterwards.
 */
package com.aliyun.alink.business.provision.alisolution.softap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.aliyun.alink.business.provision.alisolution.AlinkDeviceProvisionService;
import com.aliyun.alink.sdk.net.anet.wsf.TcpSender;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The phone's Wi-Fi through Robolectric's shadows; the device is a server socket on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SoftApProvisionTest {
    /**
     * The BSSID the phone reports on home; the first test checks that the device receives it.
     */
    private static final String HOME_BSSID = "02:00:00:00:00:01";
    /**
     * The same instance serves every test, so its running flag and wifiHelper carry over from one
     * test to the next.
     */
    private final SoftApProvision provision = SoftApProvision.getInstance();
    /**
     * Every JSON the callback hears is queued here, in the order the run reports it.
     */
    private final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private ServerSocket device;
    private Thread phone;
    /** Whether the soft AP comes up when the phone joins it. */
    private volatile boolean softApUp = true;
    /**
     * Id Android gave the saved home network; the phone thread always completes a join to it,
     * whatever softApUp says.
     */
    private int homeId;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        provision.wifiHelper = null; // the singleton outlives each test's application
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"home\"";
        // Home is saved and joined before any run starts, because the run takes the BSSID it sends
        // from the current connection.
        homeId = wifiManager.addNetwork(home);
        join("home", HOME_BSSID, true);
        // Port 0 picks a free port; a backlog of 1 suffices for the single connection a run makes.
        device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // received() gives up after 10 seconds instead of hanging the test.
        device.setSoTimeout(10000);
        // Sends TcpSender to this socket in place of the device's address and port 65000.
        System.setProperty(TcpSender.ADDRESS_PROPERTY, "127.0.0.1:" + device.getLocalPort());
        phone = new Thread(this::followEnabledNetwork);
        phone.start();
    }

    @After
    public void tearDown() throws Exception {
        // The interrupt ends the phone thread's sleep, which is the thread's only way out of its
        // loop.
        phone.interrupt();
        device.close();
    }

    /** Plays the phone: when the code enables a network, the connection moves to it. */
    private void followEnabledNetwork() {
        Pair<Integer, Boolean> seen = null;
        try {
            while (true) {
                // The id and flag of the code's last enableNetwork call, or null before there is
                // one.
                Pair<Integer, Boolean> enabled = shadowOf(wifiManager).getLastEnabledNetwork();
                // Comparing with the pair seen last means each enable is acted on once, every 20
                // ms poll at most.
                if (enabled != null && !enabled.equals(seen)) {
                    seen = enabled;
                    for (WifiConfiguration network : wifiManager.getConfiguredNetworks()) {
                        if (network.networkId == enabled.first) {
                            String ssid = network.SSID.replace("\"", "");
                            // The BSSID is built from the id, e.g. 02:00:00:00:00:05 for id 5;
                            // with softApUp false every network except home stays CONNECTING.
                            join(ssid, "02:00:00:00:00:0" + network.networkId, network.networkId == homeId || softApUp);
                        }
                    }
                }
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            // the test is over
        }
    }

    /**
     * Reports the join in both the connection info and the TYPE_WIFI network info, since
     * WifiHelper.isConnected checks both.
     */
    private void join(String ssid, String bssid, boolean connected) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifiManager).setConnectionInfo(info);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING));
    }

    private void scan(ScanResult... results) {
        shadowOf(wifiManager).setScanResults(Arrays.asList(results));
    }

    private static ScanResult accessPoint(String ssid, String capabilities) {
        // Only the SSID and capabilities vary; the tests use [ESS] for an open access point and a
        // WPA2 entry for a secured one.
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:ff", capabilities, -50, 2412);
    }

    /**
     * Every run targets home, and the callback adds each reported JSON to states.
     */
    private void start(String password, String prefix) {
        AlinkDeviceProvisionService.getInstance().startSoftApProvision(RuntimeEnvironment.getApplication(),
                "model", "home", password, prefix, states::add);
    }

    private String nextState() throws Exception {
        // Waits up to 10 seconds; null means the run reported nothing, and the assertion fails
        // there.
        String json = states.poll(10, TimeUnit.SECONDS);
        assertNotNull("no state reported", json);
        return new JSONObject(json).getString("state");
    }

    private JSONObject received() throws Exception {
        // readAllBytes returns once the sender closes its socket, which TcpSender does after its
        // single write.
        try (Socket socket = device.accept(); InputStream in = socket.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The thread of the run's SoftApSwitchTask. */
    private static Thread taskThread() throws InterruptedException {
        // Up to 200 tries 10 ms apart, about 2 seconds, to find a thread whose stack holds a
        // SoftApSwitchTask frame.
        for (int i = 0; i < 200; i++) {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().equals(SoftApSwitchTask.class.getName())) {
                        return thread.getKey();
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no SoftApSwitchTask running");
    }

    private void assertOnHome() {
        // Android reports the SSID in quotes.
        assertEquals("\"home\"", wifiManager.getConnectionInfo().getSSID());
        assertTrue(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected());
    }

    @Test
    public void runJoinsOpenSoftApSendsTheHomeNetworkAndRestoresIt() throws Exception {
        // The secured dev_ network and the open alink_ one without the prefix must both be passed
        // over in favour of dev_1234.
        scan(accessPoint("dev_secured", "[WPA2-PSK-CCMP][ESS]"), accessPoint("alink_other", "[ESS]"),
                accessPoint("dev_1234", "[ESS]"));
        start("secret", "dev_");
        Thread task = taskThread();

        // CONNECTED_SOFTAP is reported while the phone is on dev_1234, before the device reads its
        // parameters.
        assertEquals("CONNECTED_SOFTAP", nextState());
        assertEquals("\"dev_1234\"", wifiManager.getConnectionInfo().getSSID());
        JSONObject sent = received();
        assertEquals("home", sent.getString("ssid"));
        assertEquals(HOME_BSSID, sent.getString("bssid"));
        assertEquals("secret", sent.getString("passwd"));
        assertEquals("SOFTAP_SENDDATA", nextState());
        assertEquals("SOFTAP_RESTOREWIFI", nextState());
        // The task thread must end on its own after SOFTAP_RESTOREWIFI; join waits at most 10
        // seconds.
        task.join(10000);
        assertFalse(task.isAlive());
        assertOnHome();
        assertFalse("the finished run still counts as running", provision.running);
    }

    @Test
    public void stopWhileWaitingForTheSoftApEndsTheRunOnTheHomeNetwork() throws Exception {
        // The phone never completes the join to the soft AP, so the run keeps waiting until stop
        // is called.
        softApUp = false;
        scan(accessPoint("alink_1234", "[ESS]"));
        // An empty prefix, which alink_1234 is expected to match.
        start("secret", "");
        Thread task = taskThread();
        // Waits until the run has enabled some network other than home, meaning it is trying to
        // join the soft AP.
        while (shadowOf(wifiManager).getLastEnabledNetwork() == null
                || shadowOf(wifiManager).getLastEnabledNetwork().first == homeId) {
            Thread.sleep(20);
        }

        provision.stop();
        task.join(10000);
        assertFalse(task.isAlive());
        // A stopped run reports no state at all.
        assertNull(states.poll());
        Thread.sleep(200); // the phone follows the enabled network
        assertOnHome();
    }

    @Test
    public void emptyPrefixMeansAlinkAndAStartDuringARunIsIgnored() throws Exception {
        // Both access points are open; with an empty prefix the run must pick alink_1234, and the
        // second start, made while the first run is going, must change nothing.
        scan(accessPoint("dev_1234", "[ESS]"), accessPoint("alink_1234", "[ESS]"));
        start("first", "");
        Thread task = taskThread();
        start("second", "dev_");

        assertEquals("CONNECTED_SOFTAP", nextState());
        assertEquals("\"alink_1234\"", wifiManager.getConnectionInfo().getSSID());
        // The device receives the first run's password, which shows that the second start was
        // ignored.
        assertEquals("first", received().getString("passwd"));
        task.join(10000);
        assertFalse(task.isAlive());
    }
}
