package com.lansavex.phone.widget.tagflowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Supplies the tags of a TagFlowLayout; any change to the data or the checked set rebuilds it.
 */
public abstract class TagAdapter<T> {

    private final List<T> mTagDatas = new ArrayList<>();
    private final Set<Integer> mCheckedPosList = new HashSet<>();
    private OnDataChangedListener mOnDataChangedListener;

    interface OnDataChangedListener {
        void onChanged();
    }

    public TagAdapter(List<T> datas) {
        mTagDatas.addAll(datas);
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        mOnDataChangedListener = listener;
    }

    public int getCount() {
        return mTagDatas.size();
    }

    public T getItem(int position) {
        return mTagDatas.get(position);
    }

    public void clear() {
        mTagDatas.clear();
        notifyDataChanged();
    }

    public void addAll(List<T> datas) {
        mTagDatas.addAll(datas);
        notifyDataChanged();
    }

    /**
     * Makes exactly these positions the checked tags.
     */
    public void setSelectedList(int... positions) {
        mCheckedPosList.clear();
        for (int position : positions) {
            mCheckedPosList.add(position);
        }
        notifyDataChanged();
    }

    /**
     * The checked positions; changing the set directly takes effect at the next rebuild.
     */
    public Set<Integer> getPreCheckedList() {
        return mCheckedPosList;
    }

    public void notifyDataChanged() {
        if (mOnDataChangedListener != null) {
            mOnDataChangedListener.onChanged();
        }
    }

    public abstract View getView(FlowLayout parent, int position, T t);
}
