package com.aliyun.alink.sdk.net.anet.wsf;

import java.io.InputStream;

/** Settings that WSFNet.init reads; the app sets them before init. */
public class WSFConfigure {
    /** "host:port" of the service. */
    public static String wsfHostAddress;
    public static String wsfTempWorkPath;
    public static InputStream wsfCertificationFile;
}
