/*
 * Holds the shared state of one soft-AP provisioning run as a process-wide singleton. start
 * records the target network, password and SSID prefix, then hands control to SoftApSwitchTask on
 * a new thread, which reads and updates these package-private fields. stop clears running, which
 * every wait loop in the task checks, and puts the phone back on the target network.
 */
package com.aliyun.alink.business.provision.alisolution.softap;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.aliyun.alink.business.provision.alisolution.WifiHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public final class SoftApProvision {
    private static SoftApProvision instance;
    WifiHelper wifiHelper;
    String targetSsid; // target ssid
    String password; // target password
    String ssidPrefix; // soft AP ssid prefix
    /**
     * volatile because the worker thread polls it while stop() can clear it from another thread.
     */
    volatile boolean running = false;
    private boolean stopped = false;
    boolean softApFound = false;
    Map<String, Object> result = new HashMap<>();
    String softApSsid; // softap ssid
    private Timer timer;

    private SoftApProvision() {
    }

    public static SoftApProvision getInstance() {
        if (instance == null) {
            instance = new SoftApProvision();
        }
        return instance;
    }

    public final void start(Context context, String targetSsid, String password, String ssidPrefix) {
        // A call made while a run is active is ignored, so a second start does not launch a second
        // task.
        if (!this.running) {
            // Created only once, so later runs keep the Context passed to the first start.
            if (this.wifiHelper == null) {
                this.wifiHelper = new WifiHelper(context);
            }

            this.running = true;
            this.softApFound = false;
            this.stopped = false;

            // init target
            this.targetSsid = targetSsid;
            this.password = password;
            this.ssidPrefix = ssidPrefix;

            this.timer = new Timer();
            new Thread(new SoftApSwitchTask(this)).start();

        }
    }

    public final void stop() {
        this.running = false;
        this.timer.cancel();
        this.reconnectTargetWifi();
    }

    public final void reconnectTargetWifi() {
        this.wifiHelper.openWifi();
        String ssid = this.wifiHelper.getConnectionInfo().getSSID();
        boolean needReconnect = true;
        // Android may report the SSID wrapped in double quotes, so both the quoted and the bare
        // form count as already being on the target.
        if (ssid.equals("\"" + this.targetSsid + "\"") || ssid.equals(this.targetSsid)) {
            needReconnect = false;
        }

        if (needReconnect) {
            // When no saved configuration matches the target SSID, no reconnect is attempted.
            WifiConfiguration configuration = this.wifiHelper.findConfiguration(this.targetSsid);
            if (configuration != null) {
                this.wifiHelper.connect(configuration);
            }
        }
    }
}
