/*
 * Robolectric tests of the signed-in user's wallet screens: the balance with its money log, the
 * recharge screen's payment attempts, and the points log, including paging of both logs and an
 * unreadable reply. Each test starts the activity through start() and waits through rows() until
 * the list adapter holds the expected count, because the data arrives asynchronously from the
 * Store-backed requests. Tests then check the adapter items, the label texts and the Store tables
 * the screens read or write.
 */
package com.lansavex.phone.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.personal.UserBalanceWaterActivity;
import com.lansavex.phone.activity.personal.UserPointsActivity;
import com.lansavex.phone.activity.personal.UserRechargeActivity;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.entity.BalanceWaterEntity;
import com.lansavex.phone.entity.PointsLogHttpEntity;
import com.lansavex.phone.entity.RechargeModel;
import com.lansavex.phone.widget.EmptyLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WalletTest {

    @Before
    public void setUp() throws Exception {
        // Resetting the Store first makes every count below exact, so each test sees only the
        // seeded rows plus what it adds itself.
        AppTest.fresh();
        // Signs in as the seeded account whose rows carry uid "1", which is why the seeded log
        // rows and the users lookup further down use that uid.
        AppTest.signIn("13800000001", "123456a");
    }

    /**
     * setup() runs create, start and resume, so the activity has already sent its first request
     * when it is returned.
     */
    private static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /**
     * Asserts nothing itself: it polls until the adapter holds exactly count rows and fails only
     * when the timeout passes, so a later page must be awaited with a new call carrying the larger
     * count.
     */
    private static ListView rows(Activity a, int id, int count) throws Exception {
        ListView list = a.findViewById(id);
        AppTest.idleUntil(() -> list.getAdapter().getCount() == count, 10000);
        return list;
    }

    // scrolls the list to its end and drags up, as a user loads more
    private static void loadMore(View layout, ListView list) throws Exception {
        // Selecting the last row scrolls the list to its bottom; only once it cannot scroll
        // further does the drag reach the refresh layout as a load-more pull instead of scrolling
        // the list.
        list.setSelection(list.getAdapter().getCount() - 1);
        // setSelection only takes effect after a layout pass, so the loop idles until the list
        // reports it can no longer scroll down.
        AppTest.idleUntil(() -> !list.canScrollVertically(1), 5000);
        AppTest.drag(layout, -300);
    }

    @Test
    public void walletShowsBalanceAndRecordsNewestFirst() throws Exception {
        UserBalanceWaterActivity a = start(UserBalanceWaterActivity.class);
        // The seeded account has three money-log rows, and the balance label is checked only after
        // they arrive.
        ListView list = rows(a, R.id.balance_water_list, 3);
        assertEquals("25.50", ((TextView) a.findViewById(R.id.balance_label)).getText().toString());
        // Newest first: the debit is row 0 and the top-up is the last of the three rows.
        assertEquals("-15.00", ((BalanceWaterEntity) list.getAdapter().getItem(0)).getMoney());
        assertEquals("+50.00", ((BalanceWaterEntity) list.getAdapter().getItem(2)).getMoney());
        a.findViewById(R.id.recharge_btn).performClick();
        // The recharge button only starts UserRechargeActivity; the test reads the intent back
        // from the shadow and does not run the new screen.
        assertEquals(UserRechargeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void walletShowsAnErrorWhenTheReplyCannotBeRead() throws Exception {
        // The raw setting replaces the reply body for that path, so the screen receives text it
        // cannot parse.
        Store.setSetting("raw /Appucenter/financeSummary.html", "<html><body>502 Bad Gateway</body></html>"); // a proxy's page
        EmptyLayout empty = start(UserBalanceWaterActivity.class).findViewById(R.id.error_layout);
        // A parse failure ends in TYPE_ERROR on the error layout, not in TYPE_EMPTY, and the
        // expected message is the parse-error text.
        AppTest.idleUntil(() -> empty.getEmptyType() == EmptyLayout.TYPE_ERROR, 10000);
        assertEquals("数据解析错误", empty.getErrorMessage());
    }

    @Test
    public void rechargeRequestsTheChosenCardAndStaysUnpaid() throws Exception {
        UserRechargeActivity a = start(UserRechargeActivity.class);
        GridView grid = a.findViewById(R.id.recharge_gridview);
        // The seeded recharge cards are four; the button stays disabled until both a card and a
        // payment method are chosen.
        AppTest.idleUntil(() -> grid.getAdapter().getCount() == 4, 10000);
        assertFalse(a.findViewById(R.id.recharge_btn).isEnabled());
        // Choosing a card alone, here the one at position 1, still leaves the button disabled.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertFalse(a.findViewById(R.id.recharge_btn).isEnabled());
        ((RadioButton) a.findViewById(R.id.alipay_radiobtn)).setChecked(true);
        assertTrue(a.findViewById(R.id.recharge_btn).isEnabled());
        // That card's pay amount of 98 is the amount later written as "98.00" into the ALI
        // request.
        assertEquals(98.0f, ((RechargeModel) grid.getAdapter().getItem(1)).getPaymoney(), 0.001);
        a.findViewById(R.id.recharge_btn).performClick();
        // The Alipay attempt ends with the failure toast, and the request stays in WAIT_BUYER_PAY.
        AppTest.toast("支付失败");
        ((RadioButton) a.findViewById(R.id.wxpay_radiobtn)).setChecked(true);
        a.findViewById(R.id.recharge_btn).performClick();
        // The WeChat attempt is refused with the client-version toast, yet a second request row is
        // written first with channel WX.
        AppTest.toast("微信版本过低");
        JSONObject ali = Store.table("payRequests").getJSONObject(0);
        // Joining channel, amount and state checks all three fields of the first request in one
        // comparison.
        assertEquals("ALI98.00WAIT_BUYER_PAY", ali.getString("channel") + ali.getString("amount") + ali.getString("state"));
        assertEquals("WX", Store.table("payRequests").getJSONObject(1).getString("channel"));
        // The balance stays at the same 25.50 shown by the wallet test, so neither attempt
        // credited the account, and the screen stays open.
        assertEquals("25.50", Store.find("users", "uid", "1").getString("money"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void pointsShowTotalAndLog() throws Exception {
        UserPointsActivity a = start(UserPointsActivity.class);
        // The seeded points log has three rows; the total label shows 124 and the newest entry is
        // +15.
        ListView list = rows(a, R.id.listview, 3);
        assertEquals("124", ((TextView) a.findViewById(R.id.points)).getText().toString());
        assertEquals("+15", ((PointsLogHttpEntity.PointsLog) list.getAdapter().getItem(0)).ppoint);
    }

    @Test
    public void walletAndPointsLoadTwelveAtATimeNewestFirst() throws Exception {
        // Twelve days are added to each log, so together with the three seeded rows each log holds
        // 15 entries.
        for (int i = 1; i <= 12; i++) {
            String day = String.format("2026-01-%02d 10:00:00", i);
            Store.table("moneyLog").add(JSONObject.parseObject("{uid:'1',title:'充值',money:'+" + i + ".00',balance_money:'1',add_time:'" + day + "'}"));
            Store.table("pointLog").add(JSONObject.parseObject("{uid:'1',title:'奖励',ppoint:'+" + i + "',pendpoint:'1',paddtime:'" + day + "'}"));
        }
        UserBalanceWaterActivity w = start(UserBalanceWaterActivity.class);
        ListView money = rows(w, R.id.balance_water_list, 12);
        // A page holds twelve rows, so the first page is exactly the added days, newest (day 12,
        // +12.00) first and day 1 last.
        assertEquals("+12.00", ((BalanceWaterEntity) money.getAdapter().getItem(0)).getMoney());
        assertEquals("+1.00", ((BalanceWaterEntity) money.getAdapter().getItem(11)).getMoney());
        loadMore(w.findViewById(R.id.refreshLayout), money);
        // The second page brings the remaining three seeded rows, 12 + 3 = 15, and row 12 is the
        // seeded debit that was row 0 when it was alone.
        rows(w, R.id.balance_water_list, 15);
        assertEquals("-15.00", ((BalanceWaterEntity) money.getAdapter().getItem(12)).getMoney());
        UserPointsActivity p = start(UserPointsActivity.class);
        ListView points = rows(p, R.id.listview, 12);
        assertEquals("+12", ((PointsLogHttpEntity.PointsLog) points.getAdapter().getItem(0)).ppoint);
        loadMore(p.findViewById(R.id.mRefreshLayout), points);
        rows(p, R.id.listview, 15);
        // The points log pages the same way; row 14, the last of the 15, is the oldest seeded
        // points entry, +100.
        assertEquals("+100", ((PointsLogHttpEntity.PointsLog) points.getAdapter().getItem(14)).ppoint);
    }
}
