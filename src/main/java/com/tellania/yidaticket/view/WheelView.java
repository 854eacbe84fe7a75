/*
 * Draws a list of strings as a vertical wheel whose centre row is the selection, and lets the user
 * drag or fling it. scrollPos is the single drawing state: setSeletion, dragging and the Scroller
 * animation replayed in computeScroll all move it, and onDraw paints the rows near it. On release
 * the selection is fixed at once to the row nearest where the motion would stop, the listener is
 * told, and the view then animates to that row. setSeletion never calls the listener.
 */
package com.tellania.yidaticket.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.tellania.yidaticket.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖向滚轮选择器，中间一行为选中项
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;		// 可见行数，奇数

	/**
	 * 拖动或滑动选中某项后回调
	 */
	public interface OnWheelViewListener {
		public void onSelected(int selectedIndex, String item);
	}

	private List<String> items = new ArrayList<String>();
	private int selectedIndex = 0;
	private int scrollPos = 0;			// 滚动位置，第i项居中时为 i*itemHeight
	private int itemHeight;
	private float lastY;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint();
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int minFlingVelocity;
	private OnWheelViewListener onWheelViewListener;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(getResources().getColor(R.color.color_lv_divider));
		// Row height is 2.2 times the 18sp text size, so it follows the font scale.
		itemHeight = (int) (textPaint.getTextSize() * 2.2f);
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		onWheelViewListener = listener;
	}

	public void setItems(List<String> list) {
		items = new ArrayList<String>(list);
		// Keeps the old index when it still fits, else the last row; an empty list leaves index 0.
		setSeletion(Math.min(selectedIndex, items.size() - 1));
		requestLayout();
	}

	/**
	 * 选中第position项(不回调监听)
	 */
	public void setSeletion(int position) {
		scroller.forceFinished(true);
		selectedIndex = Math.max(position, 0);
		scrollPos = selectedIndex * itemHeight;
		invalidate();
	}

	public int getSeletedIndex() {
		return selectedIndex;
	}

	/**
	 * 选中项的文字
	 */
	public String getText() {
		return items.isEmpty() ? "" : items.get(selectedIndex);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = 0;
		for (String item : items) {
			textWidth = Math.max(textWidth, textPaint.measureText(item));
		}
		// Adds one row height to the widest item as side margin.
		int width = resolveSize((int) textWidth + itemHeight + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float centerX = getWidth() / 2f;
		// 选中行上下的分隔线
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		// ascent is negative, so this offset moves the baseline down to centre the glyphs on y.
		float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2;
		// Draws one row beyond each visible edge so partial rows show while scrolling; with
		// itemHeight 40 and scrollPos 120, rows 0 to 6 are drawn.
		int first = Math.max(0, scrollPos / itemHeight - VISIBLE_ITEMS / 2 - 1);
		int last = Math.min(items.size() - 1, scrollPos / itemHeight + VISIBLE_ITEMS / 2 + 1);
		for (int i = first; i <= last; i++) {
			float y = centerY + i * itemHeight - scrollPos;
			// Only the row within half a row of the centre is coloured as selected, even
			// mid-scroll.
			boolean isCenter = Math.abs(y - centerY) < itemHeight / 2f;
			textPaint.setColor(getResources().getColor(isCenter ? R.color.blue_button_normal : R.color.gray));
			canvas.drawText(items.get(i), centerX, y + textOffset, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (items.isEmpty()) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		int maxPos = (items.size() - 1) * itemHeight;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastY = event.getY();
			// Stops a parent such as a paging container from taking over the gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			scrollPos = Math.max(0, Math.min(maxPos, scrollPos + (int) (lastY - event.getY())));
			lastY = event.getY();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int velocityY = (int) velocityTracker.getYVelocity();
			int target = scrollPos;
			if (Math.abs(velocityY) > minFlingVelocity) {
				// The fling is run only to learn where it would stop within 0..maxPos; velocity is
				// negated because scrollPos grows as the finger moves up.
				scroller.fling(0, scrollPos, 0, -velocityY, 0, 0, 0, maxPos);
				target = scroller.getFinalY();
				scroller.forceFinished(true);
			}
			// 停在离得最近的一项
			int index = Math.round((float) target / itemHeight);
			scroller.startScroll(0, scrollPos, 0, index * itemHeight - scrollPos, 300);
			// The selection is set before the animation ends, so getSeletedIndex already returns
			// the new row inside the listener call.
			selectedIndex = index;
			invalidate();
			velocityTracker.recycle();
			velocityTracker = null;
			if (onWheelViewListener != null) {
				onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
			}
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollPos = scroller.getCurrY();
			invalidate();
		}
	}
}
