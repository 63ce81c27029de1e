/*
 * Shows a bitmap stretched to the screen width less twice the left margin, with its height scaled
 * to keep the bitmap's aspect ratio. Bitmaps arrive either directly through setImageAsBackground
 * or from Glide through the target returned by getTarget, which forwards to the same method.
 * Exceptions thrown while drawing are caught and logged instead of being propagated.
 */
package com.lansavex.phone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.UtilsKtKt;

public class FlexImageView extends AppCompatImageView {

    /**
     * One Glide target per view; each bitmap it receives replaces the current image and resizes
     * the view.
     */
    private SimpleTarget<Bitmap> viewTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
            setImageAsBackground(resource);
        }
    };

    public FlexImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageAsBackground(Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        int screenWidth = UtilsKtKt.screenWidth(getContext());
        // The cast needs the parent to supply MarginLayoutParams; other layout params throw
        // ClassCastException here.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // The left margin is doubled, so the right margin is taken to equal it.
        layoutParams.width = screenWidth - layoutParams.leftMargin * 2;
        // Height keeps the bitmap's aspect ratio against that width, e.g. a 400x200 bitmap at
        // 1080 px gives 540; integer division truncates.
        layoutParams.height = (layoutParams.width * bitmapHeight) / bitmapWidth;

        //reset layout param
        setLayoutParams(layoutParams);
        // FIT_XY fills the computed bounds exactly, and those bounds already match the bitmap's
        // proportions.
        setScaleType(ImageView.ScaleType.FIT_XY);

        //a recycled bitmap can't be copied or drawn, so the view is left without one
        if (bitmap.isRecycled()){
            setImageDrawable(null);
        }else{
            setImageBitmap(bitmap);
        }
    }

    public SimpleTarget<Bitmap> getTarget(){
        return viewTarget;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Any exception from the base drawing, such as one from a recycled bitmap, is logged
            // and the rest of this draw is skipped.
            super.onDraw(canvas);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.d("onDraw() Canvas: trying to use a recycled bitmap");
        }
    }

}
