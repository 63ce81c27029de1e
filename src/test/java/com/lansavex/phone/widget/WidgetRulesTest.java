/*
 * Checks the rules of three shared widgets on a bare Activity, with the main looper advanced by
 * hand. SmartRefreshLayout over a tall ScrollView is driven by synthetic drags: a pull down
 * refreshes only at the content's top, a pull up loads more only at its end, and no-more-data or
 * disabled loading blocks further loads. VerificationCodeInput must report its code once every box
 * is filled, and again after clear. Banner must report clicked pages counted from one.
 */
package com.lansavex.phone.widget;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import com.lansavex.phone.widget.banner.Banner;
import com.lansavex.phone.widget.banner.listener.OnBannerClickListener;
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout;
import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout;
import com.lansavex.phone.widget.refreshlayout.listener.OnLoadMoreListener;
import com.lansavex.phone.widget.refreshlayout.listener.OnRefreshListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the list screens, the code dialog and the home banner rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetRulesTest {

    /**
     * A new Activity is built before each test, so each widget starts on a fresh screen.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void pullRefreshesAtTopAndLoadsMoreAtBottomUntilNoMoreData() {
        ScrollView content = new ScrollView(activity);
        View tall = new View(activity);
        // The 3000 px child makes the ScrollView scrollable, so whether it sits at its top or at
        // its end can differ.
        tall.setMinimumHeight(3000);
        content.addView(tall);
        SmartRefreshLayout layout = new SmartRefreshLayout(activity);
        layout.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(layout);
        // Lets the first layout pass run before any touch is sent.
        idle(0);
        // One-element arrays act as counters the listeners can change.
        final int[] refreshes = {0};
        final int[] loads = {0};
        layout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshes[0]++;
            }
        });
        layout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                loads[0]++;
            }
        });

        drag(layout, 100, 110);          // short of the header's height
        drag(layout, 100, 400);          // past it, content at its top
        drag(layout, 100, 400);          // still refreshing: ignored
        assertEquals(1, refreshes[0]);
        // Each finish is followed by a second of idle time so the header's closing animation is
        // done before the next drag.
        layout.finishRefresh();
        idle(1000);
        drag(layout, 100, 400);
        assertEquals(2, refreshes[0]);
        // A refresh that ends with false still ends, and the next pulls are judged afresh.
        layout.finishRefresh(false);
        idle(1000);

        // Dragging from 400 to 100 pulls up, the gesture for loading more.
        drag(layout, 400, 100);          // content not at its end yet
        assertEquals(0, loads[0]);
        content.scrollTo(0, 500);
        drag(layout, 100, 400);          // content not at its top
        assertEquals(2, refreshes[0]);
        // Scrolling far past the end is clamped, which leaves the content at its bottom.
        content.scrollTo(0, 100000);
        drag(layout, 400, 100);
        assertEquals(1, loads[0]);
        // After this no pull-up loads until setNoMoreData(false) clears the flag.
        layout.finishLoadMoreWithNoMoreData();
        idle(1000);
        drag(layout, 400, 100);          // no more data
        assertEquals(1, loads[0]);
        layout.setNoMoreData(false);
        drag(layout, 400, 100);
        assertEquals(2, loads[0]);
        layout.finishLoadMore();
        idle(1000);
        // With loading more disabled, the same pull-up at the end no longer counts.
        layout.setEnableLoadMore(false);
        drag(layout, 400, 100);
        assertEquals(2, loads[0]);
    }

    @Test
    public void verificationCodeCompletesOnceEveryBoxIsFilled() {
        VerificationCodeInput input = new VerificationCodeInput(activity, null);
        final List<String> codes = new ArrayList<>();
        input.setOnCompleteListener(new VerificationCodeInput.VerficationListener() {
            @Override
            public void onComplete(String content) {
                codes.add(content);
            }
        });
        // "123" leaves the last box empty, so no code is reported; the test expects completion
        // only once a fourth digit is there.
        type(input, "123");
        assertEquals(0, codes.size());
        type(input, "1234");
        assertEquals(Arrays.asList("1234"), codes);
        // After clear the input reports again, so "5678" is added as a second code.
        input.clear();
        type(input, "5678");
        assertEquals(Arrays.asList("1234", "5678"), codes);
    }

    @Test
    public void bannerReportsClickedPageCountedFromOne() {
        Banner banner = new Banner(activity);
        activity.setContentView(banner);
        final TreeSet<Integer> clicked = new TreeSet<>();
        banner.setOnBannerClickListener(new OnBannerClickListener() {
            @Override
            public void OnBannerClick(int position) {
                clicked.add(position);
            }
        });
        // Three images give three pages, which the test expects to be reported as 1, 2 and 3.
        banner.setImages(Arrays.asList("http://127.0.0.1:1/a.png", "http://127.0.0.1:1/b.png", "http://127.0.0.1:1/c.png"));
        banner.start();
        idle(0);
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        // Moving to item 1 lays out the pager's neighbouring pages too, so its children cover all
        // three pages when clicked below.
        pager.setCurrentItem(1);
        idle(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performClick();
        }
        // The TreeSet drops repeated positions and sorts them, so only the set of positions
        // reported is compared.
        assertEquals("[1, 2, 3]", clicked.toString());
    }

    private static void type(VerificationCodeInput input, String digits) {
        // Each box receives one character, and the boxes past the end of digits are emptied, so a
        // shorter code also clears any old digits.
        for (int i = 0; i < input.getChildCount(); i++) {
            ((EditText) input.getChildAt(i)).setText(i < digits.length() ? digits.substring(i, i + 1) : "");
        }
    }

    /**
     * Sends a press at fromY, ten moves 10 ms apart to toY, then a move and a lift held 1 s later;
     * from 100 to 400 the moves land at 130, 160, … 400.
     */
    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        // Held still before lifting, so the content isn't flung.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, toY, 0));
        // A second of idle time lets the layout settle after the lift before the next assertion.
        idle(1000);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
