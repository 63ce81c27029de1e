/*
 * Shows InviteHongbaoEntity items as rows of invite_hongbao_view, each with a value line and a
 * summary built from the entity's max money, cut money and count. The adapter keeps its own
 * reference to the list it is given, and answers getCount, getItem and getView from that list.
 */
package com.lansavex.phone.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lansavex.phone.R;
import com.lansavex.phone.entity.InviteHongbaoEntity;

import java.util.List;

public class InviteHongbaoAdapter extends ArrayAdapter<InviteHongbaoEntity> {
    private final Context mContext;
    private final List<InviteHongbaoEntity> list;

    public InviteHongbaoAdapter(@NonNull Context context, int resource, List<InviteHongbaoEntity> mlist) {
        super(context, resource, mlist);
        mContext = context;
        list = mlist;
    }

    @Override
    public int getCount() {
        // The count comes straight from the held list, so a null list throws here.
        return list.size();
    }

    @Override
    public InviteHongbaoEntity getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with the parent and false applies the parent's layout params without
            // attaching the row, which the list does itself.
            convertView  = LayoutInflater.from(mContext).inflate(R.layout.invite_hongbao_view, parent, false);
            holder.itemView = convertView.findViewById(R.id.item_view);
            holder.value = (TextView) convertView.findViewById(R.id.value);
            holder.max_num_cut = (TextView) convertView.findViewById(R.id.max_num_cut);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.value.setText(list.get(position).getValue());
        // For max 50, cut 5 and num 2 the label reads 满50减5x2张.
        holder.max_num_cut.setText("满" + list.get(position).getMax_money() + "减" + list.get(position).getCut_money() + "x" + list.get(position).getNum() + "张");
        return convertView;
    }

    class ViewHolder {
        private View itemView;
        private TextView value;
        private TextView max_num_cut;
    }
}
