/*
 * Host screen that holds two tabs, XmgFragment for home and MyFragment, in one container and
 * switches between them by hiding and showing. Tabs change through the bottom buttons or through a
 * TabEvent posted on EventBus, and a BonusEvent opens a BonusDialog. On create it asks for
 * location permission, styles the status bar, checks for an update and starts a location lookup
 * that saves the first fix that has an address. Permission results go through PermissionGen to
 * annotated methods: the location result, granted or not, then asks for storage and phone-state
 * permission. The scan button runs a login check, then an unpaid-order and payment check, then a
 * camera permission request before it opens CaptureActivity.
 */
package com.lansavex.phone.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.google.zxing.activity.CaptureActivity;
import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.personal.UserOrdersActivity;
import com.lansavex.phone.dialog.BonusDialog;
import com.lansavex.phone.dialog.InputPwdDialog;
import com.lansavex.phone.eventobj.BonusEvent;
import com.lansavex.phone.eventobj.TabEvent;
import com.lansavex.phone.fragment.MyFragment;
import com.lansavex.phone.fragment.XmgFragment;
import com.lansavex.phone.util.BDLocationUtils;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.PayNoPassUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.util.UltimateBar;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.util.statusbar.IStatusBarKt;
import com.lansavex.phone.util.udpate.UpdateApk;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A spacer sized to the status bar height, shown on the home tab and hidden on the My tab.
     */
    private View mStatusBar;
    /**
     * Always the fragment now visible; switchFragment hides it before it shows the target.
     */
    private Fragment mCurFragment = null;
    private XmgFragment mXmgFragment = null;
    private MyFragment mMyFragment = null;

    private View mHomeBtn;
    private View mMyBtn;

    /**
     * PermissionGen uses these codes to pick the method annotated with the matching requestCode.
     */
    private final int PERMISSI_REQUESTCODE_CAMERA = 100;
    private final int PERMISSI_REQUESTCODE_LOCATION = 101;
    private final int PERMISSI_REQUESTCODE_STORAGE = 102;
    private final int PERMISSI_REQUESTCODE_READPHONESTATE = 103;
    private final int PERMISSI_REQUESTCODE_LOCATION_FINE = 104;
    private BDAbstractLocationListener mLocationListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //6.0 需要的权限
        requestLocationPermission();
        UltimateBar.newTransparentBuilder().build(this).apply();
        IStatusBarKt.applay(this, true);
        initView();
        // Needed for tabEventBus and bonusEventBus; the registration is undone in onDestroy.
        EventBus.getDefault().register(this);
        new UpdateApk(this).checkVersion(false);

        FragmentManager fm = getSupportFragmentManager();
        // After a restart the fragment manager already holds both fragments under their class-name
        // tags. They are looked up again rather than added a second time, and home is made
        // visible.
        if (savedInstanceState != null) {
            mXmgFragment = (XmgFragment) fm.findFragmentByTag(XmgFragment.class.getName());
            mMyFragment = (MyFragment) fm.findFragmentByTag(MyFragment.class.getName());
            fm.beginTransaction()
                    .show(mXmgFragment)
                    .hide(mMyFragment)
                    .commit();
        } else {
            // On a fresh start both fragments are added at once with My hidden, so later switches
            // take the show branch of switchFragment.
            mXmgFragment = new XmgFragment();
            mMyFragment = new MyFragment();
            fm.beginTransaction()
                    .add(R.id.flayout_content, mXmgFragment, XmgFragment.class.getName())
                    .add(R.id.flayout_content, mMyFragment, MyFragment.class.getName())
                    .hide(mMyFragment)
                    .commit();
        }
        // Home is the first tab in both cases, even after a restore.
        mCurFragment = mXmgFragment;
        mHomeBtn.setSelected(true);
    }

    private void initView() {

        mStatusBar = findViewById(R.id.status_bar);
        // The height is set before the first layout pass.
        mStatusBar.getLayoutParams().height = getStatusBarHeight();

        mHomeBtn = findViewById(R.id.home_layout);
        mMyBtn = findViewById(R.id.my_layout);

        mHomeBtn.setOnClickListener(this);
        mMyBtn.setOnClickListener(this);
        findViewById(R.id.qr_scan_btn).setOnClickListener(this);

        // Results that are null or a server error are ignored. The first result that has an
        // address is saved, lookups stop and the listener unregisters itself, so a fix without an
        // address leaves lookups running.
        mLocationListener = new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                //此处的BDLocation为定位结果信息类，通过它的各种get方法可获取定位相关的全部结果
                //以下只列举部分获取经纬度相关（常用）的结果信息
                if (location == null || location.getLocType() == BDLocation.TypeServerError) {
                    return;
                }
                LogUtils.v("定位成功=== 经度：" + location.getLongitude()
                        + "；纬度：" + location.getLatitude() + "；城市：" + location.getCity());
                if (location.hasAddr()) {
                    SharedPreferencesUtils.getInstance().setDBLocation(location);
                    BDLocationUtils.getInstance().stopLocation();
                    BDLocationUtils.getInstance().unregisterListener(mLocationListener);
                }
            }
        };
        // Starts whatever the permission result turns out to be; startLocation registers and
        // starts again once fine location is granted.
        BDLocationUtils.getInstance().registerListener(mLocationListener);
        BDLocationUtils.getInstance().startLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops and unregisters here as well in case no fix with an address ever arrived.
        BDLocationUtils.getInstance().stopLocation();
        BDLocationUtils.getInstance().unregisterListener(mLocationListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void tabEventBus(final TabEvent event) {
        // The switch runs 500 ms later on the main thread. A tab type of 0 selects home, 1 selects
        // My, and any other value does nothing.
        mMyBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (event.mTabType == 0) {
                    switchToHome();
                } else if (event.mTabType == 1) {
                    switchToMy();
                }
            }
        }, 500);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bonusEventBus(BonusEvent event) {
        new BonusDialog(this, event.mActivityId).show();
    }

    //android6.0后请求的一些权限
    public void requestLocationPermission() {
        // Both location permissions are asked for together, and the result reaches the methods
        // annotated with PERMISSI_REQUESTCODE_LOCATION_FINE.
        PermissionGen.with(this).addRequestCode(PERMISSI_REQUESTCODE_LOCATION)
                .addRequestCode(PERMISSI_REQUESTCODE_LOCATION_FINE)
                .permissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION
                        , Manifest.permission.ACCESS_FINE_LOCATION
                ).request();
    }

    //android6.0后请求的一些权限
    public void requestStoragePermission() {
        // Called only from the location result handlers, so this dialog follows the location one
        // instead of overlapping it.
        PermissionGen.with(this).addRequestCode(PERMISSI_REQUESTCODE_READPHONESTATE)
                .addRequestCode(PERMISSI_REQUESTCODE_STORAGE)
                .permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.READ_PHONE_STATE).request();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_layout:
                switchToHome();
                break;

            case R.id.my_layout:
                switchToMy();
                break;

            case R.id.qr_scan_btn:
                startQRCodeWithCheck();
                break;

            default:
                break;
        }
    }

    /**
     * A target not yet in the manager is added under its class-name tag; one already added is only
     * shown. Callers make sure the target is not the current fragment. A tab event's delayed
     * switch may come after the state was saved, hence commitAllowingStateLoss; a restore shows
     * home anyway.
     */
    private void switchFragment(Fragment targetFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!targetFragment.isAdded()) {
            transaction.hide(mCurFragment)
                    .add(R.id.flayout_content, targetFragment, targetFragment.getClass().getName())
                    .commitAllowingStateLoss();
        } else {
            transaction.hide(mCurFragment)
                    .show(targetFragment)
                    .commitAllowingStateLoss();
        }
        // Set as soon as the transaction is committed, so the next switch hides this target.
        mCurFragment = targetFragment;
    }

    private void switchToHome() {
        // Does nothing when home is already showing.
        if (mCurFragment != mXmgFragment) {
            switchFragment(mXmgFragment);
            mHomeBtn.setSelected(true);
            mMyBtn.setSelected(false);
            mStatusBar.setVisibility(View.VISIBLE);
        }
    }

    private void switchToMy() {
        // A true result from Utils.isShowLoginDialog (the login dialog shown) leaves the tab unchanged.
        if (mCurFragment != mMyFragment && !Utils.isShowLoginDialog(this, InputPwdDialog.FROM_MY)) {
            mStatusBar.setVisibility(View.GONE);
            switchFragment(mMyFragment);
            mHomeBtn.setSelected(false);
            mMyBtn.setSelected(true);
        }
    }

    public void startQRCodeWithCheck() {
        if (!Utils.isShowLoginDialog(this, InputPwdDialog.FROM_HOME)) {
            // The progress dialog covers the unpaid-order check and is dismissed first in the
            // callback, whatever code comes back.
            showProgressDialog();
            PayNoPassUtils.getInstance().getNotPayOrder(this, new PayNoPassUtils.PayNoPassCallback() {
                @Override
                public void callback(int resultCode, String... msg) {
                    dismissProgressDialog();
                    // -2 shows msg[0], -1 shows the login dialog, 0 asks for the camera, 17 offers
                    // to open a small-amount password-free payment service through
                    // PaymentActivity, and 1 points to an unsettled order in UserOrdersActivity.
                    // Any other code does nothing.
                    switch (resultCode) {
                        case -2:
                            // Relies on the callback passing at least one message with code -2.
                            toast(msg[0]);
                            break;

                        case -1:
                            Utils.showLoginDialog(MainActivity.this, InputPwdDialog.FROM_HOME);
                            break;

                        case 0:
                            // Once granted, PermissionGen calls startQRCode; if refused, it calls
                            // openCameraFailed.
                            PermissionGen.with(MainActivity.this).addRequestCode(PERMISSI_REQUESTCODE_CAMERA)
                                    .permissions(
                                            Manifest.permission.CAMERA
                                    ).request();
                            break;

                        case 17:
                            SweetAlertDialog dialog = new SweetAlertDialog(MainActivity.this)
                                    .setContentText("使用小卖柜前，您需要开通至少一项小额免密服务")
                                    .setConfirmText("去开通")
                                    .setCancelText("取消")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            startActivity(new Intent(MainActivity.this, PaymentActivity.class));
                                        }
                                    });
                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            break;

                        case 1:
                            SweetAlertDialog dialog2 = new SweetAlertDialog(MainActivity.this)
                                    .setContentText("你有一单木有结算哦！\n快去结算再拿拿拿~")
                                    .setConfirmText("去结算")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            startActivity(new Intent(MainActivity.this, UserOrdersActivity.class));
                                        }
                                    });
                            dialog2.setCancelable(true);
                            dialog2.setCanceledOnTouchOutside(true);
                            dialog2.show();
                            dialog2.setConfirmButtonStyle();
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * PermissionGen finds this method by its annotation, so it can stay private.
     */
    @PermissionSuccess(requestCode = PERMISSI_REQUESTCODE_CAMERA)
    private void startQRCode() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivity(intent);
    }

    @PermissionFail(requestCode = PERMISSI_REQUESTCODE_CAMERA)
    public void openCameraFailed() {
        toast("没有摄像头权限");
    }

    //定位权限返回
    @PermissionSuccess(requestCode = PERMISSI_REQUESTCODE_LOCATION_FINE)
    private void startLocation() {
        LogUtils.v("定位权限获取成功");
        BDLocationUtils.getInstance().registerListener(mLocationListener);
        BDLocationUtils.getInstance().startLocation();
        //申请文件读写权限
        requestStoragePermission();
    }

    //没有定位权限
    @PermissionFail(requestCode = PERMISSI_REQUESTCODE_LOCATION_FINE)
    public void startLocationFailed() {
        // Removes any stored location so no earlier position is used without permission.
        SharedPreferencesUtils.getInstance().clearDBLocation();
        toast("请打开定位权限");
        //申请文件读写权限
        requestStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without this forwarding none of the annotated success or fail methods would run.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
