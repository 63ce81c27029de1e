/*
 * Tests the user's order list, order detail and paging against the in-memory Store after AppTest
 * signs in a seeded user. orders(count) opens UserOrdersActivity and waits for that many rows plus
 * a settling time; row() builds a row view straight from the adapter so clicks run the adapter's
 * own listeners. The tests press pay, delete, share, detail and praise, then check the started
 * intents, the shown dialogs, the figures on the detail page and the changes left in Store. The
 * last test adds orders to check paging by eight, the no-more-data flag and that refresh starts
 * over from the first page.
 */
package com.lansavex.phone.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.OrderDtlActivity;
import com.lansavex.phone.activity.PaymentActivity;
import com.lansavex.phone.activity.personal.UserOrdersActivity;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.dialog.PlatformShareDialog;
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout;
import com.lansavex.phone.widget.refreshlayout.listener.OnLoadMoreListener;
import com.lansavex.phone.widget.refreshlayout.listener.OnRefreshListener;
import com.lansavex.phone.widget.supertextview.SuperTextView;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OrdersTest {

    @Before
    public void setUp() throws Exception {
        AppTest.fresh();
        AppTest.signIn("13800000001", "123456a");
    }

    private static UserOrdersActivity orders(int count) throws Exception {
        UserOrdersActivity a = Robolectric.buildActivity(UserOrdersActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listview);
        // Waits for the first page to fill the list with the expected number of rows.
        AppTest.idleUntil(() -> list.getAdapter().getCount() == count, 10000);
        // The extra 800 ms gives the second first-page reply time to land before the test clicks
        // anything; the wait is capped at 5000 ms.
        long settled = System.currentTimeMillis() + 800; // onCreate and onResume both ask for the first page
        AppTest.idleUntil(() -> System.currentTimeMillis() > settled, 5000);
        return a;
    }

    private static View row(Activity a, int id, int position) {
        ListView list = a.findViewById(id);
        // A null convertView makes the adapter build a fresh row whose buttons carry the listeners
        // for that position.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void myOrdersPayDeleteShare() throws Exception {
        // Three orders are seeded for this user; the first is unpaid.
        UserOrdersActivity a = orders(3);
        row(a, R.id.listview, 0).findViewById(R.id.pay_button).performClick();
        Intent pay = AppTest.next(a);
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The pay intent carries that order's number and its amount as strings.
        assertEquals("C202612100915000003", pay.getStringExtra("orderNo"));
        assertEquals("9.90", pay.getStringExtra("orderMoney"));
        row(a, R.id.listview, 1).findViewById(R.id.delete_button).performClick();
        // The delete asks first; confirming it sends the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        ListView list = a.findViewById(R.id.listview);
        AppTest.idleUntil(() -> list.getAdapter().getCount() == 2, 10000);
        // The order is only flagged as deleted in Store and drops out of the list, which shrinks
        // from 3 to 2.
        assertTrue(Store.find("orders", "orderno", "C202512051820000002").getBooleanValue("deleted"));
        // After the delete, position 1 holds what was the third order.
        row(a, R.id.listview, 1).findViewById(R.id.share_button).performClick();
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PlatformShareDialog, 10000);
    }

    @Test
    public void orderDetailsFiguresPraiseShare() throws Exception {
        UserOrdersActivity a = orders(3);
        row(a, R.id.listview, 2).findViewById(R.id.detail_button).performClick();
        Intent detail = AppTest.next(a);
        OrderDtlActivity d = Robolectric.buildActivity(OrderDtlActivity.class, detail).setup().get();
        TextView price = d.findViewById(R.id.pay_price_label);
        // Waiting for the paid price means the detail reply has arrived: total 12.50 minus 3.00 in
        // red packets gives 9.50.
        AppTest.idleUntil(() -> "¥9.50".equals(price.getText().toString()), 10000);
        assertEquals("¥12.50", ((SuperTextView) d.findViewById(R.id.total_price)).getRightString());
        assertEquals("-¥3.00", ((SuperTextView) d.findViewById(R.id.redpackets_price_label)).getRightString());
        // Points shown for this order are expected as "+9".
        assertEquals("+9", ((SuperTextView) d.findViewById(R.id.points_label)).getRightString());
        assertEquals("科技园南区A座大堂", ((TextView) d.findViewById(R.id.order_location_label)).getText().toString());
        assertEquals(2, ((ListView) d.findViewById(R.id.listview)).getAdapter().getCount());
        row(d, R.id.listview, 1).findViewById(R.id.praise_label).performClick();
        // One praise is seeded, so a size of 2 means the new praise was stored at index 1.
        AppTest.idleUntil(() -> Store.table("praises").size() == 2, 10000);
        JSONObject praise = (JSONObject) Store.table("praises").get(1);
        assertEquals("1", praise.getString("orderid"));
        assertEquals("G3", praise.getString("skuid"));
        // The row is rebuilt each poll, so the label reflects the adapter's current data.
        AppTest.idleUntil(() -> "已赞".equals(((TextView) row(d, R.id.listview, 1).findViewById(R.id.praise_label)).getText().toString()), 10000);
        // Once the detail has loaded, the red-packet view opens the share dialog.
        d.findViewById(R.id.redpackets_view).performClick();
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PlatformShareDialog, 10000);

        Store.find("users", "uid", "1").put("skey", "stale"); // the session ran out: the detail request is refused
        OrderDtlActivity refused = Robolectric.buildActivity(OrderDtlActivity.class, detail).setup().get();
        // The refused detail request is expected to end in a toast asking the user to log in
        // first.
        AppTest.toast("请先登录");
        refused.findViewById(R.id.redpackets_view).performClick(); // nothing to share yet: nothing happens
    }

    @Test
    public void ordersPageByEightAndRefreshStartsOver() throws Exception {
        JSONObject paid = Store.find("orders", "orderid", "1");
        // Seven copies of the paid order, ids 90 to 96, with add times one second apart on the
        // same day, bring the total to 10 orders.
        for (int i = 0; i < 7; i++) {
            JSONObject copy = (JSONObject) paid.clone();
            copy.put("orderid", "9" + i);
            copy.put("orderno", "C20240101000000009" + i);
            copy.put("addtime", "2024-01-01 00:00:0" + i);
            Store.table("orders").add(copy);
        }
        // A full first page is 8 rows even though 10 orders exist.
        UserOrdersActivity a = orders(8);
        SmartRefreshLayout layout = a.findViewById(R.id.mRefreshLayout);
        ListAdapter adapter = ((ListView) a.findViewById(R.id.listview)).getAdapter();
        // The listener is read by reflection and called directly in place of a swipe gesture.
        OnLoadMoreListener more = ReflectionHelpers.getField(layout, "mLoadMoreListener");
        more.onLoadMore(layout);
        AppTest.idleUntil(() -> adapter.getCount() == 10, 10000);
        // The list is newest first: the seeded unpaid order leads, and the copy with the earliest
        // add time, ...0090, ends the second page.
        assertEquals("C202612100915000003", ((com.lansavex.phone.entity.OrderSummary) adapter.getItem(0)).getOrderno());
        assertEquals("C202401010000000090", ((com.lansavex.phone.entity.OrderSummary) adapter.getItem(9)).getOrderno());
        more.onLoadMore(layout);
        // A further load finds nothing new, so the layout must set its no-more-data flag and the
        // count stays at 10.
        AppTest.idleUntil(() -> ReflectionHelpers.getField(layout, "mNoMoreData"), 10000);
        assertEquals(10, adapter.getCount());
        ReflectionHelpers.<OnRefreshListener>getField(layout, "mRefreshListener").onRefresh(layout);
        // Refresh reloads only the first page of 8 and clears the no-more-data flag, so loading
        // more works again.
        AppTest.idleUntil(() -> adapter.getCount() == 8 && !ReflectionHelpers.<Boolean>getField(layout, "mNoMoreData"), 10000);
    }
}
