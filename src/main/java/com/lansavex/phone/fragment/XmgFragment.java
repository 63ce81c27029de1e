/*
 * Builds a home screen from a location-based page request and sends taps on its banner, activities
 * and pre-sale entries to other screens. A load first checks the network, then binds
 * AddressService or reuses it to get a position, then posts that position with the current cabinet
 * id `sim`. A successful reply fills the banner, the activity image or grid, and a child
 * XmgRecomFragment; any failure ends in showErrorView. `sim` and `hasLocation` are shared state:
 * `sim` is set by the reply, the cabinet picker and pull-to-refresh, and `hasLocation` decides
 * what the error button does.
 */
package com.lansavex.phone.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.AddressService;
import com.lansavex.phone.activity.MainActivity;
import com.lansavex.phone.activity.MoreCabinetActivity;
import com.lansavex.phone.activity.RedPacketActivity;
import com.lansavex.phone.activity.RegisterBonusActivity;
import com.lansavex.phone.activity.WebViewActivity;
import com.lansavex.phone.activity.personal.UserInviteAppActivity;
import com.lansavex.phone.activity.presell.ReserveActivity;
import com.lansavex.phone.activity.presell.ReserveOrderListActivity;
import com.lansavex.phone.adapter.HomeActAdapter;
import com.lansavex.phone.dialog.InputPwdDialog;
import com.lansavex.phone.entity.HomeHttpEntity;
import com.lansavex.phone.eventobj.TabEvent;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.JumpShopUtil;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.util.UtilsKtKt;
import com.lansavex.phone.widget.EmptyLayout;
import com.lansavex.phone.widget.FlexImageView;
import com.lansavex.phone.widget.NoScrollGridView;
import com.lansavex.phone.widget.banner.Banner;
import com.lansavex.phone.widget.banner.listener.OnBannerClickListener;
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout;
import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout;
import com.lansavex.phone.widget.refreshlayout.header.ClassicsHeader;
import com.lansavex.phone.widget.refreshlayout.listener.OnRefreshListener;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XmgFragment extends Fragment {
    /**
     * Values of ActEntity.a_type that forwardActPage handles; any other value opens nothing.
     */
    private static final int RED_PACKET_ACT = 1;  // 红包活动
    private static final int RED_PACKET_NEW = 4;  // 注册送红包
    private static final int RED_PACKET_INVITE = 7;  // 邀请有礼

    /**
     * Values of PreSellEntity.p_type checked by the grid click handler.
     */
    private static final int P_TYPE_SHOP = 1;  // 商城
    private static final int P_TYPE_RESERVE = 2;  // 预定

    /**
     * Request code 17 for the cabinet picker, matched again in onActivityResult.
     */
    private static final int REQ_CABINET = 0x11;

    private MainActivity mActivity;
    private EmptyLayout mEmptyLayout;
    private SmartRefreshLayout mRefreshLayout;

    private NoScrollGridView mActGridView;
    private FlexImageView mActImgView;
    private Banner mBanner;
    private FlexImageView mAdvertView;

    private List<HomeHttpEntity.BannerEntity> bannerList;
    private TextView mLocationLabel;

    /**
     * Cabinet id sent with every page request; it is replaced by the reply's deviceId or a picked
     * cabinet, and cleared before a pull-to-refresh.
     */
    private String sim = "";
    /**
     * Result of the last location attempt; the error button uses it to choose between reloading
     * and opening the app settings.
     */
    private boolean hasLocation = false;
    private AddressService mService;
    /**
     * Set as soon as bindService is called, not when the connection arrives, so onDetach unbinds
     * even a pending bind.
     */
    private boolean mBound;
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtils.d("onServiceConnected -->");
            // Once the binder arrives, the location step runs straight away, which finishes the
            // load that started the bind.
            mService = ((AddressService.AddressBinder) iBinder).getService();
            retryLocation();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the refresh spinner is stopped here; mService keeps its old reference.
            endRequest();
        }
    };

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws.
        mActivity = (MainActivity) activity;
        // Registration here is paired with the unregister in onDetach, so tab events reach this
        // fragment only while it is attached.
        EventBus.getDefault().register(this);
        Glide.with(this).resumeRequests();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_xmg, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLocationLabel = (TextView) view.findViewById(R.id.nearby_deviceid_label);
        mLocationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, MoreCabinetActivity.class);
                // The picker gets the current cabinet id, and the picked id comes back through
                // onActivityResult.
                intent.putExtra("sim", sim);
                startActivityForResult(intent, REQ_CABINET);
                mActivity.overridePendingTransition(R.anim.slide_in_bottom, 0);
            }
        });

        mEmptyLayout = (EmptyLayout) view.findViewById(R.id.loading_container);
        mEmptyLayout.setShowErrorButton(true);
        mEmptyLayout.setErrorButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean networkavailable = Utils.isNetworkAvailable(mActivity);
                if (networkavailable) {
                    // With a network but no location fix, reloading would fail the same way, so
                    // the user is sent to the app settings instead.
                    if (hasLocation) {
                        mEmptyLayout.showLoading();
                        loadData();
                    } else {
                        mActivity.toast("请打开定位权限");
                        requestLocationPermission();
                    }
                } else {
                    // Without a network, loadData shows the spinner and posts the same network
                    // error again after three seconds.
                    mEmptyLayout.showLoading();
                    loadData();
                }
            }
        });

        mRefreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refreshLayout);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(mActivity));
        mRefreshLayout.setEnableLoadMore(false);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Clearing the cabinet id makes the refresh ask for the page without the cabinet
                // chosen earlier.
                sim = "";
                loadData();
            }
        });

        mBanner = (Banner) view.findViewById(R.id.home_banner);
        mBanner.setOnBannerClickListener(new OnBannerClickListener() {
            @Override
            public void OnBannerClick(int position) {
                // 跳转到WebView
                HomeHttpEntity.BannerEntity bannerItem = bannerList.get(position - 1);
                if (!TextUtils.isEmpty(bannerItem.jurl)) {
                    Intent intent = new Intent(mActivity, WebViewActivity.class);
                    intent.putExtra("banner", bannerItem);
                    startActivity(intent);
                }
            }
        });

        mActImgView = (FlexImageView) view.findViewById(R.id.activity_imgview);
        mActImgView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the login dialog is shown, the tap does nothing more.
                boolean isShow = Utils.isShowLoginDialog(mActivity, InputPwdDialog.FROM_HOME);
                if (!isShow) {
                    // The tag is set in initView only when exactly one activity is returned.
                    HomeHttpEntity.ActBaseEntity actBaseEntity = (HomeHttpEntity.ActBaseEntity) v.getTag();
                    if (actBaseEntity instanceof HomeHttpEntity.ActEntity) {
                        forwardActPage((HomeHttpEntity.ActEntity) actBaseEntity);
                    }
                }
            }
        });

        mActGridView = (NoScrollGridView) view.findViewById(R.id.activity_gridview);
        mActGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                boolean isShow = Utils.isShowLoginDialog(mActivity, InputPwdDialog.FROM_HOME);
                if (!isShow) {
                    HomeActAdapter adapter = (HomeActAdapter) parent.getAdapter();
                    HomeHttpEntity.ActBaseEntity entity = adapter.getItem(position);
                    // The grid holds activities and pre-sale entries together, so the entry type
                    // decides where a tap goes.
                    if (entity instanceof HomeHttpEntity.ActEntity) {
                        forwardActPage((HomeHttpEntity.ActEntity) entity);
                    } else if (entity instanceof HomeHttpEntity.PreSellEntity) {
                        int pType = ((HomeHttpEntity.PreSellEntity) entity).p_type;
                        if (pType == P_TYPE_SHOP) {
                            // p_type 1 opens the shop page; p_type 2 first asks the server how
                            // many orders are unpaid.
                            JumpShopUtil.jumpToShopActivity(mActivity, "www/optgoods/index.js");
                        } else if (pType == P_TYPE_RESERVE) {
                            // 检测未支付订单数
                            checkPayOrders();
                        }
                    }
                }
            }
        });

        mAdvertView = (FlexImageView) view.findViewById(R.id.advert_imgview);
        // Any earlier image loads on the two image views are cleared before the first load.
        Glide.clear(mActImgView);
        Glide.clear(mAdvertView);
        mEmptyLayout.showLoading();
        loadData();

    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen left in the error state reloads when it comes back to the front; a screen that
        // loaded fine does not.
        if (mEmptyLayout.getEmptyType() == EmptyLayout.TYPE_ERROR) {
            loadData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CABINET && resultCode == Activity.RESULT_OK) {
            // The picked cabinet replaces `sim`, and the page reloads for it.
            sim = data.getStringExtra("sim");
            showLoading();
            loadData();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The service is unbound once `bindService` was called, even if `onServiceConnected` has
        // not arrived yet. Pending HTTP calls tagged with this fragment are cancelled before the
        // event bus unregisters.
        if (mBound) {
            mActivity.unbindService(conn);
            mService = null;
            mBound = false;
        }
        OkHttpUtils.getInstance().cancel(this);
        EventBus.getDefault().unregister(this);
        Glide.with(this).pauseRequests();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Sets the support Fragment's private mRetaining flag through reflection; if the field
            // cannot be found or set, the exception is only logged.
            Field field = Fragment.class.getDeclaredField("mRetaining");
            field.setAccessible(true);
            field.set(this, true);
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void tabEventBus(TabEvent event) {
        // Only tab types -1, 0 and 1 reload this page; the activity check keeps the dialog and the
        // load off a finishing host.
        if (event.mTabType == -1 || event.mTabType == 1
                || event.mTabType == 0) {
            if (mActivity != null && !mActivity.isFinishing()) {
                showLoading();
                loadData();
            }
        }
    }

    private void loadData() {
        if (!Utils.isNetworkAvailable(mActivity)) {
            mEmptyLayout.showLoading();
            // The Handler uses the calling thread's looper, so the error is shown on that thread
            // three seconds later, even if the network has come back in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showErrorView("请检查您的网络是否开启");
                }
            }, 3 * 1000);
        } else {
            // A bound service is reused; otherwise binding starts and onServiceConnected goes on
            // with retryLocation.
            if (mService != null) {
                retryLocation();
            } else {
                Intent intent = new Intent(mActivity, AddressService.class);
                mActivity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
                mBound = true;
            }
        }
    }

    private void retryLocation() {
        if (mService != null) {
            // Does nothing while the service is not connected; the result arrives in the callback
            // and decides between the page request and the location error.
            mService.startLocation(new AddressService.IRequestCallback() {

                @Override
                public void callback(boolean isSuccess, double longitude, double latitude) {
                    hasLocation = isSuccess;
                    if (hasLocation) {
                        // Coordinates go out as plain decimal strings, for example 116.4 becomes
                        // "116.4".
                        requestPageData(String.valueOf(longitude), String.valueOf(latitude));
                    } else {
                        showErrorView("定位失败，请确认是否打开定位权限");
                    }
                }
            });
        }
    }

    private void checkPayOrders() {
        mActivity.showProgressDialog();
        // Calls made with this fragment as tag are the ones cancelled in onDetach.
        OkHttpUtils.getInstance().get(this, UrlManager.waitPayOrders(), null, new BaseCallback<String>() {
            @Override
            public void onFailure(int code, Exception e) {
                hideLoading();
                mActivity.toast("请求超时");
            }

            @Override
            public void onSuccess(String responseString) {
                LogUtils.d(responseString);
                hideLoading();
                JSONObject response = JSON.parseObject(responseString);
                // fastjson's getIntValue gives 0 for a missing key, so a reply without these
                // counts compares 0 with 0.
                int code = response.getIntValue("code");
                String msg = response.getString("msg");
                if (code == 0) {
                    JSONObject data = response.getJSONObject("data");
                    int waitpaycount = data.getIntValue("waitpaycount");
                    int maxOrderCount = data.getIntValue("max_order_count");
                    // Reaching the limit blocks new bookings: with a limit of 3, a count of 3
                    // shows the dialog and a count of 2 opens ReserveActivity.
                    if (waitpaycount >= maxOrderCount) {
                        showReserveDialog();
                    } else {
                        startActivity(new Intent(mActivity, ReserveActivity.class));
                    }
                } else {
                    LogUtils.d(msg);
                    mActivity.toast(msg);
                }
            }
        });
    }

    private void requestPageData(String longitude, String latitude) {
        Map<String, String> params = new HashMap<>();
        params.put("sim", sim);
        params.put("lnt", longitude);
        params.put("lat", latitude);
        // The reply is parsed into HomeHttpEntity; code 0 fills the page, and any other code shows
        // the server's message as the error.
        OkHttpUtils.getInstance().post(this, UrlManager.indexPage02(), params, new BaseCallback<HomeHttpEntity>() {
            @Override
            public void onFailure(int code, Exception e) {
                hideLoading();
                showErrorView("请求超时");
            }

            @Override
            public void onSuccess(HomeHttpEntity response) {
                LogUtils.d(response.toString());
                hideLoading();
                // The empty layout is hidden and the refresh ended before the code is checked; an
                // error reply then shows it again through showErrorView.
                mEmptyLayout.hide();
                endRequest();
                if (response.code == 0) {
                    initView(response.data);
                } else {
                    showErrorView(response.msg);
                }
            }
        });
    }

    private void initView(HomeHttpEntity.HomeEntity data) {
        if (data == null) {
            showErrorView("数据异常");
        } else {
            // The reply's deviceId becomes the cabinet id for the next request and the child
            // fragment; a null value is turned into "" further down.
            sim = data.deviceId;
            // An empty address shows that no cabinet was found nearby; otherwise the address is
            // followed by the distance text built from deviceDistance.
            mLocationLabel.setText(TextUtils.isEmpty(data.deviceAddress) ? "附近未发现小卖柜" : data.deviceAddress + UtilsKtKt.cabinetDistance(Integer.valueOf(data.deviceDistance)));

            // The list is rebuilt on each load, so a banner click always reads the latest slides.
            bannerList = new ArrayList<>();
            if (data.slide != null && data.slide.size() > 0) {
                mBanner.setVisibility(View.VISIBLE);
                bannerList.addAll(data.slide);
                List<String> thumbList = new ArrayList<>();
                for (HomeHttpEntity.BannerEntity bannerItem : bannerList) {
                    thumbList.add(bannerItem.imgurl);
                }
                mBanner.setImages(thumbList);
                mBanner.start();
            } else {
                mBanner.setVisibility(View.GONE);
            }

            List<HomeHttpEntity.ActBaseEntity> actList = new ArrayList<>();
            int act_count = data.act_count;
            // A count of 1 shows the single large image and needs act_list to hold at least one
            // entry; a count of 2 or more hides that image and puts every activity in the grid.
            if (act_count <= 0) { // 未获取到数据，或没有活动
                mActImgView.setVisibility(View.GONE);
            } else if (act_count < 2) {
                HomeHttpEntity.ActBaseEntity actBaseEntity = data.act_list.get(0);
                mActImgView.setVisibility(View.VISIBLE);
                mActImgView.setTag(actBaseEntity);
                Glide.with(this).load(actBaseEntity.img_url).asBitmap().into(mActImgView.getTarget());
            } else {
                mActImgView.setVisibility(View.GONE);
                actList.addAll(data.act_list);
            }
            // Pre-sale entries always come after any activities in the grid.
            if (data.prearea_list != null && data.prearea_list.size() > 0) {
                actList.addAll(data.prearea_list);
            }
            mActGridView.setAdapter(new HomeActAdapter(mActivity, actList));

            Bundle args = new Bundle();
            // Cabinet ids and names are turned from null into "" before they go into the
            // arguments, so the child fragment always receives strings.
            if (sim == null) {
                sim = "";
            }
            args.putString("sim", sim);
            if(data.goods != null) {
                args.putParcelableArrayList("dataRcom", (ArrayList) data.goods);
            }
            if (data.nearConsumeDevice != null) {
                if (data.nearConsumeDevice.deviceid == null) {
                    data.nearConsumeDevice.deviceid = "";
                }

                if (data.nearConsumeDevice.d_name == null) {
                    data.nearConsumeDevice.d_name = "";
                }
                args.putString("device_id", data.nearConsumeDevice.deviceid);
                args.putString("device_name", data.nearConsumeDevice.d_name);

                if (data.nearConsumeDevice.goods != null) {
                    args.putParcelableArrayList("dataBought", (ArrayList) data.nearConsumeDevice.goods);
                }
            }
            // Each load replaces the child recommendation fragment in R.id.container with one
            // built from the new arguments; commitAllowingStateLoss lets this run even after the
            // state has been saved.
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            XmgRecomFragment fragment = XmgRecomFragment.Companion.newInstance(args);
            ft.replace(R.id.container, fragment).commitAllowingStateLoss();

            // A page without an advert loads no advert image.
            if (data.advert != null)
                Glide.with(this).load(data.advert.img).asBitmap().into(mAdvertView.getTarget());
        }
    }

    private void forwardActPage(HomeHttpEntity.ActEntity actEntity) {
        // A null entry shows a parameter error toast; a known a_type opens its screen, and only
        // the register bonus screen gets the activity id.
        if (actEntity == null) {
            mActivity.toast("参数错误");
        } else {
            LogUtils.d(actEntity.toString());
            String raid = actEntity.raid;
            int aType = actEntity.a_type;
            if (aType == RED_PACKET_NEW) {
                Intent intent = new Intent(mActivity, RegisterBonusActivity.class);
                intent.putExtra(RegisterBonusActivity.INTENT_ACTIVITY_ID, raid);
                startActivity(intent);
            } else if (aType == RED_PACKET_ACT) {
                Intent intent = new Intent(mActivity, RedPacketActivity.class);
                intent.putExtra("sim", sim);
                startActivity(intent);
            } else if (aType == RED_PACKET_INVITE) {
                Intent intent = new Intent(mActivity, UserInviteAppActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * The dialog can't be dismissed by back or outside touch; the user has to pick either the
     * unpaid order list or cancel.
     */
    private void showReserveDialog() {
        SweetAlertDialog dialog = new SweetAlertDialog(mActivity)
                .setContentText("您当前的未支付订单过多，\n请及时支付")
                .setConfirmText("去付款")
                .setCancelText("取消")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        startActivity(new Intent(mActivity, ReserveOrderListActivity.class));
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Every error also resets the location label, stops the refresh spinner and hides the
     * progress dialog, so a failed pull-to-refresh or tab reload does not keep spinning.
     */
    private void showErrorView(String errorMsg) {
        hideLoading();
        // The error button is turned on again, since the error view offers the retry path set up
        // in onViewCreated.
        mEmptyLayout.setShowErrorButton(true);
        mEmptyLayout.setErrorMessage(errorMsg);
        mEmptyLayout.showError();

        mLocationLabel.setText("定位失败");
        endRequest();
    }

    private void showLoading() {
        // Both dialog helpers do nothing once the host is gone or finishing, because async
        // callbacks can arrive after that.
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.showProgressDialog();
        }
    }

    private void hideLoading() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.dismissProgressDialog();
        }
    }

    /**
     * Stops the pull-to-refresh spinner; it is called on success, on error and when the service
     * disconnects.
     */
    public void endRequest() {
        mRefreshLayout.finishRefresh();
    }

    private void requestLocationPermission() {
        // From API 9 the app details settings page is opened through its public action and a
        // package URI; older systems get the settings app's InstalledAppDetails component.
        if (Build.VERSION.SDK_INT >= 9) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", mActivity.getPackageName());
            startActivity(intent);
        }
    }
}
