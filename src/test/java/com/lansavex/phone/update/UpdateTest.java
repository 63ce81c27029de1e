package com.lansavex.phone.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.MainActivity;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.util.udpate.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Before
    public void setUp() {
        AppTest.fresh();
    }

    @Test
    public void newerVersionDialogStartsTheDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTest.bindAddressService();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("升级到新版本V1.1.0", ((TextView) dialog.findViewById(R.id.title_label)).getText().toString());
        dialog.findViewById(R.id.updateBtn).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(UpdateService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        assertEquals("https://api3.vendor.example/apk/lansavex-1.1.0.apk", start.getStringExtra("apkUrl"));
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(21));
    }

    @Test
    public void sameVersionShowsNoDialogAndForcedUpdateCannotBeClosed() throws Exception {
        Store.setSetting("versionCode", 0);
        AppTest.bindAddressService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.idleUntil(() -> main.findViewById(R.id.nearby_deviceid_label) != null
                && ((TextView) main.findViewById(R.id.nearby_deviceid_label)).getText().length() > 4, 15000);
        assertNull(ShadowDialog.getLatestDialog());
        Store.setSetting("versionCode", 2);
        Store.setSetting("versionForce", 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.close_btn).getVisibility());
    }
}
