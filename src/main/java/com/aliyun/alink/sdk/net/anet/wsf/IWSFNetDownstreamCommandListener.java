package com.aliyun.alink.sdk.net.anet.wsf;

public interface IWSFNetDownstreamCommandListener {
    /** Whether this listener wants commands of the given "method". */
    boolean filter(String method);

    void onCommand(String command);
}
