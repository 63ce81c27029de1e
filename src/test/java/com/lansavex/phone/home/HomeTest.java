/*
 * Robolectric tests of the home tab and the cabinet pages it leads to: the nearest cabinet found
 * from the location, the banner's web page, the activity grid, picking another cabinet, paged
 * lists, the stock-out report, location failure and failed requests. The location fix follows the
 * system properties location.lat and location.lng that moveTo sets, and clearing one leads to the
 * location failure. Tests edit Store before a screen loads or refreshes to change what it
 * receives. startMain waits for the nearby label and then drains the queued started intents, so
 * the next() and started() calls that follow see only activities the test itself caused.
 */
package com.lansavex.phone.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.CabinetGoodsActivity;
import com.lansavex.phone.activity.MainActivity;
import com.lansavex.phone.activity.MoreCabinetActivity;
import com.lansavex.phone.activity.WebViewActivity;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.entity.BDLocationEntity;
import com.lansavex.phone.entity.CabinetEntity;
import com.lansavex.phone.eventobj.TabEvent;
import com.lansavex.phone.fragment.XmgFragment;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.widget.EmptyLayout;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Address prefixes of two cabinets: A is the nearest at the starting location, B is shown
     * after moving or after picking cabinet 860002.
     */
    private static final String A = "科技园南区A座大堂", B = "科技园北区12栋一楼";

    @Before
    public void setUp() {
        AppTest.fresh();
    }

    private static MainActivity startMain(String address) throws Exception {
        AppTest.bindAddressService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitText(main.findViewById(R.id.nearby_deviceid_label), address);
        // Each call removes one queued intent; the loop runs until the queue is empty.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops the permission requests made at start
        }
        return main;
    }

    private static void waitText(TextView view, String start) throws Exception {
        // startsWith is used because the label may show more after the address.
        AppTest.idleUntil(() -> view.getText().toString().startsWith(start), 15000);
    }

    private static void waitCount(View list, int n) throws Exception {
        // Cast to AdapterView so the same wait serves both grids and lists.
        AppTest.idleUntil(() -> ((AdapterView<?>) list).getAdapter().getCount() == n, 15000);
    }

    private static void waitType(EmptyLayout layout, int type) throws Exception {
        AppTest.idleUntil(() -> layout.getEmptyType() == type, 15000);
    }

    private static String started(Activity a) throws Exception {
        // Returns only the simple class name, e.g. "ReserveActivity", so the grid test can compare
        // against a plain list.
        String name = AppTest.next(a).getComponent().getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static <T extends Activity> T open(Class<T> c, String sim) {
        return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtra("sim", sim)).setup().get();
    }

    private static void toBottom(AbsListView list) {
        // Selects the last row, then idles the main looper so the scroll has happened before a
        // pull-up drag.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void moveTo(String lat, String lng) {
        System.setProperty("location.lat", lat);
        System.setProperty("location.lng", lng);
    }

    @Test
    public void homeTabShowsNearestCabinetAndOpensItsPages() throws Exception {
        AppTest.signIn("13800000001", "123456a");
        MainActivity main = startMain(A);
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_banner).getVisibility());
        // The home tab shows the banner and 8 recommended items.
        assertEquals(8, ((RecyclerView) main.findViewById(R.id.recom_recycler)).getAdapter().getItemCount());

        ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.home_banner)).getChildAt(0);
        // Idling lets the pager lay out its pages before its first child is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        pager.getChildAt(0).performClick();
        Intent web = AppTest.next(main);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView view = page.findViewById(R.id.webView);
        assertEquals("https://api.shop.example/page/new.html", shadowOf(view).getLastLoadedUrl());
        // Calls the client directly, as the WebView would for a link to the next page.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://api.shop.example/page/next.html");
        // an image of the next page answers 404: the user stays on that page
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (p, m, args) ->
                        m.getName().equals("getUrl") ? Uri.parse("https://api.shop.example/img/none.png") : m.getReturnType() == boolean.class ? false : null),
                new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        // The proxied request answers getUrl with the image URL, false for boolean methods and
        // null otherwise; after the image's 404 the last loaded URL is still the next page, so the
        // error does not navigate away.
        assertEquals("https://api.shop.example/page/next.html", shadowOf(view).getLastLoadedUrl());

        AdapterView<?> grid = main.findViewById(R.id.activity_gridview);
        List<String> pages = new ArrayList<>();
        // Clicks each grid item in turn and records which activity it opened; the expected order
        // is the five names below.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            grid.performItemClick(null, i, i);
            pages.add(started(main));
        }
        assertEquals("[RedPacketActivity, RegisterBonusActivity, UserInviteAppActivity, ShopWebViewActivity, ReserveActivity]", pages.toString());

        moveTo("22.5512", "113.9430");
        // A downward drag of 2000 refreshes the home tab, which then shows cabinet B for the new
        // coordinates.
        AppTest.drag(main.findViewById(R.id.refreshLayout), 2000);
        waitText(main.findViewById(R.id.nearby_deviceid_label), B);

        Store.setSetting("raw /App/indexPage02.html", "{\"code\":0,\"msg\":\"ok\",\"data\":{\"deviceId\":\"\",\"deviceAddress\":\"\"}}"); // no advert
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        AppTest.drag(main.findViewById(R.id.refreshLayout), 2000);
        // With an empty deviceId in the answer, the label says no cabinet was found nearby.
        waitText(main.findViewById(R.id.nearby_deviceid_label), "附近未发现小卖柜");
    }

    @Test
    public void tabEventAfterTheScreenStoppedStillSwitches() throws Exception {
        AppTest.signIn("13800000001", "123456a");
        AppTest.bindAddressService();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().tabEventBus(new TabEvent(1)); // as EventBus hands it over, e.g. after signing in
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        c.restart().resume();
        // The tab event sent before the stop still selects the tab at index 1 once the screen
        // resumes.
        assertTrue(c.get().findViewById(R.id.my_layout).isSelected());
    }

    @Test
    public void otherCabinetPickedReloadsHomeTab() throws Exception {
        MainActivity main = startMain(A);
        main.findViewById(R.id.nearby_deviceid_label).performClick();
        // Clicking the label starts the picker for a result, passing the current cabinet 860001.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("860001", pick.getStringExtra("sim"));
        MoreCabinetActivity more = Robolectric.buildActivity(MoreCabinetActivity.class, pick).setup().get();
        AbsListView list = more.findViewById(R.id.listView);
        waitCount(list, 5);
        // The current cabinet is pre-checked at position 0; picking position 1 finishes the picker
        // with 860002.
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(null, 1, 1);
        assertTrue(more.isFinishing());
        assertEquals("860002", shadowOf(more).getResultIntent().getStringExtra("sim"));
        // Hands the picker's result to the main screen, which reloads and shows B.
        shadowOf(main).receiveResult(pick, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        waitText(main.findViewById(R.id.nearby_deviceid_label), B);
    }

    @Test
    public void cabinetGoodsAndStockOutReport() throws Exception {
        AppTest.signIn("13800000001", "123456a");
        MainActivity main = startMain(A);
        main.findViewById(R.id.more_layout).performClick();
        Intent goods = AppTest.next(main);
        // The more button opens the goods page for the nearest cabinet, which lists 9 goods under
        // A's title.
        assertEquals("860001", goods.getStringExtra("sim"));
        CabinetGoodsActivity page = Robolectric.buildActivity(CabinetGoodsActivity.class, goods).setup().get();
        waitCount(page.findViewById(R.id.gridView), 9);
        waitText(page.findViewById(R.id.tv_title), A);

        // Cabinet 860003 has no goods, so its page shows the empty state with a restock-reminder
        // button.
        CabinetGoodsActivity empty = open(CabinetGoodsActivity.class, "860003");
        EmptyLayout layout = empty.findViewById(R.id.empty_layout);
        waitType(layout, EmptyLayout.TYPE_EMPTY);
        TextView remind = layout.findViewById(R.id.empty_empty_button);
        assertEquals("提醒补货", remind.getText().toString());
        remind.performClick();
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog, 10000);
        assertEquals("感谢提醒,我们会尽快补货", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        // The reminder is stored against cabinet 860003.
        assertEquals("860003", ((JSONObject) Store.table("stockOutReports").get(0)).getString("deviceId"));
    }

    @Test
    public void locationFixIsStoredAndNoFixShowsTheFailure() throws Exception {
        MainActivity main = startMain(A);
        BDLocationEntity stored = SharedPreferencesUtils.getInstance().getDBLocation();
        // The fix is stored as strings and compared to AppTest.LAT and AppTest.LNG within 1e-9.
        assertEquals(AppTest.LAT, Double.parseDouble(stored.mLatitude), 1e-9);
        assertEquals(AppTest.LNG, Double.parseDouble(stored.mLongitude), 1e-9);

        // With location.lat cleared, the next refresh reports the location failure in both the
        // empty layout and the label.
        System.clearProperty("location.lat");
        AppTest.drag(main.findViewById(R.id.refreshLayout), 2000);
        EmptyLayout layout = main.findViewById(R.id.loading_container);
        waitType(layout, EmptyLayout.TYPE_ERROR);
        assertEquals("定位失败，请确认是否打开定位权限", layout.getErrorMessage());
        assertEquals("定位失败", ((TextView) main.findViewById(R.id.nearby_deviceid_label)).getText().toString());
        XmgFragment home = (XmgFragment) main.getSupportFragmentManager().findFragmentByTag(XmgFragment.class.getName());
        home.tabEventBus(new TabEvent(0)); // a tab reload: the progress dialog, then the same failure
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog shows first and closes once the failure is reported.
        AppTest.idleUntil(() -> !progress.isShowing(), 10000);
        layout.findViewById(R.id.empty_error_button).performClick();
        assertEquals("请打开定位权限", ShadowToast.getTextOfLatestToast());
        // The error button shows a toast and opens the app-details settings screen.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", AppTest.next(main).getAction());
    }

    @Test
    public void pagingOffsetsAndLastPage() throws Exception {
        // Adds 8 copies of cabinet 860005 with ids 861000 to 861007, bringing the list to 13
        // cabinets.
        for (int i = 0; i < 8; i++) {
            JSONObject copy = (JSONObject) Store.find("cabinets", "deviceId", "860005").clone();
            copy.put("deviceId", "86100" + i);
            Store.table("cabinets").add(copy);
        }
        startMain(A);
        MoreCabinetActivity more = open(MoreCabinetActivity.class, "860001");
        AbsListView list = more.findViewById(R.id.listView);
        // The first load shows 12 cabinets; a pull-up (negative drag) from the bottom loads the
        // 13th.
        waitCount(list, 12);
        toBottom(list);
        AppTest.drag(more.findViewById(R.id.refreshLayout), -2000);
        waitCount(list, 13);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 13; i++) {
            ids.add(((CabinetEntity) list.getAdapter().getItem(i)).deviceId);
        }
        // All 13 ids are distinct, so the second load repeats none of the first load's rows.
        assertEquals(13, ids.size());
        AppTest.drag(more.findViewById(R.id.refreshLayout), -2000);
        // A further pull-up leaves the empty layout at type 0 and the count at 13.
        AppTest.idleUntil(() -> ((EmptyLayout) more.findViewById(R.id.emptyLayout)).getEmptyType() == 0, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(13, list.getAdapter().getCount());

        CabinetGoodsActivity goods = open(CabinetGoodsActivity.class, "860001");
        AbsListView grid = goods.findViewById(R.id.gridView);
        // The goods list pages the same way: 9 rows, then 10 after a pull-up, and a further
        // pull-up adds nothing.
        waitCount(grid, 9);
        toBottom(grid);
        AppTest.drag(goods.findViewById(R.id.refresh_layout), -2000);
        waitCount(grid, 10);
        AppTest.drag(goods.findViewById(R.id.refresh_layout), -2000);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals(0, ((EmptyLayout) goods.findViewById(R.id.empty_layout)).getEmptyType());
    }

    @Test
    public void noCabinetNearbyAndFailedRequests() throws Exception {
        // At 0,0 no cabinet is near, so the home label reports none and the recommendation block
        // is hidden.
        moveTo("0", "0");
        MainActivity main = startMain("附近未发现小卖柜");
        // An empty sim gives the goods page its empty state.
        CabinetGoodsActivity none = open(CabinetGoodsActivity.class, "");
        waitType((EmptyLayout) none.findViewById(R.id.empty_layout), EmptyLayout.TYPE_EMPTY);
        assertEquals(View.GONE, main.findViewById(R.id.recom_layout).getVisibility());

        // A plain string placed among the cabinet records makes each of the three screens below
        // show the "请求超时" error.
        Store.table("cabinets").add("broken");
        for (Activity a : new Activity[]{open(MoreCabinetActivity.class, ""), open(CabinetGoodsActivity.class, "860001"), main}) {
            if (a == main) {
                AppTest.drag(main.findViewById(R.id.refreshLayout), 2000);
            }
            // Picks the empty layout id each screen uses.
            EmptyLayout layout = a.findViewById(a == main ? R.id.loading_container : a instanceof MoreCabinetActivity ? R.id.emptyLayout : R.id.empty_layout);
            waitType(layout, EmptyLayout.TYPE_ERROR);
            assertEquals("请求超时", layout.getErrorMessage());
        }
        Store.setSetting("raw /Xcx02/getChest.html", "<html><body>502 Bad Gateway</body></html>"); // a proxy's page
        // An HTML page in place of the expected answer also ends in the error state.
        waitType((EmptyLayout) open(MoreCabinetActivity.class, "").findViewById(R.id.emptyLayout), EmptyLayout.TYPE_ERROR);
    }
}
