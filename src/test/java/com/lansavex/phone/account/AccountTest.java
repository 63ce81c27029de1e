/*
 * Robolectric tests of the account flows as a user drives them. They cover signing in, registering
 * with an SMS code, resetting and changing the password, signing out, the figures and entry points
 * of the my tab, and the input rules of the phone, password and code dialogs. setUp starts each
 * test from AppTest.fresh and subscribes the test to EventBus, so every TabEvent posted lands in
 * tabs, and tearDown unsubscribes it. The helpers find dialogs by polling ShadowDialog and fill in
 * their fields. Results are read back from SharedPreferencesUtils (session skey and phone) and
 * from the Store user records, whose pwd hash and skey the app must match.
 */
package com.lansavex.phone.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.MainActivity;
import com.lansavex.phone.activity.PaymentActivity;
import com.lansavex.phone.activity.RegisterBonusActivity;
import com.lansavex.phone.activity.card.CardMainActivity;
import com.lansavex.phone.activity.personal.UserAboutUsActivity;
import com.lansavex.phone.activity.personal.UserBalanceWaterActivity;
import com.lansavex.phone.activity.personal.UserFeedbackActivity;
import com.lansavex.phone.activity.personal.UserModifyPwdActivity;
import com.lansavex.phone.activity.personal.UserOrdersActivity;
import com.lansavex.phone.activity.personal.UserPointsActivity;
import com.lansavex.phone.activity.personal.UserRedPackets;
import com.lansavex.phone.activity.personal.UserSettingActivity;
import com.lansavex.phone.activity.presell.ReserveOrderListActivity;
import com.lansavex.phone.backend.Sms;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.dialog.BonusDialog;
import com.lansavex.phone.dialog.InputPhoneNumDialog;
import com.lansavex.phone.dialog.InputPwdDialog;
import com.lansavex.phone.dialog.InputVerificationDialog;
import com.lansavex.phone.dialog.SetPwdDialog;
import com.lansavex.phone.eventobj.TabEvent;
import com.lansavex.phone.fragment.MyFragment;
import com.lansavex.phone.util.RegexUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.widget.VerificationCodeInput;
import com.lansavex.phone.widget.supertextview.SuperTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountTest {
    /**
     * tabs holds the mTabType of each TabEvent in posting order, so List.of(1) means exactly one
     * event, of type 1.
     */
    private final List<Integer> tabs = new ArrayList<>();

    @Subscribe
    public void onTab(TabEvent e) {
        tabs.add(e.mTabType);
    }

    @Before
    public void setUp() {
        AppTest.fresh();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private MainActivity main() throws Exception {
        // Bound before the activity is built, so binds made during setup connect. The idle
        // afterwards runs the tasks that setup posted.
        AppTest.bindAddressService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The last shown dialog of that type still showing (a progress dialog may be over it). */
    private static <T extends Dialog> T dialog(Class<T> type) throws Exception {
        List<T> found = new ArrayList<>();
        AppTest.idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(d) && d.isShowing()) {
                    // Inserting at the front reverses the shown order, so index 0 is the most
                    // recently shown match. found only gets entries on the poll that ends the
                    // wait.
                    found.add(0, type.cast(d));
                }
            }
            return !found.isEmpty();
        }, 10000);
        return found.get(0);
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static void code(Dialog d, String code) {
        // Each character goes into its own box, in order. The input must have at least as many
        // child EditTexts as the code has characters.
        VerificationCodeInput input = d.findViewById(R.id.code_input);
        for (int i = 0; i < code.length(); i++) {
            ((EditText) input.getChildAt(i)).setText(code.substring(i, i + 1));
        }
    }

    private static String skey() {
        // The tests treat an empty skey as signed out.
        return SharedPreferencesUtils.getInstance().getSkey();
    }

    private static String pwdHash(String phone) {
        // The stored pwd is a hash, compared below with Utils.MD5_small of the plain password.
        return Store.find("users", "mobile", phone).getString("pwd");
    }

    private static boolean myShown(MainActivity main) {
        // The fragment is looked up by its class name as tag, and counts as shown only while added
        // and not hidden.
        MyFragment my = (MyFragment) main.getSupportFragmentManager().findFragmentByTag(MyFragment.class.getName());
        return my.isAdded() && !my.isHidden();
    }

    @Test
    public void signInFromMyTab() throws Exception {
        MainActivity main = main();
        // With no session, the my tab asks for a phone number first. A number already in Store
        // then leads to the password dialog.
        main.findViewById(R.id.my_layout).performClick();
        InputPhoneNumDialog phone = dialog(InputPhoneNumDialog.class);
        type(phone, R.id.phone_et, "13800000001");
        phone.findViewById(R.id.next_step).performClick();
        InputPwdDialog pwd = dialog(InputPwdDialog.class);
        type(pwd, R.id.pwd_et, "123456b");
        pwd.findViewById(R.id.login).performClick();
        AppTest.toast("密码错误");
        // A wrong password must leave the session empty and the same dialog open, so the retry
        // below reuses it.
        assertTrue(skey().isEmpty() && pwd.isShowing());
        type(pwd, R.id.pwd_et, "123456a");
        pwd.findViewById(R.id.login).performClick();
        AppTest.idleUntil(() -> myShown(main), 10000);
        assertEquals(Store.find("users", "mobile", "13800000001").getString("skey"), skey());
        assertEquals("13800000001", SharedPreferencesUtils.getInstance().getPhone());
        assertEquals(List.of(1), tabs);
    }

    @Test
    public void registerNewPhoneThenBonus() throws Exception {
        MainActivity main = main();
        // Scanning while signed out also asks for a phone number. An unknown number leads to the
        // code dialog instead of the password dialog.
        main.findViewById(R.id.qr_scan_btn).performClick();
        InputPhoneNumDialog phone = dialog(InputPhoneNumDialog.class);
        type(phone, R.id.phone_et, "13900000009");
        phone.findViewById(R.id.next_step).performClick();
        InputVerificationDialog ver = dialog(InputVerificationDialog.class);
        Button resend = ver.findViewById(R.id.verification_btn);
        // The resend button starts disabled during the countdown. 61 s of looper time outlasts it,
        // after which the button shows the resend text again.
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        assertEquals(main.getString(R.string.resend), resend.getText().toString());
        // Sms.lastCode returns the code the backend recorded for this number, so the real code is
        // typed.
        code(ver, Sms.lastCode("13900000009"));
        SetPwdDialog set = dialog(SetPwdDialog.class);
        type(set, R.id.pwd_et, "abc123");
        set.findViewById(R.id.ok).performClick();
        BonusDialog bonus = dialog(BonusDialog.class);
        assertEquals(Utils.MD5_small("abc123"), pwdHash("13900000009"));
        assertFalse(skey().isEmpty());
        // Registration posts one TabEvent, of type -1, not the my-tab event that sign-in posts.
        assertEquals(List.of(-1), tabs);
        // The queue is cleared so the next started intent is the one from the detail button.
        shadowOf(main).clearNextStartedActivities();
        bonus.findViewById(R.id.detail_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterBonusActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("R4", next.getStringExtra(RegisterBonusActivity.INTENT_ACTIVITY_ID));
        RegisterBonusActivity list = Robolectric.buildActivity(RegisterBonusActivity.class, next).setup().get();
        ListView lv = list.findViewById(R.id.listview);
        int coupons = Store.find("campaigns", "rid", "R4").getJSONArray("coupons").size();
        // The list is filled once the adapter holds exactly as many rows as campaign R4 has
        // coupons in Store.
        AppTest.idleUntil(() -> lv.getAdapter().getCount() == coupons, 10000);
    }

    @Test
    public void forgottenPassword() throws Exception {
        // With a phone already stored, the my tab skips the phone dialog and opens the password
        // dialog directly.
        SharedPreferencesUtils.getInstance().setPhone("13800000001");
        MainActivity main = main();
        main.findViewById(R.id.my_layout).performClick();
        dialog(InputPwdDialog.class).findViewById(R.id.forget_pwd).performClick();
        InputVerificationDialog ver = dialog(InputVerificationDialog.class);
        code(ver, Sms.lastCode("13800000001"));
        SetPwdDialog set = dialog(SetPwdDialog.class);
        type(set, R.id.pwd_et, "newpass1");
        set.findViewById(R.id.ok).performClick();
        // Setting the new password also signs in, so a non-empty skey marks completion.
        AppTest.idleUntil(() -> !skey().isEmpty(), 10000);
        assertEquals(Utils.MD5_small("newpass1"), pwdHash("13800000001"));
        assertEquals(Store.find("users", "mobile", "13800000001").getString("skey"), skey());
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        AppTest.signIn("13800000001", "123456a");
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        settings.findViewById(R.id.modify_password).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        UserModifyPwdActivity modify = Robolectric.buildActivity(UserModifyPwdActivity.class, next).setup().get();
        ((EditText) modify.findViewById(R.id.old_pwd_txt)).setText("123456a");
        ((EditText) modify.findViewById(R.id.new_pwd_txt)).setText("654321b");
        modify.findViewById(R.id.sure_submit_btn).performClick();
        AppTest.toast("密码修改成功");
        assertTrue(modify.isFinishing());
        assertEquals(Utils.MD5_small("654321b"), pwdHash("13800000001"));
        // the old password no longer signs in
        SharedPreferencesUtils.getInstance().clearSkey();
        InputPwdDialog pwd = new InputPwdDialog(main(), "13800000001", 0);
        pwd.show();
        type(pwd, R.id.pwd_et, "123456a");
        pwd.findViewById(R.id.login).performClick();
        AppTest.toast("密码错误");
        assertTrue(skey().isEmpty());
    }

    @Test
    public void signOutClearsSessionAndAsksAgain() throws Exception {
        AppTest.signIn("13800000001", "123456a");
        MainActivity main = main();
        main.findViewById(R.id.my_layout).performClick();
        AppTest.idleUntil(() -> myShown(main), 10000);
        // The queue is cleared so getNextStartedActivity returns the settings intent and not one
        // from earlier.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.personal_setting).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class, next).setup().get();
        settings.findViewById(R.id.logout_btn).performClick();
        assertTrue(settings.isFinishing());
        assertTrue(skey().isEmpty());
        // Signing out posts one TabEvent of type 0.
        assertEquals(List.of(0), tabs);
        AppTest.idleUntil(() -> !myShown(main), 10000);
        main.findViewById(R.id.qr_scan_btn).performClick();
        InputPwdDialog pwd = dialog(InputPwdDialog.class);
        // The phone survives sign-out, so the password dialog comes up prefilled and the phone
        // dialog is skipped.
        assertEquals("13800000001", ((TextView) pwd.findViewById(R.id.phone)).getText().toString());
        main.findViewById(R.id.my_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The my tab stays closed while signed out.
        assertFalse(myShown(main));
    }

    @Test
    public void myTabFiguresAndEntries() throws Exception {
        AppTest.signIn("13800000001", "123456a");
        MainActivity main = main();
        main.findViewById(R.id.my_layout).performClick();
        TextView balance = main.findViewById(R.id.balance_money_label);
        // Waiting on the balance label means the account figures have been loaded.
        AppTest.idleUntil(() -> "25.50".equals(balance.getText().toString()), 10000);
        // The middle four digits of 13800000001 are masked.
        assertEquals("138****0001", ((TextView) main.findViewById(R.id.personal_phone)).getText().toString());
        assertEquals("124", ((TextView) main.findViewById(R.id.integral_label)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.card_label)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.red_package_label)).getText().toString());
        assertEquals("支付宝", ((SuperTextView) main.findViewById(R.id.paynopass_label)).getRightString());
        // Pairs of entry view and the activity it must start.
        Object[][] entries = {{R.id.personal_setting, UserSettingActivity.class}, {R.id.balance_money_layout, UserBalanceWaterActivity.class},
                {R.id.red_package_layout, UserRedPackets.class}, {R.id.integral_layout, UserPointsActivity.class},
                {R.id.paynopass_label, PaymentActivity.class}, {R.id.orders_cabinet, UserOrdersActivity.class},
                {R.id.orders_reserve, ReserveOrderListActivity.class}, {R.id.feedback_label, UserFeedbackActivity.class},
                {R.id.about_label, UserAboutUsActivity.class}};
        shadowOf(main).clearNextStartedActivities();
        // getNextStartedActivity consumes the intent, so each click is checked against its own
        // start.
        for (Object[] e : entries) {
            main.findViewById((Integer) e[0]).performClick();
            assertEquals(((Class<?>) e[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.receiving_address_label).performClick();
        // The address entry opens a page, named by its url extra, not a dedicated activity.
        assertEquals("www/address/index.js", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.card_layout).performClick();
        assertEquals(CardMainActivity.class.getName(), AppTest.next(main).getComponent().getClassName());
        main.findViewById(R.id.customer_service_label).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        // Customer service opens the dialer with the number and does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-1234", dial.getDataString());
    }

    @Test
    public void phoneAndPasswordFormats() throws Exception {
        assertTrue(RegexUtils.isMobilePhoneNumber("13800000001"));
        // Rejected: prefix 12, 10 digits, 12 digits, a letter, and empty.
        for (String bad : new String[]{"12800000001", "1380000000", "138000000012", "1380000000a", ""}) {
            assertFalse(bad, RegexUtils.isMobilePhoneNumber(bad));
        }
        // Together with the rejections below: 6 and 16 characters are accepted; 5 and 17, letters
        // only, digits only, a space or a symbol are not.
        assertTrue(RegexUtils.isPassword("abc123") && RegexUtils.isPassword("Abcdef1234567890"));
        for (String bad : new String[]{"abc12", "abcdef", "123456", "abc 123", "abc123!", "Abcdef12345678901"}) {
            assertFalse(bad, RegexUtils.isPassword(bad));
        }
        MainActivity main = main();
        InputPhoneNumDialog phone = new InputPhoneNumDialog(main, 0);
        phone.show();
        Button next = phone.findViewById(R.id.next_step);
        type(phone, R.id.phone_et, "1380000000");
        // Next stays disabled until the field holds a full number. The padded number below is
        // accepted and shown trimmed in the password dialog.
        assertFalse(next.isEnabled());
        type(phone, R.id.phone_et, " 13800000001 ");
        assertTrue(next.isEnabled());
        next.performClick();
        InputPwdDialog pwd = dialog(InputPwdDialog.class);
        assertEquals("13800000001", ((TextView) pwd.findViewById(R.id.phone)).getText().toString());
        Button login = pwd.findViewById(R.id.login);
        type(pwd, R.id.pwd_et, "12345");
        // Login enables at 6 characters whatever they are. The format check only runs on the
        // click, so "123456" gets the rule toast and no session.
        assertFalse(login.isEnabled());
        type(pwd, R.id.pwd_et, "123456");
        assertTrue(login.isEnabled());
        login.performClick();
        assertEquals(main.getString(R.string.intput_pwd_rule), ShadowToast.getTextOfLatestToast());
        // Two seconds of looper time lets any request that was wrongly sent complete, so an empty
        // skey after it means no sign-in happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(skey().isEmpty());
    }

    @Test
    public void wrongCodeAndResend() throws Exception {
        MainActivity main = main();
        InputVerificationDialog ver = new InputVerificationDialog(main, "13800000002", 2, 0);
        ver.show();
        VerificationCodeInput input = ver.findViewById(R.id.code_input);
        // The wrong code is chosen to differ from the real one whatever the real one is.
        String wrong = "0000".equals(Sms.lastCode("13800000002")) ? "1111" : "0000";
        code(ver, wrong);
        AppTest.toast("验证码错误");
        // A wrong code clears the boxes and keeps the dialog open for another try.
        assertEquals("", ((EditText) input.getChildAt(0)).getText().toString());
        assertTrue(ver.isShowing());
        Button resend = ver.findViewById(R.id.verification_btn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        resend.performClick();
        TextView tips = ver.findViewById(R.id.tips_tv);
        String sent = main.getString(R.string.sended_verification, "13800000002");
        // The tips text names the number only once a new code has been sent.
        AppTest.idleUntil(() -> sent.equals(tips.getText().toString()), 10000);
        // The resend button is disabled again because sending restarts the countdown.
        assertFalse(resend.isEnabled());
        assertNotNull(Sms.lastCode("13800000002"));
        // closing the dialog stops its countdown
        ver.findViewById(R.id.close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Had the countdown kept running, 61 s would have re-enabled the button.
        assertFalse(resend.isEnabled());
    }

    @Test
    public void changePasswordCheckOrder() throws Exception {
        AppTest.signIn("13800000001", "123456a");
        UserModifyPwdActivity modify = Robolectric.buildActivity(UserModifyPwdActivity.class).setup().get();
        EditText oldPwd = modify.findViewById(R.id.old_pwd_txt), newPwd = modify.findViewById(R.id.new_pwd_txt);
        // The cases fix the order of the checks. An empty new password is reported even when the
        // old one is also empty. Then comes "same as old", then the new password's format, all
        // shown as toasts before any request.
        String[][] cases = {{"", "", "新密码不能为空"}, {"123456a", "", "新密码不能为空"}, {"123456a", "123456a", "新密码与原密码不能相同"},
                {"123456a", "abcdef", modify.getString(R.string.intput_pwd_rule_new)}};
        for (String[] c : cases) {
            oldPwd.setText(c[0]);
            newPwd.setText(c[1]);
            modify.findViewById(R.id.sure_submit_btn).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // Only when all local checks pass does the backend see the old password. A wrong one
        // leaves the hash unchanged, the activity open and the result RESULT_CANCELED.
        oldPwd.setText("999999z");
        newPwd.setText("654321b");
        modify.findViewById(R.id.sure_submit_btn).performClick();
        AppTest.toast("原密码错误");
        assertFalse(modify.isFinishing());
        assertEquals(Utils.MD5_small("123456a"), pwdHash("13800000001"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(modify).getResultCode());
    }
}
