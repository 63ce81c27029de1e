/*
 * Runs the signed-in user's pages against the test backend's Store: red packets on three tabs,
 * taking a campaign's packets, invites and sharing, feedback, about-us with its update check,
 * agreement pages and customer service chat. Before each test the app is reset and signed in as
 * 13800000001. Store tables are edited to set up a case and read afterwards to check what the
 * pages wrote. The helpers packetPages, campaign and invite open a page and wait for its data, so
 * the tests can share them.
 */
package com.lansavex.phone.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.AppTest;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.ProtocolActivity;
import com.lansavex.phone.activity.RedPacketActivity;
import com.lansavex.phone.activity.RedPacketDtlActivity;
import com.lansavex.phone.activity.personal.UserAboutUsActivity;
import com.lansavex.phone.activity.personal.UserFeedbackActivity;
import com.lansavex.phone.activity.personal.UserInviteAppActivity;
import com.lansavex.phone.activity.personal.UserRedPackets;
import com.lansavex.phone.backend.Store;
import com.lansavex.phone.dialog.PlatformShareDialog;
import com.lansavex.phone.dialog.ShareQRDialog;
import com.lansavex.phone.util.JumpSobotUtil;
import com.lansavex.phone.widget.EmptyLayout;
import com.lansavex.phone.widget.supertextview.SuperTextView;
import com.sobot.chat.SobotApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserPagesTest {

    @Before
    public void setUp() throws Exception {
        AppTest.fresh();
        // The signed-in phone number returns later in the customer service fields, and user 1 in
        // Store is the one whose suggestions and invites are checked.
        AppTest.signIn("13800000001", "123456a");
    }

    /**
     * Opens the red packet page and polls the list adapters of its three fragments until their
     * counts add up to total, then returns them as "a b c".
     */
    private static String packetPages(int total) throws Exception {
        UserRedPackets a = Robolectric.buildActivity(UserRedPackets.class).setup().get();
        List<Fragment> pages = a.getSupportFragmentManager().getFragments();
        int[] n = new int[3];
        AppTest.idleUntil(() -> {
            // Counts are read only once all three fragments exist; until then every count stays 0,
            // and a fragment whose view is not yet created also counts 0.
            for (int i = 0; i < 3 && pages.size() == 3; i++) {
                View v = pages.get(i).getView();
                n[i] = v == null ? 0 : ((ListView) v.findViewById(R.id.listView)).getAdapter().getCount();
            }
            return n[0] + n[1] + n[2] == total;
        }, 10000);
        return n[0] + " " + n[1] + " " + n[2];
    }

    @Test
    public void myRedPacketsThreePages() throws Exception {
        assertEquals("1 1 1", packetPages(3));
    }

    @Test
    public void packetKindsFollowDate() throws Exception {
        // Packet 1 expired yesterday and packet 3 expires today; the tabs still read 1 1 1, so a
        // packet that ends today stays in its tab.
        Store.find("packets", "pid", "1").put("etime", LocalDate.now().minusDays(1).toString());
        Store.find("packets", "pid", "3").put("etime", LocalDate.now().toString());
        assertEquals("1 1 1", packetPages(3));
        // Marking packet 3 used moves a packet from the first tab to the second: 1 1 1 becomes 0 2
        // 1.
        Store.find("packets", "pid", "3").put("used", true);
        assertEquals("0 2 1", packetPages(3));
    }

    /**
     * Opens the campaign list for sim 860001, taps its single row, checks the detail intent
     * carries id R1 and returns the detail page once it lists two packets.
     */
    private static RedPacketDtlActivity campaign() throws Exception {
        RedPacketActivity list = Robolectric.buildActivity(RedPacketActivity.class,
                new Intent().putExtra("sim", "860001")).setup().get();
        ListView rows = list.findViewById(R.id.redpackets_listview);
        AppTest.idleUntil(() -> rows.getAdapter().getCount() == 1, 10000);
        // Position 0 with a null view and id 0 is enough to trigger the list's item click
        // listener.
        rows.performItemClick(null, 0, 0);
        Intent dtl = shadowOf(list).getNextStartedActivity();
        assertEquals("R1", dtl.getStringExtra("id"));
        RedPacketDtlActivity a = Robolectric.buildActivity(RedPacketDtlActivity.class, dtl).setup().get();
        ListView packets = a.findViewById(R.id.redpackets_listview);
        AppTest.idleUntil(() -> packets.getAdapter().getCount() == 2, 10000);
        return a;
    }

    @Test
    public void takeCampaignPackets() throws Exception {
        RedPacketDtlActivity a = campaign();
        CompoundButton take = a.findViewById(R.id.involve_btn);
        assertTrue(take.isChecked());
        take.performClick();
        AppTest.toast("领取成功");
        // Taking the campaign writes two packet rows with rid R1 into Store.
        assertEquals(2, Store.table("packets").stream().filter(p -> "R1".equals(((JSONObject) p).getString("rid"))).count());
    }

    @Test
    public void campaignTakenOnce() throws Exception {
        campaign().findViewById(R.id.involve_btn).performClick();
        AppTest.toast("领取成功");
        // A second visit finds the button unchecked and disabled, and the tabs now hold 5 packets:
        // the 3 from before plus the 2 taken.
        CompoundButton again = campaign().findViewById(R.id.involve_btn);
        assertFalse(again.isChecked());
        assertFalse(again.isEnabled());
        assertEquals("3 1 1", packetPages(5));
    }

    @Test
    public void campaignsPulledOfflineStopSpinning() throws Exception {
        RedPacketActivity list = Robolectric.buildActivity(RedPacketActivity.class, new Intent().putExtra("sim", "860001")).setup().get();
        AppTest.idleUntil(() -> ((ListView) list.findViewById(R.id.redpackets_listview)).getAdapter().getCount() == 1, 10000);
        // Both calls are needed to make the page's connectivity check see no network: no active
        // default network and no active network info.
        shadowOf(list.getSystemService(android.net.ConnectivityManager.class)).setDefaultNetworkActive(false);
        shadowOf(list.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        View layout = list.findViewById(R.id.refresh_layout);
        AppTest.drag(layout, 2000);
        AppTest.idleUntil(() -> ((EmptyLayout) list.findViewById(R.id.empty_layout)).getEmptyType() == EmptyLayout.TYPE_ERROR, 10000);
        // One more second lets the refresh layout's closing animation finish before its state is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, (int) ReflectionHelpers.getField(layout, "mState")); // idle again: the spinner is gone
    }

    private static UserInviteAppActivity invite() throws Exception {
        UserInviteAppActivity a = Robolectric.buildActivity(UserInviteAppActivity.class).setup().get();
        // the layout's placeholder already reads "每邀请1人得5元": wait for the answer's fields instead
        AppTest.idleUntil(() -> ReflectionHelpers.getField(a, "inviteKey") != null, 10000);
        return a;
    }

    @Test
    public void inviteFriends() throws Exception {
        // With user 3 also invited by user 1, the page shows 2 invites and 14 = 2 × 7 of money.
        Store.find("users", "uid", "3").put("inviter", "1");
        UserInviteAppActivity a = invite();
        assertEquals("每邀请1人得7元", ((TextView) a.findViewById(R.id.invite_context_text1)).getText().toString());
        assertEquals("2", ((TextView) a.findViewById(R.id.invite_num)).getText().toString());
        assertEquals("14", ((TextView) a.findViewById(R.id.money_num)).getText().toString());
        a.findViewById(R.id.invite_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PlatformShareDialog);
    }

    @Test
    public void shareToWechatNotInstalled() throws Exception {
        invite().findViewById(R.id.invite_btn).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Without WeChat installed, the tap shows "请安装微信" and closes the share sheet.
        sheet.findViewById(R.id.wechat_img).performClick();
        AppTest.toast("请安装微信");
        assertFalse(sheet.isShowing());
    }

    /**
     * Types the text into the content box and submits it, then returns the same activity so calls
     * can be chained.
     */
    private static UserFeedbackActivity suggest(UserFeedbackActivity a, String text) {
        ((EditText) a.findViewById(R.id.content)).setText(text);
        a.findViewById(R.id.submit).performClick();
        return a;
    }

    @Test
    public void suggestionRecorded() throws Exception {
        UserFeedbackActivity a = suggest(Robolectric.buildActivity(UserFeedbackActivity.class).setup().get(), "柜门有点紧");
        AppTest.idleUntil(() -> a.findViewById(R.id.feedback_success).getVisibility() == View.VISIBLE, 10000);
        assertEquals("柜门有点紧", Store.find("suggestions", "uid", "1").getString("suggest"));
    }

    @Test
    public void suggestionLengthAndNetworkChecks() throws Exception {
        UserFeedbackActivity a = Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
        // An empty text and a 4-character text are each refused with their own toast, and neither
        // reaches Store.
        suggest(a, "");
        AppTest.toast("请输入您的宝贵意见");
        suggest(a, "1234");
        AppTest.toast("字数太少了，在多写写");
        assertTrue(Store.table("suggestions").isEmpty());
        shadowOf(a.getSystemService(android.net.ConnectivityManager.class)).setDefaultNetworkActive(false);
        shadowOf(a.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Once the network is off, even an empty text gets the network toast, so the network check
        // runs before the length checks.
        suggest(a, "");
        AppTest.toast("请检查您的网络是否开启");
    }

    @Test
    public void aboutUs() throws Exception {
        UserAboutUsActivity a = Robolectric.buildActivity(UserAboutUsActivity.class).setup().get();
        assertEquals("v1.0.0", ((SuperTextView) a.findViewById(R.id.version_name)).getRightString());
        assertEquals(com.lansavex.phone.util.Utils.getCurrentDate(), ((SuperTextView) a.findViewById(R.id.refresh_time)).getRightString());
        SuperTextView phone = a.findViewById(R.id.attach_phone_num);
        phone.performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + phone.getRightString(), dial.getData().toString());
        a.findViewById(R.id.share_layout).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr instanceof ShareQRDialog);
        // The QR dialog's window width is fixed at dimen_242dp.
        assertEquals(a.getResources().getDimensionPixelOffset(R.dimen.dimen_242dp), qr.getWindow().getAttributes().width);
        a.findViewById(R.id.update).performClick();
        // The first tap on update only asks for storage permissions; after they are granted, the
        // second tap shows the update dialog.
        assertTrue(shadowOf(a).getLastRequestedPermission() != null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        a.findViewById(R.id.update).performClick();
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_label) != null, 10000);
        assertEquals("升级到新版本V1.1.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_label)).getText().toString());
        // The about-us check uses the same size rule as the dialog shown on the home screen.
        com.lansavex.phone.update.UpdateTest.shownAtItsSize(ShadowDialog.getLatestDialog());
    }

    @Test
    public void agreementPages() throws Exception {
        Activity a = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        assertEquals("file:///android_asset/protocol.html", shadowOf((WebView) a.findViewById(R.id.protocol_webView)).getLastLoadedUrl());
        assertEquals("小卖柜用户协议", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        AppTest.underHeader(a);
        // the framework's WebView leaves its frame to the browser engine, so only its measured size tells
        assertTrue(a.findViewById(R.id.protocol_webView).getMeasuredHeight() > 0);
        // This ProtocolActivity sits in a different package from the first one and takes its page
        // URL and title from intent extras.
        Activity b = Robolectric.buildActivity(com.lansavex.phone.ProtocolActivity.class, new Intent()
                .putExtra("url", "file:///android_asset/payment.html").putExtra("title", "支付说明")).setup().get();
        assertEquals("file:///android_asset/payment.html", shadowOf((WebView) b.findViewById(R.id.protocol_webView)).getLastLoadedUrl());
        assertEquals("支付说明", ((TextView) b.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void customerServiceChat() throws Exception {
        JumpSobotUtil.jumpToSobot(Robolectric.buildActivity(UserAboutUsActivity.class).setup().get());
        // The chat gets the phone number as uid and remark, and the same number with its middle
        // four digits masked as uname.
        assertEquals("13800000001 138****0001 13800000001", field("uid") + " " + field("uname") + " " + field("remark"));
    }

    /**
     * Reads a private field of the last chat SobotApi recorded, by reflection.
     */
    private static Object field(String name) {
        return ReflectionHelpers.getField(SobotApi.lastChat, name);
    }
}
