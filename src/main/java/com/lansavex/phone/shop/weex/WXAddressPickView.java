/*
 * A Weex component that shows a three-level province, city and district picker built from the
 * bundled address.json asset. One list shows the level of the selected tab. Tapping an item stores
 * it, removes deeper tabs and opens a placeholder tab for the next level; selecting that tab
 * rebuilds the list. Choosing a district fires a "change" event with the three codes and a joined
 * address. The "province", "city" and "district" props preselect items, and each one looks inside
 * the previous choice.
 */
package com.lansavex.phone.shop.weex;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.lansavex.phone.R;
import com.lansavex.phone.widget.addresspick.AddressBean;
import com.lansavex.phone.widget.addresspick.AreaBean;
import com.lansavex.phone.widget.addresspick.CityBean;
import com.lansavex.phone.widget.addresspick.ProvinceBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WXAddressPickView extends WXComponent<LinearLayout> implements TabLayout.OnTabSelectedListener, OnAddressPickerSureListener {
    private TabLayout mTabLayout;
    private RecyclerView mRvList;
    private AddressAdapter mAdapter;
    /**
     * The items currently listed: ProvinceBean, CityBean or AreaBean depending on the selected
     * tab. The click handlers cast items according to that tab.
     */
    private List<AddressBean> mRvData;
    private List<ProvinceBean> provinces;

    /**
     * The chosen item at each level; null at a deeper level means that level has not been picked
     * yet.
     */
    private ProvinceBean mSelectProvice;
    private CityBean mSelectCity;
    private AreaBean mSelectDistrict;

    /**
     * List positions remembered per level so that reopening a tab scrolls back to the earlier
     * pick; they reset to 0 when a higher level changes.
     */
    private int mSelectProvicePosition = 0;
    private int mSelectCityPosition = 0;
    private int mSelectDistrictPosition = 0;

    private int defaultSelectedColor = Color.parseColor("#EF730B");
    private int defaultUnSelectedColor = Color.parseColor("#797979");
    private final String defaultText = "请选择";
    private final InputMethodManager mInputMethodManager;

    public WXAddressPickView(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    @Override
    protected LinearLayout initComponentHostView(@NonNull Context context) {
        // Building the host view also creates the lists and adapter and loads the data, so the
        // prop setters see null provinces only before this runs.
        LinearLayout mHost = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.widget_address_picker, null);
        mRvData = new ArrayList<>();
        provinces = new ArrayList<>();
        mTabLayout = (TabLayout) mHost.findViewById(R.id.tlTabLayout);
        // The first tab, level 0 for provinces, starts selected and shows the placeholder label.
        mTabLayout.addTab(mTabLayout.newTab().setText(defaultText), true);
        mTabLayout.addOnTabSelectedListener(this);

        mRvList = (RecyclerView) mHost.findViewById(R.id.rvList);
        mRvList.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new AddressAdapter();
        mRvList.setAdapter(mAdapter);

        initData();
        return mHost;
    }

    private void initData() {
        StringBuilder jsonSB = new StringBuilder();
        // The whole asset is joined line by line into one string; a read failure is only printed,
        // and the loop below stops at once if parsing yields null.
        try (BufferedReader addressJsonStream = new BufferedReader(new InputStreamReader(getContext().getAssets().open("address.json")))) {
            String line = null;
            while ((line = addressJsonStream.readLine()) != null) {
                jsonSB.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Gson gson = new Gson();
        // fastjson splits the array, and each element is turned back into text so Gson can map it
        // onto ProvinceBean.
        com.alibaba.fastjson.JSONArray data = JSON.parseArray(jsonSB.toString());
        for(int i = 0; data != null && i < data.size(); i++) {
            provinces.add(gson.fromJson(data.getJSONObject(i).toJSONString(), ProvinceBean.class));
        }

        mRvData.addAll(provinces);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Rebuilds the list for the tab's level. Adding a tab with selection set also lands here,
        // which is how a click moves the list to the next level.
        mRvData.clear();
        switch (tab.getPosition()) {
            case 0:
                mRvData.addAll(provinces);
                mAdapter.notifyDataSetChanged();
                mRvList.smoothScrollToPosition(mSelectProvicePosition);
                break;
            case 1:
                // Cities come from the entry in provinces whose cid matches the chosen province;
                // with no province chosen the list stays empty.
                if(mSelectProvice != null) {
                    for(ProvinceBean provinceBean : provinces) {
                        if(provinceBean.getCid().equals(mSelectProvice.getCid())) {
                            mRvData.addAll(provinceBean.getCity());
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
                mRvList.smoothScrollToPosition(mSelectCityPosition);
                break;
            case 2:
                // Areas need both a province and a city chosen and are found by matching cids at
                // both levels.
                if(mSelectProvice != null && mSelectCity != null) {
                    for(ProvinceBean provinceBean : provinces) {
                        if(provinceBean.getCid().equals(mSelectProvice.getCid())) {
                            for(CityBean cityBean : provinceBean.getCity()) {
                                if(cityBean.getCid().equals(mSelectCity.getCid())) {
                                    mRvData.addAll(cityBean.getArea());
                                }
                            }
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
                mRvList.smoothScrollToPosition(mSelectDistrictPosition);
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onSureClick(String province, String city, String area, String provinceCode, String cityCode, String districtCode) {
        // The event fires only if the Weex element registered a "change" listener. For names A, B
        // and C the address is "A B C", with the codes beside it under provinceId, cityId and
        // districtId inside "value".
        if(getDomObject().getEvents() != null && getDomObject().getEvents().contains("change")) {
            Map<String, String> value = new HashMap<>();
            value.put("provinceId", provinceCode);
            value.put("cityId", cityCode);
            value.put("districtId", districtCode);
            value.put("address", province + " " + city + " " + area);
            Map<String, Object> params = new HashMap<>(3);
            params.put("value", value);
            fireEvent("change", params);
        }
    }

    @WXComponentProp(name = "province")
    public void setProvince(String province) {
        // Empty values are ignored, and a cid that is not found leaves any earlier province
        // selected.
        if(TextUtils.isEmpty(province)) return;
        if(provinces != null) {
            for(ProvinceBean temp : provinces) {
                if(temp.getCid().equals(province)) {
                    mSelectProvice = temp;
                    break;
                }
            }
        }
        if(mSelectProvice != null) {
            // Only the label changes here; city and district tabs are neither added nor cleared.
            mTabLayout.getTabAt(0).setText(mSelectProvice.getC_name());
        }
    }

    @WXComponentProp(name = "city")
    public void setCity(String city) {
        if(TextUtils.isEmpty(city)) return;
        // Cities are searched only inside the province already set, so this prop depends on
        // province being applied first.
        if(mSelectProvice != null) {
            for(CityBean temp : mSelectProvice.getCity()) {
                if(temp.getCid().equals(city)) {
                    mSelectCity = temp;
                    break;
                }
            }
        }
        if(mSelectCity != null) {
            if(mTabLayout.getTabCount() > 1) {
                mTabLayout.getTabAt(1).setText(mSelectCity.getC_name());
            } else {
                // The city tab is added unselected, so the list keeps showing the current tab's
                // level.
                mTabLayout.addTab(mTabLayout.newTab().setText(mSelectCity.getC_name()), 1, false);
            }
        }
    }

    @WXComponentProp(name = "district")
    public void setDistrict(String district) {
        if(TextUtils.isEmpty(district)) return;
        if(mSelectCity != null) {
            for(AreaBean temp : mSelectCity.getArea()) {
                if(temp.getCid().equals(district)) {
                    mSelectDistrict = temp;
                    break;
                }
            }
        }
        if(mSelectDistrict != null) {
            if(mTabLayout.getTabCount() > 2) {
                mTabLayout.getTabAt(2).setText(mSelectDistrict.getC_name());
            } else {
                // The district tab is added selected, which triggers onTabSelected and lists the
                // chosen city's areas.
                mTabLayout.addTab(mTabLayout.newTab().setText(mSelectDistrict.getC_name()), 2, true);
            }
        }
    }

    private void hideSoftKeyboard() {
        if (getHostView() != null) {
            // The keyboard is hidden after a short delay posted to the host view, and only if that
            // view exists.
            getHostView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mInputMethodManager.hideSoftInputFromWindow(getHostView()
                            .getWindowToken(), 0);
                }
            }, 16);
        }
    }

    @Override
    public void onActivityStop() {
        super.onActivityStop();
        hideSoftKeyboard();
    }

    class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address_pick, parent, false));
        }

        @Override
        public void onBindViewHolder(AddressAdapter.ViewHolder holder, int position) {
            // Captured at bind time, this tab position decides both which selection is highlighted
            // and what a tap on the row does.
            final int tabSelectPosition = mTabLayout.getSelectedTabPosition();
            holder.mTitle.setText(mRvData.get(position).getC_name());
            holder.mTitle.setTextColor(defaultUnSelectedColor);
            holder.mChecked.setVisibility(View.INVISIBLE);
            // A row is highlighted when its cid matches the selection stored for the current
            // level; the lines above reset recycled rows that were highlighted before.
            switch (tabSelectPosition) {
                case 0:
                    if(mRvData.get(position) != null && mSelectProvice != null && mRvData.get(position).getCid().equals(mSelectProvice.getCid())) {
                        holder.mTitle.setTextColor(defaultSelectedColor);
                        holder.mChecked.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    if(mRvData.get(position) != null && mSelectCity != null && mRvData.get(position).getCid().equals(mSelectCity.getCid())) {
                        holder.mTitle.setTextColor(defaultSelectedColor);
                        holder.mChecked.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    if(mRvData.get(position) != null && mSelectDistrict != null && mRvData.get(position).getCid().equals(mSelectDistrict.getCid())) {
                        holder.mTitle.setTextColor(defaultSelectedColor);
                        holder.mChecked.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            holder.mTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    switch (tabSelectPosition) {
                        case 0:
                            // Picking a province drops the deeper choices and every tab after the
                            // first. It then adds a selected placeholder tab 1, whose selection
                            // lists this province's cities.
                            mSelectProvice = (ProvinceBean) mRvData.get(position);
                            mSelectCity = null;
                            mSelectDistrict = null;
                            mSelectCityPosition = 0;
                            mSelectDistrictPosition = 0;
                            while (mTabLayout.getTabCount() > 1) {
                                mTabLayout.removeTabAt(mTabLayout.getTabCount() - 1);
                            }
                            mTabLayout.getTabAt(0).setText(mSelectProvice.getC_name());
                            mTabLayout.addTab(mTabLayout.newTab().setText(defaultText), 1, true);//请选择
                            mSelectProvicePosition = position;
                            break;
                        case 1:
                            // Picking a city keeps the province, removes any district tab and adds
                            // a selected placeholder at index 2 so that areas are listed.
                            mSelectCity = (CityBean) mRvData.get(position);
                            mSelectDistrict = null;
                            mSelectDistrictPosition = 0;
                            if(mTabLayout.getTabCount() > 2) {
                                mTabLayout.removeTabAt(2);
                            }
                            mTabLayout.getTabAt(1).setText(mSelectCity.getC_name());
                            mTabLayout.addTab(mTabLayout.newTab().setText(defaultText), 2, true);//请选择
                            mSelectCityPosition = position;
                            break;
                        case 2:
                            // The district tab is already selected, so the list is redrawn in
                            // place to move the highlight, and the full choice is reported through
                            // onSureClick.
                            mSelectDistrict = (AreaBean) mRvData.get(position);
                            mTabLayout.getTabAt(2).setText(mSelectDistrict.getC_name());
                            AddressAdapter.this.notifyDataSetChanged();
                            mSelectDistrictPosition = position;
                            onSureClick(mSelectProvice.getC_name(), mSelectCity.getC_name(), mSelectDistrict.getC_name(),
                                    mSelectProvice.getCid(), mSelectCity.getCid(), mSelectDistrict.getCid());
                            break;
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            return mRvData == null ? 0 : mRvData.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView mChecked;
            TextView mTitle;

            ViewHolder(View itemView) {
                super(itemView);
                // item_address_pick must contain itemTvTitle and itemIvChecked; only the title
                // receives clicks.
                mTitle = (TextView) itemView.findViewById(R.id.itemTvTitle);
                mChecked = (ImageView) itemView.findViewById(R.id.itemIvChecked);
            }
        }

    }
}
