/*
 * Drives one soft-AP provisioning run on its own thread. It polls Wi-Fi scans once a second for an
 * open access point whose SSID starts with the chosen prefix and joins it. Over TCP it sends a
 * fixed address the phone's current network name, its BSSID and the target password, then rejoins
 * the target network and waits for it. Each stage is reported through the provision service
 * callback as JSON built in the shared result map, in the order CONNECTED_SOFTAP, SOFTAP_SENDDATA,
 * SOFTAP_RESTOREWIFI. Every wait loop ends once running is cleared.
 */
package com.aliyun.alink.business.provision.alisolution.softap;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.provision.alisolution.AlinkDeviceProvisionService;
import com.aliyun.alink.business.provision.alisolution.recovery.ProvisionRecovery;
import com.aliyun.alink.sdk.net.anet.wsf.TcpSender;
import com.aliyun.alink.utils.ALog;

import java.util.HashMap;
import java.util.List;

final class SoftApSwitchTask implements Runnable {
    private SoftApProvision provision;

    SoftApSwitchTask(SoftApProvision provision) {
        this.provision = provision;
    }

    public final void run() {
        // "alink_" is six characters, so a model name longer than 26 characters is cut to keep the
        // SSID within the 32-character SSID limit; a scan match later replaces this value.
        this.provision.softApSsid = "alink_" + AlinkDeviceProvisionService.getInstance().getModel();
        if (this.provision.softApSsid.length() > 32) {
            this.provision.softApSsid = this.provision.softApSsid.substring(0, 32);
        }

        HashMap<String, String> params = new HashMap<>();
        // The ssid and bssid sent are those of the network the phone is on when the task starts,
        // not targetSsid, with Android's surrounding quotes stripped.
        params.put("ssid", this.provision.wifiHelper.getConnectionInfo().getSSID().replace("\"", ""));
        params.put("bssid", this.provision.wifiHelper.getConnectionInfo().getBSSID());
        params.put("passwd", this.provision.password);
        System.out.println("AlinkWifiAlinkSoftAPProvision切换至soft AP");

        // Exits only when the run is stopped or a match was found; an exception in a pass is
        // printed and the next pass starts.
        while (this.provision.running && !this.provision.softApFound) {
            try {
                // look for an open access point whose ssid starts with the prefix
                List<ScanResult> scanResults = this.provision.wifiHelper.getScanResults();
                this.provision.softApFound = false;
                String prefix = "alink_";
                // A null or empty ssidPrefix falls back to alink_.
                if (!TextUtils.isEmpty(this.provision.ssidPrefix)) {
                    prefix = this.provision.ssidPrefix;
                }

                int index = 0;

                while (index < scanResults.size()) {
                    if (!this.provision.running) {
                        break;
                    }

                    String ssid = scanResults.get(index).SSID;
                    String capabilities = scanResults.get(index).capabilities;
                    ALog.d("AlinkWifiAlinkSoftAPProvision", "ssid=" + ssid + " capabilities = " + capabilities);
                    // Only open networks match: capabilities such as [ESS] pass, while
                    // [WPA2-PSK-CCMP][ESS] is rejected. Only these exact upper- and lower-case
                    // spellings are checked.
                    if (ssid.startsWith(prefix) && !capabilities.contains("WPA") && !capabilities.contains("wpa") && !capabilities.contains("WEP") && !capabilities.contains("wep")) {
                        this.provision.softApFound = true;
                        this.provision.softApSsid = ssid;
                        if (this.provision.running) {
                            WifiConfiguration configuration = this.provision.wifiHelper.createWifiConfiguration(this.provision.softApSsid, "", 0);
                            this.provision.wifiHelper.connect(configuration);
                        }
                        break;
                    }

                    ++index;
                }

                // The one-second pause also follows a match, before the outer loop sees
                // softApFound and exits.
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.provision.running) {
            System.out.println("AlinkWifiAlinkSoftAPProvision切换至soft AP");
            // Waits with no time limit until the phone reports being on the soft AP or the run is
            // stopped.
            boolean connected = this.provision.wifiHelper.isConnected(this.provision.softApSsid);

            while (!connected && this.provision.running) {
                try {
                    Thread.sleep(1000L);
                    connected = this.provision.wifiHelper.isConnected(this.provision.softApSsid);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Stopped while waiting: stop() clears running again and rejoins the target network.
            if (!this.provision.running) {
                this.provision.stop();
                return;
            }

            System.out.println("AlinkWifiAlinkSoftAPProvisionsoft ap 连接ok!");
            this.provision.result.clear();
            this.provision.result.put("state", "CONNECTED_SOFTAP");
            this.provision.result.put("msg", "已切换至SoftAP WIFI");
            AlinkDeviceProvisionService.getInstance().getCallback().onSuccess(JSON.toJSONString(this.provision.result));

            try {
                new TcpSender("172.31.254.250", params).send();
                // The map is not cleared here, but the same two keys are overwritten, so the JSON
                // carries only this stage.
                this.provision.result.put("state", "SOFTAP_SENDDATA");
                this.provision.result.put("msg", "soft AP tcp发送数据完成,设备已收到ssid psw");
                AlinkDeviceProvisionService.getInstance().getCallback().onSuccess(JSON.toJSONString(this.provision.result));
            } catch (Exception e) {
                e.printStackTrace();
                // A failed send ends the run through stop(); no failure is reported through the
                // callback.
                this.provision.stop();
                return;
            }

            // reconnectTargetWifi does nothing when the phone is already on the target or no saved
            // configuration exists; the loop below waits either way.
            this.provision.reconnectTargetWifi();
            if (this.provision.running) {
                System.out.println("AlinkWifiAlinkSoftAPProvisionsuccess");
                connected = this.provision.wifiHelper.isConnected(this.provision.targetSsid);
                int retries = 0;

                while (!connected && this.provision.running) {
                    try {
                        // toggle wifi once after ten failed attempts
                        if (retries == 10) {
                            ALog.d("AlinkWifiAlinkSoftAPProvision", "close wifi");
                            this.provision.wifiHelper.wifiManager.setWifiEnabled(false);
                            Thread.sleep(1000L);
                            ALog.d("AlinkWifiAlinkSoftAPProvision", "open wifi");
                            this.provision.wifiHelper.wifiManager.setWifiEnabled(true);
                        }

                        ALog.d("AlinkWifiAlinkSoftAPProvision", "getNetworkInfoState" + this.provision.wifiHelper.getNetworkInfo().getState().toString());
                        connected = this.provision.wifiHelper.isConnected(this.provision.targetSsid);
                        Thread.sleep(1000L);
                        ++retries;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Reported only if the run was not stopped while waiting for the target network.
                if (this.provision.running) {
                    ALog.d("AlinkWifiAlinkSoftAPProvision", "已恢复");
                    this.provision.result.clear();
                    this.provision.result.put("state", "SOFTAP_RESTOREWIFI");
                    this.provision.result.put("msg", "soft AP 恢复wifi");
                    AlinkDeviceProvisionService.getInstance().getCallback().onSuccess(JSON.toJSONString(this.provision.result));
                    ProvisionRecovery.getInstance().onWifiRestored();
                }
            }
        } else {
            this.provision.stop();
        }

    }
}
