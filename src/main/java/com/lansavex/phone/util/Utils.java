package com.lansavex.phone.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lansavex.phone.XmgApplication;
import com.lansavex.phone.dialog.InputPhoneNumDialog;
import com.lansavex.phone.dialog.InputPwdDialog;

import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static helpers shared by the screens: network and sign-in state, the sign-in dialogs, soft
 * keyboard, device and app facts, hashes and time checks.
 */
public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Signed in means a session key is stored.
     */
    public static boolean isLogin() {
        return !TextUtils.isEmpty(SharedPreferencesUtils.getInstance().getSkey());
    }

    /**
     * Shows the sign-in dialog when nobody is signed in and reports whether it did. from is passed
     * on to the dialogs (1 opens the My tab after sign-in).
     */
    public static boolean isShowLoginDialog(Context context, int from) {
        if (isLogin()) {
            return false;
        }
        showLoginDialog(context, from);
        return true;
    }

    /**
     * With no stored phone the number is asked first; otherwise the password for that phone.
     */
    public static void showLoginDialog(Context context, int from) {
        String phone = SharedPreferencesUtils.getInstance().getPhone();
        if (TextUtils.isEmpty(phone)) {
            new InputPhoneNumDialog(context, from).show();
        } else {
            new InputPwdDialog(context, phone, from).show();
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showSoftInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static void hideSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Digits only, at least one.
     */
    public static boolean isNumber(String str) {
        return str != null && str.matches("\\d+");
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String MD5_small(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(str).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The request token: MD5_small of "k1=v1&k2=v2..." over the params in key order.
     */
    public static String getSign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return MD5_small(sb.toString());
    }

    public static float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                XmgApplication.getApplication().getResources().getDisplayMetrics());
    }

    /**
     * Today as yyyy-MM-dd.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    public static String getVersionName() {
        Context context = XmgApplication.getApplication();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The device id: the IMEI where the platform still gives it, else ANDROID_ID, else "". Never
     * throws.
     */
    public static String getIMEI() {
        Context context = XmgApplication.getApplication();
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = tm.getDeviceId();
        } catch (Exception e) {
            LogUtils.d("getIMEI: " + e);
        }
        if (TextUtils.isEmpty(id)) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                LogUtils.d("getIMEI: " + e);
            }
        }
        return id == null ? "" : id;
    }

    /**
     * True when systime is past the cut-off etime. Both are "yyyy-MM-dd HH:mm[:ss]", "HH:mm[:ss]"
     * or a Unix time in seconds or milliseconds. When etime carries no date it is a daily cut-off,
     * compared with systime's time of day. A value that cannot be read gives false.
     */
    public static boolean compareTime(String systime, String etime) {
        Calendar now = parseTime(systime);
        Calendar end = parseTime(etime);
        if (now == null || end == null) {
            return false;
        }
        if (isTimeOfDay(etime)) {
            end.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        }
        return now.after(end);
    }

    private static boolean isTimeOfDay(String time) {
        return time != null && time.trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?");
    }

    private static Calendar parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return null;
        }
        time = time.trim();
        Calendar calendar = Calendar.getInstance();
        if (time.matches("\\d+")) {
            long value = Long.parseLong(time);
            calendar.setTimeInMillis(time.length() <= 10 ? value * 1000 : value);
            return calendar;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "HH:mm:ss", "HH:mm"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(time, position);
            if (date != null && position.getIndex() == time.length()) {
                calendar.setTime(date);
                return calendar;
            }
        }
        return null;
    }
}
