/*
 * Shows a paged list of nearby cabinets fetched from the server around a stored location, and
 * returns the tapped cabinet's deviceId to the caller as the activity result. onCreate wires
 * pull-to-refresh (start 0) and load-more (start = rows already shown) into loadData, which posts
 * the coordinates and a page size of 12. Pages are appended to the adapter, and a start of 0
 * clears it first. After each page the row whose deviceId matches the "sim" extra is marked
 * checked, and EmptyLayout switches between loading, error, empty and content states. endRequest
 * stops both refresh animations and runs on every path that finishes a request.
 */
package com.lansavex.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.adapter.MoreCabinetAdapter;
import com.lansavex.phone.entity.BDLocationEntity;
import com.lansavex.phone.entity.CabinetEntity;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.widget.EmptyLayout;
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout;
import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout;
import com.lansavex.phone.widget.refreshlayout.footer.ClassicsFooter;
import com.lansavex.phone.widget.refreshlayout.header.ClassicsHeader;
import com.lansavex.phone.widget.refreshlayout.listener.OnLoadMoreListener;
import com.lansavex.phone.widget.refreshlayout.listener.OnRefreshListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示更多附近小卖柜界面
 */
public class MoreCabinetActivity extends BaseActivity {
    private static final String TAG = MoreCabinetActivity.class.getName();

    private ListView mListView;
    private EmptyLayout mEmptyLayout;
    private SmartRefreshLayout mRefreshLayout;
    private String latitude;
    private String longitude;
    private String sim;
    private MoreCabinetAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_cabinet);
        initNavigatorBar("附近小卖柜");
        findViewById(R.id.back_icon).setBackgroundResource(R.drawable.btn_navigation_close);
        mEmptyLayout = (EmptyLayout) findViewById(R.id.emptyLayout);
        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(this));
        // 下拉刷新事件
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                loadData(0);
            }
        });
        // 上拉加载更多事件
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                if (!Utils.isNetworkAvailable(MoreCabinetActivity.this)) {
                    // With no network, only the footer animation is stopped and no request is
                    // sent.
                    endRequest(true);
                } else {
                    // Offset paging: the count already shown becomes the next start, e.g. 24
                    // loaded rows request items from offset 24 onward.
                    loadData(adapter.getCount());
                }
            }
        });
        mListView = (ListView) findViewById(R.id.listView);
        adapter = new MoreCabinetAdapter(this);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen deviceId goes back under the key "sim", the same key read from the
                // incoming intent, then back() closes the screen with its slide-out animation.
                CabinetEntity entity = (CabinetEntity) adapter.getItem(position);
                Intent data = new Intent();
                data.putExtra("sim", entity.deviceId);
                setResult(RESULT_OK, data);
                back();
            }
        });
        // Coordinates come from the last stored location and are passed as strings, unchanged,
        // into every request.
        BDLocationEntity entity = SharedPreferencesUtils.getInstance().getDBLocation();
        latitude = entity.mLatitude;
        longitude = entity.mLongitude;
        sim = getIntent().getStringExtra("sim");
        // The loading state covers the list until loadData replaces it with content, empty or
        // error.
        mEmptyLayout.showLoading();
        loadData(0);
    }

    /**
     * start is the row offset of the requested page; 0 means reload from scratch and replaces the
     * current rows.
     */
    private void loadData(final int start) {
        // 请检查您的网络是否开启
        if (!Utils.isNetworkAvailable(this)) {
            // Without network, the loading state stays for 3 seconds before the error message
            // appears; showErrorView also stops the refresh animations.
            mEmptyLayout.showLoading();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showErrorView("请检查您的网络是否开启");
                }
            }, 3000);
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The server key "lnt" carries the longitude.
        params.put("lnt", longitude);
        params.put("lat", latitude);
        params.put("start", String.valueOf(start));
        params.put("limit", "12");
        OkHttpUtils.getInstance().post(this, UrlManager.getChest(), params, new BaseCallback<String>() {
            @Override
            public void onFailure(int code, Exception e) {
                endRequest(true);
                showErrorView("请求超时");
            }

            @Override
            public void onSuccess(String responseString) {
                LogUtils.d(responseString);
                // Animations are stopped before parsing, so they end even when the response turns
                // out to be an error.
                endRequest(true);
                try {
                    JSONObject response = JSON.parseObject(responseString);
                    int code = response.getIntValue("code");
                    String msg = response.getString("msg");
                    if (code == 0) {
                        // A reload drops old rows and re-enables load-more, which an earlier empty
                        // page may have turned off.
                        if (start == 0) {
                            adapter.clear();
                            mRefreshLayout.setNoMoreData(false);
                        }
                        JSONArray cabinets = JSON.parseObject(response.getString("data"))
                                .getJSONArray("chest");
                        // A missing or empty "chest" array marks the end of the list, so the
                        // footer reports no more data instead of loading again.
                        if (cabinets == null || cabinets.size() <= 0) {
                            mRefreshLayout.finishLoadMoreWithNoMoreData();
                        } else {
                            List<CabinetEntity> dataList = JSON.parseArray(cabinets.toJSONString(),
                                    CabinetEntity.class);
                            Log.d(TAG, dataList.toString());
                            adapter.add(dataList);
                        }
                        // Runs after every page because the cabinet matching sim may only arrive
                        // on a later page.
                        setItemChecked();
                        // Checked after appending, so an empty page after earlier pages keeps the
                        // existing rows visible.
                        if (adapter.isEmpty()){
                            showEmptyView();
                        } else {
                            mEmptyLayout.hide();
                        }
                    } else {
                        showErrorView(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(e.toString());
                    showErrorView(e.getMessage());
                }
            }
        });
    }

    /**
     * Walks rows in order and checks only the first whose deviceId equals sim; when sim is null no
     * row matches and nothing is checked.
     */
    private void setItemChecked() {
        if (adapter.getCount() ==0){
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            CabinetEntity entity = (CabinetEntity) adapter.getItem(i);
            if (entity.deviceId.equals(sim)){
                mListView.setItemChecked(i, true);
                break;
            }
        }
    }

    private void showErrorView(String errorMsg) {
        mEmptyLayout.setErrorMessage(errorMsg);
        mEmptyLayout.showError();
        // Ending the request here means callers need not stop the refresh animations themselves.
        endRequest(true);
    }

    private void showEmptyView(){
        mEmptyLayout.setEmptyMessage("呜呜呜，没找到小卖柜");
        mEmptyLayout.setEmptyDrawable(R.drawable.icon_empty_cabinet2);
        mEmptyLayout.showEmpty();
        endRequest(true);
    }

    /**
     * Both finish calls get the same result flag; every caller in this class passes true.
     */
    public void endRequest(boolean result) {
        mRefreshLayout.finishRefresh(result);
        mRefreshLayout.finishLoadMore(result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消本页面的网络请求
        OkHttpUtils.getInstance().cancel(this);
    }

    @Override
    public void back() {
        super.back();
        // Replaces the exit transition so the screen slides out at the bottom, matching the close
        // icon set in onCreate.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }
}
