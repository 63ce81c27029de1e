/*
 * Robolectric tests of scanning a cabinet's QR code and the door session that follows it. They
 * cover decoding a camera frame in CaptureActivity, the OpenDoorActivity session through checkout,
 * a fault report, the codes PayNoPassUtils returns and how the scan button reacts to each, and the
 * door timeouts and states. Every activity built through start() is recorded in started, and
 * tearDown winds each one down after the test. door() signs in, posts the scan request and only
 * then opens OpenDoorActivity for SIM, so tests that call it can rely on the cabinet being
 * unlocked. next() pops started intents until one of the wanted class appears.
 */
package com.lansavex.phone.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;


import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.FeedbackActivity;
import com.lansavex.phone.activity.FeedbackSuccessActivity;
import com.lansavex.phone.activity.MainActivity;
import com.lansavex.phone.activity.OpenDoorActivity;
import com.lansavex.phone.activity.PaymentActivity;
import com.lansavex.phone.activity.personal.UserOrdersActivity;
import com.lansavex.phone.backend.Cabinets;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.dialog.InputPhoneNumDialog;
import com.lansavex.phone.dialog.InputPwdDialog;
import com.lansavex.phone.dialog.NoticeDialog;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.PayNoPassUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScanDoorTest {
    /**
     * Cabinet sim shared by the scan request, the OpenDoorActivity extra and every Cabinets call,
     * so door-state assertions all key on this one value.
     */
    private static final String SIM = "860001";
    /**
     * Controllers created by start(), kept so tearDown can drive each one through its lifecycle;
     * doorSessionShowsGoodsThenCheckoutThenTheOrder reads started.get(0) as the door screen
     * because door() makes the first start in that test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        AppTest.fresh();
        AppTest.bindAddressService();
    }

    @After
    public void tearDown() {
        // Runs pause, stop and destroy on each controller in creation order; activities built
        // directly with Robolectric.buildActivity are not in the list and are left as they are.
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() carries the activity through create, start and resume before it is returned; the
        // controller is kept so later steps can pause, restart or destroy it.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c.get();
    }

    /** The next activity of that class the screen starts (others it starts on the way are passed over). */
    private static Intent next(Activity a, Class<?> cls) throws Exception {
        // One-element array lets the lambda hand back the intent it read; each poll removes one
        // intent from the shadow's queue, so intents for other classes are consumed and can no
        // longer be read.
        Intent[] got = new Intent[1];
        AppTest.idleUntil(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null && got[0].getComponent() != null
                && got[0].getComponent().getClassName().equals(cls.getName()), 15000);
        return got[0];
    }

    /** The app's scanCode for the cabinet, as CaptureActivity sends it: unlocks the door and stores the sim. */
    private static void scan(String sim) throws Exception {
        boolean[] done = new boolean[1];
        // Posts the scan request directly with the sim as the only parameter; onFailure throws an
        // AssertionError wrapping the exception, and onSuccess sets the flag the wait below polls.
        OkHttpUtils.getInstance().post("t", UrlManager.scanCode(), Collections.singletonMap("sim", sim), new BaseCallback<String>() {
            public void onFailure(int c, Exception e) { throw new AssertionError(e); }
            public void onSuccess(String s) { done[0] = true; }
        });
        AppTest.idleUntil(() -> done[0], 10000);
        // The sim is stored only after the server has answered, so a failed or unanswered request
        // leaves the stored sim untouched.
        SharedPreferencesUtils.getInstance().setSimNumber(sim);
    }

    private OpenDoorActivity door() throws Exception {
        // Sign-in must come before the scan request, and the scan before the activity starts, so
        // the screen opens on an unlocked cabinet.
        AppTest.signIn("13800000003", "abc12345");
        scan(SIM);
        return start(OpenDoorActivity.class, new Intent().putExtra("sim", SIM));
    }

    private static boolean shown(Activity a, int id) {
        // True only for VISIBLE; INVISIBLE and GONE both count as hidden.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static SweetAlertDialog sweet() {
        // The cast fails if another kind of dialog is the latest, so callers first wait for a
        // SweetAlertDialog to appear.
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void scanButtonDecodesTheCabinetCodeAndOpensItsDoor() throws Exception {
        AppTest.signIn("13800000003", "abc12345");
        // The camera permission is granted before MainActivity starts so that the scan button
        // leads to CaptureActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.qr_scan_btn).performClick();
        CaptureActivity capture = start(CaptureActivity.class, next(main, CaptureActivity.class));
        Camera camera = ReflectionHelpers.getField(capture, "mCamera"); // ShadowCamera offers no accessor for the opened camera
        // The frame below is sized from this preview size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A 300x300 QR image of a URL whose sim parameter is the cabinet's sim.
        BitMatrix qr = new QRCodeWriter().encode("https://api.shop.example/scan?sim=" + SIM, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 layout: width*height luma bytes followed by half as many chroma bytes; for a
        // 640x480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // x and y shift each luma pixel so the code sits centred; with width 640 the column
            // offset is (640-300)/2 = 170, so a pixel whose column is 170 maps to x = 0.
            int x = i % size.width - (size.width - 300) / 2, y = i / size.width - (size.height - 300) / 2;
            boolean dark = i < size.width * size.height && x >= 0 && y >= 0 && x < 300 && y < 300 && qr.get(x, y);
            // Dark modules get luma 0 and all other pixels 255; every chroma byte is 128, so the
            // frame carries no colour.
            nv21[i] = (byte) (i >= size.width * size.height ? 128 : dark ? 0 : 255);
        }
        // Handing the frame to the preview callback is what makes CaptureActivity decode it.
        shadowOf(camera).invokePreviewCallback(nv21);
        // One decoded frame must open the door screen with the sim, unlock the door and store the
        // sim.
        assertEquals(SIM, next(capture, OpenDoorActivity.class).getStringExtra("sim"));
        assertEquals("unlocked", Cabinets.doorState(SIM));
        assertEquals(SIM, SharedPreferencesUtils.getInstance().getSimNumber());
    }

    @Test
    public void doorSessionShowsGoodsThenCheckoutThenTheOrder() throws Exception {
        OpenDoorActivity a = door();
        GridView grid = a.findViewById(R.id.list);
        // Waits until the grid holds 10 goods before checking the layouts.
        AppTest.idleUntil(() -> grid.getAdapter().getCount() == 10, 10000);
        // Before the door opens, the open-door layout shows and the close-door layout is hidden.
        assertTrue(shown(a, R.id.open_door_layout) && !shown(a, R.id.close_door_layout));
        started.get(0).pause().stop(); // the user leaves (home button) and comes back before opening the door
        // After the restart and resume, the door opening below must still switch the screen to the
        // close-door layout.
        started.get(0).restart().resume();
        Cabinets.openDoor(SIM);
        AppTest.idleUntil(() -> shown(a, R.id.close_door_layout), 10000);
        // Takes 2 of G1 before closing, so settlement produces an order.
        Cabinets.take(SIM, "G1", 2);
        Cabinets.closeDoor(SIM, false);
        // Closing with false shows the progress layout, and the screen keeps running until the
        // cabinet settles.
        AppTest.idleUntil(() -> shown(a, R.id.progress_layout), 10000);
        assertTrue(!a.isFinishing());
        // settle returns the order number; the screen then opens UserOrdersActivity and finishes
        // itself.
        String orderno = Cabinets.settle(SIM);
        next(a, UserOrdersActivity.class);
        assertTrue(a.isFinishing());
        JSONObject order = Store.find("orders", "orderno", orderno);
        // Two of G1 come to 6.00, and the order is recorded with ispay 0.
        assertEquals("6.00", order.getString("o_money"));
        assertEquals(0, order.getIntValue("ispay"));
    }

    @Test
    public void faultReportIsRecordedAgainstTheScannedCabinet() throws Exception {
        OpenDoorActivity a = door();
        a.findViewById(R.id.help1).performClick();
        // The help button opens the feedback screen with fcata "preopen".
        Intent intent = next(a, FeedbackActivity.class);
        assertEquals("preopen", intent.getStringExtra("fcata"));
        FeedbackActivity f = start(FeedbackActivity.class, intent);
        ListView list = f.findViewById(R.id.recycler_view);
        AppTest.idleUntil(() -> list.getAdapter() != null, 10000);
        // The feedback list offers three problem types.
        assertEquals(3, list.getAdapter().getCount());
        f.findViewById(R.id.feedback_submit).performClick();
        // Submitting with no type chosen shows a toast and writes no fault log.
        assertEquals("请选择问题类型！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Store.table("faultLogs").size());
        // Builds the row view for position 1 through the adapter and clicks it; the stored log
        // below records fno "2" for that row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.item_view).performClick();
        ((EditText) f.findViewById(R.id.feedback_edit)).setText("扫码无反应");
        f.findViewById(R.id.feedback_submit).performClick();
        FeedbackSuccessActivity done = start(FeedbackSuccessActivity.class, next(f, FeedbackSuccessActivity.class));
        // The success screen must show the confirmation text below its header.
        AppTest.underHeader(done, AppTest.findText((ViewGroup) done.getWindow().getDecorView(), "您的问题我们已经收到，会尽快处理，感谢您的支持！"));
        JSONObject log = (JSONObject) Store.table("faultLogs").get(0);
        // The log is tied to the cabinet sim that door() scanned.
        assertEquals(SIM, log.getString("deviceId"));
        assertEquals("2", log.getString("fno"));
        assertEquals("扫码无反应", log.getString("ftext"));
    }

    private static int[] answer(Context c) throws Exception {
        // Integer.MIN_VALUE marks "no answer yet", because the codes tested include -1, 0, 1 and
        // 17; callers read element 0 of the returned array.
        int[] got = {Integer.MIN_VALUE};
        PayNoPassUtils.getInstance().getNotPayOrder(c, (code, msg) -> got[0] = code);
        AppTest.idleUntil(() -> got[0] != Integer.MIN_VALUE, 10000);
        return got;
    }

    @Test
    public void payNoPassAnswersAndWhatTheScanButtonDoesWithThem() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.qr_scan_btn).performClick(); // signed out: the sign-in dialog, no check
        assertTrue(ShadowDialog.getLatestDialog() instanceof InputPhoneNumDialog);
        // Signed out, the check answers -1.
        assertEquals(-1, answer(c)[0]);
        AppTest.signIn("13800000003", "abc12345");
        // User 3 as seeded answers 0.
        assertEquals(0, answer(c)[0]);
        Store.find("users", "uid", "3").put("nopwdDefault", "");
        Store.find("users", "uid", "3").put("nopwd", new JSONObject());
        // With an empty nopwdDefault and an empty nopwd object the answer becomes 17.
        assertEquals(17, answer(c)[0]);
        main.findViewById(R.id.qr_scan_btn).performClick();
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog, 10000);
        // For code 17 the scan button shows a dialog whose confirm button leads to
        // PaymentActivity.
        sweet().findViewById(R.id.confirm_button).performClick();
        next(main, PaymentActivity.class);
        AppTest.signIn("13800000001", "123456a");
        // User 1 answers 1, and the scan button then shows a dialog mentioning settlement whose
        // confirm leads to UserOrdersActivity.
        assertEquals(1, answer(c)[0]);
        main.findViewById(R.id.qr_scan_btn).performClick();
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && sweet().getContentText().contains("结算"), 10000);
        sweet().findViewById(R.id.confirm_button).performClick();
        next(main, UserOrdersActivity.class);
        Store.find("users", "uid", "1").put("skey", "stale"); // the stored session expired: -1
        main.findViewById(R.id.qr_scan_btn).performClick();
        // With the session key replaced, the scan button asks for the password again.
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof InputPwdDialog, 10000);
        // With no active network, pressing the scan button shows the network toast instead.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.qr_scan_btn).performClick();
        AppTest.toast("请检查您的网络是否开启");
    }

    @Test
    public void doorStatesAndTimeouts() throws Exception {
        OpenDoorActivity a = door();
        // Each task is run directly instead of waiting for its timer.
        a.new TimeOutTask().run(); // 30 s without opening: polling stops, the notice shows
        assertTrue(ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        a.new OpenDoorTask().run(); // 8 min open: the close-door reminder
        assertEquals(a.getString(R.string.please_close_door), sweet().getContentText());
        a.new AccountTask().run(); // checkout without a final status
        // The checkout task with no final status finishes the screen with a timeout toast.
        AppTest.idleUntil(() -> a.isFinishing(), 5000);
        assertEquals("结算超时", ShadowToast.getTextOfLatestToast());

        // A second screen on the same sim; the dialog check below reads the string through a,
        // since both activities share the app's resources.
        OpenDoorActivity b = start(OpenDoorActivity.class, new Intent().putExtra("sim", SIM));
        Cabinets.autoLock(SIM); // never opened: the cabinet locks itself
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && a.getString(R.string.close_door_tips).equals(sweet().getContentText()), 10000);
        // Confirming the auto-lock notice sends the user back to the scanner.
        sweet().findViewById(R.id.confirm_button).performClick();
        next(b, CaptureActivity.class);

        // Scans again so the cabinet is unlocked for the third screen.
        scan(SIM);
        OpenDoorActivity d = start(OpenDoorActivity.class, new Intent().putExtra("sim", SIM));
        Cabinets.openDoor(SIM);
        Cabinets.closeDoor(SIM, true); // nothing taken: no order, the page just closes
        AppTest.idleUntil(() -> d.isFinishing(), 10000);
        // Nothing is started after an empty close; the screen just finishes.
        assertEquals(null, shadowOf(d).getNextStartedActivity());
    }
}
