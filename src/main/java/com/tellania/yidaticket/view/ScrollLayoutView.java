/*
 * Lays its children side by side, each measured with the container's own size, and scrolls between
 * them as pages. Touches are intercepted once a horizontal drag passes the touch slop;
 * onTouchEvent follows the finger between the first and last page and, on release, picks a page
 * from the fling velocity or the nearest page. snapToScreen starts a Scroller animation that
 * computeScroll replays frame by frame, and reports the page to the listener.
 */
package com.tellania.yidaticket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页容器：每个子View占一屏宽，拖动或快速滑动后停在整页上，并回调当前页
 */
public class ScrollLayoutView extends ViewGroup {

	private static final int SNAP_VELOCITY = 600;	// 翻页的最小速度

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Index of the page last snapped to; flings move one page relative to it.
	 */
	private int mCurScreen = 0;
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean mIsBeingDragged;
	private IViewChangeListener mOnViewChangeListener;

	public ScrollLayoutView(Context context) {
		this(context, null);
	}

	public ScrollLayoutView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollLayoutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewChangeListener(IViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Passing the parent's specs on unchanged is what makes each child one page wide.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}

	/**
	 * 滑动到指定页，并回调该页
	 */
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// Duration is two milliseconds per pixel, so a 480-pixel move takes 960 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		mCurScreen = whichScreen;
		invalidate();
		// The listener hears the new page as the animation starts, not when it ends.
		if (mOnViewChangeListener != null) {
			mOnViewChangeListener.OnViewChange(mCurScreen);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch landing during a running animation is taken at once, so the child does not
			// get it.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mIsBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive delta means the finger moved left, which scrolls toward later pages.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// 不越过首页和末页
			int maxX = (getChildCount() - 1) * getWidth();
			int toX = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
			scrollTo(toX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive velocity is a swipe to the right and goes back one page.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				// 停在离得最近的一页
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(getWidth(), 1));
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		return true;
	}
}
