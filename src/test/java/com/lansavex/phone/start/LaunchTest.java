/*
 * Starts the app from a reset state as the launcher would and checks that it settles on
 * MainActivity, on a screen whose name contains XmgFragment and which shows the nearest cabinet's
 * name with its distance.
 */
package com.lansavex.phone.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lansavex.phone.AppTest;
import com.lansavex.phone.Start;
import com.lansavex.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartSettlesOnHomeTabOfNearestCabinet() throws Exception {
        AppTest.fresh();
        Activity shown = Start.launchAndSettle();
        assertEquals(MainActivity.class, shown.getClass());
        // The screen name and the list of visible texts serve as the assertion messages, so a
        // failure shows what was on screen.
        assertTrue(Start.screenName(shown), Start.screenName(shown).contains("XmgFragment"));
        assertTrue(Start.visibleTexts(shown).toString(), Start.visibleTexts(shown).contains("科技园南区A座大堂（0.0公里）"));
    }
}
