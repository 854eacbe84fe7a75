/*
 * Draws a bitmap clipped to a circle or a rounded rectangle. The constructor reads the shape type,
 * corner radius (default 10dp) and optional source drawable from XML, and setSrcByBitmap swaps the
 * bitmap and asks for a new layout and redraw. onMeasure sizes the view from the bitmap plus
 * padding and forces a square for circles. onDraw scales the bitmap through a BitmapShader so it
 * covers the padded area, then paints the chosen shape.
 */
package com.tellania.yidaticket.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.tellania.yidaticket.R;

/**
 * 圆形或圆角图片
 */
public class CustomImageView extends View {

	public static final int TYPE_CIRCLE = 0;	// 圆形
	public static final int TYPE_ROUND = 1;		// 圆角矩形

	private int type;
	private int borderRadius;		// 圆角半径
	private Bitmap mSrc;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix mMatrix = new Matrix();
	private RectF mRect = new RectF();

	public CustomImageView(Context context) {
		this(context, null);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomImageView, defStyle, 0);
		// Any type value other than TYPE_CIRCLE takes the rounded-rectangle branch in onDraw.
		type = a.getInt(R.styleable.CustomImageView_type, TYPE_CIRCLE);
		borderRadius = a.getDimensionPixelSize(R.styleable.CustomImageView_borderRadius,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
		// Without a src attribute the bitmap stays null, so the wanted size is 0 and nothing is
		// drawn until setSrcByBitmap is called.
		int srcId = a.getResourceId(R.styleable.CustomImageView_src, 0);
		if (srcId != 0) {
			mSrc = BitmapFactory.decodeResource(getResources(), srcId);
		}
		a.recycle();
	}

	/**
	 * 设置显示的图片
	 */
	public void setSrcByBitmap(Bitmap bitmap) {
		mSrc = bitmap;
		// requestLayout is needed because the wanted size depends on the new bitmap's dimensions.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureSize(widthMeasureSpec, mSrc == null ? 0 : mSrc.getWidth() + getPaddingLeft() + getPaddingRight());
		int height = measureSize(heightMeasureSpec, mSrc == null ? 0 : mSrc.getHeight() + getPaddingTop() + getPaddingBottom());
		if (type == TYPE_CIRCLE) {
			// A circle takes the smaller side; for example, 200 by 120 becomes 120 by 120.
			width = height = Math.min(width, height);
		}
		setMeasuredDimension(width, height);
	}

	private int measureSize(int measureSpec, int wanted) {
		int size = MeasureSpec.getSize(measureSpec);
		// EXACTLY uses the given size, AT_MOST caps the wanted size at the limit, and UNSPECIFIED
		// returns the wanted size.
		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			return size;
		case MeasureSpec.AT_MOST:
			return Math.min(wanted, size);
		default:
			return wanted;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mSrc == null) {
			return;
		}
		mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		if (mRect.width() <= 0 || mRect.height() <= 0) {
			return;
		}
		// 按比例缩放图片铺满显示区域
		BitmapShader shader = new BitmapShader(mSrc, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// The larger ratio makes the image cover the area and crops the overflow. For example, a
		// 100 by 50 bitmap in a 120 by 120 area scales by 2.4 to 240 by 120. The translation below
		// then shifts it by (120 - 240) / 2 = -60 horizontally to centre it.
		float scale = Math.max(mRect.width() / mSrc.getWidth(), mRect.height() / mSrc.getHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(mRect.left + (mRect.width() - mSrc.getWidth() * scale) / 2,
				mRect.top + (mRect.height() - mSrc.getHeight() * scale) / 2);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);
		if (type == TYPE_CIRCLE) {
			// The radius is half the shorter side, so a non-square area still gets a round,
			// centred image.
			canvas.drawCircle(mRect.centerX(), mRect.centerY(), Math.min(mRect.width(), mRect.height()) / 2, mPaint);
		} else {
			canvas.drawRoundRect(mRect, borderRadius, borderRadius, mPaint);
		}
	}
}
