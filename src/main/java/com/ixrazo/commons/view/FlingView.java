/*
 * Lays its children side by side and pages between them by horizontal scrolling, so page n sits at
 * scroll x equal to n times the width. Touch handling starts a drag once the finger passes the
 * touch slop and scrolls with the finger. On release it picks the next page from the fling
 * velocity or, for a slow release, the nearest page. smoothScrollToPage starts a Scroller
 * animation that computeScroll advances on each frame, and currentPage is committed only when the
 * animation ends. The change listener receives 1-based page numbers along with the child count.
 */
package com.ixrazo.commons.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class FlingView extends ViewGroup {
	private int touchSlop;
	private int maxVelocity;
	private int currentPage = 0;
	/**
	 * Page a running animation is heading to, or -1 when there is none; computeScroll copies it
	 * into currentPage once the Scroller finishes.
	 */
	private int targetPage = -1;
	/**
	 * 0 while idle, 1 while the user is dragging.
	 */
	private int dragState = 0;
	private float lastX;
	private Scroller scroller;
	private ChangeListener changeListener;
	private VelocityTracker velocityTracker;

	public FlingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		ViewConfiguration conf = ViewConfiguration.get(context);
		touchSlop = conf.getScaledTouchSlop();
		maxVelocity = conf.getScaledMaximumFlingVelocity();
	}

	private void smoothScrollToPage(int whichPage) {
		// Clamps to the valid pages: 5 with three children becomes 2.
		int page = Math.max(0, Math.min(whichPage, getChildCount() - 1));
		boolean pageChanged = page != currentPage;
		targetPage = page;
		View focusedChild = getFocusedChild();
		// Drops focus held by the page that is being left.
		if (focusedChild != null && pageChanged && focusedChild == getChildAt(currentPage)) {
			focusedChild.clearFocus();
		}

		int oldX = getScrollX();
		int newX = getWidth() * page;
		int delta = newX - oldX;
		// 1.5 ms per pixel, so a 400 px move runs for 600 ms.
		int duration = (int) (Math.abs(delta) * 1.5);
		scroller.startScroll(oldX, 0, delta, 0, duration);

		if (changeListener != null) {
			// Reported here at the start with the target page; computeScroll reports again when
			// the scroll ends.
			this.changeListener.onPageChanged(page + 1, getChildCount());
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else if (targetPage != -1) {
			currentPage = Math.max(0, Math.min(targetPage, getChildCount() - 1));
			targetPage = -1;

			if (changeListener != null) {
				this.changeListener.onPageChanged(currentPage + 1, getChildCount());
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Once a drag is under way, every move event is taken away from the children.
		if (action == MotionEvent.ACTION_MOVE && dragState != 0) {
			return true;
		}

		final float x = event.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastX = x;
			// A touch that lands during an unfinished animation starts a drag at once, so the
			// moving page can be caught.
			dragState = scroller.isFinished() ? 0 : 1;
			break;
		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(x - lastX);
			if (xDiff > touchSlop) {
				dragState = 1;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			dragState = 0;
			break;
		}

		return dragState != 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = 0;
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			// GONE children take no space, and the visible children after them move left.
			if (child.getVisibility() == View.GONE) {
				continue;
			}

			int childWidth = child.getMeasuredWidth();
			child.layout(width, 0, width + childWidth, child.getMeasuredHeight());
			width += childWidth;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			// Each child is measured against the pager's own width spec.
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}

		// Realigns the scroll position with the current page after a size change.
		scrollTo(currentPage * widthSpecSize, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}

			lastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragState == 0 && Math.abs(x - lastX) > touchSlop) {
				dragState = 1;
			}
			if (dragState == 1) {

				// A finger moving left gives a positive delta, which scrolls toward later pages.
				int deltaX = (int) (lastX - x);
				lastX = x;

				if (getScrollX() < 0) {
					// Before the first page, the drag moves the content at half speed.
					scrollBy(deltaX / 2, 0);
				} else if (getScrollX() > getWidth() * (getChildCount() - 1)) {
					// past the last page: ignore the drag
				} else {
					scrollBy(deltaX, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragState == 1) {
				final VelocityTracker velocityTracker = this.velocityTracker;
				// Pixels per second, capped at the system maximum. A positive value means the
				// finger moved right, toward the previous page.
				velocityTracker.computeCurrentVelocity(1000, maxVelocity);
				int velocityX = (int) velocityTracker.getXVelocity();

				if (velocityX > 300 && currentPage > 0) {
					smoothScrollToPage(currentPage - 1);
				} else if (velocityX < -300 && currentPage < getChildCount() - 1) {
					smoothScrollToPage(currentPage + 1);
				} else {
					int width = getWidth();
					// Rounds to the nearest page: width 400 and scroll 650 give (650 + 200) / 400
					// = 2.
					int whichPage = (getScrollX() + (width / 2)) / width;
					smoothScrollToPage(whichPage);
				}
				if (this.velocityTracker != null) {
					this.velocityTracker.recycle();
					this.velocityTracker = null;
				}
			}
			dragState = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragState = 0;
			break;
		}

		return true;
	}

	public void setOnChangeListener(ChangeListener changeListener) {
		this.changeListener = changeListener;
		this.changeListener.onPageChanged(currentPage + 1, getChildCount());
	}

	public void setToScreen(int whichScreen) {
		currentPage = whichScreen;
		int newX = whichScreen * getWidth();
		// A zero-distance scroll that starts at newX, so the next computeScroll jumps the view
		// there.
		scroller.startScroll(newX, 0, 0, 0, 10);

		if (changeListener != null) {
			this.changeListener.onPageChanged(whichScreen + 1, getChildCount());
		}
		invalidate();
	}

	public static interface ChangeListener {
		/**
		 * currentScreen is 1-based.
		 */
		public abstract void onPageChanged(int currentScreen, int totalScreen);
	}
}
