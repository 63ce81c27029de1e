/*
 * Robolectric tests of buying drugs from cabinet 870001. They cover browsing the cabinet's grid
 * and category tags, opening a drug's detail, paying from the balance in the pay popup, and the
 * rule for when the balance option is enabled. detail() and buy() make up the shared flow: buy
 * waits for the price, clicks submit, waits for the popup held in the private popupWin field to
 * show, and returns the balance radio from its content view. Both tests read the outcome back from
 * Store.
 */
package com.lansavex.phone.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.MainActivity;
import com.lansavex.phone.activity.drugs.DrugDtlActivity;
import com.lansavex.phone.activity.drugs.DrugListActivity;
import com.lansavex.phone.activity.drugs.PaymentSuccessActivity;
import com.lansavex.phone.activity.personal.UserOrdersActivity;
import com.lansavex.phone.backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DrugTest {

    @Before
    public void setUp() {
        AppTest.fresh();
    }

    /**
     * Builds the detail screen for cabinet 870001 and the given drug id, with no sign-in of its
     * own.
     */
    private static DrugDtlActivity detail(String drug) {
        return Robolectric.buildActivity(DrugDtlActivity.class,
                new Intent().putExtra("sim", "870001").putExtra("drugid", drug)).setup().get();
    }

    /** Opens the pay popup of a shown drug; returns its balance radio. */
    private static RadioButton buy(DrugDtlActivity a) throws Exception {
        // Waits until the price label has text, so the drug's details have arrived before submit
        // is clicked.
        AppTest.idleUntil(() -> ((TextView) a.findViewById(R.id.price_label)).getText().length() > 0, 10000);
        a.findViewById(R.id.submit).performClick();
        // popupWin is read by reflection; it stays null until the first submit creates the popup.
        AppTest.idleUntil(() -> getField(a) != null && ((PopupWindow) getField(a)).isShowing(), 10000);
        return ((PopupWindow) getField(a)).getContentView().findViewById(R.id.balance_radiobtn);
    }

    /** Job 4: the cabinet's grid and category filter, a drug's detail, a balance payment, the success screen's buttons. */
    @Test
    public void buyDrugWithBalance() throws Exception {
        AppTest.signIn("13800000001", "123456a");
        AppTest.bindAddressService();
        // Permissions are granted before MainActivity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrugListActivity list = Robolectric.buildActivity(DrugListActivity.class, new Intent().putExtra("sim", "870001")).setup().get();
        GridView grid = list.findViewById(R.id.gridView);
        // The unfiltered grid holds 4 drugs and there are 4 category tags; tag 3 narrows the grid
        // to 2, and tag 0 brings back all 4.
        AppTest.idleUntil(() -> grid.getAdapter().getCount() == 4, 10000);
        ViewGroup tags = list.findViewById(R.id.tag_flowlayout);
        assertEquals(4, tags.getChildCount());
        tags.getChildAt(3).performClick();
        AppTest.idleUntil(() -> grid.getAdapter().getCount() == 2, 10000);
        tags.getChildAt(0).performClick();
        AppTest.idleUntil(() -> grid.getAdapter().getCount() == 4, 10000);
        shadowOf(grid).performItemClick(0);
        // The first grid item opens the detail screen for drug M1.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(DrugDtlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("M1", next.getStringExtra("drugid"));

        DrugDtlActivity a = Robolectric.buildActivity(DrugDtlActivity.class, next).setup().get();
        RadioButton balance = buy(a);
        // With enough balance, the balance radio is clickable and already checked.
        assertTrue(balance.isClickable());
        assertEquals(R.id.balance_radiobtn, ((RadioGroup) balance.getParent()).getCheckedRadioButtonId());
        ((PopupWindow) getField(a)).getContentView().findViewById(R.id.payment_button).performClick();
        // Paying leads to PaymentSuccessActivity.
        assertEquals(PaymentSuccessActivity.class.getName(), AppTest.next(a).getComponent().getClassName());
        // The balance after payment is 13.00; setScale(2) gives the text two decimals whatever
        // scale the stored value has.
        assertEquals("13.00", Store.find("users", "mobile", "13800000001").getBigDecimal("money").setScale(2).toPlainString());
        // The cabinet's stock of M1 is 3 after the purchase.
        assertEquals(3, Store.find("drugCabinets", "sim", "870001").getJSONObject("stock").getIntValue("M1"));

        // The success screen is built without an intent.
        PaymentSuccessActivity done = Robolectric.buildActivity(PaymentSuccessActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) done.getWindow().getDecorView();
        AppTest.underHeader(done, AppTest.findText(screen, "返回首页"), AppTest.findText(screen, "查看订单"));
        AppTest.findText(screen, "返回首页").performClick();
        // Going back home finishes the success, detail and list screens while MainActivity keeps
        // running.
        assertTrue(done.isFinishing() && a.isFinishing() && list.isFinishing() && !main.isFinishing());
        AppTest.findText(screen, "查看订单").performClick();
        // The view-orders button opens the user's orders.
        assertEquals(UserOrdersActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    /** Rule: the balance option is offered only when the balance covers the price (8.00 against 12.50 and 6.00, then 5.00 against 6.00). */
    @Test
    public void balanceEnoughOrNot() throws Exception {
        AppTest.signIn("13800000003", "abc12345");
        RadioButton balance = buy(detail("M1"));
        // User 3's balance does not cover M1: the radio cannot be clicked and nothing in its group
        // is checked, which getCheckedRadioButtonId reports as -1.
        assertFalse(balance.isClickable());
        assertEquals(-1, ((RadioGroup) balance.getParent()).getCheckedRadioButtonId());
        DrugDtlActivity a = detail("M4");
        // The balance does cover M4, so its radio is clickable.
        assertTrue(buy(a).isClickable());
        ((PopupWindow) getField(a)).getContentView().findViewById(R.id.close_btn).performClick();
        // The popup is closed, then the balance is lowered to 5.00, which no longer covers M4 when
        // the popup is opened again.
        Store.find("users", "mobile", "13800000003").put("money", "5.00");
        balance = buy(a);
        assertFalse(balance.isClickable());
        assertEquals(-1, ((RadioGroup) balance.getParent()).getCheckedRadioButtonId());
    }

    /**
     * Reads the popup through reflection on popupWin.
     */
    private static Object getField(DrugDtlActivity a) {
        return ReflectionHelpers.getField(a, "popupWin");
    }
}
