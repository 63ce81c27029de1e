/*
 * Wraps an inflated layout holding a label and a radio button, and exposes Checkable by handing
 * each call to that radio button so that it alone holds the state.
 */
package com.lansavex.phone.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansavex.phone.R;

public class ChoiceView extends FrameLayout implements Checkable{
    private TextView tv;
    private RadioButton rb;
    public ChoiceView(@NonNull Context context) {
        super(context);
        // Inflating with this as root attaches the layout's views to the frame before the lookups
        // below find them.
        inflate(context, R.layout.item_more_cabinet,this);
        tv = (TextView) findViewById(R.id.text);
        rb = (RadioButton) findViewById(R.id.cabinet_radiobtn);
    }

    @Override
    public void setChecked(boolean checked) {
        rb.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return rb.isChecked();
    }

    @Override
    public void toggle() {
        rb.toggle();
    }

    public  void setTextView(String string){
        tv.setText(string);

    }
}
