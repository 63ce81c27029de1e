/*
 * Shows each ReserveGoodsEntity as a row with image, title, count and presale price, plus buttons
 * to raise or lower the count. The adapter never changes a count itself. Each button click passes
 * the row position and that row's minus button, count label and plus button to the
 * ModifyCountInterface set through setModifyCountInterface. Rows are recycled by keeping a
 * ViewHolder in the view's tag, so getView rebinds every field it touches.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lansavex.phone.R;
import com.lansavex.phone.constant.Constant;
import com.lansavex.phone.entity.ReserveGoodsEntity;

public class ReserveListAdapter extends CommonAdapter<ReserveGoodsEntity> {

    public ReserveListAdapter(Activity context) {
        super(context);
    }

    /**
     * Called on every plus or minus click without a null check, so it has to be set before the
     * list can be tapped.
     */
    private ModifyCountInterface modifyCountInterface;

    @Override
    public int getItemResLayout() {
        return R.layout.item_reserve_list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row inflates the layout and caches its child views once; a recycled row reuses the
        // cached holder from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(getItemResLayout(), null);
            holder = new ViewHolder();

            holder.mGoodsImgView = (SimpleDraweeView) convertView.findViewById(R.id.goods_imgview);
            holder.mNameLabel = (TextView)convertView.findViewById(R.id.name_label);
            holder.mNumLabel = (TextView)convertView.findViewById(R.id.num_label);
            holder.mPriceLabel = (TextView)convertView.findViewById(R.id.price_label);
            holder.mIncreaseBtn = (Button) convertView.findViewById(R.id.increase_btn);
            holder.mDecreaseBtn = (Button) convertView.findViewById(R.id.decrease_btn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ReserveGoodsEntity entity = getItem(position);
        int num = entity.getCount();
        holder.mGoodsImgView.setImageURI(entity.getSku_img());
        holder.mNameLabel.setText(entity.getSku_title());
        holder.mNumLabel.setText(String.valueOf(entity.getCount()));
        holder.mPriceLabel.setText(Constant.RMB + entity.getPresell_price());


        // The anonymous listeners below can only capture final locals, so the holder is copied
        // into one.
        final ViewHolder fHolder = holder;

        // Listeners are replaced on every bind, so a recycled row reports its current position
        // rather than the one it was first built for.
        holder.mIncreaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyCountInterface.doIncrease(position, fHolder.mDecreaseBtn,
                        fHolder.mNumLabel, fHolder.mIncreaseBtn);
            }
        });

        holder.mDecreaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyCountInterface.doDecrease(position, fHolder.mDecreaseBtn,
                        fHolder.mNumLabel, fHolder.mIncreaseBtn);
            }
        });

        // A recycled row keeps whatever offset its minus button last had, so the offset is set
        // back to 0 on each bind.
        holder.mDecreaseBtn.setTranslationX(0);
        // INVISIBLE keeps the layout space, so the plus button does not shift: a count of 0 shows
        // only plus, and a count of 2 shows minus, "2" and plus.
        holder.mDecreaseBtn.setVisibility(num > 0 ? View.VISIBLE : View.INVISIBLE);
        holder.mNumLabel.setVisibility(num > 0 ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    public void setModifyCountInterface(ModifyCountInterface modifyCountInterface) {
        this.modifyCountInterface = modifyCountInterface;
    }

    /**
     * Both methods get the same arguments in the same order: position, minus button, count label,
     * plus button.
     */
    public interface ModifyCountInterface {

        void doIncrease(int position, Button decreaseBtn, TextView countLabel, Button increaseBtn);

        void doDecrease(int position, Button decreaseBtn, TextView countLabel, Button increaseBtn);

    }

    private class ViewHolder {
        SimpleDraweeView mGoodsImgView;
        TextView mNameLabel;
        TextView mNumLabel;

        TextView mPriceLabel;
        Button mIncreaseBtn;
        Button mDecreaseBtn;
    }

}
