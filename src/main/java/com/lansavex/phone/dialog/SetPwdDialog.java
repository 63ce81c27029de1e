/*
 * Shows a centred password dialog for a phone number that has already passed code verification,
 * and turns the chosen password into a server sign-in. mType picks the request on confirm: 1 and 2
 * call setPwd on the login endpoint with nextstep incode or setpwd, and 3 calls setNewPwd,
 * followed by login with nextstep inpwd once that succeeds. A successful sign-in stores the
 * returned skey and the phone in SharedPreferencesUtils, sends a broadcast with action
 * com.lansavex.phone, and dismisses the dialog. It then posts EventBus events whose TabEvent value
 * depends on mFrom. Every request sends the password through Utils.MD5_small rather than as typed.
 */
package com.lansavex.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.ProtocolActivity;
import com.lansavex.phone.entity.CheckMobileHttpEntity;
import com.lansavex.phone.entity.LoginHttpEntity;
import com.lansavex.phone.eventobj.BonusEvent;
import com.lansavex.phone.eventobj.TabEvent;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.RegexUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.util.ToastUtil;
import com.lansavex.phone.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SetPwdDialog extends Dialog implements View.OnClickListener {
    /**
     * Values of mType; InputVerificationDialog passes its mPwdType here unchanged.
     */
    public static final int TYPE_SET_PWD = 1;
    public static final int TYPE_BIND_PWD = 2;
    public static final int TYPE_CHANGE_PWD = 3;
    private EditText mPwdEt;
    private ImageView mEyeIv;
    private String mPhoneNum;
    private Context mContext;
    private Button mConfirmBtn;
    /**
     * True means the password field uses PasswordTransformationMethod; each eye tap flips it and
     * swaps the transformation method and icon to match.
     */
    private boolean mIsPwdHide = true;
    /**
     * The code checked earlier in InputVerificationDialog, sent again as pcode by setPwd and
     * setNewPwd.
     */
    private String mVerification;
    private int mType;
    private final String TAG = "SetPwdDialog";
    private TextView mTipsTv;
    /**
     * Compared with InputPwdDialog.FROM_MY after sign-in to choose TabEvent(1) over TabEvent(-1).
     */
    private int mFrom = 0;//1表示来自优惠，0表示其他


    public SetPwdDialog(Context context, String phoneNum, String verification, int pwdType, int from) {
        super(context, R.style.Dialog);
        mContext = context;
        mPhoneNum = phoneNum;
        mVerification = verification;
        mType = pwdType;
        mFrom = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_pwd);
        setCanceledOnTouchOutside(false);
        initView();
        Window win = this.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.height = mContext.getResources().getDimensionPixelOffset(R.dimen.input_pwd_dialog_height);
        lp.width = mContext.getResources().getDimensionPixelOffset(R.dimen.input_phone_dialog_width);
        win.setAttributes(lp);
        win.setWindowAnimations(R.style.mystyle);//添加动画
        // The keyboard is requested 400 ms later from a Runnable posted on the password field,
        // after onCreate has finished setting up the window.
        mPwdEt.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showSoftInput(mContext);
            }
        }, 400);
    }

    private void initView() {
        mPwdEt = (EditText) findViewById(R.id.pwd_et);
        mEyeIv = (ImageView) findViewById(R.id.visible_iv);
        mConfirmBtn = (Button) findViewById(R.id.ok);
        mTipsTv = (TextView) findViewById(R.id.tips_tv);
        mEyeIv.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        findViewById(R.id.protocol_layout).setOnClickListener(this);
        mPwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Confirm is enabled only while RegexUtils.canClick accepts the whole current
                // text, which is checked again after every edit.
                if (RegexUtils.canClick(s.toString())) {
                    mConfirmBtn.setEnabled(true);
                } else {
                    mConfirmBtn.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                dismiss();
                break;
            case R.id.protocol_layout:
                // Opens ProtocolActivity without closing this dialog, so the entered password
                // stays in place.
                mContext.startActivity(new Intent(mContext, ProtocolActivity.class));
                break;
            case R.id.ok:
                // The trimmed text must also pass RegexUtils.isPassword, since canClick only gated
                // the button. An mType outside 1 to 3 passes this check but sends nothing.
                if (RegexUtils.isPassword(mPwdEt.getText().toString().trim())) {
                    if (mType == TYPE_SET_PWD)
                        setPwd(mPhoneNum, mVerification, mPwdEt.getText().toString().trim(), "incode");
                    else if (mType == TYPE_BIND_PWD)
                        setPwd(mPhoneNum, mVerification, mPwdEt.getText().toString().trim(), "setpwd");
                    else if (mType == TYPE_CHANGE_PWD)
                        setNewPwd(mPhoneNum, mVerification, mPwdEt.getText().toString().trim());
                } else {
                    ToastUtil.getInstance().showToast(mContext.getResources().getString(R.string.intput_pwd_rule));
                }
                break;
            case R.id.visible_iv:
                mIsPwdHide = !mIsPwdHide;
                if (mIsPwdHide) {
                    mPwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mEyeIv.setBackgroundResource(R.drawable.icon_pwd_invisible);
                    mPwdEt.setSelection(mPwdEt.getText().length());//将光标移到最后
                } else {
                    mPwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mEyeIv.setBackgroundResource(R.drawable.icon_pwd_visible);
                    mPwdEt.setSelection(mPwdEt.getText().length());//将光标移到最后
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置新密码
     *
     * @param phoneNum     电话号码
     * @param verification 验证码
     * @param pwd          密码
     */
    public void setNewPwd(final String phoneNum, final String verification, final String pwd) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNum);
        params.put("pcode", verification);
        params.put("pwd", Utils.MD5_small(pwd));
        OkHttpUtils.getInstance().post(TAG, UrlManager.setNewPwd(), params, new BaseCallback<CheckMobileHttpEntity>() {
            @Override
            public void onFailure(int code, Exception e) {
                // A -2 failure puts the message in the tips view inside the dialog instead of a
                // toast; in both cases the dialog stays open for another try.
                if (code == -2) {
                    mTipsTv.setText(e.getMessage());
                } else
                    ToastUtil.getInstance().showToast(e.getMessage());
            }

            @Override
            public void onSuccess(CheckMobileHttpEntity s) {
                // The plain password is passed on because login applies MD5_small itself; passing
                // the already transformed value would transform it twice.
                login(phoneNum, pwd);
                dismiss();
            }
        });
    }

    /**
     * 设置密码
     *
     * @param phoneNum     电话号码
     * @param verification 验证码
     * @param pwd          密码
     */
    public void setPwd(String phoneNum, String verification, String pwd, String nextStep) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNum);
        params.put("pcode", verification);
        params.put("pwd", Utils.MD5_small(pwd));
        // nextstep carries incode for TYPE_SET_PWD or setpwd for TYPE_BIND_PWD, as chosen in
        // onClick.
        params.put("nextstep", nextStep);
        OkHttpUtils.getInstance().post(TAG, UrlManager.login(), params, new BaseCallback<LoginHttpEntity>() {
            @Override
            public void onFailure(int code, Exception e) {
                ToastUtil.getInstance().showToast(e.getMessage());
            }

            @Override
            public void onSuccess(LoginHttpEntity s) {
                LogUtils.v("skey received");
                SharedPreferencesUtils.getInstance().setSkey(s.data.skey);
                // Stores the mPhoneNum field, not the phoneNum argument; onClick always passes the
                // field, so the two agree.
                SharedPreferencesUtils.getInstance().setPhone(mPhoneNum);
                mContext.sendBroadcast(new Intent("com.lansavex.phone"));
                dismiss();
                // A first login with a non-empty activity_id posts BonusEvent plus TabEvent(-1)
                // whatever mFrom is; otherwise mFrom decides, e.g. FROM_MY gives TabEvent(1) and
                // anything else gives TabEvent(-1).
                if (s.data.firstLoginFlag && !TextUtils.isEmpty(s.data.activity_id)) {
                    EventBus.getDefault().post(new BonusEvent(s.data.activity_id));
                    EventBus.getDefault().post(new TabEvent(-1));
                } else {
                    if (mFrom == InputPwdDialog.FROM_MY) {
                        EventBus.getDefault().post(new TabEvent(1));
                    } else {
                        EventBus.getDefault().post(new TabEvent(-1));
                    }
                }
            }
        });
    }

    /**
     * Signs in with phone and password only, with no pcode, using nextstep inpwd; setNewPwd calls
     * it after a password change succeeds.
     */
    public void login(final String phoneNum, String pwd) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNum);
        params.put("pwd", Utils.MD5_small(pwd));
        params.put("nextstep", "inpwd");
        OkHttpUtils.getInstance().post(TAG, UrlManager.login(), params, new BaseCallback<LoginHttpEntity>() {

            @Override
            public void onFailure(int code, Exception e) {
                ToastUtil.getInstance().showToast(e.getMessage());
            }

            @Override
            public void onSuccess(LoginHttpEntity s) {
                LogUtils.v("skey received");
                SharedPreferencesUtils.getInstance().setSkey(s.data.skey);
                SharedPreferencesUtils.getInstance().setPhone(phoneNum);
                mContext.sendBroadcast(new Intent("com.lansavex.phone"));
                // Unlike setPwd, this path also reports a sign-in through
                // MobclickAgent.onProfileSignIn before dismissing.
                MobclickAgent.onProfileSignIn("userID");
                dismiss();
                if (mFrom == InputPwdDialog.FROM_MY) {
                    EventBus.getDefault().post(new TabEvent(1));
                } else {
                    EventBus.getDefault().post(new TabEvent(-1));
                }
            }
        });
    }
}
