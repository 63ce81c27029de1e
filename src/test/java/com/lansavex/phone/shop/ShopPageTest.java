/*
 * Robolectric tests of the shop pages, which are Weex bundles loaded by ShopWebViewActivity.
 * open() starts a page the way the app does, through JumpShopUtil from a host activity, then
 * builds the activity from the intent that call produced. The tests then reach the page's
 * WXSDKInstance to call bridge and event modules as a bundle would, and check the callbacks,
 * global events, started activities, dialogs and Store rows that result. Some tests render a page
 * and wait for main_layout to fill before calling the bridge.
 */
package com.lansavex.phone.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.dialog.InputPwdDialog;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.JumpShopUtil;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ShopPageTest {
    private Application app;

    @Before
    public void setUp() {
        // Only the Store is reset here; tests that need a user sign in themselves, so the first
        // bridge call runs signed out.
        AppTest.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * JumpShopUtil must start ShopWebViewActivity for the url; the assertion fails the test
     * otherwise, before the page is built.
     */
    private ShopWebViewActivity open(String url) throws Exception {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        JumpShopUtil.jumpToShopActivity(host, url);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ShopWebViewActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ShopWebViewActivity.class, started).setup().get();
    }

    /**
     * Lives in this package so it can read the instance field from IWebViewActivity.
     */
    static WXSDKInstance weex(IWebViewActivity a) {
        return a.mWXSDKInstance;
    }

    @Test
    public void opensBundledPageAndErrorPageForMissingOne() throws Exception {
        ShopWebViewActivity page = open("www/order/index.js");
        ViewGroup main = page.findViewById(R.id.main_layout);
        // A page bundled with the app renders into main_layout and leaves the error page hidden.
        AppTest.idleUntil(() -> main.getChildCount() > 0, 5000);
        assertEquals(View.GONE, page.findViewById(R.id.errorPage).getVisibility());

        ShopWebViewActivity missing = open("www/cart/index.js");
        // A bundle that is not shipped shows the error page and hides main_layout instead.
        AppTest.idleUntil(() -> missing.findViewById(R.id.errorPage).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, missing.findViewById(R.id.main_layout).getVisibility());
    }

    @Test
    public void navigatorPushOpensTitledPage() throws Exception {
        ShopWebViewActivity first = open("www/order/index.js");
        // The navigator push is sent through WXSDKEngine's nav bar setter, which uses the current
        // page, and returns true when it starts a new ShopWebViewActivity with the title.
        assertTrue(com.taobao.weex.WXSDKEngine.getActivityNavBarSetter().push("{\"url\":\"www/address/index.js\",\"title\":\"地址\"}"));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(ShopWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("地址", next.getStringExtra("title"));
        ShopWebViewActivity page = Robolectric.buildActivity(ShopWebViewActivity.class, next).setup().get();
        AppTest.idleUntil(() -> ((ViewGroup) page.findViewById(R.id.main_layout)).getChildCount() > 0, 5000);
    }

    @Test
    public void cashierBackDialogLeadsToOrderList() throws Exception {
        ShopWebViewActivity cashier = open(UrlManager.ShopUrlManager.URL_CASHIER);
        // Leaving the cashier asks first: the dialog shows and the activity keeps running.
        cashier.findViewById(R.id.back_btn).performClick();
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(cashier.isFinishing());
        dialog.findViewById(R.id.confirm_button).performClick();
        Intent next = shadowOf(cashier).getNextStartedActivity();
        assertEquals(UrlManager.ShopUrlManager.URL_ORDER_LIST, next.getStringExtra("url"));
        // Confirming opens the order list filtered to orders still waiting for payment.
        assertTrue(next.getStringExtra("param").contains("topay"));
    }

    @Test
    public void bridgeUserInfoCartCountAndLogistics() throws Exception {
        ShopWebViewActivity page = open("www/address/index.js");
        WXSDKInstance weex = weex(page);
        List<Object> got = new ArrayList<>();
        // Signed out, getUserInfo answers errorCode 1.
        weex.callModuleMethod("bridge", "getUserInfo", (com.taobao.weex.bridge.JSCallback) got::add);
        AppTest.idleUntil(() -> got.size() == 1, 5000);
        assertEquals(1, ((Map<?, ?>) got.get(0)).get("errorCode"));

        AppTest.signIn("13800000001", "123456a");
        weex.callModuleMethod("bridge", "getUserInfo", (com.taobao.weex.bridge.JSCallback) got::add);
        AppTest.idleUntil(() -> got.size() == 2, 5000);
        Map<?, ?> info = (Map<?, ?>) got.get(1);
        // Once signed in, errorCode is 0 and msg holds the user's fields, with the phone under
        // PHONE.
        assertEquals(0, info.get("errorCode"));
        assertEquals("13800000001", ((Map<?, ?>) info.get("msg")).get("PHONE"));
        weex.addGlobalEventListener("event_update_cart", got::add);
        // The event JSON is parsed before delivery, so cartNum reaches the listener as the number
        // 3, not as text.
        weex.callModuleMethod("eventPlugin", "fireEvent", "event_update_cart", "{\"cartNum\":3}");
        AppTest.idleUntil(() -> got.size() == 3, 5000);
        assertEquals(3, ((Map<?, ?>) got.get(2)).get("cartNum"));

        weex.callModuleMethod("bridge", "getLogisticsInfo", "{\"url\":\"https://127.0.0.1/track\",\"cname\":\"顺丰\",\"cno\":\"SF100\"}");
        // The logistics call starts LogisticsDetailActivity, and the test waits on it because the
        // start happens asynchronously.
        AppTest.idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null, 5000);
        Intent track = shadowOf(page).getNextStartedActivity();
        assertEquals(LogisticsDetailActivity.class.getName(), track.getComponent().getClassName());
        LogisticsDetailActivity detail = Robolectric.buildActivity(LogisticsDetailActivity.class, track).setup().get();
        assertNotNull(detail);
    }

    @Test
    public void paymentsEndUnpaidAndAreReportedBack() throws Exception {
        AppTest.signIn("13800000001", "123456a");
        ShopWebViewActivity page = open(UrlManager.ShopUrlManager.URL_OPT_GOODS);
        WXSDKInstance weex = weex(page);
        AppTest.idleUntil(() -> ((ViewGroup) page.findViewById(R.id.main_layout)).getChildCount() > 0, 5000);
        List<Object> results = new ArrayList<>();
        weex.addGlobalEventListener("fire_event_payresult", results::add);
        // The Alipay signing url is built from the cart-count url by swapping the action, then
        // adding the order number and the session key as hash.
        String sign = UrlManager.getCartNum().replace("get_cartnum", "alipay_sign") + "&order_sn=SO202612150001&hash="
                + com.lansavex.phone.util.SharedPreferencesUtils.getInstance().getSkey();
        weex.callModuleMethod("bridge", "payClient", "{\"payWay\":\"aliPay\",\"url\":\"" + sign + "\"}");
        AppTest.idleUntil(() -> !results.isEmpty(), 10000);
        // Without a payment result the page receives errorCode 3 in fire_event_payresult, and the
        // shop order stays unpaid.
        assertEquals(3, ((Map<?, ?>) results.get(0)).get("errorCode"));
        assertEquals("unpaid", Store.find("shopOrders", "order_sn", "SO202612150001").getString("status"));

        // Swapping alipay for wxpay turns the action into wxpay_sign, and this attempt ends in the
        // missing-WeChat toast with the order still unpaid.
        weex.callModuleMethod("bridge", "payClient", "{\"payWay\":\"wxPay\",\"url\":\"" + sign.replace("alipay", "wxpay") + "\"}");
        AppTest.idleUntil(() -> "没有安装微信客户端".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("unpaid", Store.find("shopOrders", "order_sn", "SO202612150001").getString("status"));
    }

    @Test
    public void signInAskedByPageReportsCartCount() throws Exception {
        // Only the phone is stored, so the bridge's login shows an InputPwdDialog asking just for
        // the password.
        com.lansavex.phone.util.SharedPreferencesUtils.getInstance().setPhone("13800000001");
        ShopWebViewActivity page = open("www/order/index.js");
        WXSDKInstance weex = weex(page);
        List<Object> events = new ArrayList<>(), logins = new ArrayList<>();
        weex.addGlobalEventListener("fire_event_login", events::add);
        AppTest.idleUntil(() -> ((ViewGroup) page.findViewById(R.id.main_layout)).getChildCount() > 0, 5000);
        weex.callModuleMethod("bridge", "login", (JSCallback) logins::add);
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof InputPwdDialog, 5000);
        android.app.Dialog signIn = ShadowDialog.getLatestDialog();
        ((EditText) signIn.findViewById(R.id.pwd_et)).setText("123456a");
        signIn.findViewById(R.id.login).performClick();
        // A successful login both answers the bridge callback and fires fire_event_login, and the
        // test waits for both.
        AppTest.idleUntil(() -> !events.isEmpty() && !logins.isEmpty(), 10000);
        int total = 0;
        // The cart count sent with the login event is the sum of the quantities in the user's
        // cart; with 2 and 1 stored it would be 3.
        for (Object n : Store.find("users", "mobile", "13800000001").getJSONObject("cart").values()) {
            total += ((Number) n).intValue();
        }
        assertTrue(total > 0);
        assertEquals(total, ((Map<?, ?>) events.get(0)).get("cartNum"));
    }
}
