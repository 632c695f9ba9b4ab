/*
 * Shows one ImageView dot for each child of a bound PagedView in a centred row, and gives the
 * selected page's dot a different drawable. setPagedView builds the dots and makes the indicator
 * the pager's listener. It forwards each selection to the listener it displaced.
 */
package com.ixrazo.commons.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixrazo.commons.R;

public class ImagePagerIndicator extends LinearLayout implements PageListener {
	private int currentPage;
	private PagedView pager;
	private PagedView.OnPageChangeListener pageListener;

	public ImagePagerIndicator(Context context) {
		super(context);
	}

	public ImagePagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void updateDots() {
		ImageView dot;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Every child must be an ImageView; setPagedView clears the layout and then adds only
			// dots.
			dot = (ImageView) getChildAt(i);
			if (i == currentPage) {
				dot.setImageResource(R.drawable.pager_dot_selected);
			} else {
				dot.setImageResource(R.drawable.pager_dot_normal);
			}
		}

		invalidate();
	}

	@Override
	public final void onPageSelected(int position) {
		currentPage = position;
		updateDots();

		if (pageListener != null) {
			pageListener.onPageSelected(position);
		}
	}

	public void setCurrentItem(int item) {
		if (pager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		pager.setCurrentPage(item);
		currentPage = item;
		updateDots();
	}

	public void setOnPageChangeListener(PagedView.OnPageChangeListener listener) {
		pageListener = listener;
	}

	public void setPagedView(PagedView pagedView) {
		pager = pagedView;
		// Skipped when the indicator is already the pager's listener, so it never forwards
		// selections to itself.
		if (pager.getOnPageChangeListener() != this) {
			setOnPageChangeListener(pager.getOnPageChangeListener());
		}
		pager.setOnPageChangeListener(this);
		// Rebinding replaces the old dots. The page count is read at this point, so pages added
		// later get no dot.
		removeAllViews();
		int count = pager.getChildCount();
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setGravity(Gravity.CENTER);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			dot.setLayoutParams(layoutParams);
			if (i == currentPage) {
				dot.setImageResource(R.drawable.pager_dot_selected);
			} else {
				dot.setImageResource(R.drawable.pager_dot_normal);
			}
			addView(dot);
		}
	}
}
