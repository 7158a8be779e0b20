/*
 * Wraps the phone's WifiManager and ConnectivityManager, both taken from the application context,
 * so the provisioning run can switch Wi-Fi on, read the current connection and scan results, and
 * join open networks. Callers pass SSIDs without quotes, while saved configurations hold them in
 * double quotes, so the lookup, build, connect and check methods add or strip the quotes
 * themselves. A network is joined by building it with createWifiConfiguration and handing it to
 * connect, which reuses a saved entry of the same SSID before adding a new one.
 */
package com.aliyun.alink.business.provision.alisolution;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/** The phone's Wi-Fi, as the provisioning run uses it. */
public class WifiHelper {
    public WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    public WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void openWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    public NetworkInfo getNetworkInfo() {
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    /** The saved network of this SSID, or null. */
    public WifiConfiguration findConfiguration(String ssid) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                // Saved SSIDs carry double quotes, so the bare name is wrapped before comparing:
                // home matches a saved "\"home\"".
                if (("\"" + ssid + "\"").equals(configuration.SSID)) {
                    return configuration;
                }
            }
        }
        return null;
    }

    /** A network to join; type 0 is an open network, the only type supported. */
    public WifiConfiguration createWifiConfiguration(String ssid, String password, int type) {
        if (type != 0) {
            throw new IllegalArgumentException("only open networks (type 0) are supported");
        }
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return configuration;
    }

    /** Adds the network, or takes its saved id, and enables it. */
    public void connect(WifiConfiguration configuration) {
        // The quotes are stripped because findConfiguration adds its own, so "\"dev_1234\"" is
        // looked up as dev_1234.
        WifiConfiguration saved = findConfiguration(configuration.SSID.replace("\"", ""));
        // Reusing the saved id keeps a second entry for the same SSID out of the saved list.
        int networkId = saved != null ? saved.networkId : wifiManager.addNetwork(configuration);
        // true asks Android to connect to this network in place of the others, so the phone moves
        // to it.
        wifiManager.enableNetwork(networkId, true);
    }

    /** Whether Wi-Fi is connected to this SSID, quoted or not. */
    public boolean isConnected(String ssid) {
        NetworkInfo info = getNetworkInfo();
        WifiInfo wifiInfo = getConnectionInfo();
        // Any missing piece, or a network that is still CONNECTING, counts as not connected.
        if (info == null || !info.isConnected() || wifiInfo == null || wifiInfo.getSSID() == null) {
            return false;
        }
        String current = wifiInfo.getSSID();
        // The connection info usually reports the name in quotes, so for home both "home" and
        // "\"home\"" match.
        return current.equals(ssid) || current.equals("\"" + ssid + "\"");
    }
}
