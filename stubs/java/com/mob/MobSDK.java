// Stand-in for MobSDK (com.mob; not served), the set-up of ShareSDK: keeps the application context shares use.
package com.mob;

import android.content.Context;

public class MobSDK {

    private static volatile Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
