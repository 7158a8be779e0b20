package com.aliyun.alink.business.provision.alisolution;

/** Hears each step of a provisioning run, as a JSON object with "state" and "msg". */
public interface ProvisionCallback {
    void onSuccess(String json);
}
