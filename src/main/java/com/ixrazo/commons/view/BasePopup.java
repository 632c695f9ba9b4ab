package com.ixrazo.commons.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * @Description: Base class for implementing various popups.
 */
public class BasePopup {
	protected final PopupWindow popupWindow;
	protected final View anchor;
	protected final WindowManager windowManager;

	private View contentView;
	private Drawable background = null;

	/**
	 * Create a popup
	 * 
	 * @param anchor
	 *            the view that is used as the anchor for the popup.
	 */
	public BasePopup(View anchor) {
		this.anchor = anchor;
		this.popupWindow = new PopupWindow(anchor.getContext());

		// Outside touches arrive as ACTION_OUTSIDE because prepareWindow makes the window
		// outside-touchable. They close the popup and are consumed.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});

		windowManager = (WindowManager) anchor.getContext().getSystemService(
				Context.WINDOW_SERVICE);
	}

	/**
	 * Throws unless setContentView was called. An empty BitmapDrawable stands in for a missing
	 * background, since PopupWindow handles outside touches and the back key through its
	 * background.
	 */
	protected final void prepareWindow() {
		if (contentView == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}
		if (background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}

		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		popupWindow.setContentView(contentView);
	}

	/**
	 * Set the content view.
	 * 
	 * @param root
	 *            the view to display in the popup.
	 */
	public final void setContentView(View root) {
		contentView = root;
		popupWindow.setContentView(root);
	}

	/**
	 * Close the popup window.
	 */
	public final void dismiss() {
		popupWindow.dismiss();
	}
}
