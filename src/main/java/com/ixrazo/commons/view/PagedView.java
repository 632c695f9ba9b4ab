package com.ixrazo.commons.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 *
 * Layout manager that allows the user to flip left and right
 * through pages of data. You supply an implementation of a 
 * {@link PageListener} to be notified of the currently selected
 * page.
 * 
 */
public class PagedView extends ViewGroup {
	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_DRAGGING = 1;
	private static final int SCROLL_STATE_SETTLING = 2;

	/**
	 * When true, moving past either end continues at the other end. When false, targets are
	 * clamped to the first or last page.
	 */
	public boolean wrapAround = true;
	private int 		currentPage;
	/**
	 * Target of the running scroll. -999 means none. -1 and the child count are virtual slots one
	 * page beyond either end, used while wrapping.
	 */
	private int 		pendingPage = -999;
	private float 		downX;
	private float 		lastMotionX;
	private float 		lastMotionY;
	private Scroller 	scroller;
	private int 		maxFlingVelocity;
	private int 		minFlingVelocity;
	private int 		touchSlop;
	private VelocityTracker 		velocityTracker;
	private OnPageChangeListener 	pageChangeListener;
	private boolean 	scrolling = false;
	private boolean 	dragging;
	private boolean 	unableToDrag;
	private int 		scrollState = SCROLL_STATE_IDLE;
	private int 		activePointerId = -1;
	
	/**
	 * Simple no-op implementation.
	 *
	 */
	public static class NoOpPageChangeListener implements OnPageChangeListener {
		public void onPageSelected(int position) {}
	}
	
	/**
	 * Callback invoked when the currently selected page has changed.
	 */
	public interface OnPageChangeListener {
		
		/**
		 * Method is called automatically by a paged view instance
		 * whenever the selection changes.
		 * @param position the index of the selected item
		 */
		public void onPageSelected(int position);
	}
	
	public PagedView(Context context) {
		super(context);
		initView();
	}
	
	public PagedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	/**
	 * Called by the public constructor to initialize 
	 * private variables.
	 */
	private void initView() {
        setWillNotDraw(false);
        scroller = new Scroller(getContext());
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

    /**
     * When the active pointer lifts, the other of the first two pointers takes over. lastMotionX
     * is rebased to it so the next move does not jump, and the old finger's velocity samples are
     * dropped.
     */
    private void handlePointerUp(MotionEvent ev) {
        final int actionIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(actionIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = actionIndex == 0 ? 1 : 0;
            lastMotionX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
            if (velocityTracker != null) {
            	velocityTracker.clear();
            }
        }
    }
    private void resetTouchState() {
        dragging = false;
        unableToDrag = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

	/**
	 * Tells the scroller to stop moving and adjust
	 * the selected index.
	 */
	private void completeScroll() {
		if (scrolling) {
			scroller.abortAnimation();

            final int childCount = getChildCount();
            if (pendingPage == -1) {
            	// we are wrapping around from the first index to the last index
            	currentPage = childCount-1;
            	scrollTo(currentPage * getWidth(), getScrollY());
            } else if (pendingPage == childCount) {
            	// we are wrapping around from the last index to the first index
            	currentPage = 0;
            	scrollTo(0, getScrollY());
            } else {
            	currentPage = Math.max(0, Math.min(pendingPage, childCount-1));
				int oldX = getScrollX();
				int oldY = getScrollY();
				int x = scroller.getCurrX();
				int y = scroller.getCurrY();
                if (oldX != x || oldY != y) {
                    scrollTo(x, y);
                }
            }
			setScrollState(SCROLL_STATE_IDLE);
			pendingPage = -999;
		}
		
		scrolling = false;
	}
	
	/**
	 * Sets the currently displayed page to the page at the 
	 * given index. If this page is not visible a smooth scroll
	 * to that page will be made. An index outside of the range
	 * wraps around or is clamped, depending on {@link #wrapAround}.
	 * @param position a zero-based index of the page to display
	 */
	private void setCurrentPageInternal(int position) {

        // pendingPage keeps the virtual target the scroll aims at, while position becomes the real
        // index reported to the listener. With wrapping and 4 pages 200 px wide, position 4
        // scrolls to x 800 and reports 0.
        final int childCount = getChildCount();
        this.pendingPage = position;
        if (position < 0) {
        	if (wrapAround) {
        		position = childCount-1;
        		pendingPage = -1;
        	} else {
        		position = 0;
        		pendingPage = 0;
        	}
        } else if (position >= childCount) {
	       	if (wrapAround) {
	       		position = 0;
	       		pendingPage = childCount;
	       	} else {
	       		position = childCount-1;
	       		pendingPage = position;
	       	}
        }

        int x = getWidth() * pendingPage;
        if (getChildCount() != 0) {
            scrolling = true;

            int sx = getScrollX();
            int sy = getScrollY();
            int dx = x - sx;
            int dy = 0 - sy;
            // Already at the target, so the page is committed now instead of starting an empty
            // animation.
            if (dx == 0 && dy == 0) {
                completeScroll();
            } else {
                setScrollState(SCROLL_STATE_SETTLING);
                scroller.startScroll(sx, sy, dx, dy);
                invalidate();
            }
        }

        // The listener hears the new page when the scroll starts, not when it ends.
        if (pageChangeListener != null) {
        	pageChangeListener.onPageSelected(position);
        }
	}
	
	/**
	 * Set the current page and notify the page change listener.
	 * 
	 * @param position a zero-based index of the page to display
	 */
	public void setCurrentPage(int position) {
		setCurrentPageInternal(position);
	}
	
	private void setScrollState(int newState) {
		if (scrollState != newState) {
			scrollState = newState;
		}
	}

	@Override
	public void computeScroll() {
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();

            if (oldX != x || oldY != y) {
                scrollTo(x, y);
            }

            invalidate();
        } else {
            completeScroll();
        }
    }
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
        final int childCount = getChildCount();
        if (childCount == 0) {
        	return;
        }
        long drawingTime = getDrawingTime();
        View child = getChildAt(currentPage);
        drawChild(canvas, child, drawingTime);
        
        if (scrollState != SCROLL_STATE_IDLE && childCount > 1) {
            int pageWidth = getWidth();
            
            // left page
            int leftPageIndex = (currentPage - 1);
            int rightPageIndex = (currentPage + 1);
            if (leftPageIndex < 0) {
            	leftPageIndex = wrapAround ? childCount-1 : 0;
            }
            if (rightPageIndex > childCount-1) {
            	rightPageIndex = wrapAround ? 0 : childCount-1;
            }
            if (leftPageIndex != currentPage) {
            	// only draw left page if its not same as center
	            if (leftPageIndex == childCount-1) {
	            	// The last page sits at (count - 1) * width, so shifting by count * width
	            	// draws it one page left of page 0. With 3 pages 100 px wide it draws at -100
	            	// instead of 200. The second translate undoes the shift.
	            	canvas.translate(-(childCount*pageWidth), 0);
	                child = getChildAt(leftPageIndex);
	                drawChild(canvas, child, drawingTime);
	            	canvas.translate((childCount*pageWidth), 0);
	            } else {
	                child = getChildAt(leftPageIndex);
	                drawChild(canvas, child, drawingTime);
	            }
            }
            
            // only draw right page if its not same as center
            if (rightPageIndex != currentPage) {
	            if (rightPageIndex == 0) {
	            	canvas.translate((childCount*pageWidth), 0);
	                child = getChildAt(rightPageIndex);
	                drawChild(canvas, child, drawingTime);
	            	canvas.translate(-(childCount*pageWidth), 0);
	            } else {
		            child = getChildAt(rightPageIndex);
		            drawChild(canvas, child, drawingTime);
	            }
            }
        }
	}

	public OnPageChangeListener getOnPageChangeListener() {
		return pageChangeListener;
	}
	
	/**
	 * Sets the listener that will be notified when the current page changes.
	 * 
	 * @param listener the listener to notify
	 */
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		pageChangeListener = listener;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * This method JUST determines whether we want to intercept the motion.
         * If we return true, onMotionEvent will be called and we do the actual
         * scrolling there.
         */

        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        // Always take care of the touch gesture being complete.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Release the drag.
        	dragging = false;
        	unableToDrag = false;
        	activePointerId = -1;
            return false;
        }
        
        // Nothing more to do here if we have decided whether or not we
        // are dragging.
        if (action != MotionEvent.ACTION_DOWN) {
            if (dragging) {
                return true;
            } else if (unableToDrag) {
                return false;
            }
        }
		
        switch (action) {
        case MotionEvent.ACTION_MOVE:{
	        /*
	         * scrolling is a little tricky. first we need to make sure we are
	         * initiating a horizontal move and not a vertical one. there are
	         * more checks and complications to detect vertical versus horizontal
	         * scroll gestures but this is implemented only to check the primary
	         * axis. ie, if the user begins move horizontally but mostly vertical
	         * they may end up scrolling horizontally after beginning a vertical scroll.
	         */
	        // xDiff and yDiff are the delta mouse movements since scrolling began
	        final int activePointerId = this.activePointerId;
	        if (activePointerId == -1 && Build.VERSION.SDK_INT > 4) return false;
	        
        	final int pointerIndex = ev.findPointerIndex(activePointerId);
	        final float x = ev.getX(pointerIndex);
	        final float xDiff = Math.abs(x - lastMotionX);
	        final float y = ev.getY(pointerIndex);
	        final float yDiff = Math.abs(y - lastMotionY);

	        // A drag starts only when horizontal travel passes the slop and exceeds vertical
	        // travel. lastMotionX is rebased so the page does not jump by the slop.
	        if (xDiff > touchSlop && xDiff > yDiff) {
	        	dragging = true;
	        	setScrollState(SCROLL_STATE_DRAGGING);
	        	lastMotionX = x;
	        } else if (yDiff > touchSlop) {
	        	// someone else might be listening to vertical moves
	        	unableToDrag = true;
	        }
	        
	        break;
		}
		case MotionEvent.ACTION_DOWN:
			/*
			 * Remember where the motion event started
			 * and check to see if we are animating or not.
			 * Also, if we were scrolling and the user touches
			 * the view again then the movement will be assumed
			 * to start at its current scrolled position.
			 */
			lastMotionX = downX = ev.getX();
            lastMotionY = ev.getY();
            activePointerId = ev.getPointerId(0);
			// A touch during settling catches the page mid-flight and drags from there. Otherwise
			// any running scroll is finished first, so the drag starts from a committed page.
			if (scrollState == SCROLL_STATE_SETTLING) {
	        	dragging = true;
	        	unableToDrag = false;
	        	setScrollState(SCROLL_STATE_DRAGGING);
			} else {
                completeScroll();
	        	dragging = false;
	        	unableToDrag = false;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			handlePointerUp(ev);
			break;
		}
        }
        
		return dragging;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children sit side by side by measured width, and GONE children take no space. Page i is
		// at i * width only while every child is visible and as wide as this view.
		final int childCount = getChildCount();
		int bottomX = 0;
		for (int i = 0; i< childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int w = child.getMeasuredWidth();
				child.layout(bottomX, 0, bottomX + w, child.getMeasuredHeight());
				bottomX += w;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childCount = getChildCount();
		for (int i=0; i< childCount; i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Scroll offsets are in pixels, so a width change leaves them stale. The page, or the real
		// page behind a wrap target, is rescrolled at the new width: page 2 moves from x 960 to
		// 1600 when 480 becomes 800.
		int newPage = currentPage;
        final int childCount = getChildCount();
        if (pendingPage == -1) {
        	newPage = childCount - 1;
        } else if (pendingPage == childCount) {
        	newPage = 0;
        } else if (pendingPage != -999) {
        	newPage = pendingPage;
        }
		int newOffset = newPage * w;
        if (newOffset != getScrollX()) {
            completeScroll();
            scrollTo(newOffset, getScrollY());
        }
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        // Ignore down events that start on an edge.
        if (action == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false;
        }
        
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
		
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			completeScroll();
            lastMotionX = downX = ev.getX();
            activePointerId = ev.getPointerId(0);
			break;
		case MotionEvent.ACTION_MOVE:
			// The drag may not have been started by onInterceptTouchEvent, so the slop test is
			// repeated here.
			if (!dragging) {
		        final int pointerIndex = ev.findPointerIndex(activePointerId);
		        final float x = ev.getX(pointerIndex);
		        final float xDiff = Math.abs(x - lastMotionX);
		        final float y = ev.getY(pointerIndex);
		        final float yDiff = Math.abs(y - lastMotionY);
	
		        if (xDiff > touchSlop && xDiff > yDiff) {
		        	dragging = true;
	        		lastMotionX = x;
		        	setScrollState(SCROLL_STATE_DRAGGING);
		        }
			}
        	if (dragging) {
	            // Scroll to follow the motion event
	            final int activePointerIndex = ev.findPointerIndex(
	                    activePointerId);
	            final float x = ev.getX(activePointerIndex);
	            float deltaX = lastMotionX - x;
	            lastMotionX = x;
	            float oldScrollX = getScrollX();
	            float scrollX = oldScrollX + deltaX;
	            final int width = getWidth();
	            // The drag is limited to one page either side of the current one, reaching the
	            // virtual slots when wrapping. For 3 pages 100 px wide on page 0, that is -100 to
	            // 100 with wrapping and 0 to 100 without.
	            float leftBound = Math.max(wrapAround?-1:0, currentPage-1) * width;
	            float rightBound =
	                    Math.min(currentPage + 1, getChildCount()-(wrapAround?0:1)) * width;
	            if (scrollX < leftBound) {
	                scrollX = leftBound;
	            } else if (scrollX > rightBound) {
	                scrollX = rightBound;
	            }
	            // Don't lose the rounded component
	            lastMotionX += scrollX - (int) scrollX;
	            scrollTo((int) scrollX, getScrollY());
	        }
			break;
			
		case MotionEvent.ACTION_UP:{
			if (dragging) {
                final VelocityTracker velocityTracker = this.velocityTracker;
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int initialVelocity = (int) velocityTracker.getXVelocity(activePointerId);
				
                // A page turns on a fast enough fling or a drag of at least a third of the width,
                // for example 100 px on a 300 px view. The direction comes from net travel since
                // DOWN, not from the velocity sign.
                boolean distanceSatisfied = Math.abs(downX - lastMotionX) >= (getWidth()/3);
                if (Math.abs(initialVelocity) > minFlingVelocity || distanceSatisfied) {
                    // Fling
                    if (lastMotionX > downX) {
                    	// swipe is going in a right direction so flip left by going -1
                		setCurrentPageInternal(currentPage-1);
                	} else {
                		// swipe is going in a left direction so flip right
                		setCurrentPageInternal(currentPage+1);
                	}
                } else {
                	// snap back to the center
                	setCurrentPageInternal(currentPage);
                }
                
                // Cleared so later MOVE events without a new DOWN are ignored by
                // onInterceptTouchEvent.
                activePointerId = -1;
                resetTouchState();
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				// snap back to the center
				setCurrentPageInternal(currentPage);
				activePointerId = -1;
				resetTouchState();
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
            final int index = ev.getActionIndex();
            final float x = ev.getX(index);
            lastMotionX = x;
            activePointerId = ev.getPointerId(index);
			break;
		}
		
		case MotionEvent.ACTION_POINTER_UP: {
            handlePointerUp(ev);
            final float x = ev.getX(ev.findPointerIndex(activePointerId));
            lastMotionX = x;
			break;
		}
		}
        return true;
	}
}
