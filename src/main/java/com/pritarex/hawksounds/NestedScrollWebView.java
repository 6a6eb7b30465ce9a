/*
 * Makes a WebView act as a nested-scrolling child, so a parent can take part of each vertical
 * drag. During a move, onTouchEvent offers the movement to the parent before the page scrolls and
 * offers the rest after. It also tracks how far the parent has shifted the view, so the events
 * handed to WebView stay aligned with the gesture. Every nested-scrolling interface method here
 * delegates to a NestedScrollingChildHelper created by both constructors.
 */
package com.pritarex.hawksounds;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Reused output arrays for the dispatch calls; only index 1, the vertical part, is read.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Touch Y from the previous event, corrected by any parent offsets so the next delta measures
     * only finger movement.
     */
    private int lastMotionY;
    private NestedScrollingChildHelper childHelper;
    /**
     * Total vertical shift the parent has applied since ACTION_DOWN; it is added to each copied
     * event so WebView sees one steady gesture.
     */
    private int nestedOffsetY;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChildHelper();
    }

    private void initChildHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        // This must follow the helper's creation, because the override writes through childHelper.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This copy is shifted by the nested-scroll amounts and handed to WebView, while ev keeps
        // the gesture's own coordinates.
        MotionEvent motionEvent = MotionEvent.obtain(ev);
        int action = MotionEventCompat.getActionMasked(ev);
        boolean handled = false;

        // The offset is reset at the start of each gesture, before it is applied to the copy
        // below.
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        int y = (int) ev.getY();

        motionEvent.offsetLocation(0, nestedOffsetY);

        // Actions not listed here are not passed to WebView and return false.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                // Start a nested scroll when the user first presses to drag
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                handled = super.onTouchEvent(motionEvent);
                break;
            case MotionEvent.ACTION_MOVE: {
                // A positive delta means the finger moved up. Example: lastMotionY 500 and y 470
                // give deltaY 30.
                int deltaY = lastMotionY - y;

                // The parent may consume part of the delta first. Example: if it takes 10 of 30,
                // the page is left with 20.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    // Move the filtered result to our event
                    motionEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                // Subtracting the parent's shift keeps the next delta relative to the moved view,
                // so the shift is not counted as finger travel.
                lastMotionY = y - scrollOffset[1];
                // Only the top edge is clamped. Example: scrollY 5 and deltaY -20 give newScrollY
                // 0, dyConsumed -5 and dyUnconsumed -15, which is then offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;

                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    motionEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                handled = super.onTouchEvent(motionEvent);
                break;
            }
            case MotionEvent.ACTION_UP:
            // Lifting or cancelling the gesture ends the nested scroll, and so does a second
            // pointer going down or up, so later moves in that gesture find no nested parent until
            // the next ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                handled = super.onTouchEvent(motionEvent);
                break;
        }
        // The copy from obtain is recycled on every path, after WebView has finished with it.
        motionEvent.recycle();

        return handled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
