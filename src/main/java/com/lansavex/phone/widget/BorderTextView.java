/*
 * Draws a text view with a border, optionally rounded, stroked over the normal text. The
 * constructor turns the dp defaults into whole pixels once and fills in padding on any side left
 * at zero. onDraw reuses one Paint and one RectF on every frame to stroke the outline just inside
 * the measured bounds.
 */
package com.lansavex.phone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/***
 * 带边框、圆角的TextView
 *
 */
public class BorderTextView extends AppCompatTextView {
	/**
	 * 默认宽度的边框
	 */
	public static final float DEFAULT_STROKE_WIDTH = 0.5f;

	/**
	 * 默认左右内边距
	 */
	public static final float DEFAULT_LR_PADDING = 5.5f;

	/**
	 * 默认上下内边距
	 */
	public static final float DEFAULT_TB_PADDING = 0.0f;

	/**
	 * 默认圆角大小
	 */
	public static final float DEFAULT_CORNER_RADIUS = 0.0f;

	private Paint mPaint = new Paint();
	private RectF mRectF;

	/**
	 * Pixel sizes are truncated by the int cast, so at density 1.5 the 0.5dp default gives 0.75
	 * and is stored as 0.
	 */
	private int strokeWidth;
	private int cornerRadius;
	private int strokeColor;

	public BorderTextView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	/**
	 * Chains through the attribute constructor with null attrs and defStyleAttr 0, so the color is
	 * set after padding and sizes are computed; the other constructors leave strokeColor at 0.
	 */
	public BorderTextView(Context context, int strokeColor) {
		this(context, null);
		this.strokeColor = strokeColor;
	}

	public BorderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		// 边框宽度
		strokeWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				DEFAULT_STROKE_WIDTH, dm);

		// 圆角大小
		cornerRadius = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				DEFAULT_CORNER_RADIUS, dm);

		mRectF = new RectF();

		// 内边距
		int paddingLeft = getPaddingLeft();
		// Only sides still at 0 get defaults, so a side explicitly set to 0 gets them too; left
		// and right become 5.5dp (11px at density 2), while top and bottom stay 0.
		if (paddingLeft == 0) {
			paddingLeft = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LR_PADDING, dm);
		}
		int paddingRight = getPaddingRight();
		if (paddingRight == 0) {
			paddingRight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LR_PADDING, dm);
		}
		int paddingTop = getPaddingTop();
		if (paddingTop == 0) {
			paddingTop = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TB_PADDING, dm);
		}
		int paddingBottom = getPaddingBottom();
		if (paddingBottom == 0) {
			paddingBottom = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TB_PADDING, dm);
		}

		setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		// Text is drawn first so that the border is stroked over it.
		super.onDraw(canvas);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setColor(strokeColor);

		// A stroke is centred on its path, so insetting by half the width keeps the whole line
		// inside the view instead of clipping its outer half.
		mRectF.left = strokeWidth * 0.5f;
		mRectF.top = strokeWidth * 0.5f;
		// Right and bottom are inset by half as well. With width 100 and strokeWidth 2, right is 99.
		mRectF.right = getMeasuredWidth() - strokeWidth * 0.5f;
		mRectF.bottom = getMeasuredHeight() - strokeWidth * 0.5f;

		canvas.drawRoundRect(mRectF, cornerRadius, cornerRadius, mPaint);
	}
}
