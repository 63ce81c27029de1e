/*
 * Binds the user's points records (PointsLogHttpEntity.PointsLog) to rows of item_user_points,
 * caching each row's four TextViews in a ViewHolder stored as the view's tag.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansavex.phone.R;
import com.lansavex.phone.entity.PointsLogHttpEntity;

/**
 * 积分流水数据适配器
 */
public class UserPointsAdapter extends CommonAdapter<PointsLogHttpEntity.PointsLog> {

    public UserPointsAdapter(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a new row is inflated and searched for its four labels; a recycled row brings its
        // ViewHolder back through its tag, so scrolling skips findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(getItemResLayout(), null);
            holder.mTitleLabel = (TextView) convertView.findViewById(R.id.title_label);
            holder.mEndPointLabel = (TextView) convertView.findViewById(R.id.pendpoint_label);
            holder.mAddTimeLabel = (TextView) convertView.findViewById(R.id.paddtime_label);
            holder.mPointLabel = (TextView) convertView.findViewById(R.id.ppoint_label);

            convertView.setTag(holder);
        } else {
            // The cast expects the recycled row to be one made in the branch above, which tags
            // every row it inflates with a ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }

        PointsLogHttpEntity.PointsLog entity = getItem(position);

        // Each bind rewrites all four labels, so nothing from the record a recycled row showed
        // before is left on it.
        holder.mTitleLabel.setText(entity.title);
        // The points left after this record go into the points_balance_colon format (one %s).
        holder.mEndPointLabel.setText(String.format(context.getString(R.string.points_balance_colon), entity.pendpoint));
        holder.mAddTimeLabel.setText(entity.paddtime);
        holder.mPointLabel.setText(entity.ppoint);

        return convertView;
    }

    @Override
    public int getItemResLayout() {
        // Both getView's inflate and its four ids rest on this layout; an id missing from it
        // leaves a null label, and setText then throws.
        return R.layout.item_user_points;
    }

    /**
     * Filled once per inflated row and reused for every record that row later shows.
     */
    private class ViewHolder {
        TextView mTitleLabel;
        TextView mEndPointLabel;
        TextView mAddTimeLabel;
        TextView mPointLabel;
    }
}
