package com.lansavex.phone.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.lansavex.phone.XmgApplication;

/**
 * One short toast on the application context at a time: a new message replaces the one showing.
 * An empty or null message shows nothing; a call off the main thread is posted to it.
 */
public class ToastUtil {

    private static ToastUtil mToastUtil;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Toast mToast;

    public static synchronized ToastUtil getInstance() {
        if (mToastUtil == null) {
            mToastUtil = new ToastUtil();
        }
        return mToastUtil;
    }

    public void showToast(final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(msg);
                }
            });
            return;
        }
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(XmgApplication.getApplication(), msg, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
