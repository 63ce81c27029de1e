// Part of the ShareSDK stand-in (cn.sharesdk.wechat; not served): hands a WeChat share to the WeChat app, or reports
// WechatClientNotExistException to the listener when that app is not installed (as on this machine).
package cn.sharesdk.wechat.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mob.MobSDK;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class WechatShare {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static void share(Platform platform, Platform.ShareParams params, PlatformActionListener listener) {
        Context context = MobSDK.getContext();
        if (context == null) {
            throw new IllegalStateException("MobSDK.init was not called");
        }
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (listener != null) {
                listener.onError(platform, Platform.ACTION_SHARE, new WechatClientNotExistException());
            }
            return;
        }
        // Only the title, text and URL are sent, joined by newlines into one plain-text message,
        // and the image path and image URL are dropped; ShareSDK's WeChat platform can share
        // images too.
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{params.title, params.text, params.url}) {
            if (part != null && part.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(WECHAT_PACKAGE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (listener != null) {
            listener.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
        }
    }
}
