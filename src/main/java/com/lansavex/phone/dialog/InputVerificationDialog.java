/*
 * Shows a centred dialog where the user types an SMS code sent to mPhoneNum. A 60-second resend
 * countdown runs on the button, and the code is checked with the server once the
 * VerificationCodeInput reports it complete. sendMobileCode and checkVerification each post a form
 * to a UrlManager endpoint through OkHttpUtils and react in their callbacks. mFrom picks what
 * follows a correct code: an InputCardDialog, a TabEvent on EventBus, or a SetPwdDialog carrying
 * the phone, code, mPwdType and mFrom. The countdown timer is built in initView, so it exists only
 * after onCreate, and dismiss cancels it.
 */
package com.lansavex.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lansavex.phone.R;
import com.lansavex.phone.entity.BaseEntity;
import com.lansavex.phone.eventobj.TabEvent;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.ToastUtil;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.widget.VerificationCodeInput;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class InputVerificationDialog extends Dialog implements View.OnClickListener {
    private Button mVerificationBtn;
    private VerificationCodeInput mVerificationEt;
    private String mPhoneNum;
    private Context mContext;
    private TextView mTipTv;
    private CountDownTimer mCountDownTimer;
    /**
     * Countdown length in milliseconds: 60 * 1000 = 60000, ticking every 1000 ms, so the button
     * counts down through the seconds before it is enabled again.
     */
    private final int COUNTDOWNTIME = 60 * 1000;
    /**
     * Passed unchanged into SetPwdDialog, whose TYPE_SET_PWD, TYPE_BIND_PWD and TYPE_CHANGE_PWD
     * constants are 1, 2 and 3.
     */
    private int mPwdType;//1表示登录时设置密码；2表示绑定手机后设置密码；3表示修改密码
    /**
     * Compared with InputPwdDialog.FROM_CARD_BIND and FROM_CARD_UNBIND to decide whether the
     * countdown starts on open and what follows a correct code; any other value is forwarded to
     * SetPwdDialog.
     */
    private int mFrom = 0;//0表示来自登录；1表示来自优惠，2表示来自添加银行卡

    public InputVerificationDialog(Context context, String phoneNum, int pwdType) {
        super(context, R.style.Dialog);
        mContext = context;
        this.mPhoneNum = phoneNum;
        mPwdType = pwdType;
    }

    public InputVerificationDialog(Context context, String phoneNum, int pwdType, int from) {
        super(context, R.style.Dialog);
        mContext = context;
        this.mPhoneNum = phoneNum;
        mPwdType = pwdType;
        mFrom = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input_verification);
        setCanceledOnTouchOutside(false);
        initView();
        Window win = this.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.height = mContext.getResources().getDimensionPixelOffset(R.dimen.input_verification_dialog_height);
        lp.width = mContext.getResources().getDimensionPixelOffset(R.dimen.input_phone_dialog_width);
        win.setAttributes(lp);
        win.setWindowAnimations(R.style.mystyle);//添加动画
        // The keyboard request is delayed 400 ms through a Runnable posted on the button, so it
        // runs after onCreate has finished setting up the window rather than during it.
        mVerificationBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showSoftInput(mContext);
            }
        }, 400);
    }

    private void initView() {
        mVerificationBtn = (Button) findViewById(R.id.verification_btn);
        mVerificationEt = (VerificationCodeInput) findViewById(R.id.code_input);
        mTipTv = (TextView) findViewById(R.id.tips_tv);
        findViewById(R.id.close_btn).setOnClickListener(this);
        mVerificationBtn.setOnClickListener(this);
        // The send_verification string is expected to hold one format slot, which is filled with
        // the phone number.
        mTipTv.setText(String.format(mContext.getResources().getString(R.string.send_verification), mPhoneNum));
        // Fires when the code input reports a complete entry, so the check needs no confirm
        // button; each completed entry sends one request.
        mVerificationEt.setOnCompleteListener(new VerificationCodeInput.VerficationListener() {
            @Override
            public void onComplete(String content) {
                Log.v("devlog", "输入完成");
                checkVerification(mPhoneNum, content);
            }
        });

        // Built on each onCreate. Each tick disables the button and shows the whole seconds left,
        // and onFinish enables it again with the resend text.
        mCountDownTimer = new CountDownTimer(COUNTDOWNTIME, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, e.g. 42300 ms left shows 42.
                mVerificationBtn.setText(String.format(mContext.getResources().getString(R.string.verification_countdown), millisUntilFinished / 1000));
                mVerificationBtn.setEnabled(false);
            }

            @Override
            public void onFinish() {
                mVerificationBtn.setText(mContext.getResources().getString(R.string.resend));
                mVerificationBtn.setEnabled(true);
            }
        };
        // For the card bind and unbind flows no countdown runs on open, so the timer does not
        // disable the button until the user presses it. In the other flows the countdown starts at
        // once even though this dialog has sent no request yet.
        if (mFrom != InputPwdDialog.FROM_CARD_BIND && mFrom != InputPwdDialog.FROM_CARD_UNBIND)
            mCountDownTimer.start();//启动计时器
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                dismiss();
                break;
            case R.id.verification_btn:
                sendMobileCode();
                break;
            default:
                break;
        }
    }

    private void sendMobileCode() {
        // Starting before the request means the button is disabled from the first tick on, while
        // the request is still pending.
        mCountDownTimer.start();//启动计时器
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mPhoneNum);
        OkHttpUtils.getInstance().post("ContentValues", UrlManager.sendMobileCode(), params, new BaseCallback<BaseEntity>() {

            @Override
            public void onFailure(int code, Exception e) {
                ToastUtil.getInstance().showToast(e.getMessage());
                // CountDownTimer.cancel does not call onFinish, so it is called by hand to restore
                // the resend text and enable the button at once.
                mCountDownTimer.cancel();
                mCountDownTimer.onFinish();
                if (code == -2) {
                    //验证码输入错误，清空所有输入框的内容
                    mVerificationEt.clear();
                }
            }

            @Override
            public void onSuccess(BaseEntity s) {
                // The tip switches to the sended_verification text only after the server accepts
                // the request.
                mTipTv.setText(String.format(mContext.getResources().getString(R.string.sended_verification), mPhoneNum));
            }
        });
    }

    /**
     * 验证验证码
     *
     * @param phoneNum     电话号码
     * @param verification 验证码
     */
    public void checkVerification(final String phoneNum, final String verification) {
        // Sends the phone as mobile and the typed code as pcode; on success the same pair is
        // handed on to SetPwdDialog, which sends them again together with the password.
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNum);
        params.put("pcode", verification);
        OkHttpUtils.getInstance().post("ContentValues", UrlManager.checkVerification(), params, new BaseCallback<BaseEntity>() {
            @Override
            public void onFailure(int code, Exception e) {
                ToastUtil.getInstance().showToast(e.getMessage());
                if (code == -2) {
                    //验证码输入错误，清空所有输入框的内容
                    mVerificationEt.clear();
                }
            }

            @Override
            public void onSuccess(BaseEntity s) {
                // Exactly one next step is opened per success, and the new dialog is shown before
                // this one is dismissed.
                switch (mFrom) {
                    case InputPwdDialog.FROM_CARD_BIND:
                        InputCardDialog inputCardDialog = new InputCardDialog(mContext);
                        inputCardDialog.show();
                        break;
                    case InputPwdDialog.FROM_CARD_UNBIND:
                        EventBus.getDefault().post(new TabEvent(3));
                        break;
                    default:
                        SetPwdDialog setPwdDialog = new SetPwdDialog(mContext, phoneNum, verification, mPwdType, mFrom);
                        setPwdDialog.show();
                        break;
                }
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // mCountDownTimer is null if dismiss runs before onCreate has built it. Cancelling stops
        // further ticks from touching the button after the dialog is gone.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
    }
}
