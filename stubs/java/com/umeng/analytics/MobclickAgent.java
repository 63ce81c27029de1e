// Stand-in for UMeng analytics' MobclickAgent (com.umeng.analytics; the served jar fails the JVM's bytecode verifier):
// analytics can't be sent from here, so reporting a sign-in does nothing.
package com.umeng.analytics;

public class MobclickAgent {

    public static void onProfileSignIn(String id) {
    }
}
