/*
 * Draws one outlined circle for each child of a bound PagedView, plus a filled circle on the
 * selected page, in a row or in a column when orientation is 1. setPagedView makes the indicator
 * the pager's page listener and keeps the listener it replaces so that selections are still passed
 * on to it. Measuring and drawing share one spacing rule: circle centres are three radii apart.
 * Each setter updates a paint, the radius or a layout field and then redraws. Changing orientation
 * also requests a new layout because it swaps the long axis.
 */
package com.ixrazo.commons.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CirclePagerIndicator extends View implements PageListener {
	/**
	 * Null until setPagedView is called; onDraw draws nothing while it is null.
	 */
	private PagedView pager;
	// 0 = horizontal, 1 = vertical
	private int orientation = 0;

	private float radius;
	private final Paint strokePaint;
	private final Paint fillPaint;

	private PagedView.OnPageChangeListener pageListener;
	private int currentPage;
	private int shownPage;
	private int scrollState;
	/**
	 * Pager width or height along the orientation axis. It divides scrollOffset in onDraw, so a
	 * zero value turns the scroll fraction off.
	 */
	private int pageSize;
	private int scrollOffset;

	private boolean centered = true;
	private boolean snap = false;

	public CirclePagerIndicator(Context context) {
		this(context, null);
	}

	public CirclePagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);

		strokePaint.setColor(Color.parseColor("#FFDDDDDD"));
		strokePaint.setStrokeWidth(dpToPx(1));

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);

		fillPaint.setColor(Color.WHITE);
		radius = dpToPx(3);
	}

	// convert device independent pixels to pixels
	private int dpToPx(float dp) {
		// Rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5 + 0.5, which truncates to 5.
		return (int) ((getResources().getDisplayMetrics().density * dp) + 0.5f);
	}

	private void updatePageSize() {
		if (pager != null) {
			// Read only at bind time or when orientation changes, so it holds the pager's size at
			// that moment, which is zero if the pager has not been laid out yet.
			pageSize = orientation == 0 ? pager.getWidth() : pager.getHeight();
		}
	}

	private int measureWidth(int measureSpec) {
		int finalWidth;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specWidth = MeasureSpec.getSize(measureSpec);
		// Without a pager there is no page count, so the spec size is used as is.
		if (specMode == MeasureSpec.EXACTLY || pager == null) {
			finalWidth = specWidth;
		} else {
			final int count = pager.getChildCount();
			// Length of count circles of 2r and count - 1 gaps of r, plus padding and one pixel:
			// with radius 6 and four pages, 48 + 18 + 1 = 67.
			finalWidth = (int) ((getPaddingLeft() + getPaddingRight() + (count * 2 * radius)) + (count - 1) * radius + 1);
			if (specMode == MeasureSpec.AT_MOST) {
				finalWidth = Math.min(finalWidth, specWidth);
			}
		}

		return finalWidth;
	}

	private int measureHeight(int measureSpec) {
		int finalHeight;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specHeight = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			finalHeight = specHeight;
		} else {
			// Thickness is one circle diameter plus padding and one pixel of rounding room.
			finalHeight = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
			if (specMode == MeasureSpec.AT_MOST) {
				finalHeight = Math.min(finalHeight, specHeight);
			}
		}

		return finalHeight;
	}

	@Override
	public final void onPageSelected(int position) {
		// 0 = not scrolling
		if (snap || scrollState == 0) {
			currentPage = position;
			shownPage = position;
			invalidate();
		}

		if (pageListener != null) {
			pageListener.onPageSelected(position);
		}
	}

	public int getFillColor() {
		return fillPaint.getColor();
	}

	public int getOrientation() {
		return orientation;
	}

	public float getRadius() {
		return radius;
	}

	public int getStrokeColor() {
		return strokePaint.getColor();
	}

	public float getStrokeWidth() {
		return strokePaint.getStrokeWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (pager == null) {
			return;
		}
		final int count = pager.getChildCount();

		if (count == 0) {
			return;
		}

		int width;
		int paddingLeftOrTop;
		int paddingRightOrBottom;
		int paddingTopOrLeft;

		if (orientation == 0) {
			width = getWidth();
			paddingLeftOrTop = getPaddingLeft();
			paddingRightOrBottom = getPaddingRight();
			paddingTopOrLeft = getPaddingTop();
		} else {
			width = getHeight();
			paddingLeftOrTop = getPaddingTop();
			paddingRightOrBottom = getPaddingBottom();
			paddingTopOrLeft = getPaddingLeft();
		}

		// Centre-to-centre spacing, not a diameter: a circle of 2r plus a gap of r.
		final float diameter = 3 * radius;
		float dX = paddingLeftOrTop + radius;
		float dY = paddingTopOrLeft + radius;

		if (centered) {
			// Shifts the start by half the free length minus half of count spacings: width 100, no
			// padding, radius 4 and three pages give dX = 4 + 50 - 18 = 36, so the centres are at
			// 36, 48 and 60.
			dX += (width - paddingLeftOrTop - paddingRightOrBottom) / 2f - (count * diameter / 2f);
		}

		for (int i = 0; i < count; i++) {
			final float x = dX + (i * diameter);
			float cx;
			float cy;
			if (orientation == 0) {
				cx = x;
				cy = dY;
			} else {
				cx = dY;
				cy = x;
			}

			canvas.drawCircle(cx, cy, radius, strokePaint);
		}

		// In snap mode the fill jumps between whole pages. Otherwise it also moves by the fraction
		// of a page scrolled, so half a page of scroll moves it half a spacing. The pageSize check
		// avoids a division by zero.
		float pageOffset = (snap ? shownPage : currentPage) * diameter;
		if (!snap && pageSize != 0) {
			pageOffset += ((scrollOffset * 1f) / pageSize) * diameter;
		}
		final float cx;
		final float cy;
		if (orientation == 0) {
			cx = dX + pageOffset;
			cy = dY;
		} else {
			cx = dY;
			cy = dX + pageOffset;
		}
		canvas.drawCircle(cx, cy, radius, fillPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (orientation == 0) {
			setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
		} else {
			// Vertical swaps the specs: the width spec gets the thickness and the height spec gets
			// the length of the row.
			setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
		}
	}

	public void setCentered(boolean centered) {
		this.centered = centered;
		invalidate();
	}

	public void setCurrentItem(int item) {
		if (pager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		pager.setCurrentPage(item);
		currentPage = item;
		invalidate();
	}

	public void setFillColor(int fillColor) {
		fillPaint.setColor(fillColor);
		invalidate();
	}

	public void setOnPageChangeListener(PagedView.OnPageChangeListener listener) {
		pageListener = listener;
	}

	public void setOrientation(int orientation) {
		switch (orientation) {
		case 0:
		case 1:
			this.orientation = orientation;
			updatePageSize();
			requestLayout();
			break;
		default:
			throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
		}
	}

	public void setPagedView(PagedView pagedView) {
		pager = pagedView;
		// Keeps the pager's previous listener to forward to, unless that listener is this
		// indicator, which would send every selection back to itself. This has to run before the
		// pager's listener is replaced below.
		if (pager.getOnPageChangeListener() != this) {
			setOnPageChangeListener(pager.getOnPageChangeListener());
		}
		pager.setOnPageChangeListener(this);
		updatePageSize();
		invalidate();
	}

	public void setRadius(float radius) {
		this.radius = radius;
		invalidate();
	}

	public void setSnap(boolean snap) {
		this.snap = snap;
		invalidate();
	}

	public void setStrokeColor(int strokeColor) {
		strokePaint.setColor(strokeColor);
		invalidate();
	}

	public void setStrokeWidth(float strokeWidth) {
		strokePaint.setStrokeWidth(strokeWidth);
		invalidate();
	}
}
