/*
 * Tests paying the seeded order ORDER through PaymentActivity by balance, Alipay and WeChat,
 * against Store after signing in a seeded user. pay(type) opens the page with the order number,
 * the amount and an orderType extra, then waits until the balance button's text holds a digit,
 * which shows the balance reply has arrived. payBy checks one method and presses pay, and
 * successAfterBalance confirms the balance dialog and returns the intent started once the page
 * finishes. The tests check the order's paid flag and the user's money in Store, where the success
 * page returns to for each order type, and that backing out of a presale payment asks only once.
 */
package com.lansavex.phone.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.PaymentActivity;
import com.lansavex.phone.activity.PaymentSuccessActivity;
import com.lansavex.phone.activity.presell.ReserveOrderInfoActivity;
import com.lansavex.phone.activity.presell.ReserveOrderListActivity;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;
import com.lansavex.phone.widget.supertextview.SuperTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PaymentTest {
    /**
     * An unpaid order of 9.90 belonging to the signed-in user.
     */
    private static final String ORDER = "C202612100915000003";

    @Before
    public void setUp() throws Exception {
        AppTest.fresh();
        AppTest.signIn("13800000001", "123456a");
    }

    private PaymentActivity pay(String type) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("orderNo", ORDER).putExtra("orderMoney", "9.90").putExtra("orderType", type);
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class, i).setup().get();
        RadioButton b = a.findViewById(R.id.balance_radiobtn);
        // The label gains the balance figure only after the balance request returns, so tests
        // never read it earlier.
        AppTest.idleUntil(() -> b.getText().toString().matches(".*\\d.*"), 10000);
        return a;
    }

    private static void payBy(PaymentActivity a, int radio) {
        ((RadioButton) a.findViewById(radio)).setChecked(true);
        a.findViewById(R.id.payment_button).performClick();
    }

    private static Intent successAfterBalance(PaymentActivity a) throws Exception {
        payBy(a, R.id.balance_radiobtn);
        SweetAlertDialog d = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定支付吗？", d.getContentText());
        d.findViewById(R.id.confirm_button).performClick();
        // A paid order finishes the page; the intent it started is then taken.
        AppTest.idleUntil(a::isFinishing, 10000);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void balancePaysTheOrderThenSuccessReturns() throws Exception {
        PaymentActivity a = pay("1");
        assertEquals("¥9.90", ((SuperTextView) a.findViewById(R.id.pay_price_label)).getRightString());
        // The seeded balance is 25.50.
        assertEquals("当前余额(25.50 元)", ((RadioButton) a.findViewById(R.id.balance_radiobtn)).getText().toString());
        Intent next = successAfterBalance(a);
        assertEquals(PaymentSuccessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, Store.find("orders", "orderno", ORDER).getIntValue("ispay"));
        // 25.50 − 9.90 leaves 15.60 in Store.
        assertEquals("15.60", Store.find("users", "uid", "1").getString("money"));
        PaymentSuccessActivity s = Robolectric.buildActivity(PaymentSuccessActivity.class, next).setup().get();
        AppTest.underHeader(s, AppTest.findText((ViewGroup) s.getWindow().getDecorView(), "支付成功，正在返回"));
        AppTest.idleUntil(s::isFinishing, 5000);
        // For orderType "1" the success page finishes without starting any other page.
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void balanceMustCoverTheOrderAndPresaleReturnsToItsList() throws Exception {
        Store.find("users", "uid", "1").put("money", "9.90");
        PaymentActivity a = pay("1");
        // A balance exactly equal to the amount, 9.90, still allows paying by balance.
        assertTrue(a.findViewById(R.id.balance_radiobtn).isClickable());
        Store.find("users", "uid", "1").put("money", "9.80");
        PaymentActivity b = pay("1");
        // At 9.80, ten cents short, the balance button is disabled when the page loads.
        assertFalse(b.findViewById(R.id.balance_radiobtn).isClickable());
        // checked while it was enough, the server refuses what is now too little
        payBy(a, R.id.balance_radiobtn);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm_button).performClick();
        // Page a still has the balance checked, but the server refuses since 9.80 no longer covers
        // 9.90.
        AppTest.toast("余额不足，请选择其他支付方式");
        assertFalse(a.isFinishing());
        // The refusal leaves the order unpaid and the money untouched.
        assertEquals(0, Store.find("orders", "orderno", ORDER).getIntValue("ispay"));
        assertEquals("9.80", Store.find("users", "uid", "1").getString("money"));
        Store.find("users", "uid", "1").put("money", "20.00");
        // With 20.00 the balance covers the order and the payment goes through.
        Intent next = successAfterBalance(pay("1"));
        assertEquals("1", next.getStringExtra("orderType"));
        // Changing the type to "2" makes the success page return to the presale order list.
        next.putExtra("orderType", "2");
        PaymentSuccessActivity s = Robolectric.buildActivity(PaymentSuccessActivity.class, next).setup().get();
        AppTest.idleUntil(s::isFinishing, 5000);
        assertEquals(ReserveOrderListActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alipayAndWeChatLeaveTheOrderUnpaid() throws Exception {
        PaymentActivity a = pay("1");
        payBy(a, R.id.alipay_radiobtn);
        // Alipay payment is expected to end in a failure toast.
        AppTest.toast("支付失败");
        payBy(a, R.id.wxpay_radiobtn);
        // WeChat payment is expected to stop with a toast about the WeChat version.
        AppTest.toast("微信版本过低");
        // Each attempt still records a payment request; the second one stays waiting for the
        // buyer.
        assertEquals(2, Store.table("payRequests").size());
        assertEquals("WAIT_BUYER_PAY", Store.table("payRequests").getJSONObject(1).getString("state"));
        assertEquals(0, Store.find("orders", "orderno", ORDER).getIntValue("ispay"));
        // Neither attempt pays the order or touches the balance.
        assertEquals("25.50", Store.find("users", "uid", "1").getString("money"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void leavingAPresalePaymentAsksOnce() throws Exception {
        Robolectric.buildActivity(ReserveOrderInfoActivity.class).setup();
        PaymentActivity a = pay("2");
        // A full back press is a down event followed by an up event.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        int asked = 0;
        // Every dialog shown so far is counted, so a second identical prompt would make the count
        // 2.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            asked += d instanceof SweetAlertDialog && "确认放弃支付吗？".equals(((SweetAlertDialog) d).getContentText()) ? 1 : 0;
        }
        assertEquals(1, asked);
        // The prompt keeps the page open until the user answers.
        assertFalse(a.isFinishing());
    }
}
