package com.lansavex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansavex.phone.activity.AddressService;

import com.lansavex.phone.backend.Backend;
import com.lansavex.phone.entity.LoginHttpEntity;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.util.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** What the screen tests share: a fresh app and backend for each test, sign-in, waiting on the main looper. */
public final class AppTest {

    /** Where the location stand-in puts the phone: by cabinet 860001 (科技园南区A座大堂). */
    public static final double LAT = 22.5405, LNG = 113.9345;

    private AppTest() {
    }

    /**
     * Starts the backend stand-in with its seed state, gives the location stand-in its fix, and drops
     * the app's process-wide singletons, which would otherwise keep the previous test's application.
     */
    public static void fresh() {
        Backend.start();
        Backend.reset();
        com.taobao.weex.WXSDKEngine.setActivityNavBarSetter(null);
        // FileProvider keeps the storage roots of the first test that asked it; each test has its own.
        ((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
        System.setProperty("location.lat", String.valueOf(LAT));
        System.setProperty("location.lng", String.valueOf(LNG));
        System.setProperty("location.addr", "广东省深圳市南山区科技园");
        System.setProperty("location.city", "深圳市");
        for (String name : new String[]{"util.SharedPreferencesUtils", "util.ToastUtil", "util.ActivityManager",
                "util.BDLocationUtils", "util.PayNoPassUtils", "http.OkHttpUtils", "shop.weex.ActivityNavBarSetterImpl"}) {
            try {
                Class<?> c = Class.forName("com.lansavex.phone." + name);
                for (Field f : c.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in as the app does after InputPwdDialog: the backend's session key and the phone are stored. */
    public static void signIn(String phone, String password) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("pwd", Utils.MD5_small(password));
        params.put("nextstep", "inpwd");
        final LoginHttpEntity[] got = new LoginHttpEntity[1];
        OkHttpUtils.getInstance().post("AppTest", UrlManager.login(), params, new BaseCallback<LoginHttpEntity>() {
            @Override
            public void onFailure(int code, Exception e) {
                throw new AssertionError("sign-in refused: " + e.getMessage());
            }

            @Override
            public void onSuccess(LoginHttpEntity entity) {
                got[0] = entity;
            }
        });
        idleUntil(() -> got[0] != null, 10000);
        SharedPreferencesUtils.getInstance().setSkey(got[0].data.skey);
        SharedPreferencesUtils.getInstance().setPhone(phone);
    }

    /** Runs the main looper (posted work, delayed work as time passes) until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The next activity the screen starts, once it has started one. */
    public static Intent next(Activity a) throws Exception {
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Runs the main looper until the latest toast shows that text. */
    public static void toast(String text) throws Exception {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Lets the app's bindService(AddressService) reach a real AddressService, as the system would. */
    public static void bindAddressService() {
        Application app = RuntimeEnvironment.getApplication();
        AddressService service = Robolectric.setupService(AddressService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AddressService.class), service.onBind(null));
    }

    /** A finger dragging the view by dy pixels (down when positive): pull to refresh, or up to load more. */
    public static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, slop = Math.signum(dy) * 50;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {y, y + slop, y + slop + dy, y + slop + dy};
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, actions[i], x, ys[i], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The text view under the group that shows that text, or null. */
    public static TextView findText(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof TextView && text.equals(((TextView) g.getChildAt(i)).getText().toString())) {
                return (TextView) g.getChildAt(i);
            }
            if (g.getChildAt(i) instanceof ViewGroup) {
                TextView t = findText((ViewGroup) g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Checks that the screen's header is header height and that each view shows whole in the window below it. */
    public static void underHeader(Activity a, View... views) {
        View header = (View) a.findViewById(R.id.tv_title).getParent();
        assertEquals(a.getResources().getDimensionPixelSize(R.dimen.header_height), header.getHeight());
        for (View v : views) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            assertTrue(v.getHeight() > 0 && at[1] >= header.getHeight()
                    && at[1] + v.getHeight() <= a.getWindow().getDecorView().getHeight());
        }
    }
}
