/*
 * Launches the app as a device would and reports where it ends up. launchAndSettle first registers
 * binders for the manifest's bindable services, so binds made while the first activity is set up
 * already find one. It then opens the launcher activity and loops: it idles the main looper,
 * grants each permission request, and opens each activity the current one starts. The loop stops
 * when the screen signature stops changing or the current activity finishes. screenName and
 * visibleTexts build that signature and the printed report, and save draws the final window into a
 * PNG.
 */
package com.lansavex.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README "Start"): launches the app from its launcher intent with the backend
 * stand-in running and a location fix, lets it run until it settles, prints the screen showing with
 * its visible texts and writes target/start.png. Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppTest.fresh();
        Activity shown = launchAndSettle();
        System.err.println("Screen: " + screenName(shown));
        for (String text : visibleTexts(shown)) {
            System.err.println("  " + text);
        }
        // The path is relative to the working directory, so under Maven it lands in the project's
        // target folder.
        File png = new File("target/start.png");
        save(shown, png);
        System.err.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * With the backend stand-in and the location fix in place (AppTest.fresh), the launcher activity as
     * the package manager resolves it; the activities it starts follow one another as on a device, until
     * nothing changes.
     */
    public static Activity launchAndSettle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        bindableServices(app, pm);
        // setPackage limits the query to this app's own launcher entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = pm.queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new AssertionError("no launcher activity in the manifest");
        }
        // The first match is taken if several exist. The class name makes the intent explicit,
        // which open needs to load the activity class.
        main.setClassName(app, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> current = open(main);
        // answered is compared by identity, so the same request, which getLastRequestedPermission
        // keeps returning on later ticks, is answered only once.
        ShadowActivity.PermissionsRequest answered = null;
        String last = "";
        // The 60000 ms deadline is wall-clock time. If it passes, the loop ends without failing
        // and returns whatever is current.
        long stableSince = System.currentTimeMillis(), stableTicks = 0, end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Each tick advances the looper's clock by 100 ms and runs the tasks due in that time.
            // The real 20 ms sleep then gives work on other threads time to post results before
            // the next idle.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            Activity a = current.get();
            ShadowActivity sa = shadowOf(a);
            ShadowActivity.PermissionsRequest asked = sa.getLastRequestedPermission();
            if (asked != null && asked != answered) { // the user allows what the app asks for
                answered = asked;
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // A fresh int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so
                // every requested permission is reported as granted.
                int[] granted = new int[asked.requestedPermissions.length];
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            // getNextStartedActivity removes the intent it returns, so each tick handles at most
            // one started activity.
            Intent next = sa.getNextStartedActivity();
            // An implicit intent is resolved through the package manager. If nothing matches, next
            // becomes null and the start is ignored.
            if (next != null && next.getComponent() == null) {
                ResolveInfo ri = pm.resolveActivity(next, 0);
                next = ri == null ? null : next.setClassName(app, ri.activityInfo.name);
            }
            if (next != null) {
                // The old activity is paused and stopped as if covered, and destroyed only if it
                // called finish. The loop never returns to a stopped one.
                current.pause().stop();
                if (a.isFinishing()) {
                    current.destroy();
                }
                current = open(next);
            } else if (a.isFinishing()) {
                break;
            }
            // The signature is the screen name plus the list of visible texts, so any change of
            // fragment or text restarts the count.
            String now = screenName(current.get()) + visibleTexts(current.get());
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
                stableTicks = 0;
            } else if (++stableTicks >= 30 && System.currentTimeMillis() - stableSince > 2000) {
                break;
            }
        }
        return current.get();
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        System.err.println("Opens " + intent.getComponent().getShortClassName());
        // This requires an explicit component, since getComponent() is dereferenced. setup() then
        // drives the activity through create, start and resume to a visible window.
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup();
    }

    /** As the system does for a bind: the services the manifest declares that give a binder are created and bound. */
    private static void bindableServices(Application app, PackageManager pm) throws Exception {
        // services is null when the manifest declares none, hence the empty array below.
        ServiceInfo[] services = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo si : services == null ? new ServiceInfo[0] : services) {
            Intent intent = new Intent().setClassName(app, si.name);
            ServiceController<? extends Service> sc = Robolectric.buildService(Class.forName(si.name).asSubclass(Service.class), intent);
            // onBind is called on the not-yet-created instance only to learn whether the service
            // gives a binder. Services that return null are never created.
            IBinder binder = sc.get().onBind(intent);
            if (binder != null) {
                sc.create();
                // From here on, a bindService to this component connects to this binder.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, si.name), binder);
            }
        }
    }

    /** The activity and the fragments showing in it. */
    public static String screenName(Activity a) {
        StringBuilder s = new StringBuilder(a.getClass().getSimpleName());
        if (a instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                // Null entries are skipped. isVisible requires the fragment to be added, not
                // hidden and attached to a window, so hidden tabs are left out.
                if (f != null && f.isVisible()) {
                    s.append(" / ").append(f.getClass().getSimpleName());
                }
            }
        }
        return s.toString();
    }

    /** The text of every TextView on screen, in view-tree order. */
    public static List<String> visibleTexts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible view or one with no on-screen area stops the descent, so texts inside
        // hidden or clipped-away containers are not listed either.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Blank texts are dropped, and the rest are recorded trimmed.
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void save(Activity a, File png) throws Exception {
        View decor = a.getWindow().getDecorView();
        // The configured qualifiers give a 360x720 dp window at xhdpi (2x), so the bitmap is
        // 720x1440 px. A decor view that is not yet laid out has size 0, and createBitmap rejects
        // that.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
