/*
 * Formats text typed into an edit field as groups of four characters separated by single spaces,
 * as for card numbers. Each constructor attaches the same watcher, which strips spaces, regroups
 * the text, writes it back and repositions the cursor. A flag stops that write-back from being
 * formatted a second time.
 */
package com.lansavex.phone.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class HPEditText extends AppCompatEditText {

    /**
     * Set before setText so that the watcher call setText triggers sees it, clears it and returns
     * without formatting.
     */
    private boolean isRun = false;
    private String formattedText = "";

    public HPEditText(Context context) {
        super(context);
        setBankCardTypeOn();
    }

    public HPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBankCardTypeOn();
    }

    public HPEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBankCardTypeOn();
    }

    private void setBankCardTypeOn(){
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(isRun){
                    isRun = false;
                    return;
                }
                isRun = true;

                formattedText = "";
                String str = s.toString().replace(" ", "");
                int i = 0;
                // Adds a full group plus a space only while more than four characters remain, so
                // the last group never gets a trailing space: "12345678" gives "1234 5678", and
                // empty input yields an empty string.
                for(; i+4 < str.length(); i+=4){
                    formattedText = formattedText + str.substring(i, i+4) + " ";
                }
                formattedText = formattedText + str.substring(i, str.length());

                // Read before setText so it reflects the position in the text the user just
                // edited.
                int cursorPos = getSelectionStart();
                setText(formattedText);

                // setSelection throws for positions out of range; any exception is ignored, and
                // the cursor stays where setText left it.
                try{
                    //动态调整光标位置
                    if (cursorPos % 5 == 0 && before == 0) {
                        if (cursorPos+1 <= formattedText.length()){
                            setSelection(cursorPos + 1);
                        }else{
                            setSelection(formattedText.length());
                        }
                    } else if (before == 1 && cursorPos < formattedText.length()) {
                        setSelection(cursorPos);
                    } else if (before == 0 && cursorPos < formattedText.length()) {
                        setSelection(cursorPos);
                    } else {
                        setSelection(formattedText.length());
                    }
                }catch (Exception e){
                    //do nothing
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //do nothing
            }
        });
    }

    /**
     * 在光标所在处插入文字
     */
    public void insertText(EditText editText, String mText) {
        // Inserts at this view's cursor position, not at the cursor of the edit text passed in.
        editText.getText().insert(getSelectionStart(), mText);
    }
}
