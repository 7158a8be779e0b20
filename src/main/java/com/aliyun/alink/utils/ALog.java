/*
 * Writes debug log lines through Android's Log under the given tag.
 */
package com.aliyun.alink.utils;

import android.util.Log;

public class ALog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
