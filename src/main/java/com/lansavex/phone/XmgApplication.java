package com.lansavex.phone;

import android.app.Application;
import android.content.Context;

/**
 * The manifest's application: keeps itself and its context where the helpers reach them.
 */
public class XmgApplication extends Application {

    private static XmgApplication sApplication;

    public Context mContext;

    public static XmgApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        mContext = getApplicationContext();
    }
}
