/*
 * Text view that tracks a checked flag and restyles its background and text color whenever that
 * flag is set. Colors and background resources come from XML attributes read once in the
 * constructor. setChecked picks a style from them, and toggle goes through setChecked, so both
 * paths restyle alike.
 */
package com.lansavex.phone.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import com.lansavex.phone.R;

@SuppressLint("AppCompatCustomView")
public class CheckableTextView extends TextView implements Checkable {

    private int itemSelectedColor ;
    private int itemUnSelectedColor;
    private int itemSelectedBg ;
    private int itemUnSelectedBg;
    private boolean mChecked;
    private int itemSelectedTextColor;
    private int itemUnSelectedTextColor ;

    public CheckableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemSelectedColor = 0;
        itemUnSelectedColor = 0;
        itemSelectedBg = 0;
        itemUnSelectedBg = 0;
        itemSelectedTextColor = Color.parseColor("#3C3C3C");
        itemUnSelectedTextColor = Color.parseColor("#3C3C3C");

        // Attributes missing from XML fall back to 0 for backgrounds and to the gray preset above
        // for text; the array is recycled once read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckableTextView);
        itemSelectedColor = typedArray.getColor(R.styleable.CheckableTextView_item_selected_color, 0);
        itemUnSelectedColor = typedArray.getColor(R.styleable.CheckableTextView_item_unselected_color, 0);
        itemSelectedBg = typedArray.getResourceId(R.styleable.CheckableTextView_item_selected_bg, 0);
        itemUnSelectedBg = typedArray.getResourceId(R.styleable.CheckableTextView_item_unselected_bg, 0);
        itemSelectedTextColor = typedArray.getColor(R.styleable.CheckableTextView_item_selected_text_color, itemSelectedTextColor);
        itemUnSelectedTextColor = typedArray.getColor(R.styleable.CheckableTextView_item_unselected_text_color, itemUnSelectedTextColor);
        typedArray.recycle();
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        // A pair is used only when both of its values are nonzero, so a single attribute, or a
        // color of 0, falls through to the resource pair and then to gray and white.
        if (itemSelectedColor != 0 && itemUnSelectedColor != 0) {
            setBackgroundColor(checked ? itemSelectedColor : itemUnSelectedColor);
        } else if (itemSelectedBg != 0 && itemUnSelectedBg != 0) {
            setBackgroundResource(checked ? itemSelectedBg : itemUnSelectedBg);
        } else {
            setBackgroundColor(checked ? Color.parseColor("#D8D8D8") : Color.WHITE);
        }
        // Text color is reset on every call, including calls that leave the checked state
        // unchanged.
        setTextColor(checked ? itemSelectedTextColor : itemUnSelectedTextColor);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
