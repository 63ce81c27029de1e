/*
 * Implements Weex navigator push and pop for the app. push first treats the parameter as a URI and
 * starts whatever activity can view it. Otherwise it reads the parameter as JSON and does one of
 * two things: it opens a mapped in-app activity with the JSON fields as extras, or it views the
 * "url" field through a Weex-category intent. pop can fire a global event named in its JSON, then
 * finishes the most recent activity unless told not to. One shared instance holds the context used
 * for all lookups and launches.
 */
package com.lansavex.phone.shop.weex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.appfram.navigator.IActivityNavBarSetter;
import com.lansavex.phone.shop.ShopWebViewActivity;
import com.lansavex.phone.util.ActivityManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityNavBarSetterImpl implements IActivityNavBarSetter {
    private static final String TAG = ActivityNavBarSetterImpl.class.getName();
    private Context context;
    private static ActivityNavBarSetterImpl instance;
    private static final String PACKAGENAME = "com.lansavex.phone";
    private static final String WEEX = "com.taobao.android.intent.category.WEEX";
    /**
     * Codes for the "isFinish" field that pop reads; POP is also push's default class type.
     */
    private static final int FINISH = 0; //finish
    private static final int POP = 1; //pop
    private static final int NONE = 2;//none

    public enum EnumClass {
        ShopWebViewActivity(1);
        private int value = 0;
        EnumClass(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Maps class types to activity class names that push launches inside PACKAGENAME; a class type
     * missing here makes push view the "url" field instead.
     */
    public static Map<Integer, String> classMap = new HashMap<>();
    static {
        classMap.put(EnumClass.ShopWebViewActivity.getValue(), ShopWebViewActivity.class.getName());
    }

    private ActivityNavBarSetterImpl(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the shared instance; the first context passed is kept, and later context
     * arguments are ignored.
     */
    public static ActivityNavBarSetterImpl getInstance(Context context) {
        if(instance == null) {
            instance = new ActivityNavBarSetterImpl(context);
        }
        return instance;
    }

    @Override
    public boolean push(String param) {
        Log.d(TAG, "" + param);

        // Resolving ACTION_VIEW first lets a plain URI with a handling activity open directly,
        // before any JSON is read.
        PackageManager manager = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
        List<ResolveInfo> resultList = manager.queryIntentActivities(i, 0);
        if (!resultList.isEmpty()) {
            context.startActivity(i);
        } else {
            JSONObject json = null;
            // A parse failure is swallowed and leaves json null, so nothing starts, yet push still
            // returns true.
            try {
                json = JSON.parseObject(param);
            } catch (JSONException e) {
            }
            if(json != null) {
                int classType = json.getIntValue("classType");
                // A missing "classType" reads as 0 and becomes POP, which is 1, the
                // ShopWebViewActivity key, so such JSON opens that activity.
                if(classType == 0) {
                    classType = POP;
                }

                int navType = json.getIntValue("navType");

                String url = json.getString("url");
                String title = json.getString("title");
                String parametersJson = json.getString("params");
                Intent intent;
                if (classMap.containsKey(classType)) {
                    intent = new Intent();
                    intent.setClassName(PACKAGENAME, classMap.get(classType));
                    Bundle bundle = new Bundle();
                    // The "params" JSON is passed on as a raw string under "param", next to url,
                    // title and the resolved class type.
                    bundle.putString("param", parametersJson);
                    bundle.putString("url", url);
                    bundle.putString("title", title);
                    bundle.putInt("classType", classType);
                    intent.putExtras(bundle);
                } else {
                    Uri originalUri = Uri.parse(url);
                    String scheme = originalUri.getScheme();
                    Uri.Builder builder = originalUri.buildUpon();
                    // A URL with no scheme gets http, so the view intent carries a scheme.
                    if (TextUtils.isEmpty(scheme)) {
                        builder.scheme("http");
                    }
                    intent = new Intent(Intent.ACTION_VIEW, builder.build());
                    intent.addCategory(WEEX);
                }
                context.startActivity(intent);
            }
        }
        return true;
    }

    @Override
    public boolean pop(String param) {
        Log.d(TAG, "" + param);
        int isFinish = FINISH;
        // With no "isFinish" key, getIntValue yields 0, which equals FINISH, so pop closes the top
        // activity unless the JSON sets a nonzero value such as POP or NONE.
        JSONObject json = JSON.parseObject(param);
        if(json != null) {
            String eventName = json.getString("eventName");
            isFinish = json.getIntValue("isFinish");

            if(!TextUtils.isEmpty(eventName)) {
                WXGlobalEvent.fireGlobalEventReceiver(eventName, json);
            }
        }

        Log.d(TAG, "isFinish = " + isFinish);
        // The activity closed is the last one recorded by the app's ActivityManager, not
        // necessarily the one behind this instance's context.
        Activity currentActivity = ActivityManager.getAppManager().getLastActivity();
        if(isFinish == FINISH) {
            ActivityManager.getAppManager().finishActivity(currentActivity);
        }
        return true;
    }

    @Override
    public boolean setNavBarRightItem(String param) {
        return false;
    }

    @Override
    public boolean clearNavBarRightItem(String param) {
        return false;
    }

    @Override
    public boolean setNavBarLeftItem(String param) {
        return false;
    }

    @Override
    public boolean clearNavBarLeftItem(String param) {
        return false;
    }

    @Override
    public boolean setNavBarMoreItem(String param) {
        return false;
    }

    @Override
    public boolean clearNavBarMoreItem(String param) {
        return false;
    }

    @Override
    public boolean setNavBarTitle(String param) {
        return false;
    }
}
