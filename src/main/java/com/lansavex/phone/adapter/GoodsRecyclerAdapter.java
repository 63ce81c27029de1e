/*
 * RecyclerView adapter for a horizontal goods strip, with each item sized to a quarter of the
 * screen width. onCreateViewHolder inflates item_home_goods and caches the image, tag, name and
 * price views in an ItemViewHolder. onBindViewHolder fills them from a GoodsEntity, showing only
 * the first label as a tag. Clicks go to an optional OnItemClickListener with the holder's current
 * layout position.
 */
package com.lansavex.phone.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lansavex.phone.R;
import com.lansavex.phone.entity.GoodsEntity;
import com.lansavex.phone.util.UtilsKtKt;
import com.lansavex.phone.widget.TextViewBorder;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * RecyclerView.Adapter
 */
public class GoodsRecyclerAdapter extends RecyclerView.Adapter<GoodsRecyclerAdapter.ItemViewHolder> {
    /**
     * The list is stored as passed, without copying, and may be null, in which case getItemCount
     * returns 0.
     */
    private List<GoodsEntity> dataList;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener{
        /**
         * Receives the clicked item view and its layout position at click time.
         */
        void onItemLick(View view,int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextViewBorder tagLabel;
        TextView nameLabel;
        TextView priceLabel;
        SimpleDraweeView iv;
        public ItemViewHolder(@Nullable View itemView) {
            super(itemView);
            iv = (SimpleDraweeView) itemView.findViewById(R.id.goods_imgview);
            tagLabel = (TextViewBorder) itemView.findViewById(R.id.tag_label);
            nameLabel = (TextView) itemView.findViewById(R.id.name_label);
            priceLabel = (TextView) itemView.findViewById(R.id.price_label);
        }
    }

    public GoodsRecyclerAdapter(List<GoodsEntity> _dataList) {
        this.dataList=_dataList;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_goods, parent,false);
        //自定义Item的宽
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        int screenWidth= UtilsKtKt.screenWidth(parent.getContext());
        // Integer division drops the remainder; on a 1080 px wide screen each item is 270 px wide.
        lp.width = screenWidth/4; //1/4屏的宽
        itemView.setLayoutParams(lp);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        GoodsEntity entity=dataList.get(position);

        // SimpleDraweeView loads the image from the entity's URI string.
        holder.iv.setImageURI(entity.getImg());
        holder.nameLabel.setText(entity.getGtitle());
        holder.priceLabel.setText(entity.getPrice());

        List<GoodsEntity.GoodsLabel> labels=entity.getLabel();
        if(labels!=null&&labels.size()>0) {
            // Only the first label is used; its lcolor must be a string Color.parseColor accepts.
            GoodsEntity.GoodsLabel label=labels.get(0);
            holder.tagLabel.setText(labels.get(0).getLname());
            holder.tagLabel.setBorderColor(Color.parseColor(label.getLcolor()));
            holder.tagLabel.setTextColor(Color.parseColor(label.getLcolor()));
            holder.tagLabel.setVisibility(View.VISIBLE);
        } else {
            // A recycled holder may still show the previous item's label.
            holder.tagLabel.setVisibility(View.INVISIBLE);
        }

        // A listener is attached only if one was set before this bind, and only once per holder,
        // because hasOnClickListeners skips holders that already have one.
        if (onItemClickListener != null) {
            if (!holder.itemView.hasOnClickListeners()) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // The position is read at click time, so a recycled holder reports the
                        // item it currently shows, not the one it was first bound to.
                        int pos = holder.getLayoutPosition();
                        onItemClickListener.onItemLick(v,pos);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataList!=null?dataList.size():0;
    }
}
