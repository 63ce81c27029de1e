/*
 * Builds a row of single-digit EditText boxes in code and moves focus between them as the user
 * types or deletes. Each box's text watcher calls onBoxFilled with that box's index whenever the
 * box holds a digit. onBoxFilled then either focuses the next empty box after it or, when no box
 * is empty, joins the digits in order and hands them to the listener. Each key listener moves
 * focus back on delete. mBoxes is filled once in the constructor and shared by all the listeners.
 */
package com.lansavex.phone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lansavex.phone.R;

/**
 * A row of one-digit boxes (app:box_count, 4 by default). Typing moves to the next box, delete on
 * an empty box goes back, and filling the last empty box reports the whole code once.
 */
public class VerificationCodeInput extends LinearLayout {

    /**
     * Boxes in left-to-right order; the index captured by each box's listeners is its position
     * here.
     */
    private final EditText[] mBoxes;
    private VerficationListener mListener;

    public interface VerficationListener {
        void onComplete(String content);
    }

    public VerificationCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VerificationCodeInput);
        // Number of boxes from the layout attribute, or 4 when it is absent.
        int count = typedArray.getInt(R.styleable.VerificationCodeInput_box_count, 4);
        typedArray.recycle();

        int size = getResources().getDimensionPixelSize(R.dimen.verification_box_size);
        int gap = getResources().getDimensionPixelSize(R.dimen.verification_box_gap);
        mBoxes = new EditText[count];
        for (int i = 0; i < count; i++) {
            final int index = i;
            EditText box = new EditText(context);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            // LengthFilter(1) keeps each box to one character, so a non-zero length means the box
            // is filled.
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.setBackgroundResource(R.drawable.verification_box_bg);
            box.setPadding(0, 0, 0, 0);
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Emptying a box also fires this watcher; the length test keeps that from
                    // counting as a fill.
                    if (s.length() > 0) {
                        onBoxFilled(index);
                    }
                }
            });
            box.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only a delete press on an already empty box other than the first moves back;
                    // on a filled box the EditText removes its own digit.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                            && mBoxes[index].length() == 0 && index > 0) {
                        // The previous box is emptied as well as focused, so one press on an empty
                        // box removes the digit before it; that emptying fires its watcher with
                        // length 0, which does nothing.
                        mBoxes[index - 1].setText("");
                        mBoxes[index - 1].requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            // Each box is a size-by-size square with gap on both sides, so neighbouring boxes sit
            // two gaps apart.
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(gap, 0, gap, 0);
            addView(box, params);
            mBoxes[i] = box;
        }
    }

    public void setOnCompleteListener(VerficationListener listener) {
        mListener = listener;
    }

    /**
     * Empties every box and puts the cursor in the first.
     */
    public void clear() {
        // setText("") fires each watcher with an empty text, so clearing never reports a code.
        for (EditText box : mBoxes) {
            box.setText("");
        }
        // Focus returns to the first box, ready for a new code.
        mBoxes[0].requestFocus();
    }

    /**
     * Example with 4 boxes: filling box 1 while box 0 is filled and boxes 2 and 3 are empty
     * focuses box 2; the code is only reported once no box is empty, e.g. "1234".
     */
    private void onBoxFilled(int index) {
        StringBuilder code = new StringBuilder();
        for (EditText box : mBoxes) {
            if (box.length() == 0) {
                // Not complete yet: go on with the next empty box.
                for (int i = index + 1; i < mBoxes.length; i++) {
                    if (mBoxes[i].length() == 0) {
                        mBoxes[i].requestFocus();
                        return;
                    }
                }
                // No empty box after this index: focus stays put even if an earlier box is still
                // empty.
                return;
            }
            code.append(box.getText());
        }
        if (mListener != null) {
            mListener.onComplete(code.toString());
        }
    }
}
