/*
 * Tests the shared HTTP helper against a local backend under Robolectric. Each test sends requests
 * with callbacks made by a Got, then pumps the paused main looper with idleUntil until every Got
 * has recorded a call, and asserts on the recorded thread, code, error and body. setUp restarts
 * and resets the backend and clears the stored session key, so every test starts signed out. Typed
 * login callbacks are expected to see server and network failures in onFailure, while raw String
 * callbacks get the reply body even when it carries an error code.
 */
package com.lansavex.phone.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.backend.Backend;
import com.lansavex.phone.entity.LoginHttpEntity;
import com.lansavex.phone.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilsTest {

    /**
     * Sent as the login "pwd" value; the first test expects the backend to accept it for this
     * mobile number.
     */
    private static final String PWD_123456A = "9cbf8a4dcb8e30682b927f352d6559a0";

    /** What one callback got, and on which thread. */
    private static class Got {
        /**
         * Stays null until a callback runs: idleUntil treats a non-null thread as an answer, and
         * the cancel test relies on it staying null.
         */
        Thread thread;
        Object result;
        int code;
        Exception error;

        /**
         * Code 0 with a null error marks success; the thread is recorded so a test can check where
         * delivery happened.
         */
        void set(int code, Exception error, Object result) {
            this.thread = Thread.currentThread();
            this.code = code;
            this.error = error;
            this.result = result;
        }

        /**
         * Receives the body as an unparsed String, so a reply whose JSON code signals an error
         * still arrives in onSuccess.
         */
        BaseCallback<String> raw() {
            return new BaseCallback<String>() {
                @Override
                public void onFailure(int code, Exception e) {
                    set(code, e, null);
                }

                @Override
                public void onSuccess(String body) {
                    set(0, null, body);
                }
            };
        }

        /**
         * Receives the reply parsed into a LoginHttpEntity; a server refusal comes through
         * onFailure with the server's message.
         */
        BaseCallback<LoginHttpEntity> login() {
            return new BaseCallback<LoginHttpEntity>() {
                @Override
                public void onFailure(int code, Exception e) {
                    set(code, e, null);
                }

                @Override
                public void onSuccess(LoginHttpEntity entity) {
                    set(0, null, entity);
                }
            };
        }
    }

    /**
     * One shared instance; requests are tagged with the test object or a string so that cancel can
     * pick them out.
     */
    private final OkHttpUtils http = OkHttpUtils.getInstance();

    @Before
    public void setUp() {
        Backend.start();
        // Reset after start so that state changed by earlier tests, such as logins, does not leak
        // into this one.
        Backend.reset();
        // With no stored key the balance request in the failure test goes out without a session.
        SharedPreferencesUtils.getInstance().clearSkey();
    }

    /**
     * Reads the arguments as key, value pairs: params("a", "1", "b", "2") gives {a=1, b=2}. Null
     * values are kept, which the unreachable-host request uses.
     */
    private static Map<String, String> params(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Runs the paused main looper until the callbacks have answered or the time is up. */
    private static void idleUntil(long millis, Got... gots) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Callbacks posted from network threads run only when the paused main looper is idled,
            // so this call is what delivers them.
            shadowOf(Looper.getMainLooper()).idle();
            boolean all = true;
            for (Got got : gots) {
                // Answered means the callback has set its thread, whether it went to onSuccess or
                // onFailure.
                all &= got.thread != null;
            }
            if (all) {
                return;
            }
        }
    }

    @Test
    public void typedReplyOnMainThreadThenRawReplyWithStoredSessionKey() throws Exception {
        Got login = new Got();
        // The "nextstep" value "inpwd" asks for a login by password.
        http.post(this, UrlManager.login(), params("mobile", "13800000001", "pwd", PWD_123456A, "nextstep", "inpwd"), login.login());
        idleUntil(10000, login);
        // Even though the request ran off the main thread, the typed reply must arrive on the main
        // looper's thread.
        assertSame(Looper.getMainLooper().getThread(), login.thread);
        assertNull(login.error);
        String skey = ((LoginHttpEntity) login.result).data.skey;
        assertFalse(skey.isEmpty());

        // getUserMoney is a GET with no params: the user comes from the stored key sent as UCODE
        SharedPreferencesUtils.getInstance().setSkey(skey);
        Got balance = new Got();
        http.get(this, UrlManager.getUserBalance(), null, balance.raw());
        idleUntil(10000, balance);
        JSONObject reply = JSON.parseObject((String) balance.result);
        assertEquals(0, reply.getIntValue("code"));
        // The seeded balance for this user is expected to read "25.50".
        assertEquals("25.50", reply.getJSONObject("data").getString("u_money"));
    }

    @Test
    public void failuresReachOnFailureButRawCallbacksGetEveryReply() throws Exception {
        Got wrongPwd = new Got();
        Got noSession = new Got();
        Got unreachable = new Got();
        // A wrong password: the typed callback must fail with code -2 and the server's
        // wrong-password text as the message.
        http.post(this, UrlManager.login(), params("mobile", "13800000001", "pwd", "0", "nextstep", "inpwd"), wrongPwd.login());
        // No key is stored, so the server refuses, yet the raw callback still gets the body, whose
        // JSON code is -1.
        http.get(this, UrlManager.getUserBalance(), null, noSession.raw());
        // A host that cannot resolve, with a null param value; the typed callback must get the
        // network exception and a non-zero code.
        http.post(this, "https://offline.shop.example/App/login.html", params("mobile", null), unreachable.login());
        // All three run at once; the wait ends only when each Got has answered.
        idleUntil(10000, wrongPwd, noSession, unreachable);

        assertEquals(-2, wrongPwd.code);
        assertEquals("密码错误", wrongPwd.error.getMessage());
        assertEquals(-1, JSON.parseObject((String) noSession.result).getIntValue("code"));
        assertTrue(unreachable.error instanceof UnknownHostException);
        assertTrue(unreachable.code != 0);
    }

    @Test
    public void cancelStopsDeliveryForThatTagOnly() throws Exception {
        Got cancelled = new Got();
        Got kept = new Got();
        // Both requests share one params map and differ only by tag.
        Map<String, String> near2 = params("lat", "22.5512", "lnt", "113.9430", "start", "0", "limit", "12");
        http.post("cancelled", UrlManager.getChest(), near2, cancelled.raw());
        http.post("kept", UrlManager.getChest(), near2, kept.raw());
        // Cancelled before the looper is idled, so the reply for that tag is never posted to its
        // callback.
        http.cancel("cancelled");
        idleUntil(10000, kept);
        idleUntil(500);

        assertNull(cancelled.thread);
        JSONObject first = JSON.parseObject((String) kept.result).getJSONObject("data").getJSONArray("chest").getJSONObject(0);
        // The nearest chest to these coordinates is expected first, at distance "0".
        assertEquals("860002", first.getString("deviceId"));
        assertEquals("0", first.getString("distance"));
    }
}
