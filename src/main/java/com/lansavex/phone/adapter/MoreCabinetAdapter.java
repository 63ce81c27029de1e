/*
 * Lists CabinetEntity items as ChoiceView rows, each showing the device address followed by the
 * text UtilsKtKt.cabinetDistance gives for the entity's distance.
 */
package com.lansavex.phone.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lansavex.phone.entity.CabinetEntity;
import com.lansavex.phone.util.UtilsKtKt;
import com.lansavex.phone.widget.ChoiceView;

public class MoreCabinetAdapter extends CommonAdapter<CabinetEntity> {

    public MoreCabinetAdapter(Activity context) {
        super(context);
    }

    @Override
    public int getItemResLayout() {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new ChoiceView is built on every call and convertView is ignored, which is why
        // getItemResLayout can return 0.
        ChoiceView contentView = new ChoiceView(context);
        CabinetEntity entity = getItem(position);
        contentView.setTextView(entity.deviceAddress + UtilsKtKt.cabinetDistance(entity.distance));
        return contentView;
    }
}
