/*
 * Displays single-line text in a two-slot switcher and animates from the shown TextView to the
 * hidden one on each change. Styling comes from MyView attributes read once at construction.
 * createView applies that styling to each TextView as it builds it, and setTextAnimated creates
 * the two views only when they are first needed.
 */
package com.ixrazo.commons.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixrazo.commons.R;

public class MyTextSwitcher extends MyViewSwitcher {
	private float textSize = 0;
	private boolean bold = false;
	private int textColor = Color.WHITE;
	private int shadowColor = Color.BLACK;
	/**
	 * The negative defaults keep the shadow off unless both offsets and the radius are set to
	 * positive values.
	 */
	private float shadowDx = -1;
	private float shadowDy = -1;
	private float shadowRadius = 0;
	private boolean gravityCenter = false;
    private FrameLayout.LayoutParams layoutParams = null;

	public MyTextSwitcher(Context context) {
		super(context);
		// The superclass constructor has already set context, and readAttributes depends on it.
		readAttributes(null);
	}

	public MyTextSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs) {
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyView);
			final int N = a.getIndexCount();
			// Only attributes present in the XML are visited, so any missing attribute keeps its
			// field default.
			for (int i = 0; i < N; ++i) {
				int attr = a.getIndex(i);
				if (attr == R.styleable.MyView_textSize) {
					textSize = a.getDimension(attr, textSize);
				} else if (attr == R.styleable.MyView_textBold) {
					bold = a.getBoolean(attr, bold);
				} else if (attr == R.styleable.MyView_textColor) {
					textColor = a.getColor(attr, textColor);
				} else if (attr == R.styleable.MyView_shadowColor) {
					shadowColor = a.getColor(attr, shadowColor);
				} else if (attr == R.styleable.MyView_shadowDx) {
					shadowDx = a.getFloat(attr, shadowDx);
				} else if (attr == R.styleable.MyView_shadowDy) {
					shadowDy = a.getFloat(attr, shadowDy);
				} else if (attr == R.styleable.MyView_shadowRadius) {
					shadowRadius = a.getFloat(attr, shadowRadius);
				} else if (attr == R.styleable.MyView_gravityCenter) {
					gravityCenter = a.getBoolean(attr, gravityCenter);
				}
			}
			a.recycle();
		}
	}

	@Override
	protected final View createView() {
		TextView t = new TextView(context);
		// getDimension returns pixels, so the size is applied in pixels; zero keeps the TextView's
		// default size.
		if (textSize > 0) {
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		if (bold) {
			t.getPaint().setFakeBoldText(true);
		}
		t.setTextColor(textColor);
		if (shadowDx > 0 && shadowDy > 0 && shadowRadius > 0) {
			t.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
		}
        // Without gravityCenter the view has no layout parameters, so addNewView gives it full
        // width and wrap-content height.
        if (gravityCenter) {
            t.setLayoutParams(layoutParams);
            t.setGravity(Gravity.CENTER);
        }
		t.setSingleLine(true);
		return t;
	}
	
	public final void setTextAnimated(CharSequence text, Animation inAnim, Animation outAnim) {
		View v;
		if (getChildCount() == 0) {
			v = addNewView();
			v.setVisibility(View.VISIBLE);
			((TextView)v).setText(text);
		} else {
			// With animation off, the shown view is updated in place and no second view is
			// created.
			if (!animateChanges) {
				((TextView)getCurrentView()).setText(text);
			} else {
				if (getChildCount() == 1) {
					addNewView();
				}
				((TextView)getNextView()).setText(text);
				runAnimations(inAnim, outAnim);
			}
		}
	}
	
	public void setText(CharSequence text) {
		// Uses the switcher's default fade animations.
		setTextAnimated(text, getInAnimation(), getOutAnimation());
	}
}
