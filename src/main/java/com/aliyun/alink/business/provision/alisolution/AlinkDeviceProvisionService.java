package com.aliyun.alink.business.provision.alisolution;

import android.content.Context;

import com.aliyun.alink.business.provision.alisolution.softap.SoftApProvision;

/** Where the app starts provisioning: it keeps the device model and the app's callback for the run. */
public class AlinkDeviceProvisionService {
    private static AlinkDeviceProvisionService instance;
    private String model;
    private ProvisionCallback callback;

    private AlinkDeviceProvisionService() {
    }

    public static synchronized AlinkDeviceProvisionService getInstance() {
        if (instance == null) {
            instance = new AlinkDeviceProvisionService();
        }
        return instance;
    }

    public String getModel() {
        return model;
    }

    public ProvisionCallback getCallback() {
        return callback;
    }

    /** Puts the device of this model on the network targetSsid through its soft access point. */
    public void startSoftApProvision(Context context, String model, String targetSsid, String password,
                                     String ssidPrefix, ProvisionCallback callback) {
        this.model = model;
        this.callback = callback;
        SoftApProvision.getInstance().start(context, targetSsid, password, ssidPrefix);
    }
}
