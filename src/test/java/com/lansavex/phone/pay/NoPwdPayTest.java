/*
 * Tests password-free payment sign-up and cancellation for the Alipay and WeChat fragments inside
 * PaymentActivity, with PaymentSettingActivity as the settings page for each method. Helpers find
 * a view inside a fragment by the fragment's tag, wait for a view to show or for a
 * SweetAlertDialog with given text, open the settings page from a fragment, and run the cancel
 * flow through both of its dialogs. The tests check which of a fragment's open_layout and
 * opened_layout shows, the user's nopwd flags and default in Store, the sign requests and the
 * intent sent toward the Alipay app, and that the My tab label follows the default method.
 */
package com.lansavex.phone.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CompoundButton;

import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.MainActivity;
import com.lansavex.phone.activity.PaymentActivity;
import com.lansavex.phone.activity.PaymentSettingActivity;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.widget.supertextview.SuperTextView;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NoPwdPayTest {

    @Before
    public void setUp() throws Exception {
        AppTest.fresh();
    }

    private static View part(PaymentActivity a, String tag, int id) {
        // The fragment must already be added under this tag and have its view created, since its
        // view is searched directly.
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    private static void shown(View v) throws Exception {
        // Visibility changes after the status reply arrives, so it is polled rather than read
        // once.
        AppTest.idleUntil(() -> v.getVisibility() == View.VISIBLE, 10000);
    }

    private static SweetAlertDialog dialog(String text) throws Exception {
        // Both the dialog type and its content text must match, so an earlier dialog still on
        // record does not end the wait.
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && text.equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText()), 10000);
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static PaymentSettingActivity settings(PaymentActivity a, String tag) throws Exception {
        // A tap on the fragment's container is expected to start the settings page, which is then
        // built from that exact intent.
        part(a, tag, R.id.container).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PaymentSettingActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(PaymentSettingActivity.class, i).setup().get();
    }

    private static void unsign(PaymentSettingActivity s, String done) throws Exception {
        // Turning the switch off first asks for confirmation; only confirming it sends the cancel
        // request.
        s.findViewById(R.id.open_switch).performClick();
        SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.getContentText().startsWith("您是否确定关闭"));
        ask.findViewById(R.id.confirm_button).performClick();
        // The success dialog's text is given by the caller; confirming it must close the settings
        // page.
        dialog(done).findViewById(R.id.confirm_button).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void unsignThenSignUpEndsNotSigned() throws Exception {
        AppTest.signIn("13800000001", "123456a");
        ActivityController<PaymentActivity> c = Robolectric.buildActivity(PaymentActivity.class).setup();
        PaymentActivity a = c.get();
        // The seeded user has Alipay signed, so the opened layout shows.
        shown(part(a, "AliyFragment", R.id.opened_layout));
        unsign(settings(a, "AliyFragment"), "支付宝免密解约成功");
        // The cancel must clear the ALI flag in Store.
        assertFalse(Store.find("users", "uid", "1").getJSONObject("nopwd").getBooleanValue("ALI"));
        // After pause and resume the fragment is expected to show the not-signed layout.
        c.pause().resume();
        shown(part(a, "AliyFragment", R.id.open_layout));
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        // Registers a package under this name in the shadow package manager before sign-up is
        // tried.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
        part(a, "AliyFragment", R.id.container).performClick();
        Intent sdk = AppTest.next(a);
        // Signing up first records a request of type ALI in Store, and the started intent's URI
        // must carry that request's number.
        assertEquals("ALI", Store.table("signRequests").getJSONObject(0).getString("type"));
        assertTrue(sdk.getDataString().startsWith("alipays://platformapi/startapp?appId=20000067&url=https%3A%2F%2Fopenapi.alipay")
                && sdk.getDataString().contains(Store.table("signRequests").getJSONObject(0).getString("no")));
        // Coming back to the page without the sign-up finished must report failure and leave the
        // flag false.
        c.pause().resume();
        dialog("支付宝免密支付未开通成功");
        assertFalse(Store.find("users", "uid", "1").getJSONObject("nopwd").getBooleanValue("ALI"));
    }

    @Test
    public void refusedUnsignKeepsTheSwitchOn() throws Exception {
        AppTest.signIn("13800000001", "123456a");
        // extras without an order number: the password-free page
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class, new Intent().putExtra("orderType", "1")).setup().get();
        // Even without an order number the Alipay fragment shows the signed state.
        shown(part(a, "AliyFragment", R.id.opened_layout));
        PaymentSettingActivity s = settings(a, "AliyFragment");
        Store.find("users", "uid", "1").put("skey", "stale"); // the session ran out meanwhile: the server refuses
        s.findViewById(R.id.open_switch).performClick();
        // Confirms the cancel, which the server then refuses.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        AppTest.toast("请先登录");
        // On refusal the switch stays checked, matching the unchanged server state.
        assertTrue(((CompoundButton) s.findViewById(R.id.open_switch)).isChecked());
    }

    @Test
    public void flagsDefaultAndMyTabFollow() throws Exception {
        AppTest.signIn("13800000001", "123456a");
        // Both methods are signed for this test.
        Store.find("users", "uid", "1").getJSONObject("nopwd").put("WX", true);
        AppTest.bindAddressService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.my_layout).performClick();
        SuperTextView label = main.findViewById(R.id.paynopass_label);
        // With both signed and no default chosen, the My tab label is expected to show Alipay.
        AppTest.idleUntil(() -> "支付宝".equals(label.getRightString()), 10000);
        ActivityController<PaymentActivity> c = Robolectric.buildActivity(PaymentActivity.class).setup();
        PaymentActivity a = c.get();
        shown(part(a, "AliyFragment", R.id.opened_layout));
        shown(part(a, "WXFragment", R.id.opened_layout));
        PaymentSettingActivity wx = settings(a, "WXFragment");
        // Alipay's settings page hides the set-default button while Alipay is the default.
        assertEquals(View.GONE, settings(a, "AliyFragment").findViewById(R.id.default_btn).getVisibility());
        wx.findViewById(R.id.default_btn).performClick();
        dialog("已设为默认的免密支付方式");
        // Making WeChat the default is stored on the user as "WX".
        assertEquals("WX", Store.find("users", "uid", "1").getString("nopwdDefault"));
        main.findViewById(R.id.home_layout).performClick();
        // Leaving and reopening the My tab is what brings the label up to date.
        main.findViewById(R.id.my_layout).performClick();
        AppTest.idleUntil(() -> "微信".equals(label.getRightString()), 10000);
        // Cancelling WeChat leaves only Alipay signed, so the label is expected to fall back to
        // Alipay.
        unsign(wx, "微信免密解约成功");
        c.pause().resume();
        shown(part(a, "WXFragment", R.id.open_layout));
        main.findViewById(R.id.home_layout).performClick();
        main.findViewById(R.id.my_layout).performClick();
        AppTest.idleUntil(() -> "支付宝".equals(label.getRightString()), 10000);
        // no WeChat app here: signing up stops before asking the server
        part(a, "WXFragment", R.id.container).performClick();
        dialog("请先安装微信APP");
        // The sign-up stopped before the server, so no sign request was recorded.
        assertEquals(0, Store.table("signRequests").size());
    }
}
