package com.lansavex.phone.widget.refreshlayout.footer;

import android.content.Context;
import android.util.AttributeSet;

import com.lansavex.phone.R;
import com.lansavex.phone.widget.refreshlayout.api.RefreshFooter;
import com.lansavex.phone.widget.refreshlayout.header.ClassicsHeader;

/**
 * Footer with a spinner and a line of text that follows the load-more state: the header's view with
 * the footer's texts.
 */
public class ClassicsFooter extends ClassicsHeader implements RefreshFooter {

    private static final int[] TEXTS = {R.string.refresh_footer_pulling, R.string.refresh_footer_pulling,
            R.string.refresh_footer_release, R.string.refresh_footer_loading, R.string.refresh_footer_finish,
            R.string.refresh_footer_failed, R.string.refresh_footer_nothing};

    public ClassicsFooter(Context context) {
        this(context, null);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs, R.dimen.refresh_footer_height, TEXTS);
    }
}
