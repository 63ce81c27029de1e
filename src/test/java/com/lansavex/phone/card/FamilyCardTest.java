/*
 * Robolectric tests of the family-card screen for a signed-in user. They cover binding a card
 * after an SMS code, the card password check, the three-card cap, unbinding after a confirmation
 * and a code, and stopping the bind loader when its dialog closes. setUp starts each test from
 * AppTest.fresh and signs in PHONE. The user starts with card 100000000001, and other cards are
 * given to the user by writing its uid "1" into Store. Helpers wait through AppTest.idleUntil:
 * cards until the list shows n rows, dialog until the latest dialog has the type and is showing,
 * and send until the user's sms record counts a new send.
 */
package com.lansavex.phone.card;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.card.CardListFragment;
import com.lansavex.phone.activity.card.CardMainActivity;
import com.lansavex.phone.backend.Sms;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.dialog.InputCardDialog;
import com.lansavex.phone.dialog.InputVerificationDialog;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FamilyCardTest {
    private static final String PHONE = "13800000001";

    @Before
    public void setUp() throws Exception {
        AppTest.fresh();
        AppTest.signIn(PHONE, "123456a");
    }

    private static ListView list(CardMainActivity a) {
        Fragment f = a.getMAdapter().getItem(0);
        // Returns null until the first page is a CardListFragment with a view, so callers keep
        // polling. The list is that view's first child.
        return f instanceof CardListFragment && f.getView() != null ? (ListView) ((ViewGroup) f.getView()).getChildAt(0) : null;
    }

    private static void cards(CardMainActivity a, int n) throws Exception {
        // With no cards, the first page is not a CardListFragment at all. Otherwise the adapter
        // count and the laid-out row count must both equal n, so rows exist for getChildAt.
        AppTest.idleUntil(() -> n == 0 ? !(a.getMAdapter().getItem(0) instanceof CardListFragment)
                : list(a) != null && list(a).getAdapter().getCount() == n && list(a).getChildCount() == n, 10000);
    }

    private static <T extends Dialog> T dialog(Class<T> cls) throws Exception {
        // Only the latest dialog is checked, so an older one of the same type no longer matches
        // once another is shown.
        AppTest.idleUntil(() -> cls.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return cls.cast(ShadowDialog.getLatestDialog());
    }

    private static long sent() {
        // A user with no sms record counts as 0 sends.
        return Store.find("sms", "mobile", PHONE) == null ? 0 : Store.find("sms", "mobile", PHONE).getLongValue("sent");
    }

    private static String send(InputVerificationDialog d) throws Exception {
        // The count taken before the click makes the wait end only on a new send, so lastCode
        // returns the fresh code.
        long before = sent();
        d.findViewById(R.id.verification_btn).performClick();
        AppTest.idleUntil(() -> sent() > before, 10000);
        return Sms.lastCode(PHONE);
    }

    private static void type(InputVerificationDialog d, String code) {
        ViewGroup boxes = d.findViewById(R.id.code_input);
        for (int i = 0; i < code.length(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
    }

    private static void bind(CardMainActivity a, String card, String pwd) throws Exception {
        // Adding a card asks for an SMS code first, and the card dialog appears only after it.
        a.findViewById(R.id.bottom_layout).performClick();
        InputVerificationDialog v = dialog(InputVerificationDialog.class);
        type(v, send(v));
        InputCardDialog d = dialog(InputCardDialog.class);
        ((EditText) d.findViewById(R.id.card_et)).setText(card);
        ((EditText) d.findViewById(R.id.pwd_et)).setText(pwd);
        // An enabled confirm button shows that the card number and password passed the dialog's
        // input check.
        assertTrue(d.findViewById(R.id.confirm_button).isEnabled());
        d.findViewById(R.id.confirm_button).performClick();
    }

    private static InputVerificationDialog askUnbind(CardMainActivity a, int row) throws Exception {
        list(a).getChildAt(row).findViewById(R.id.container).performClick();
        list(a).getChildAt(row).findViewById(R.id.unbind_label).performClick();
        SweetAlertDialog sure = dialog(SweetAlertDialog.class);
        // The confirmation text is checked, and confirming leads to the code dialog, not straight
        // to the unbind.
        assertEquals("解绑后该卡无法开门使用，确认解绑？", sure.getContentText());
        sure.findViewById(R.id.confirm_button).performClick();
        return dialog(InputVerificationDialog.class);
    }

    private static String owner(String card) {
        // An unbound card has an empty uid.
        return Store.find("familyCards", "cardid", card).getString("uid");
    }

    @Test
    public void bindThenUnbindAfterSmsCode() throws Exception {
        CardMainActivity a = Robolectric.buildActivity(CardMainActivity.class).setup().get();
        cards(a, 1);
        assertEquals("100000000001", list(a).getAdapter().getItem(0));
        bind(a, "1000 0000 0003", "12345678");
        cards(a, 2);
        // The spaced number "1000 0000 0003" is stored without spaces.
        assertEquals("1", owner("100000000003"));
        InputVerificationDialog v = askUnbind(a, 0);
        type(v, send(v));
        cards(a, 1);
        assertEquals("", owner("100000000001"));
        // After the first card is unbound, the newly bound card moves to row 0.
        assertEquals("100000000003", list(a).getAdapter().getItem(0));
    }

    @Test
    public void wrongPasswordAndThreeCardsAtMost() throws Exception {
        // Giving the user a second card makes the bind below the third.
        Store.find("familyCards", "cardid", "100000000002").put("uid", "1");
        CardMainActivity a = Robolectric.buildActivity(CardMainActivity.class).setup().get();
        cards(a, 2);
        assertTrue(a.findViewById(R.id.bottom_layout).isClickable());
        bind(a, "100000000003", "87654321");
        AppTest.toast("卡号或密码错误");
        assertEquals("", owner("100000000003"));
        // The wrong password leaves the same card dialog open, so only the password is retyped.
        InputCardDialog d = (InputCardDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.pwd_et)).setText("12345678");
        d.findViewById(R.id.confirm_button).performClick();
        cards(a, 3);
        // At three cards the add button stops taking clicks.
        assertFalse(a.findViewById(R.id.bottom_layout).isClickable());
        Store.find("familyCards", "cardid", "100000000004").put("uid", "1");
        // Even with a fourth card owned in Store, a new screen lists three.
        cards(Robolectric.buildActivity(CardMainActivity.class).setup().get(), 3);
    }

    @Test
    public void closingTheCardDialogStopsItsLoader() throws Exception {
        CardMainActivity a = Robolectric.buildActivity(CardMainActivity.class).setup().get();
        cards(a, 1);
        new InputCardDialog(a).setOnDismissListener(null); // setting a listener before showing stops nothing
        bind(a, "100000000003", "12345678");
        InputCardDialog d = (InputCardDialog) ShadowDialog.getLatestDialog();
        // The loading layout shows once the bind is confirmed, and closing the dialog hides it.
        assertEquals(View.VISIBLE, d.findViewById(R.id.loadding_layout).getVisibility());
        d.findViewById(R.id.close_btn).performClick();
        assertEquals(View.GONE, d.findViewById(R.id.loadding_layout).getVisibility());
    }

    @Test
    public void unbindWaitsForTheRightCode() throws Exception {
        CardMainActivity a = Robolectric.buildActivity(CardMainActivity.class).setup().get();
        cards(a, 1);
        InputVerificationDialog d = askUnbind(a, 0);
        String code = send(d);
        // Only the first digit is changed, so the typed code differs from the real one in that
        // place alone.
        type(d, (code.charAt(0) == '0' ? "1" : "0") + code.substring(1));
        AppTest.toast("验证码错误");
        assertTrue(d.isShowing());
        // A wrong code leaves the card with its owner.
        assertEquals("1", owner("100000000001"));
        type(d, code);
        // Zero cards means the list page is replaced by one that is not a CardListFragment.
        cards(a, 0);
        assertEquals("", owner("100000000001"));
    }
}
