/*
 * Shows the bonuses granted for one activity in a list. The activity id comes from the
 * INTENT_ACTIVITY_ID extra and is posted once, as "raid", from onCreate. On a code-0 reply the
 * returned list is added to the adapter, and a TabEvent(-1) is posted on the default EventBus. The
 * close button simply finishes the screen.
 */
package com.lansavex.phone.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.adapter.RegisterBonusAdapter;
import com.lansavex.phone.entity.BonusHttpEntity;
import com.lansavex.phone.eventobj.TabEvent;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.ToastUtil;
import com.lansavex.phone.util.UltimateBar;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class RegisterBonusActivity extends BaseActivity {

    /**
     * Intent extra key that callers must set to the activity id. It is sent unchanged, even if
     * null.
     */
    public static final String INTENT_ACTIVITY_ID = "intent_activity_id";

    private ListView mListView;
    private TextView mTipTv;
    private String mActivityId;
    private RegisterBonusAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_bouns);
        // The transparent bar is applied after setContentView but before the views are looked up.
        UltimateBar.newTransparentBuilder().build(this).apply();

        initView();

        mActivityId = getIntent().getStringExtra(INTENT_ACTIVITY_ID);
        getBonus(mActivityId);
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.listview);
        mTipTv = (TextView) findViewById(R.id.tip);
        mAdapter = new RegisterBonusAdapter(this);
        mListView.setAdapter(mAdapter);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void getBonus(String activityId) {
        showProgressDialog();
        Map<String, String> params = new HashMap<>();
        params.put("raid",activityId);
        OkHttpUtils.getInstance().post(this, UrlManager.getActivityBonus(), params, new BaseCallback<BonusHttpEntity>() {
            @Override
            public void onFailure(int code, Exception e) {
                dismissProgressDialog();
                ToastUtil.getInstance().showToast(e.getMessage());
            }

            @Override
            public void onSuccess(BonusHttpEntity result) {
                dismissProgressDialog();
                // code 0 marks success; any other code shows the server's message, and the list
                // stays empty.
                if(result.code == 0) {
                    mAdapter.add(result.data.lists);
                    // Subscribers receive the TabEvent(-1) only after the bonus list has been
                    // filled.
                    EventBus.getDefault().post(new TabEvent(-1));
                } else {
                    ToastUtil.getInstance().showToast(result.getMsg());
                }
            }
        });
    }
}
