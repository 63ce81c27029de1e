/*
 * Checks three pieces of the shop's Weex bridge, each through the app's real adapters. The address
 * picker is reached by opening the address page, creating the picker on that page's Weex instance
 * and tapping rows in its list. The storage adapter is written and then read back under one key.
 * The image adapter must put a bitmap into a plain ImageView.
 */
package com.lansavex.phone.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.JumpShopUtil;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ShopWidgetsTest {

    @Before
    public void setUp() {
        AppTest.fresh();
    }

    /**
     * Waits up to 5000 ms for the row's view holder to exist, clicks its title view, then drains
     * the main looper so any work the click posts has run before the next pick.
     */
    private static void pick(RecyclerView rv, int row) throws Exception {
        AppTest.idleUntil(() -> rv.findViewHolderForAdapterPosition(row) != null, 5000);
        rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.itemTvTitle).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void addressPickerReportsTheChoice() throws Exception {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        JumpShopUtil.jumpToShopActivity(host, UrlManager.ShopUrlManager.URL_ADDR_MANAGE);
        Intent started = shadowOf(host).getNextStartedActivity();
        // The shop page is built from the intent JumpShopUtil started, so it is set up exactly as
        // the app would open it.
        ShopWebViewActivity page = Robolectric.buildActivity(ShopWebViewActivity.class, started).setup().get();
        ViewGroup main = page.findViewById(R.id.main_layout);
        // The Weex page renders into main_layout, so a first child there shows the instance is
        // ready to take the component below.
        AppTest.idleUntil(() -> main.getChildCount() > 0, 5000);
        WXSDKInstance weex = page.mWXSDKInstance;
        List<Object> changes = new ArrayList<>();
        // Each change event the picker fires goes through the JSCallback and is appended to
        // changes.
        weex.createComponent("address-picker", null, Collections.singletonMap("change", (JSCallback) changes::add));
        RecyclerView rv = page.findViewById(R.id.rvList);
        // Three taps (rows 1, 0, 1) yield exactly one change event, which the assertion below
        // requires.
        pick(rv, 1);
        pick(rv, 0);
        pick(rv, 1);
        assertEquals(1, changes.size());
        // An event is a map whose "value" entry is itself a map carrying the ids and the address
        // text.
        Map<?, ?> value = (Map<?, ?>) ((Map<?, ?>) changes.get(0)).get("value");
        assertEquals("310000", value.get("provinceId"));
        assertEquals("310100", value.get("cityId"));
        assertTrue(((String) value.get("address")).startsWith("上海市 上海市 "));
    }

    @Test
    public void storageKeepsValuesForThePages() {
        List<Map<String, Object>> got = new ArrayList<>();
        // Both callbacks append to got, so index 0 holds setItem's answer and index 1 getItem's;
        // reading index 1 straight away relies on both having run in that order before the call
        // returns.
        WXSDKManager.getInstance().getIWXStorageAdapter().setItem("cartTip", "shown", got::add);
        WXSDKManager.getInstance().getIWXStorageAdapter().getItem("cartTip", got::add);
        assertEquals("shown", got.get(1).get("data"));
    }

    @Test
    public void imageAdapterLoadsPictureThroughGlide() throws Exception {
        android.widget.ImageView iv = new android.widget.ImageView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // The 60 by 60 layout size gives the view a size for the load to work with.
        iv.setLayoutParams(new ViewGroup.LayoutParams(60, 60));
        WXSDKManager.getInstance().getIWXImgLoaderAdapter().setImage("https://api.shop.example/img/goods1.png", iv, null, null);
        // The picture counts as loaded once the view's drawable has become a BitmapDrawable,
        // within 10 s.
        AppTest.idleUntil(() -> iv.getDrawable() instanceof android.graphics.drawable.BitmapDrawable, 10000);
    }
}
