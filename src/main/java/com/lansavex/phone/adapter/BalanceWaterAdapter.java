/*
 * Binds wallet transaction records (BalanceWaterEntity) to list rows using the item_balance_water
 * layout. It relies on CommonAdapter for the data list and inflater, and caches each row's four
 * TextViews in a ViewHolder stored as the view's tag.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansavex.phone.R;
import com.lansavex.phone.entity.BalanceWaterEntity;

/**
 * 钱包流水数据适配器
 */
public class BalanceWaterAdapter extends CommonAdapter<BalanceWaterEntity> {

    public BalanceWaterAdapter(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // The row is inflated with a null parent, so the list attaches it later.
            convertView = inflater.inflate(getItemResLayout(), null);
            holder.mTitleLabel = (TextView) convertView.findViewById(R.id.title_label);
            holder.mBalanceLabel= (TextView) convertView.findViewById(R.id.balance_label);
            holder.mFaddTimeLabel = (TextView) convertView.findViewById(R.id.faddtime_label);
            holder.mFmoneyLabel = (TextView) convertView.findViewById(R.id.fmoney_label);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BalanceWaterEntity entity = getItem(position);

        holder.mTitleLabel.setText(entity.getTitle());
        // The balance is prefixed with "¥" and placed into the balance_colon format string, so
        // that resource must hold one %s placeholder.
        holder.mBalanceLabel.setText(String.format(context.getString(R.string.balance_colon),"¥"+entity.getBalance_money()));
        holder.mFaddTimeLabel.setText(entity.getAdd_time());
        // getMoney is passed to setText as is, which treats it as text and not as a resource id,
        // as long as it returns a String.
        holder.mFmoneyLabel.setText(entity.getMoney());

        return convertView;
    }

    @Override
    public int getItemResLayout() {
        return R.layout.item_balance_water;
    }

    /** 将findViewById的结果进行缓存，用到时直接使用不用再一次findViewById */
    private class ViewHolder {
        TextView mTitleLabel;
        TextView mBalanceLabel;
        TextView mFaddTimeLabel;
        TextView mFmoneyLabel;
    }
}
