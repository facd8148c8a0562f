/*
 * WebView that acts as a nested-scrolling child, so an enclosing parent can take part of each
 * vertical drag. Each NestedScrollingChild method delegates to a NestedScrollingChildHelper for
 * the touch type. onTouchEvent offers every move to the parent before the page scrolls and passes
 * on what is left over at the top edge afterward. It tracks how far the parent has shifted this
 * view, so the WebView receives coordinates that stay consistent.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG;
    private NestedScrollingChildHelper childHelper;
    /**
     * Y of the previous event in view coordinates, adjusted by any shift the parent applied.
     */
    private int lastMotionY;
    /**
     * Total shift the parent has applied to this view during the current gesture; it is reset on
     * ACTION_DOWN.
     */
    private int nestedOffsetY;
    /**
     * Reused output arrays from the helper; only index 1, the y component, is read.
     */
    private final int[] scrollConsumed;
    private final int[] scrollOffset;

    static {
        TAG = NestedScrollWebView.class.getSimpleName();
    }

    public NestedScrollWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.scrollOffset = new int[2];
        this.scrollConsumed = new int[2];
        this.initScrollHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.scrollOffset = new int[2];
        this.scrollConsumed = new int[2];
        this.initScrollHelper();
    }

    private void initScrollHelper() {
        this.childHelper = new NestedScrollingChildHelper(this);
        // Goes through childHelper, so the helper must be created first.
        this.setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The copy is taken before the nestedOffsetY shift below, so move events reach the WebView
        // with only the per-step offsets added.
        MotionEvent eventCopy = MotionEvent.obtain(motionEvent);
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            this.nestedOffsetY = 0;
        }
        int y = (int) motionEvent.getY();
        motionEvent.offsetLocation(0.0f, this.nestedOffsetY);
        boolean handled = false;
        switch (actionMasked) {
            // ACTION_DOWN falls through into default, which returns the WebView's result; any
            // action not listed returns false without reaching the WebView.
            case MotionEvent.ACTION_DOWN: {
                this.lastMotionY = y;
                this.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                handled = super.onTouchEvent(motionEvent);
            }
            default: {
                return handled;
            }
            case MotionEvent.ACTION_MOVE: {
                // Positive when the finger moves up. For example, lastMotionY 500 and y 470 give
                // deltaY 30.
                int deltaY = this.lastMotionY - y;
                int remainingY;
                // The parent consumes first. If it takes 10 of 30 and moves this view by -10,
                // remainingY is 20 and later events are offset by -10.
                if (this.dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
                    remainingY = deltaY - this.scrollConsumed[1];
                    eventCopy.offsetLocation(0.0f, this.scrollOffset[1]);
                    this.nestedOffsetY += this.scrollOffset[1];
                }
                else {
                    remainingY = deltaY;
                }
                int scrollY = this.getScrollY();
                this.lastMotionY = y - this.scrollOffset[1];
                // Only the top edge is clamped, so unconsumedY is nonzero only when dragging down
                // past the top. For example, scrollY 5 and remainingY -20 give newScrollY 0 and
                // unconsumedY -15, which is handed to the parent.
                int newScrollY = Math.max(0, scrollY + remainingY);
                int unconsumedY = remainingY - (newScrollY - scrollY);
                if (this.dispatchNestedScroll(0, newScrollY - unconsumedY, 0, unconsumedY, this.scrollOffset)) {
                    // The parent moved this view again, so the reference y and the forwarded event
                    // shift by the same amount.
                    this.lastMotionY -= this.scrollOffset[1];
                    eventCopy.offsetLocation(0.0f, this.scrollOffset[1]);
                    this.nestedOffsetY += this.scrollOffset[1];
                }
                handled = super.onTouchEvent(eventCopy);
                eventCopy.recycle();
                return handled;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second pointer going down or up also ends the nested scroll.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                this.stopNestedScroll();
                return super.onTouchEvent(motionEvent);
        }
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
