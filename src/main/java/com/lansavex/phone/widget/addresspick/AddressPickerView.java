/*
 * Lets the user pick a province, then a city, then an area from one JSON tree: a TabLayout shows
 * the path chosen so far, and a RecyclerView lists the entries of the selected tab's level.
 * Selecting a tab refills the shared mRvData with the provinces or with the children of the chosen
 * province or city. Picking an item stores it, names its tab, drops deeper tabs and adds a
 * selected hint tab, whose selection refills the list. Picking an area reports all three names and
 * codes. initData has to run before the list shows anything.
 */
package com.lansavex.phone.widget.addresspick;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lansavex.phone.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Province / city / area picker: one tab per level, the list below shows the level of the selected
 * tab. Choosing an area reports the three names and codes to the OnAddressPickerSureListener.
 */
public class AddressPickerView extends LinearLayout implements TabLayout.OnTabSelectedListener {

    /** Address data shipped with the app, read when initData gets no data. */
    private static final String ASSET_FILE = "address.json";

    private TabLayout mTabLayout;
    private AddressAdapter mAdapter;
    /**
     * The entries shown now; onTabSelected refills this one list in place, and the adapter always
     * reads from it.
     */
    private final List<AddressBean> mRvData = new ArrayList<>();
    private List<ProvinceBean> mProvinces = new ArrayList<>();
    /**
     * The choice made at each level; the adapter compares rows against these by cid to mark the
     * current choice.
     */
    private ProvinceBean mSelectProvince;
    private CityBean mSelectCity;
    private AreaBean mSelectArea;
    private OnAddressPickerSureListener mOnAddressPickerSureListener;

    public interface OnAddressPickerSureListener {
        void onSureClick(String province, String city, String area, String provinceCode, String cityCode, String areaCode);
    }

    public AddressPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.widget_address_picker, this);
        mTabLayout = (TabLayout) findViewById(R.id.tlTabLayout);
        RecyclerView rvList = (RecyclerView) findViewById(R.id.rvList);
        rvList.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new AddressAdapter();
        rvList.setAdapter(mAdapter);
        mTabLayout.addOnTabSelectedListener(this);
    }

    public void setOnAddressPickerSure(OnAddressPickerSureListener listener) {
        mOnAddressPickerSureListener = listener;
    }

    /**
     * @param addressData a JSON array of provinces, each {cid, c_name, city: [{cid, c_name, area:
     *                    [{cid, c_name}]}]}; empty means the bundled address.json
     */
    public void initData(String addressData) {
        if (TextUtils.isEmpty(addressData)) {
            // Null or empty input falls back to the bundled file.
            addressData = readAsset();
        }
        // fastjson maps cid, c_name, city and area onto the bean fields; a null result becomes an
        // empty list so onTabSelected can add it.
        List<ProvinceBean> provinces = JSON.parseArray(addressData, ProvinceBean.class);
        mProvinces = provinces != null ? provinces : new ArrayList<ProvinceBean>();
        // Earlier choices are dropped so they cannot mark entries in the new data.
        mSelectProvince = null;
        mSelectCity = null;
        mSelectArea = null;
        mTabLayout.removeAllTabs();
        // Adding the first tab as selected fires onTabSelected for position 0, which fills the
        // list with provinces.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.address_pick_hint), true);
    }

    private String readAsset() {
        StringBuilder json = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getContext().getAssets().open(ASSET_FILE), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped; JSON needs none between its tokens.
                json.append(line);
            }
            reader.close();
        } catch (IOException e) {
            // On a read failure, whatever was read before it is returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        mRvData.clear();
        // The tab position is the level: 0 lists provinces, 1 the cities of the chosen province, 2
        // the areas of the chosen city; missing children leave the list empty.
        switch (tab.getPosition()) {
            case 0:
                mRvData.addAll(mProvinces);
                break;
            case 1:
                if (mSelectProvince != null && mSelectProvince.getCity() != null) {
                    mRvData.addAll(mSelectProvince.getCity());
                }
                break;
            case 2:
                if (mSelectCity != null && mSelectCity.getArea() != null) {
                    mRvData.addAll(mSelectCity.getArea());
                }
                break;
        }
        // A full refresh, because the whole list is replaced and the check marks depend on the
        // selected tab.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    private void onItemPicked(int level, AddressBean bean) {
        switch (level) {
            case 0:
                // A new province drops the city and area chosen under the old one.
                mSelectProvince = (ProvinceBean) bean;
                mSelectCity = null;
                mSelectArea = null;
                // Removes tabs from the end until only the province tab is left.
                while (mTabLayout.getTabCount() > 1) {
                    mTabLayout.removeTabAt(mTabLayout.getTabCount() - 1);
                }
                mTabLayout.getTabAt(0).setText(bean.getC_name());
                // The new hint tab is added selected, which switches the list to this province's
                // cities.
                mTabLayout.addTab(mTabLayout.newTab().setText(R.string.address_pick_hint), true);
                break;
            case 1:
                mSelectCity = (CityBean) bean;
                mSelectArea = null;
                // Keeps only the province and city tabs.
                while (mTabLayout.getTabCount() > 2) {
                    mTabLayout.removeTabAt(mTabLayout.getTabCount() - 1);
                }
                mTabLayout.getTabAt(1).setText(bean.getC_name());
                mTabLayout.addTab(mTabLayout.newTab().setText(R.string.address_pick_hint), true);
                break;
            default:
                // An area pick adds no tab; the list stays on areas and is redrawn to move the
                // check mark.
                mSelectArea = (AreaBean) bean;
                mTabLayout.getTabAt(2).setText(bean.getC_name());
                mAdapter.notifyDataSetChanged();
                if (mOnAddressPickerSureListener != null) {
                    // The area list is only filled from mSelectCity, which is only set after a
                    // province pick, so both are set when this case runs.
                    mOnAddressPickerSureListener.onSureClick(mSelectProvince.getC_name(), mSelectCity.getC_name(),
                            mSelectArea.getC_name(), mSelectProvince.getCid(), mSelectCity.getCid(), mSelectArea.getCid());
                }
                break;
        }
    }

    private AddressBean selectedOf(int level) {
        // Maps a tab position to the choice made on that tab.
        return level == 0 ? mSelectProvince : level == 1 ? mSelectCity : mSelectArea;
    }

    private class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address_pick, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The level is read at bind time and captured, so a click reports the level the row
            // was drawn for.
            final int level = mTabLayout.getSelectedTabPosition();
            final AddressBean bean = mRvData.get(position);
            AddressBean selected = selectedOf(level);
            // An equal cid, not the same object, marks the row as chosen.
            boolean checked = selected != null && bean.getCid().equals(selected.getCid());
            holder.mTitle.setText(bean.getC_name());
            holder.mTitle.setTextColor(getResources().getColor(checked ? R.color.address_selected : R.color.address_normal));
            holder.mChecked.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemPicked(level, bean);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mRvData.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTitle;
            ImageView mChecked;

            ViewHolder(View itemView) {
                super(itemView);
                mTitle = (TextView) itemView.findViewById(R.id.itemTvTitle);
                mChecked = (ImageView) itemView.findViewById(R.id.itemIvChecked);
            }
        }
    }
}
