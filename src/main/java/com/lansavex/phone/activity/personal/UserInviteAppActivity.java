/*
 * Shows an invite-friends screen that fetches reward data and fills in the reward line, background
 * image, invite count and earned money. loaddata posts the stored skey as UCODE and an empty raid.
 * On code "0", refreshview sums the red packet values into the reward text and stores the title,
 * name, icon, URL and key that the invite button passes to showShare. Until a successful response
 * arrives, the screen shows a fixed placeholder reward line, and those share fields stay null. The
 * rule-detail view scrolls the page to its bottom. setListViewHeightBasedOnChildren sizes a
 * ListView to the full height of its rows so that it needs no inner scrolling inside the
 * ScrollView.
 */
package com.lansavex.phone.activity.personal;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.entity.InviteHongbaoEntity;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInviteAppActivity extends BaseActivity implements View.OnClickListener{
    private View rule_deteil;

    private ListView hongbaolist;
    private View invite;
    private ScrollView main_scrollview;
    private TextView invite_context;
    private List<InviteHongbaoEntity> hongbaodataList;
    private String myraid;
    private SimpleDraweeView user_invite_bg_pic;
    private String title;
    private String icon_url;
    private String invite_url;
    private String inviteKey;
    private String name;
    private TextView invite_num;
    private TextView money_num;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_invite_app);
        initNavigatorBar("邀好友 享好礼");
        initview();
        Log.i("debug", "jump0");

        loaddata();

    }

    private void initview() {


        rule_deteil= findViewById(R.id.rule_deteil);
        user_invite_bg_pic=(SimpleDraweeView)findViewById(R.id.user_invite_bg_pic);
        rule_deteil.setOnClickListener(this);
        main_scrollview=(ScrollView)findViewById(R.id.main_scrollview)
        ;invite=findViewById(R.id.invite_btn);
        invite.setOnClickListener(this);
        invite_context=(TextView)findViewById(R.id.invite_context_text1);
        // A placeholder until the response arrives. The colour span starts at index 6, right after
        // the six characters of "每邀请1人得", so only the amount and its unit, here "5元", are
        // coloured.
        SpannableString styledText = new SpannableString(
                "每邀请1人得5元");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                Color.parseColor("#F85D43"));
        styledText.setSpan(colorSpan,
                6,
                styledText.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        invite_context.setText(styledText);

        invite_num=(TextView)findViewById(R.id.invite_num);
        money_num=(TextView)findViewById(R.id.money_num);
    }
    private void loaddata(){
        Map<String, String> params = new HashMap<>();
        // The user is identified by the skey kept in SharedPreferencesUtils.
        params.put("UCODE", SharedPreferencesUtils.getInstance().getSkey());
        params.put("raid","");
        OkHttpUtils.getInstance().post(this, UrlManager.getinviteRedpackage(), params, new BaseCallback<String>() {
            @Override
            public void onFailure(int code, Exception e) {
                Log.i("debug_no", "" + code);
            }

            @Override
            public void onSuccess(String s) {
                JSONObject response = JSON.parseObject(s);
                // The code is compared as text with "0". On any other code, the server's msg is
                // shown as a long toast and the screen keeps its placeholder values.
                if ("0".equals(response.getString("code"))) {
                    JSONObject data = response.getJSONObject("data");
                    Log.i("debug_data", data.toString());
                    refreshview(data);
                } else {
                    Toast.makeText(UserInviteAppActivity.this, response.getString("msg"), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void refreshview(JSONObject data) {
        JSONArray hongbaoArry = data.getJSONArray("redpacket_list");
        hongbaodataList = JSON.parseArray(
                hongbaoArry.toJSONString(), InviteHongbaoEntity.class);
        Log.i("debug", data.getString("icon_url"));
        // The background image comes from the invite_detail URL; icon_url is only logged here and
        // is kept for sharing.
        user_invite_bg_pic.setImageURI(Uri.parse(data.getString("invite_detail")));
        int value=0;
        // The reward shown is the sum of all packet values; for example, values "3" and "2" give
        // 5, and the text becomes "每邀请1人得5元".
        for(int i=0;i<hongbaodataList.size();i++){
            value+=Integer.parseInt(hongbaodataList.get(i).getValue());
        }
        SpannableString styledText = new SpannableString(
                "每邀请1人得"+value+"元");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                Color.parseColor("#F85D43"));
        // The same index 6 split works for any amount, because the prefix before it never changes.
        styledText.setSpan(colorSpan,
                6,
                styledText.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        invite_context.setText(styledText);
        // These fields feed the invite button's showShare call and stay null until a successful
        // response.
        icon_url=data.getString("icon_url");
        invite_url=data.getString("invite_url");
        title=data.getString("title");
        inviteKey=data.getString("inviteKey");
        name=data.getString("name");
        // A missing or empty count, and below a missing or empty money value, is shown as "0".
        if(TextUtils.isEmpty(data.getString("invite_count"))){
            invite_num.setText("0");
        }else {
            invite_num.setText(data.getString("invite_count"));
        }
        if(TextUtils.isEmpty(data.getString("invite_money"))){
            money_num.setText("0");
        }else {
            money_num.setText(data.getString("invite_money"));
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rule_deteil:
                // The scroll is posted to the looper rather than run inline, so it happens after
                // the click handling returns; fullScroll(FOCUS_DOWN) moves to the bottom of the
                // page.
                new Handler().post(new Runnable() {
                    public void run() {
                        main_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                break;

            case R.id.invite_btn:
                showShare(title,name,icon_url,invite_url,"",inviteKey);
                break;
        }
    }
    /**
     * The height is the sum of each row's measured height plus the dividers between rows. For
     * example, 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            // A null convertView makes the adapter build a fresh view for every row. measure(0, 0)
            // passes UNSPECIFIED for both sizes, so each row reports its natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Only count − 1 dividers are added, since dividers sit only between rows.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }
}
