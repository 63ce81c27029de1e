/*
 * Collects written feedback with a live character counter shown against 200. Submitting checks the
 * network, then rejects empty or short text, then posts the text as "suggest" under this class's
 * TAG while a progress dialog shows. A response code of 0 hides the form and shows the success
 * view; any other code toasts the server message.
 */
package com.lansavex.phone.activity.personal;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class UserFeedbackActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = UserFeedbackActivity.class.getName();

    private EditText mContent;
    private TextView mContentLength;
    private TextView mSubmit;
    private View mContentView;
    private View mSuccessView;
    /**
     * Set when the length reaches 199 and cleared when it then reaches 200. The max-length toast
     * therefore shows once each time typing passes from 199 to 200; jumping straight to 200, for
     * example by pasting, shows no toast.
     */
    private boolean isMaxLength = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_feedback);
        initView();
    }

    private void initView() {
        initNavigatorBar("意见反馈");
        mContent = (EditText) findViewById(R.id.content);
        mContentLength = (TextView) findViewById(R.id.count_label);
        mSubmit = (TextView) findViewById(R.id.submit);
        mSubmit.setOnClickListener(this);
        mContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = editable.length();
                // For example, 37 characters show as "37/200".
                mContentLength.setText(length + "/200");
                if (length == 199) {
                    isMaxLength = true;
                }
                if (length == 200 && isMaxLength) {
                    toast("已达到最大字数！");
                    isMaxLength = false;
                }
            }
        });
        mContentView = findViewById(R.id.feedback_content);
        mSuccessView = findViewById(R.id.feedback_success);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                commit();
                break;
        }
    }

    private void commit() {
        // When offline, nothing is sent: a progress dialog shows for 3 seconds, then closes with a
        // toast asking to turn on the network.
        if (!Utils.isNetworkAvailable(this)) {
            showProgressDialog();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    toast("请检查您的网络是否开启");
                }
            }, 3000);
        } else {
            String content = mContent.getText().toString();
            if (TextUtils.isEmpty(content)) {
                toast("请输入您的宝贵意见");
            } else if (content.length() < 5) {
                toast("字数太少了，在多写写");
            } else {
                showProgressDialog();
                Map<String, String> params = new HashMap<>();
                params.put("suggest", content);
                OkHttpUtils.getInstance().post(TAG, UrlManager.putSuggest(), params, new BaseCallback<String>() {
                    @Override
                    public void onFailure(int code, Exception e) {
                        dismissProgressDialog();
                        toast("请求超时");
                    }

                    @Override
                    public void onSuccess(String responseString) {
                        try {
                            LogUtils.d(responseString);
                            // The dialog closes before parsing, so it also closes if the parse
                            // throws.
                            dismissProgressDialog();
                            JSONObject response = JSON.parseObject(responseString);
                            int code = response.getIntValue("code");
                            String msg = response.getString("msg");
                            if (code == 0) {
                                // Success swaps the form for the success view in place; the screen
                                // stays open.
                                mSuccessView.setVisibility(View.VISIBLE);
                                mContentView.setVisibility(View.GONE);
                            } else {
                                toast(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.e(e.toString());
                            toast("数据解析错误");
                        }
                    }
                });
            }
        }
    }
}
