package com.aliyun.alink.business.provision.alisolution.recovery;

import com.aliyun.alink.business.provision.alisolution.softap.SoftApProvision;

/** Takes over once the phone is back on its network, and ends the finished run. */
public class ProvisionRecovery {
    private static ProvisionRecovery instance;

    private ProvisionRecovery() {
    }

    public static synchronized ProvisionRecovery getInstance() {
        if (instance == null) {
            instance = new ProvisionRecovery();
        }
        return instance;
    }

    public void onWifiRestored() {
        SoftApProvision.getInstance().stop();
    }
}
