package com.lansavex.phone.util;

import android.util.Log;

/**
 * Static log helpers under one tag. A null message is logged as "null".
 */
public class LogUtils {

    private static final String TAG = "xmg";

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
