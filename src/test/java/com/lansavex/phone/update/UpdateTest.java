/*
 * Drives the app's update flow from the version dialog through the download to the installer
 * intent, with the installed app's signing certificate set from a key store before each case. Two
 * Robolectric shadows make the framework's APK signature check work on the JVM: one reads the
 * package with plain positional reads instead of mmap, the other reports that no file is
 * incremental. One case signs with the app key and expects the installer to open. Another signs
 * with the server key and expects the download to be reported as failed, with no installer and no
 * file. A third checks that an equal version shows no dialog and that a forced update hides the
 * close button.
 */
package com.lansavex.phone.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.MainActivity;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.util.udpate.UpdateService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UpdateTest.ShadowMappedFile.class, UpdateTest.ShadowIncremental.class})
public class UpdateTest {

    /** The framework's APK signature check reads the file through mmap, which the JVM lacks: read it plainly. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ShadowMappedFile {
        /**
         * The framework object this shadow stands in for; its private fields mFd and mFilePosition
         * are read through reflection below.
         */
        @RealObject Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object md, long offset, int size) throws Exception {
            FileChannel file = new FileInputStream((FileDescriptor) ReflectionHelpers.getField(real, "mFd")).getChannel();
            long at = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            ByteBuffer buf = ByteBuffer.allocate(size);
            // Reads until the buffer is full or a read returns 0 or -1, so a file that ends early
            // leaves the buffer partly filled rather than looping.
            while (buf.hasRemaining() && file.read(buf, at + buf.position()) > 0) {
            }
            // Flipping sets the limit to the bytes actually read, so the digester consumes only
            // those.
            buf.flip();
            // DataDigester is a hidden framework type, so consume is called by reflection with
            // ByteBuffer as the declared parameter type.
            ReflectionHelpers.callInstanceMethod(md, "consume", ReflectionHelpers.ClassParameter.from(ByteBuffer.class, buf));
        }
    }

    /** No file here lies on an incremental file system. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class ShadowIncremental {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return false;
        }
    }

    @Before
    public void setUp() {
        AppTest.fresh();
    }

    @Test
    public void newerVersionDialogDownloadsAndOpensTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signing with the app key makes the installed app's certificate match the downloaded
        // package; the rejection case below uses the server key instead.
        signInstalledApp("app");
        AppTest.bindAddressService();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The dialog appears after the version check answers, so the test waits up to 10 s for it.
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("升级到新版本V1.1.0", ((TextView) dialog.findViewById(R.id.title_label)).getText().toString());
        shownAtItsSize(dialog);
        dialog.findViewById(R.id.updateBtn).performClick();
        // Other services can start before UpdateService, so intents are taken one by one until the
        // update service's intent appears.
        Intent start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(UpdateService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        assertEquals("https://api3.vendor.example/apk/lansavex-1.1.0.apk", start.getStringExtra("apkUrl"));
        // Drains the activities started so far, so the wait below sees only what the service
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // Flags 0 and start id 1; the service is checked later for having stopped itself once the
        // download finished.
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 21 is the download notification the service posts; it must exist right
        // after startCommand.
        assertNotNull(shadowOf(notifications).getNotification(21));
        // The installer intent is the first activity the service starts, up to 20 s after the
        // download begins.
        AppTest.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The package is handed out through the app's file provider as a content URI, and the
        // intent grants read permission on it.
        assertEquals("content://com.lansavex.phone.fileprovider/apk/lansavex-1.1.0.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(apk().isFile());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void packageSignedByAnotherKeyIsRejected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server key differs from the one the package was signed with, so the package must
        // fail the signature comparison.
        signInstalledApp("backend");
        Intent start = new Intent(app, UpdateService.class).putExtra("apkUrl", "https://api3.vendor.example/apk/lansavex-1.1.0.apk");
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's RemoteViews are inflated with apply so the text of its progress label
        // can be read; the wait ends once it reads "下载失败".
        AppTest.idleUntil(() -> "下载失败".equals(((TextView) shadowOf(notifications).getNotification(21).contentView
                .apply(app, null).findViewById(R.id.progress_label)).getText().toString()), 20000);
        assertNull(shadowOf(app).getNextStartedActivity());
        // On rejection the file is gone and the service has not stopped itself.
        assertTrue(!apk().exists() && !shadowOf(service).isStoppedBySelf());
    }

    /** The installed app as signed with the key ALIAS of the build's key stores (target/backend). */
    private static void signInstalledApp(String alias) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The key stores are looked up in the directory named by the backend.dir system property,
        // target/backend when it is unset.
        String dir = System.getProperty("backend.dir", "target/backend");
        // Alias "app" opens app.p12 and any other alias opens server.p12; the same alias then
        // names the entry whose certificate is taken.
        try (InputStream in = new FileInputStream(dir + (alias.equals("app") ? "/app.p12" : "/server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        Application app = RuntimeEnvironment.getApplication();
        // Replaces the installed package's signatures with this one certificate, the value the app
        // compares a downloaded package against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(keys.getCertificate(alias).getEncoded())};
    }

    /** The downloaded package, under the name the server gives it. */
    private static File apk() {
        // Resolved under external storage at the time of the call, the same place the assertions
        // expect the service to write.
        return new File(Environment.getExternalStorageDirectory(), "lansavex/apk/lansavex-1.1.0.apk");
    }

    @Test
    public void sameVersionShowsNoDialogAndForcedUpdateCannotBeClosed() throws Exception {
        // With the stored versionCode at 1 no update dialog may appear; raising it to 2 and
        // setting versionForce to 1 then brings a dialog.
        Store.setSetting("versionCode", 1);
        AppTest.bindAddressService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the label holds more than 4 characters, so the no-dialog check runs only
        // after the screen has loaded its data.
        AppTest.idleUntil(() -> main.findViewById(R.id.nearby_deviceid_label) != null
                && ((TextView) main.findViewById(R.id.nearby_deviceid_label)).getText().length() > 4, 15000);
        assertNull(ShadowDialog.getLatestDialog());
        Store.setSetting("versionCode", 2);
        Store.setSetting("versionForce", 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.close_btn).getVisibility());
    }

    /** Checks that the update dialog shows at the size UpdateApk gives it: 80 % by 78 % of the screen. */
    public static void shownAtItsSize(Dialog d) {
        // For example, a 1080 by 1920 screen gives 864x1497, since 1920 × 0.78 = 1497.6 is cut to
        // 1497 by the int cast.
        DisplayMetrics screen = d.getContext().getResources().getDisplayMetrics();
        View window = d.getWindow().getDecorView();
        // Width and height are compared as one "WxH" string, so a failure shows both sizes at
        // once.
        assertEquals((int) (screen.widthPixels * 0.8) + "x" + (int) (screen.heightPixels * 0.78), window.getWidth() + "x" + window.getHeight());
    }
}
