/*
 * Anchored quick-action popup. Items are stored by addItem and turned into views only inside show,
 * so items added later appear on the next show. show has the base class prepare the window from
 * the root view set here, centres the popup horizontally on the screen, places it above the anchor
 * or below when there is no room, points one arrow at the anchor, picks an animation style from
 * placement, rebuilds the item views, then displays the window and runs the bounce animation.
 */
package com.ixrazo.commons.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrazo.commons.R;

import java.util.ArrayList;

/**
 * @Description: Popup that shows a dynamic list of options based on a QuickAction item.
 */
public final class QuickActionPopup extends BasePopup {
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_CENTER = 3;
	public static final int ALIGN_DEFAULT = 4;

	/**
	 * Read only by show to pick the animation style; any value other than the four constants
	 * leaves the style unchanged.
	 */
	public int placement;
	
	private final View rootView;
	private final ImageView arrowDown;
	private final ImageView arrowUp;
	private final LayoutInflater inflater;
	private final Context context;

	private final Animation showAnimation;
	private ViewGroup itemContainer;
	
	/**
	 * Never cleared, so each show rebuilds views for every item added so far, in insertion order.
	 */
	private ArrayList<QuickActionItem> items = new ArrayList<QuickActionItem>();
	
	private boolean animateOnShow;

    /**
     * Constructor for default vertical layout
     * 
     * @param anchor
     *            the view that is used as the anchor for the popup.
     */
	public QuickActionPopup(View anchor) {
		super(anchor);

		context = anchor.getContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (ViewGroup) inflater.inflate(R.layout.quickaction, null);

		arrowDown = (ImageView) rootView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) rootView.findViewById(R.id.arrow_up);
		// Must happen before show, since prepareWindow throws IllegalStateException without a
		// content view.
		setContentView(rootView);

		showAnimation = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.rail);
		showAnimation.setInterpolator(new Interpolator() {
		    // t=0 gives -0.01, the peak of 1.2 comes at t≈0.71 (1.1/1.55), and t=1 gives 0.9975.
		    public float getInterpolation(float t) {
		        // Pushes past the target area, then snaps back into place.
		        // Equation for graphing: 1.2-((x*1.55)-1.1)^2
		        final float inner = (t * 1.55f) - 1.1f;

		        return 1.2f - inner * inner;
		    }
		});
		itemContainer = (ViewGroup) rootView.findViewById(R.id.tracks);

		placement = ALIGN_DEFAULT;
		animateOnShow = true;
	}

    /**
     * Add items to the popup
     */
	private void addItemViews() {
		// Items of an earlier show are removed; the container's first child stays.
		itemContainer.removeViews(1, itemContainer.getChildCount() - 1);
		int size = items.size();
		for (int i = 0; i < size; i++) {
			String title = items.get(i).title;
			Drawable icon = items.get(i).icon;
			View.OnClickListener listener = items.get(i).clickListener;

	   	    LinearLayout container = (LinearLayout) inflater.inflate(R.layout.quickaction_item, null);

		    ImageView imageView = (ImageView) container.findViewById(R.id.icon);
		    TextView textView = (TextView) container.findViewById(R.id.title);

		    // A null icon or title is hidden with GONE so it takes no space; a null listener
		    // leaves the row clickable but without a handler.
		    if (icon != null) {
			    imageView.setImageDrawable(icon);
		    } else {
			    imageView.setVisibility(View.GONE);
		    }
		    if (title != null) {
			    textView.setText(title);
		    } else {
			    textView.setVisibility(View.GONE);
		    }

			if (listener != null) {
		    	container.setOnClickListener(listener);
			}

		    container.setFocusable(true);
		    container.setClickable(true);
		    
		    // Offset by one so items follow the kept first child, e.g. the third item lands at
		    // index 3.
		    itemContainer.addView(container, i + 1);
		}
	}

    /**
     * Add free form item to the popup
     * 
     * @param item
     *            item to add to run when clicked.
     */
	public final void addItem(QuickActionItem item) {
		items.add(item);
	}
	
    /**
     * Show the popup
     */
	public final void show() {
		prepareWindow();

	    final Rect anchorRect = new Rect();
	    {
		    int[] location = new int[2];
		    anchor.getLocationOnScreen(location);
		    anchorRect.set(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
	    }
	    
	    rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	    rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int rootWidth = rootView.getMeasuredWidth();
        final int rootHeight = rootView.getMeasuredHeight();
        final int screenWidth = windowManager.getDefaultDisplay().getWidth();
        // Centred on the whole screen, not on the anchor: a 1080-pixel screen and a 600-pixel
        // popup give x=240.
        final int x = (screenWidth - rootWidth) / 2;
        int y = anchorRect.top - rootHeight;

        // check if there is sufficient room above, if not display below
		boolean atTop = true;
        // A 300-pixel popup over an anchor whose top is at y=200 does not fit above, so it starts
        // at the anchor's bottom.
        if (rootHeight > anchorRect.top) {
	        y = anchorRect.bottom;
	        atTop = false;
        }

        int arrowPos = atTop ? R.id.arrow_down : R.id.arrow_up;
        
		final int xPos = anchorRect.centerX();
	
		// Above the anchor the down arrow shows, below it the up arrow; the other is INVISIBLE and
		// so keeps its layout space.
		ImageView arrowTop = arrowPos == R.id.arrow_up ? arrowUp : arrowDown;
		ImageView arrowBottom = arrowPos == R.id.arrow_up ? arrowDown : arrowUp;
		
		final int arrowWidth = arrowUp.getMeasuredWidth();
	
		arrowTop.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrowTop.getLayoutParams();
		// An anchor centred at x=400 and a 20-pixel arrow give a left margin of 390.
		param.leftMargin = xPos - arrowWidth / 2;
	
		arrowBottom.setVisibility(View.INVISIBLE);
	
		final int pivotX = anchorRect.centerX() - arrowUp.getMeasuredWidth()/2;
		switch (placement) {
		case ALIGN_LEFT:
			popupWindow.setAnimationStyle(atTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;
		case ALIGN_RIGHT:
			popupWindow.setAnimationStyle(atTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;
		case ALIGN_CENTER:
			popupWindow.setAnimationStyle(atTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;
		case ALIGN_DEFAULT:
			// With screenWidth 1080 the bounds are 270 and 810: up to 270 picks left, 271 to 809
			// centre, 810 or more right.
			if (pivotX <= screenWidth/4) {
				popupWindow.setAnimationStyle(atTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (pivotX > screenWidth/4 && pivotX < (screenWidth/4)*3) {
				popupWindow.setAnimationStyle(atTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				popupWindow.setAnimationStyle(atTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}
			break;
		}

		addItemViews();
		popupWindow.showAtLocation(this.anchor, Gravity.NO_GRAVITY, x, y);
		if (animateOnShow) {
			itemContainer.startAnimation(showAnimation);
		}
	}
}
