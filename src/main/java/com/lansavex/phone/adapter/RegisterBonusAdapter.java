/*
 * Binds bonus entries to item_register_bouns rows, each showing a name, a minimum-spend rule, a
 * value and a status word. Recycled rows reuse a holder kept in the view tag.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansavex.phone.R;
import com.lansavex.phone.entity.BonusHttpEntity;

public class RegisterBonusAdapter extends CommonAdapter<BonusHttpEntity.BonusEntity> {

    public RegisterBonusAdapter(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            // Each new row is inflated with a null root, so layout params on the root of
            // item_register_bouns are not applied.
            convertView = inflater.inflate(getItemResLayout(), null);
            holder.mName = (TextView) convertView.findViewById(R.id.bonus_name);
            holder.mRule = (TextView) convertView.findViewById(R.id.bonus_rule);
            holder.mMoney = (TextView) convertView.findViewById(R.id.money);
            holder.mStatus = (TextView) convertView.findViewById(R.id.status);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BonusHttpEntity.BonusEntity model = getItem(position);
        holder.mName.setText(model.c_name);
        // For min_amount 20 the rule reads 满20元可用.
        holder.mRule.setText("满" + model.min_amount + "元可用");
        holder.mMoney.setText(model.value);

        // status 0 shows "未领取" and status 1 shows "已发放". Any other value shows no status.
        if (model.status == 0) {
            holder.mStatus.setText("未领取");
        } else if (model.status == 1) {
            holder.mStatus.setText("已发放");
        } else {
            // The status is cleared explicitly so a recycled row doesn't keep the previous entry's
            // word.
            holder.mStatus.setText("");
        }

        return convertView;
    }

    @Override
    public int getItemResLayout() {
        return R.layout.item_register_bouns;
    }

    private class ViewHolder {
        TextView mName;
        TextView mRule;
        TextView mMoney;
        TextView mStatus;
    }
}
