/*
 * Drives the app's launch flow under Robolectric. launch() starts WelcomeActivity as a launcher
 * would, launchMinutesAfter marks the app as already entered and backdates the stored open time,
 * and next() idles until the activity has started another one, then takes that intent. The tests
 * expect a first launch to show a guide with a countdown, a repeat launch within minutes to reach
 * MainActivity after about a second, and a launch after a gap of more than five minutes to pass
 * through SplashActivity. Skip buttons must go straight to main, and the timers must not start
 * main a second time.
 */
package com.lansavex.phone.launch;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.MainActivity;
import com.lansavex.phone.activity.SplashActivity;
import com.lansavex.phone.activity.WelcomeActivity;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppTest.fresh();
    }

    private static WelcomeActivity launch() {
        // ACTION_MAIN with the LAUNCHER category makes the start look like a tap on the app icon.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        // setup() takes the activity through create, start and resume, so its timers and requests
        // are already scheduled on return.
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    /** A later launch whose previous launch was that many minutes ago. */
    private static WelcomeActivity launchMinutesAfter(long minutes) {
        // Without this the launch counts as a first entry and shows the guide.
        SharedPreferencesUtils.getInstance().setFirstEnter(false);
        // The stored time is now minus the gap: 6 minutes gives 6 * 60000 = 360000 ms earlier,
        // written in the same pattern the app reads.
        SharedPreferencesUtils.getInstance().setOpenDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(new Date(System.currentTimeMillis() - minutes * 60000)));
        return launch();
    }

    private static Intent next(android.app.Activity a) throws Exception {
        // peek does not consume the intent; getNextStartedActivity then removes it, so a later
        // call sees only the next start.
        AppTest.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 15000);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void idle(long millis) {
        // Advances the main looper clock by millis and runs every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(millis, MILLISECONDS);
    }

    @Test
    public void guideThenQuickLaunchThenSplash() throws Exception {
        long start = SystemClock.uptimeMillis();
        WelcomeActivity first = launch();
        assertEquals(View.VISIBLE, first.findViewById(R.id.first_container).getVisibility());
        assertTrue(((TextView) first.findViewById(R.id.skipBtn)).getText().toString().matches("跳过\\([1-6]s\\)"));
        assertEquals(MainActivity.class.getName(), next(first).getComponent().getClassName());
        // The guide path must hold for at least 6000 ms of looper time before main starts.
        assertTrue(SystemClock.uptimeMillis() - start >= 6000);
        // Finishing the guide clears the first-entry flag, so the next launch takes the quick
        // path.
        assertFalse(SharedPreferencesUtils.getInstance().getFirstEnter());

        WelcomeActivity second = launch();
        assertEquals(View.VISIBLE, second.findViewById(R.id.default_container).getVisibility());
        // After 900 ms nothing has started but after 1100 ms main has, so the quick-path delay
        // lies between those two.
        idle(900);
        assertNull(shadowOf(second).getNextStartedActivity());
        idle(200);
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        // Six minutes is over the five-minute limit, so the launch goes to SplashActivity with an
        // image URL extra.
        Intent splash = next(launchMinutesAfter(6));
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getStringExtra("splashImageUrl").contains("launch_winter"));
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        TextView splashSkip = s.findViewById(R.id.skipBtn);
        // The splash countdown shows 1 to 3 seconds left; until it ends no activity may start.
        AppTest.idleUntil(() -> splashSkip.getText().toString().matches("跳过\\([1-3]s\\)"), 10000);
        assertNull(shadowOf(s).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next(s).getComponent().getClassName());
        // Once the countdown ends the splash page starts main and finishes itself.
        assertTrue(s.isFinishing());
    }

    @Test
    public void fiveMinuteRuleCountsTheWholeGap() throws Exception {
        // A four-minute gap stays on the quick path to main.
        assertEquals(MainActivity.class.getName(), next(launchMinutesAfter(4)).getComponent().getClassName());
        // Gaps of 65 minutes, 12 hours and two days plus three minutes all exceed five minutes in
        // total and must each show the splash.
        for (long minutes : new long[]{65, 12 * 60, 2 * 24 * 60 + 3}) {
            assertEquals("gap " + minutes, SplashActivity.class.getName(), next(launchMinutesAfter(minutes)).getComponent().getClassName());
        }
    }

    @Test
    public void skipsAndNoLaunchImageGoToMain() throws Exception {
        WelcomeActivity guide = launch();
        guide.findViewById(R.id.skipBtn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // After the skip, the guide's own timer must not start main again.
        idle(7000);
        assertNull(shadowOf(guide).getNextStartedActivity());

        // Kept to open the splash page later, after the launch ads are gone.
        Intent splash = next(launchMinutesAfter(10));
        // With no launch ad stored, even a long gap goes straight to main.
        Store.table("launchAds").clear();
        assertEquals(MainActivity.class.getName(), next(launchMinutesAfter(10)).getComponent().getClassName());

        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        s.findViewById(R.id.skipBtn).performClick();
        assertTrue(s.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // As with the guide, the splash timer must not fire after a skip.
        idle(6000);
        assertNull(shadowOf(s).getNextStartedActivity());
    }
}
