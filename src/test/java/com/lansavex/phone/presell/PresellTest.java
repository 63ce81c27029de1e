/*
 * Robolectric tests of the presale flow: choosing a cabinet and goods in ReserveActivity, the two
 * cabinet pages of ReserveCabinetActivity, confirming an order in ReserveOrderInfoActivity and
 * handling orders in ReserveOrderListActivity. The helpers drive list rows through adapter views
 * and wait on the activity's dialogs or its next started intent, while the results are checked in
 * the Store tables of orders and cabinet stock. An activity started by another one is not launched
 * automatically: the tests read the intent from the shadow and either build the next activity with
 * it or return a result to the caller with receiveResult.
 */
package com.lansavex.phone.presell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.PaymentActivity;
import com.lansavex.phone.activity.presell.ReserveActivity;
import com.lansavex.phone.activity.presell.ReserveCabinetActivity;
import com.lansavex.phone.activity.presell.ReserveOrderInfoActivity;
import com.lansavex.phone.activity.presell.ReserveOrderListActivity;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.dialog.ReserveRulesDialog;
import com.lansavex.phone.widget.EmptyLayout;
import com.lansavex.phone.entity.ReserveCabinetEntity;
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout;
import com.lansavex.phone.widget.refreshlayout.listener.OnLoadMoreListener;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PresellTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset Store and the seeded account, plus the address service
        // bound through AppTest.
        AppTest.fresh();
        AppTest.signIn("13800000001", "123456a");
        AppTest.bindAddressService();
    }

    /**
     * Waits until the nearest cabinet's goods have loaded, with goods giving the expected row
     * count.
     */
    private static ReserveActivity reserve(int goods) throws Exception {
        ReserveActivity a = Robolectric.buildActivity(ReserveActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listView);
        AppTest.idleUntil(() -> list.getAdapter().getCount() == goods, 10000);
        return a;
    }

    private static void tap(Activity a, int row, int button) {
        ListView list = a.findViewById(R.id.listView);
        // getView with no recycled view builds a new row bound to that position, so the row does
        // not have to be on screen for its button listener to act on the adapter's data.
        list.getAdapter().getView(row, null, list).findViewById(button).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Taps reserve and waits for whichever comes first: a showing SweetAlertDialog, or a started
     * activity when no rule stops the order.
     */
    private static SweetAlertDialog dialogAfter(Activity a) throws Exception {
        a.findViewById(R.id.reserve_btn).performClick();
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && ShadowDialog.getLatestDialog().isShowing()
                || shadowOf(a).peekNextStartedActivity() != null, 10000);
        // Returns null when an activity was started, so callers read the intent through
        // getNextStartedActivity and dialog callers get the dialog to tap.
        return shadowOf(a).peekNextStartedActivity() != null ? null : (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Job 1: the nearest presale cabinet's goods, plus/minus, then an order within the window opens the order info. */
    @Test
    public void reserveFromNearestCabinet() throws Exception {
        ReserveActivity a = reserve(3);
        // The nearest cabinet holds three presale goods.
        assertEquals("科技园南区A座大堂", text(a, R.id.cabinet_label));
        tap(a, 0, R.id.increase_btn);
        tap(a, 0, R.id.increase_btn);
        tap(a, 1, R.id.increase_btn);
        // Row 0 tapped twice and row 1 once gives 3 items at ¥72.60; removing one of row 0 leaves
        // ¥42.70, so row 0 costs 72.60 − 42.70 = 29.90 and row 1 costs 42.70 − 29.90 = 12.80.
        assertEquals("3", text(a, R.id.total_num_label));
        assertEquals("¥72.60", text(a, R.id.total_price_label));
        tap(a, 0, R.id.decrease_btn);
        assertEquals("2", text(a, R.id.total_num_label));
        assertEquals("¥42.70", text(a, R.id.total_price_label));
        // With the cart valid and inside the pickup window no dialog appears, so the helper
        // returns null and the order info screen is started.
        assertEquals(null, dialogAfter(a));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ReserveOrderInfoActivity.class.getName(), next.getComponent().getClassName());
        // The cart goes as "id_count" pairs joined by "=", one pair per chosen product, here one
        // each of P1 and P2.
        assertEquals("P1_1=P2_1", next.getStringExtra("skus"));
        assertEquals("今日17:00-21:00", next.getStringExtra("gtime"));
    }

    /** Rules: another cabinet reloads the goods and empties the cart; past its cut-off the order asks for the next day; the unpaid limit blocks. */
    @Test
    public void cabinetTimeWindowAndLimit() throws Exception {
        ReserveActivity a = reserve(3);
        // Something is put in the cart first, so switching cabinets has to ask for confirmation
        // before the cart is dropped.
        tap(a, 0, R.id.increase_btn);
        a.findViewById(R.id.cabinet_label).performClick();
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm_button).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(ReserveCabinetActivity.class.getName(), pick.getComponent().getClassName());
        ReserveCabinetEntity other = new ReserveCabinetEntity("860002", "科技园北区12栋一楼", "", "", "44", "4403", "440305");
        // Returning a cabinet as if picked reloads its goods and resets the item count to 0 at
        // once, before the new list arrives.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("device", other));
        assertEquals("0", text(a, R.id.total_num_label));
        ListView list = a.findViewById(R.id.listView);
        AppTest.idleUntil(() -> list.getAdapter().getCount() == 2, 10000);
        assertEquals("科技园北区12栋一楼", text(a, R.id.cabinet_label));
        tap(a, 1, R.id.increase_btn);
        // The northern cabinet's row 1 costs ¥12.80.
        assertEquals("¥12.80", text(a, R.id.total_price_label));
        SweetAlertDialog late = dialogAfter(a);
        // This cabinet's cut-off has passed, so the order asks to move the pickup to tomorrow;
        // confirming passes the next-day pickup window as gtime.
        assertTrue(late.getContentText().contains("明天"));
        late.findViewById(R.id.confirm_button).performClick();
        assertEquals("明日(或下个工作日)08:00-12:00", shadowOf(a).getNextStartedActivity().getStringExtra("gtime"));

        // Two more unpaid copies of a seeded order, each under its own order number, push the user
        // past the unpaid-order limit.
        for (int i = 0; i < 2; i++) {
            JSONObject o = (JSONObject) Store.find("presellOrders", "orderno", "P202612100900000001").clone();
            o.put("orderno", "X" + i);
            Store.table("presellOrders").add(o);
        }
        SweetAlertDialog tooMany = dialogAfter(a);
        // Above the limit, the dialog refuses the order, and confirming it opens the order list
        // instead of the order info.
        assertTrue(tooMany.getContentText().contains("未支付订单过多"));
        tooMany.findViewById(R.id.confirm_button).performClick();
        assertEquals(ReserveOrderListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The views of ReserveCabinetActivity's page: 0 bought-from, 1 by area. */
    private static View page(ReserveCabinetActivity c, int i) {
        // The fragments are read in the order the fragment manager lists them, which these tests
        // take as bought-from first and by area second.
        return c.getSupportFragmentManager().getFragments().get(i).getView();
    }

    private static ListView list(View page) {
        return page.findViewById(R.id.list_view);
    }

    /**
     * Reads the EmptyLayout type, so a test can tell an empty page, an error page and a page with
     * rows apart.
     */
    private static int state(View page) {
        return ((EmptyLayout) page.findViewById(R.id.empty_layout)).getEmptyType();
    }

    /** Opens the by-area page's picker (fed by getPreSellCitys) and picks province, city and area by row. */
    private static void pickArea(View page, int... rows) throws Exception {
        page.findViewById(R.id.switch_btn).performClick();
        // The switch button opens a popup window, and it is found on the application shadow
        // because the page keeps no reference to it.
        AppTest.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 10000);
        RecyclerView rv = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rvList);
        for (int row : rows) {
            // Each tap loads the next level into the same RecyclerView, so every row waits for its
            // view holder before it is clicked.
            AppTest.idleUntil(() -> rv.findViewHolderForAdapterPosition(row) != null, 5000);
            rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        }
    }

    /** Job 1's cabinet choice: both pages of ReserveCabinetActivity, an area from the picker, the tapped cabinet reloads the goods. */
    @Test
    public void chooseCabinetByArea() throws Exception {
        ReserveActivity a = reserve(3);
        a.findViewById(R.id.cabinet_label).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The picker intent from the reserve screen is used to build ReserveCabinetActivity
        // directly.
        ReserveCabinetActivity c = Robolectric.buildActivity(ReserveCabinetActivity.class, pick).setup().get();
        View bought = page(c, 0), area = page(c, 1);
        // Both pages load on their own; the seeded account has bought from two cabinets, and the
        // area page starts with two nearby cabinets.
        AppTest.idleUntil(() -> list(bought).getCount() == 2 && list(area).getCount() == 2, 10000);
        assertEquals("科技园北区12栋一楼", ((ReserveCabinetEntity) list(bought).getItemAtPosition(1)).getD_name());
        // The by-area page starts with its first row checked and the label set to the current
        // district.
        assertEquals(0, list(area).getCheckedItemPosition());
        assertEquals("南山区", ((TextView) area.findViewById(R.id.area_label)).getText().toString());
        // Picking rows 0, 1 and 0 changes the district, leaving one presale cabinet.
        pickArea(area, 0, 1, 0);
        AppTest.idleUntil(() -> list(area).getCount() == 1, 10000);
        assertEquals("天河区", ((TextView) area.findViewById(R.id.area_label)).getText().toString());
        shadowOf(list(area)).performItemClick(0);
        // Tapping a cabinet finishes the picker with it as the result, and that result is passed
        // back to the reserve screen, which reloads its goods.
        assertTrue(c.isFinishing());
        shadowOf(a).receiveResult(pick, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        AppTest.idleUntil(() -> text(a, R.id.cabinet_label).equals("天河城东门"), 10000);
        AppTest.idleUntil(() -> ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount() == 1, 10000);
    }

    /** Rules of the cabinet pages: no orders, no bought-from rows; an area without presale cabinets is empty; no location offers the settings. */
    @Test
    public void cabinetPagesEmptyOrUnlocated() throws Exception {
        // This second account has no orders, so the bought-from page ends in TYPE_EMPTY, not in an
        // error.
        AppTest.signIn("13800000003", "abc12345");
        ReserveCabinetActivity c = Robolectric.buildActivity(ReserveCabinetActivity.class).setup().get();
        View bought = page(c, 0), area = page(c, 1);
        AppTest.idleUntil(() -> state(bought) == EmptyLayout.TYPE_EMPTY && list(area).getCount() == 2, 10000);
        pickArea(area, 0, 1);
        // After the presale block is taken off this cabinet, picking again gives an area with no
        // presale cabinets, so the page empties instead of keeping the earlier rows.
        Store.find("cabinets", "deviceId", "860005").remove("presell");
        pickArea(area, 0);
        AppTest.idleUntil(() -> state(area) == EmptyLayout.TYPE_EMPTY, 10000);
        assertEquals(0, list(area).getCount());

        // With the latitude property cleared no location is available, so the by-area page shows
        // an error instead of cabinets.
        System.clearProperty("location.lat");
        ReserveCabinetActivity d = Robolectric.buildActivity(ReserveCabinetActivity.class).setup().get();
        View unlocated = page(d, 1);
        AppTest.idleUntil(() -> state(unlocated) == EmptyLayout.TYPE_ERROR, 10000);
        // The error button asks for location permission with a toast and opens this app's settings
        // page.
        unlocated.findViewById(R.id.empty_error_button).performClick();
        assertEquals("请打开定位权限", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(d).getNextStartedActivity().getAction());
    }

    /** Job 2: the order info shows the cabinet, goods and total; submit creates the unpaid order and opens its payment (type 2). */
    @Test
    public void confirmOrder() throws Exception {
        ReserveCabinetEntity device = new ReserveCabinetEntity("860001", "科技园南区A座大堂", "", "", "44", "4403", "440305");
        // The screen is built directly with the three extras the reserve screen passes: the
        // cabinet, the cart string and the pickup window.
        ReserveOrderInfoActivity a = Robolectric.buildActivity(ReserveOrderInfoActivity.class, new Intent()
                .putExtra("device", device).putExtra("skus", "P1_2=P4_1").putExtra("gtime", "今日17:00-21:00")).setup().get();
        // Two of P1 and one of P4 make a total of ¥104.80.
        AppTest.idleUntil(() -> text(a, R.id.total_price_label).equals("¥104.80"), 10000);
        assertEquals("科技园南区A座大堂", text(a, R.id.address_label));
        ((ViewGroup) a.findViewById(R.id.pickup_label)).getChildAt(2).performClick();
        Dialog rules = ShadowDialog.getLatestDialog();
        assertTrue(rules instanceof ReserveRulesDialog && rules.isShowing());
        assertEquals(a.getString(R.string.reserve_rules_pickup_title), ((TextView) rules.findViewById(R.id.title_label)).getText().toString());
        rules.findViewById(R.id.ok_btn).performClick();
        a.findViewById(R.id.submit).performClick();
        Intent pay = AppTest.next(a);
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        // Order type "2" marks a presale order for PaymentActivity, and the money goes as text
        // with two decimals.
        assertEquals("2", pay.getStringExtra("orderType"));
        assertEquals("104.80", pay.getStringExtra("orderMoney"));
        JSONObject order = Store.find("presellOrders", "orderno", pay.getStringExtra("orderNo"));
        // Submitting creates the order as unpaid, and the one P4 bought is taken off the cabinet's
        // stock, which is left at 4.
        assertEquals("unpaid", order.getString("status"));
        assertEquals(4, Store.find("cabinets", "deviceId", "860001").getJSONObject("presell").getJSONObject("goods").getIntValue("P4"));
    }

    /** Job 3 and the order states: pages of 8; pay opens the payment, cancel (after confirming) and confirm receipt change the stand-in's order. */
    @Test
    public void orderList() throws Exception {
        // Seven copies with older add times join the seeded orders so the list needs two pages.
        for (int i = 0; i < 7; i++) {
            JSONObject o = (JSONObject) Store.find("presellOrders", "orderno", "P202510150900000003").clone();
            o.put("orderno", "Q" + i);
            o.put("addtime", "2024-01-0" + (i + 1) + " 00:00:00");
            Store.table("presellOrders").add(o);
        }
        ReserveOrderListActivity a = Robolectric.buildActivity(ReserveOrderListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listView);
        // A page holds eight orders, and the second page brings the remaining two, making ten.
        AppTest.idleUntil(() -> list.getAdapter().getCount() == 8, 10000);
        SmartRefreshLayout layout = a.findViewById(R.id.refresh_layout);
        // The load-more listener is called directly from the refresh layout's field rather than by
        // dragging the list.
        ReflectionHelpers.<OnLoadMoreListener>getField(layout, "mLoadMoreListener").onLoadMore(layout);
        AppTest.idleUntil(() -> list.getAdapter().getCount() == 10, 10000);
        // Row 0 is the newest seeded order, and it is unpaid: paying opens payment with order type
        // "2".
        tap(a, 0, R.id.pay_button);
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals("P202612100900000001", pay.getStringExtra("orderNo"));
        assertEquals("2", pay.getStringExtra("orderType"));
        tap(a, 1, R.id.receipt_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // Confirming receipt on row 1 marks that order finished in the Store.
        AppTest.idleUntil(() -> Store.find("presellOrders", "orderno", "P202611200800000002").getString("status").equals("finished"), 10000);
        tap(a, 0, R.id.cancel_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // Cancelling row 0 drops it from the list, 10 rows becoming 9, marks it cancelled, and
        // returns its P1 units to the cabinet, bringing that stock to 21.
        AppTest.idleUntil(() -> list.getAdapter().getCount() == 9, 10000);
        assertEquals("cancelled", Store.find("presellOrders", "orderno", "P202612100900000001").getString("status"));
        assertEquals(21, Store.find("cabinets", "deviceId", "860001").getJSONObject("presell").getJSONObject("goods").getIntValue("P1"));
    }
}
