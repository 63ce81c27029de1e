/*
 * Builds explicit intents that open one of the shop screens inside this app's own package, passing
 * url, title, params and the class type as extras. The integer class type is looked up in
 * ActivityNavBarSetterImpl.classMap to get the activity class name. The shorter int-based
 * overloads fill missing strings with empty values and funnel into the five-argument version.
 */
package com.lansavex.phone.util;

import android.content.Context;
import android.content.Intent;

import com.lansavex.phone.shop.ShopWebViewActivity;
import com.lansavex.phone.shop.weex.ActivityNavBarSetterImpl;

import org.json.JSONObject;

public class JumpShopUtil {

    public static void jumpToShopActivity(Context context, JSONObject jsonObject) {
        // Missing keys fall back to the ShopWebViewActivity type and, through optString, to empty
        // strings, so a bare JSON object still opens the web view screen.
        int classType = jsonObject.optInt("classType", ActivityNavBarSetterImpl.EnumClass.ShopWebViewActivity.
                getValue());
        String url = jsonObject.optString("url");
        String title = jsonObject.optString("title");
        String params = jsonObject.optString("params");
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), ActivityNavBarSetterImpl.classMap.get(classType));
        intent.putExtra("classType", classType);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        // Params go out under the extra key "param" (singular), while the JSON field is "params";
        // receiving activities read "param".
        intent.putExtra("param", params);
        context.startActivity(intent);
    }

    public static void jumpToShopActivity(Context context, String url, String params) {
        Intent intent = new Intent();
        // Targets ShopWebViewActivity directly and sets no classType or title extras, unlike the
        // overloads that use classMap.
        intent.setClassName(context.getPackageName(), ShopWebViewActivity.class.getName());
        intent.putExtra("param", params);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void jumpToShopActivity(Context context, String url) {
        jumpToShopActivity(context, url, "");
    }

    public static void jumpToShopActivity(Context context, int classType,
                                          String url, String title, String params) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), ActivityNavBarSetterImpl.classMap.get(classType));
        intent.putExtra("classType", classType);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("param", params);
        context.startActivity(intent);
    }

    public static void jumpToShopActivity(Context context, int classType,
                                          String url, String title) {
        jumpToShopActivity(context, classType, url, title, "");
    }

    public static void jumpToShopActivity(Context context, int classType, String url) {
        jumpToShopActivity(context, classType, url, "", "");
    }

    public static void jumpToShopActivity(Context context, int classType) {
        jumpToShopActivity(context, classType, "");
    }

}
