/*
 * Keeps up to two children in a FrameLayout and flips between them: currentIndex names the shown
 * child and the other child is the next view. Subclasses supply the child type through createView
 * and fill the next view before calling runAnimations.
 */
package com.ixrazo.commons.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.ixrazo.commons.R;

public class MyViewSwitcher extends FrameLayout {

	protected Context context = null;
	public boolean animateChanges = true;
	private Animation inAnimation = null;
	private Animation outAnimation = null;
	/**
	 * Always 0 or 1; runAnimations toggles it after swapping visibility.
	 */
	int currentIndex = 0;
	
	public MyViewSwitcher(Context context) {
		super(context);
		this.context = context;
	}

	public MyViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	protected View createView() {
		return new View(context);
	}

	protected final void runAnimations(Animation inAnim, Animation outAnim) {
		View nextView = getNextView();
		View currentView = getCurrentView();
		if (inAnim != null) {
			nextView.startAnimation(inAnim);
		}
		nextView.setVisibility(View.VISIBLE);
		if (outAnim != null) {
			currentView.startAnimation(outAnim);
		}
		currentView.setVisibility(View.GONE);
		currentIndex = currentIndex == 0 ? 1 : 0;
	}

	protected final View addNewView() {
		View v = createView();
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp == null) {
			// Default used when createView set no parameters: full width, wrap-content height.
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		}
		addView(v, lp);
		return v;
	}

	protected View getCurrentView() {
		return getChildAt(currentIndex);
	}
	
	protected Animation getInAnimation() {
		// Loaded once and cached, so the same Animation object is reused on every change.
		if (this.inAnimation == null) {
			this.inAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		}
		return inAnimation;
	}
	
	protected View getNextView() {
		// Returns null while only one child exists, because the other index is out of range.
		return getChildAt(currentIndex == 0 ? 1 : 0);
	}
	
	protected Animation getOutAnimation() {
		if (this.outAnimation == null) {
			this.outAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		}
		return outAnimation;
	}
}
