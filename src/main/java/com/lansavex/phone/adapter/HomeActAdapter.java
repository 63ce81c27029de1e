/*
 * Binds HomeHttpEntity.ActBaseEntity items to rows of the item_home_activity layout. Each row
 * shows an image loaded from the entity's img_url, plus its title and subtitle, and reuses its
 * views through a ViewHolder kept as the view's tag.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lansavex.phone.R;
import com.lansavex.phone.entity.HomeHttpEntity;

import java.util.List;

public class HomeActAdapter extends CommonAdapter<HomeHttpEntity.ActBaseEntity> {

    public HomeActAdapter(Activity context, List<HomeHttpEntity.ActBaseEntity> _dataList) {
        super(context, _dataList);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // A fresh row is inflated only when no recycled view is offered, and the holder is
            // tagged onto it so later calls skip the findViewById lookups.
            convertView = inflater.inflate(getItemResLayout(), null);
            holder.mActImgView = (SimpleDraweeView) convertView.findViewById(R.id.activity_imgview);
            holder.mTitleLabel = (TextView) convertView.findViewById(R.id.title_label);
            holder.mSubTitleLabel = (TextView) convertView.findViewById(R.id.subtitle_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HomeHttpEntity.ActBaseEntity actData = getItem(position);
        // SimpleDraweeView takes the URL string and loads the image itself.
        holder.mActImgView.setImageURI(actData.img_url);
        holder.mTitleLabel.setText(actData.title);
        holder.mSubTitleLabel.setText(actData.subtitle);
        return convertView;
    }

    @Override
    public int getItemResLayout() {
        return R.layout.item_home_activity;
    }

    private class ViewHolder {
        SimpleDraweeView mActImgView;
        TextView mTitleLabel;
        TextView mSubTitleLabel;
    }
}
