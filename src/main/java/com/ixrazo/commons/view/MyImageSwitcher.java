/*
 * Shows an image from a Uri or from a drawable resource in a two-slot switcher. It changes images
 * by loading the new one into the hidden slot and swapping the two slots. Both slots share one
 * layout parameters object sized like the switcher.
 */
package com.ixrazo.commons.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MyImageSwitcher extends MyViewSwitcher {
	private FrameLayout.LayoutParams layoutParams = null;

	public MyImageSwitcher(Context context) {
		super(context);
	}

	public MyImageSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void switchImage(Uri uri, int resId, Animation inAnim, Animation outAnim) {
		View v;
		// The first image creates a single view and shows it at once, with no animation.
		if (getChildCount() == 0) {
			v = addNewView();
			v.setVisibility(View.VISIBLE);
			applyImage((ImageView) v, uri, resId);
		} else {
			if (!animateChanges) {
				applyImage((ImageView) getCurrentView(), uri, resId);
			} else {
				// The second slot is created only on the first animated change.
				if (getChildCount() == 1) {
					addNewView();
				}
				applyImage((ImageView) getNextView(), uri, resId);
				runAnimations(inAnim, outAnim);
			}
		}
	}

	private static void applyImage(final ImageView image, Uri uri, int resId) {
		// A Uri takes priority; resId is used only when the Uri is null.
		if (uri != null) {
			image.setImageURI(uri);
		} else {
			image.setImageResource(resId);
		}
	}

	private void getImageLayoutParams() {
		layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Copy the size from this switcher's own layout parameters if set
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Before the switcher has its own layout parameters, the images wrap their content. The
		// copy is made once and reused for both slots.
		if (lp != null) {
			layoutParams.width = lp.width;
			layoutParams.height = lp.height;
		}
	}

	@Override
	protected final View createView() {
		if (layoutParams == null) {
			getImageLayoutParams();
		}
		ImageView v = new ImageView(context);
		v.setLayoutParams(layoutParams);
		return v;
	}

	public final void setImageResource(final int resid, Animation inAnim, Animation outAnim) {
		switchImage(null, resid, inAnim, outAnim);
	}

	public final void setImageUri(final Uri imageUri, Animation inAnim, Animation outAnim) {
		switchImage(imageUri, -1, inAnim, outAnim);
	}
}
