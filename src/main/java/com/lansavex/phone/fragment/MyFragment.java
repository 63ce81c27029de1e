/*
 * Shows the user's personal page: it binds the profile, wallet, order and service views, and sends
 * every tap through one id switch to another screen, the phone dialer, a shop page or the card
 * check. Each time the page resumes or becomes visible again, it posts a user-center request and
 * writes the returned balance, card count, red packets, points, payment method and service phone
 * into the views. It also shows the stored phone number with its middle digits masked. The card
 * entry first asks PayNoPassUtils for a status code and acts on it. The host must be a
 * MainActivity, and detaching cancels the requests this fragment started.
 */
package com.lansavex.phone.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.MainActivity;
import com.lansavex.phone.activity.PaymentActivity;
import com.lansavex.phone.activity.card.CardMainActivity;
import com.lansavex.phone.activity.personal.UserAboutUsActivity;
import com.lansavex.phone.activity.personal.UserBalanceWaterActivity;
import com.lansavex.phone.activity.personal.UserFeedbackActivity;
import com.lansavex.phone.activity.personal.UserOrdersActivity;
import com.lansavex.phone.activity.personal.UserPointsActivity;
import com.lansavex.phone.activity.personal.UserRedPackets;
import com.lansavex.phone.activity.personal.UserSettingActivity;
import com.lansavex.phone.activity.presell.ReserveOrderListActivity;
import com.lansavex.phone.dialog.InputPwdDialog;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.JumpShopUtil;
import com.lansavex.phone.util.JumpSobotUtil;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.PayNoPassUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.util.ToastUtil;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.widget.XWaveView;
import com.lansavex.phone.widget.supertextview.SuperTextView;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的页面
 */
public class MyFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, cast in onAttach; used as the context for intents, Glide, dialogs and the
     * progress indicator.
     */
    private MainActivity mActivity;

    /**
     * Animated wave view, moving only between onResume and onStop.
     */
    private XWaveView xWaveView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that is not a MainActivity throws ClassCastException here.
        mActivity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every view is looked up here, and the clickable ones share this fragment as listener, so
        // onClick tells them apart by id; an id with no case in the switch does nothing.
        mPersonalSetting = (ImageView) view.findViewById(R.id.personal_setting);
        mPersonalSetting.setOnClickListener(this);
        mPersonalIcon = (ImageView) view.findViewById(R.id.personal_icon);
        mPersonalIcon.setOnClickListener(this);
        mPersonalPhone = (TextView) view.findViewById(R.id.personal_phone);
        mBalanceMoneyLabel = (TextView) view.findViewById(R.id.balance_money_label);
        mBalanceMoneyLayout = (LinearLayout) view.findViewById(R.id.balance_money_layout);
        mBalanceMoneyLayout.setOnClickListener(this);
        mCardLabel = (TextView) view.findViewById(R.id.card_label);
        mCardLayout = (LinearLayout) view.findViewById(R.id.card_layout);
        mCardLayout.setOnClickListener(this);
        mRedPackageLabel = (TextView) view.findViewById(R.id.red_package_label);
        mRedPackageLayout = (LinearLayout) view.findViewById(R.id.red_package_layout);
        mRedPackageLayout.setOnClickListener(this);
        mIntegralLabel = (TextView) view.findViewById(R.id.integral_label);
        mIntegralLayout = (LinearLayout) view.findViewById(R.id.integral_layout);
        mIntegralLayout.setOnClickListener(this);
        mPayNoPassLabel = (SuperTextView) view.findViewById(R.id.paynopass_label);
        mPayNoPassLabel.setOnClickListener(this);

        mOrdersCabinetLabel = (TextView) view.findViewById(R.id.orders_cabinet);
        mOrdersCabinetLabel.setOnClickListener(this);
        mOrdersReserveLabel = (TextView) view.findViewById(R.id.orders_reserve);
        mOrdersReserveLabel.setOnClickListener(this);
        mOrdersQualityLabel = (TextView) view.findViewById(R.id.quality_label);
        mOrdersQualityLabel.setOnClickListener(this);

        mAddressLabel = (SuperTextView) view.findViewById(R.id.receiving_address_label);
        mAddressLabel.setOnClickListener(this);
        mCustomerServiceLabel = (SuperTextView) view.findViewById(R.id.customer_service_label);
        mCustomerServiceLabel.setOnClickListener(this);
        mImServiceLabel = (SuperTextView) view.findViewById(R.id.im_service_label);
        mImServiceLabel.setOnClickListener(this);
        mFeedbackLabel = (SuperTextView) view.findViewById(R.id.feedback_label);
        mFeedbackLabel.setOnClickListener(this);
        mAboutLabel = (SuperTextView) view.findViewById(R.id.about_label);
        mAboutLabel.setOnClickListener(this);
        mPersonalInfoLayout = (RelativeLayout) view.findViewById(R.id.personal_info_layout);
        mPersonalInfoLayout.setOnClickListener(this);
        // The wave view gets no listener; only its animation is driven, from onResume and onStop.
        xWaveView = (XWaveView) view.findViewById(R.id.waveView);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing or hiding a fragment with a transaction does not call onResume, so the data is
        // refreshed here when the page becomes visible again.
        if (!hidden) {
            getUserData();
            setPhoneNum();
        }
    }

    /**
     * Masks the stored phone number by keeping characters 0–2 and 7–10, so "13812345678" becomes
     * "138****5678"; a null or empty value leaves the label unchanged, and a non-empty value must
     * be at least 11 characters for substring to succeed.
     */
    private void setPhoneNum() {
        String phone = SharedPreferencesUtils.getInstance().getPhone();
        if (!TextUtils.isEmpty(phone)) {
            mPersonalPhone.setText(phone.substring(0, 3) + "****" + phone.substring(7, 11));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the wave animation, paired with stopMove in onStop.
        xWaveView.startMove();

        // Refreshes the page on every resume, so values changed on screens opened from here show
        // up on return.
        getUserData();
        setPhoneNum();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the wave animation while the page is not visible.
        xWaveView.stopMove();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //我的预约单
            case R.id.orders_reserve:
                Intent intent = new Intent(mActivity, ReserveOrderListActivity.class);
                startActivity(intent);
                break;
            //全部订单
            case R.id.orders_cabinet:
                Intent intentOrder = new Intent(mActivity, UserOrdersActivity.class);
                startActivity(intentOrder);
                break;
            //收货地址
            case R.id.receiving_address_label:
                // Shop pages are opened by a script path passed to JumpShopUtil; quality_label
                // uses the same call with a different path.
                JumpShopUtil.jumpToShopActivity(mActivity, "www/address/index.js");
                break;
            //我的亲情卡
            case R.id.card_layout:
                // The card screen is not opened directly: startCardWithCheck decides from the
                // payment status.
                startCardWithCheck();
                break;
            //设置
            case R.id.personal_setting:
                Intent settingIntent = new Intent(mActivity, UserSettingActivity.class);
                startActivity(settingIntent);
                break;
            //余额
            case R.id.balance_money_layout:
                Intent walletBalance = new Intent(mActivity, UserBalanceWaterActivity.class);
                startActivity(walletBalance);
                break;
            //红包
            case R.id.red_package_layout:
                Intent intentRedPack = new Intent(mActivity, UserRedPackets.class);
                startActivity(intentRedPack);
                break;
            //积分
            case R.id.integral_layout:
                Intent integral = new Intent(mActivity, UserPointsActivity.class);
                startActivity(integral);
                break;
            //开通服务支付
            case R.id.paynopass_label:
                Intent payIntent = new Intent(mActivity, PaymentActivity.class);
                startActivity(payIntent);
                break;
            //质保订单
            case R.id.quality_label:
                JumpShopUtil.jumpToShopActivity(mActivity, "www/order/index.js");
                break;
            //意见反馈
            case R.id.feedback_label:
                Intent feedback = new Intent(mActivity, UserFeedbackActivity.class);
                startActivity(feedback);
                break;
            //客户服务热线
            case R.id.customer_service_label:
                // Dials the number held in the label's right text, which getUserData fills from
                // service_phone; ACTION_DIAL only opens the dialer with the number and places no
                // call.
                Intent intentPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mCustomerServiceLabel.getRightString()));
                startActivity(intentPhone);
                break;
            //在线客服
            case R.id.im_service_label:
                JumpSobotUtil.jumpToSobot(mActivity);
                break;
            //关于
            case R.id.about_label:
                Intent aboutIntent = new Intent(mActivity, UserAboutUsActivity.class);
                startActivity(aboutIntent);
                break;
        }
    }

    /**
     * 获取用户信息
     */
    private void getUserData() {
        // The request carries no parameters of its own.
        Map<String, String> params = new HashMap<>();
        // Passing this as the tag lets onDetach cancel the request through cancel(this).
        OkHttpUtils.getInstance().post(this, UrlManager.userCenter(), params, new BaseCallback<String>() {
            @Override
            public void onFailure(int errorType, Exception e) {
                // A failed request is only logged, and the views keep their previous values.
                LogUtils.d(e.toString());
            }

            @Override
            public void onSuccess(String responseString) {
                try {
                    LogUtils.d(responseString);
                    JSONObject response = JSON.parseObject(responseString);
                    // fastjson's getIntValue gives 0 for a missing key, so a response with no code
                    // is handled as success.
                    int code = response.getIntValue("code");
                    String msg = response.getString("msg");
                    if (code == 0) {
                        // If data is absent, uinfo is null and the next access throws; the catch
                        // below logs it and leaves the remaining views unchanged.
                        JSONObject uinfo = response.getJSONObject("data");
                        String u_img = uinfo.getString("u_img");
                        Glide.with(mActivity).load(u_img).placeholder(R.drawable.personal_default_icon).into(mPersonalIcon);
                        // Only a non-empty image URL is cached, so an empty response does not
                        // overwrite the stored avatar.
                        if (!TextUtils.isEmpty(u_img)) {
                            SharedPreferencesUtils.getInstance().setUImage(uinfo.getString("u_img"));
                        }
                        // Server values are shown as raw strings, with no formatting.
                        mBalanceMoneyLabel.setText(uinfo.getString("u_money"));
                        mCardLabel.setText(uinfo.getString("fcard_count"));
                        mRedPackageLabel.setText(uinfo.getString("u_redpacket_count"));
                        mIntegralLabel.setText(uinfo.getString("u_score"));
                        // Maps u_payinfo to the label text: null or empty gives "立即启用", the string
                        // form of AliPay's value gives "支付宝", WXPay's gives "微信", and any other
                        // value leaves it empty.
                        String payinfo = uinfo.getString("u_payinfo");
                        String payinfodesc = "";
                        if (payinfo == null || "".equals(payinfo)) {
                            payinfodesc = "立即启用";
                        } else if (String.valueOf(PayTypeFragment.PayType.AliPay.getValue()).equals(payinfo)) {
                            payinfodesc = "支付宝";
                        } else if (String.valueOf(PayTypeFragment.PayType.WXPay.getValue()).equals(payinfo)) {
                            payinfodesc = "微信";
                        }
                        mPayNoPassLabel.setRightString(payinfodesc);
                        // Stores the service number where the customer_service_label tap reads it
                        // back for dialing.
                        mCustomerServiceLabel.setRightString(uinfo.getString("service_phone"));
                    } else {
                        LogUtils.d(msg);
                    }

                } catch (Exception e) {
                    // Invalid JSON or a missing field ends the update here; views already set keep
                    // their new values.
                    LogUtils.e(e.toString());
                }
            }
        });
    }

    /**
     * 启动前进行了判断，只有有效的免密服务或者免密服务订单才可以开启亲情卡服务。
     */
    public void startCardWithCheck() {
        // A progress dialog covers the asynchronous check, and the callback dismisses it first,
        // whatever the result code.
        mActivity.showProgressDialog();

        PayNoPassUtils.getInstance().getNotPayOrder(mActivity, new PayNoPassUtils.PayNoPassCallback() {
            @Override
            public void callback(int resultCode, String... msg) {
                mActivity.dismissProgressDialog();
                // Result codes: -2 means the check failed and the message is in msg[0]; -1 means
                // not logged in; 0 and 1 both open the card screen; 17 asks the user to enable the
                // service; any other code only dismisses the progress dialog.
                switch (resultCode) {
                    //检查失败
                    case -2:
                        // For -2 the code expects at least one message argument; none would throw
                        // ArrayIndexOutOfBoundsException.
                        ToastUtil.getInstance().showToast(msg[0]);
                        break;
                    //未登录
                    case -1:
                        // Opens the login dialog with the FROM_HOME origin.
                        Utils.showLoginDialog(mActivity, InputPwdDialog.FROM_HOME);
                        break;
                    //免密服务有效期内
                    case 0:
                    //有可免密支付订单
                    case 1:
                        Intent intent = new Intent(mActivity, CardMainActivity.class);
                        startActivity(intent);
                        break;
                    //无支付信息或者未开启免密服务
                    case 17:
                        // The prompt says at least one small password-free service must be enabled
                        // first; confirming opens the same PaymentActivity as the paynopass label.
                        SweetAlertDialog dialog = new SweetAlertDialog(mActivity).setContentText("使用亲情卡前，您需要开通至少一项小额免密服务")
                                .setConfirmText("去开通").setCancelText("取消").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        Intent payIntent = new Intent(mActivity, PaymentActivity.class);
                                        startActivity(payIntent);
                                    }
                                });
                        // Back or a tap outside dismisses the prompt, and cancelling takes no
                        // further action.
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        break;
                }
            }
        });
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels requests posted with this fragment as tag, such as the getUserData call, and
        // asks the shared PayNoPassUtils instance to cancel as well.
        OkHttpUtils.getInstance().cancel(this);
        PayNoPassUtils.getInstance().cancel();
    }

    /**
     * View fields are assigned in onViewCreated and are null before it runs.
     */
    private ImageView mPersonalSetting;
    private ImageView mPersonalIcon;
    private TextView mPersonalPhone;
    private LinearLayout mBalanceMoneyLayout;
    private TextView mBalanceMoneyLabel;
    private LinearLayout mCardLayout;
    private TextView mCardLabel;
    private LinearLayout mRedPackageLayout;
    private TextView mRedPackageLabel;
    private LinearLayout mIntegralLayout;
    private TextView mIntegralLabel;
    private SuperTextView mPayNoPassLabel;

    private TextView mOrdersCabinetLabel;
    private TextView mOrdersReserveLabel;
    private TextView mOrdersQualityLabel;

    private SuperTextView mAddressLabel;
    private SuperTextView mCustomerServiceLabel;
    private SuperTextView mImServiceLabel;
    private SuperTextView mFeedbackLabel;
    private SuperTextView mAboutLabel;

    /**
     * Registered for clicks in onViewCreated, but the onClick switch has no case for its id.
     */
    private RelativeLayout mPersonalInfoLayout;

}
