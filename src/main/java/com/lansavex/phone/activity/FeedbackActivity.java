/*
 * Lets the user report a problem by picking a feedback type and typing text. onCreate reads the
 * category from the "fcata" extra, defaulting to "preopen", builds the views and posts the user
 * key and category to fetch the type list. The list is shown in a ListView through
 * FeedbackAdapter, and the adapter's position flag records the chosen type. Submit is refused
 * while that flag is "-1"; otherwise the key, SIM number, chosen type and text are posted. A 0
 * code opens FeedbackSuccessActivity and closes this screen, and a TextWatcher keeps a running
 * count out of 100.
 */
package com.lansavex.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.adapter.FeedbackAdapter;
import com.lansavex.phone.entity.FeedbackTypeEntity;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.util.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Never null once onCreate has run, because a missing extra becomes "preopen".
     */
    private String fcata;
    private ListView mRecyclerView;
    /**
     * Stays null until the type list loads with code 0.
     */
    private FeedbackAdapter feedbackAdapter;
    private EditText mFeedbackEdit;
    private TextView mFeedbackCount;
    private TextView mFeedbackSubmit;
    private List<FeedbackTypeEntity> feedbackTypeList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        fcata = getIntent().getStringExtra("fcata");
        if (fcata == null) {
            fcata = "preopen";
        }

        initView();
        loadData();
    }

    private void initView() {
        initNavigatorBar("反馈问题");

        mRecyclerView = (ListView) findViewById(R.id.recycler_view);

        mFeedbackEdit = (EditText) findViewById(R.id.feedback_edit);
        // The watcher is already set here because field initialisers run before onCreate.
        mFeedbackEdit.addTextChangedListener(watcher);

        mFeedbackCount = (TextView) findViewById(R.id.feedback_count);

        mFeedbackSubmit = (TextView) findViewById(R.id.feedback_submit);
        mFeedbackSubmit.setOnClickListener(this);
    }

    /**
     * The response is JSON with "code", "msg" and "data"; code 0 fills the list and any other code
     * shows msg as a toast. A network failure is only logged, which leaves the list empty.
     */
    private void loadData() {
        Map<String, String> param = new HashMap<>();
        param.put("UCODE", SharedPreferencesUtils.getInstance().getSkey());
        param.put("fcata", fcata);
        OkHttpUtils.getInstance().post(this, UrlManager.getFeedbackType(), param, new BaseCallback<String>() {
            @Override
            public void onFailure(int code, Exception e) {
                LogUtils.d("onFailure== " + e);
            }

            @Override
            public void onSuccess(String obj) {
                LogUtils.d("loadData onSuccess== " + obj);
                JSONObject jsonObject = JSON.parseObject(obj);
                int code = jsonObject.getIntValue("code");
                String msg = jsonObject.getString("msg");
                if (code == 0) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // The "data" array is turned back into a JSON string and then parsed into
                    // FeedbackTypeEntity objects.
                    feedbackTypeList = JSON.parseArray(jsonArray.toJSONString(), FeedbackTypeEntity.class);
                    feedbackAdapter = new FeedbackAdapter(FeedbackActivity.this, 0, feedbackTypeList);
                    mRecyclerView.setAdapter(feedbackAdapter);
                } else {
                    ToastUtil.getInstance().showToast(msg);
                }
            }
        });
    }

    /**
     * Relies on feedbackAdapter being loaded and a type being chosen; onClick checks the choice
     * before calling this.
     */
    private void submitFeedbackContent() {
        Map<String, String> params = new HashMap<>();
        params.put("UCODE", SharedPreferencesUtils.getInstance().getSkey());
        params.put("sim", SharedPreferencesUtils.getInstance().getSimNumber());
        params.put("fno", feedbackAdapter.getPositionFlag());
        // The text is sent as typed; nothing here rejects empty text.
        params.put("ftext", mFeedbackEdit.getText().toString());
        OkHttpUtils.getInstance().post(this, UrlManager.submitFeedbackData(), params, new BaseCallback<String>() {
            @Override
            public void onFailure(int code, Exception e) {
                LogUtils.d("onFailure== " + e);
            }

            @Override
            public void onSuccess(String s) {
                LogUtils.d("onSuccess== " + s);
                JSONObject object = JSON.parseObject(s);
                int code = object.getIntValue("code");
                String msg = object.getString("msg");
                if (code == 0) {
                    startActivity(new Intent(FeedbackActivity.this,FeedbackSuccessActivity.class));
                    // Finishing after starting the success screen means Back does not return to
                    // the filled-in form.
                    finish();
                } else {
                    toast(msg);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_submit:
                // "-1" from getPositionFlag stands for no type chosen, which is why the toast asks
                // the user to pick one.
                if (feedbackAdapter == null || feedbackAdapter.getPositionFlag().equals("-1")) {
                    ToastUtil.getInstance().showToast("请选择问题类型！");
                } else {
                    submitFeedbackContent();
                }
                break;
            default:
                break;
        }
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For example, 37 characters show "37/100". The watcher does not cut the text; it only
            // warns, and it warns again on every change while the length is 100 or more.
            int length = s.length();
            mFeedbackCount.setText(length + "/100");
            if (length >= 100) {
                ToastUtil.getInstance().showToast("已达到最大字数！");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
