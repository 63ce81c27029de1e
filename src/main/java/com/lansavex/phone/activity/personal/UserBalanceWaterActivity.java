/*
 * Shows the wallet balance and a paged list of balance records, backed by an EmptyLayout for the
 * loading, error and empty states. loadData(start) posts start and a limit of 12 to the finance
 * summary URL. A start of 0 (first open, pull to refresh, onRestart) clears the adapter, and later
 * pages append at an offset equal to the rows already loaded. initData updates the balance label
 * and the list, then chooses between the list and the empty view. endRequest stops both the
 * refresh and the load-more indicators whichever one started. Requests are tagged with the
 * activity and cancelled by that tag in onDestroy.
 */
package com.lansavex.phone.activity.personal;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.adapter.BalanceWaterAdapter;
import com.lansavex.phone.entity.BalanceWaterEntity;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.widget.EmptyLayout;
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout;
import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout;
import com.lansavex.phone.widget.refreshlayout.listener.OnLoadMoreListener;
import com.lansavex.phone.widget.refreshlayout.listener.OnRefreshListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserBalanceWaterActivity extends BaseActivity {

    private static final String TAG = UserBalanceWaterActivity.class.getName();

    private SmartRefreshLayout mRefreshLayout;
    private TextView mBalanceLabel;
    private ListView mListView;
    private BalanceWaterAdapter adapter;
    private EmptyLayout mEmptyLayout;
    private Button mRechargeBtn;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_balance_water);
        initNavigatorBar("钱包");
        mBalanceLabel = (TextView) findViewById(R.id.balance_label);
        mEmptyLayout = (EmptyLayout) findViewById(R.id.error_layout);
        // This message is replaced by showEmptyView's own text before the empty state is shown.
        mEmptyLayout.setEmptyMessage("您还没有余额明细!");

        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        mRefreshLayout.setPrimaryColors(Color.WHITE);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                loadData(0);
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                if (!Utils.isNetworkAvailable(UserBalanceWaterActivity.this)) {
                    // When offline, the footer spinner is stopped at once and no request is sent.
                    endRequest(true);
                } else {
                    // The offset is the current row count; after two full pages of 12, start is
                    // 24.
                    loadData(adapter.getCount());
                }
            }
        });
        mListView = (ListView) findViewById(R.id.balance_water_list);

        adapter = new BalanceWaterAdapter(this);
        mListView.setAdapter(adapter);
        mRechargeBtn =(Button)findViewById(R.id.recharge_btn);
        mRechargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(UserBalanceWaterActivity.this,UserRechargeActivity.class));
            }
        });
        // The loading state stays until the first response hides it or switches to the error or
        // empty view.
        mEmptyLayout.showLoading();
        loadData(0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads from the first page whenever the screen returns from the stopped state, for
        // example after the recharge screen opened by the button, so the balance and list are
        // fresh.
        loadData(0);
    }

    private void loadData(final int start) {
        // When offline, loading shows for 3 seconds before the error view; showErrorView also ends
        // both indicators.
        if (!Utils.isNetworkAvailable(this)) {
            mEmptyLayout.showLoading();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showErrorView("请检查您的网络是否开启");
                }
            }, 3000);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("start", String.valueOf(start));
            params.put("limit", "12");
            OkHttpUtils.getInstance().post(this, UrlManager.financeSummary(), params, new
                    BaseCallback<String>() {
                        @Override
                        public void onFailure(int code, Exception e) {
                            showErrorView("请求超时");
                        }

                        @Override
                        public void onSuccess(String responseString) {
                            try {
                                LogUtils.d(responseString);
                                // The indicators end before parsing, so they stop even if the
                                // parse below throws.
                                endRequest(true);
                                JSONObject response = JSON.parseObject(responseString);
                                int code = response.getIntValue("code");
                                String msg = response.getString("msg");
                                if (code == 0) {
                                    // Only a first-page load replaces the list and re-enables load
                                    // more, which an earlier empty page may have turned off.
                                    if (start==0){
                                        adapter.clear();
                                        mRefreshLayout.setNoMoreData(false);
                                    }
                                    // The data field is read as a string and parsed again into its
                                    // own object.
                                    JSONObject data = JSON.parseObject(response.getString("data"));
                                    initData(data);
                                } else {
                                    showErrorView(msg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.e(e.toString());
                                showErrorView("数据解析错误");
                            }
                        }
                    });
        }
    }

    private void initData(JSONObject data) {
        if (data != null) {
            String money = data.getString("u_money");
            mBalanceLabel.setText(money);
            JSONArray bList = data.getJSONArray("lists");
            // A missing or empty page marks the end of the data, so the footer stops offering
            // more.
            if (bList != null && bList.size() > 0) {
                List<BalanceWaterEntity> resultList = JSON.parseArray(bList.toJSONString(), BalanceWaterEntity.class);
                adapter.add(resultList);
            }else{
                mRefreshLayout.finishLoadMoreWithNoMoreData();
            }
            // The count is checked after appending, so an empty later page keeps the rows already
            // shown; the empty view appears only when no rows exist at all.
            if (adapter.getCount() == 0) {
                showEmptyView();
            } else {
                mEmptyLayout.hide();
            }
        }
    }

    private void showErrorView(String errorMsg) {
        mEmptyLayout.setErrorMessage(errorMsg);
        mEmptyLayout.showError();
        endRequest(true);
    }

    private void showEmptyView() {
        mEmptyLayout.setEmptyMessage("木有流水记录");
        mEmptyLayout.setEmptyDrawable(R.drawable.icon_empty_balance);
        mEmptyLayout.showEmpty();
        endRequest(true);
    }

    public void endRequest(boolean result) {
        mRefreshLayout.finishRefresh(result);
        mRefreshLayout.finishLoadMore(result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tag matches the one passed to post, so pending callbacks are dropped instead of
        // reaching views of a destroyed screen.
        OkHttpUtils.getInstance().cancel(this);
    }
}
