package com.lansavex.phone;

import android.app.Application;
import android.content.Context;

/**
 * The manifest's application. It keeps itself in a static field, so helpers without a Context
 * (SharedPreferencesUtils, ToastUtil, BDLocationUtils, the Weex modules) can reach one.
 */
public class XmgApplication extends Application {

    private static XmgApplication mApplication;

    /**
     * The application context, set in onCreate.
     */
    public Context mContext;

    public static XmgApplication getApplication() {
        return mApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        mContext = getApplicationContext();
    }
}
