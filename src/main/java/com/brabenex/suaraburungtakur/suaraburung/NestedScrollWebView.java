package com.brabenex.suaraburungtakur.suaraburung;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG;
    private NestedScrollingChildHelper childHelper;
    private int lastMotionY;
    private int nestedOffsetY;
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

    public NestedScrollWebView(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
        this.scrollOffset = new int[2];
        this.scrollConsumed = new int[2];
        this.initScrollHelper();
    }

    private void initScrollHelper() {
        this.childHelper = new NestedScrollingChildHelper(this);
        this.setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float f, float f2, boolean b) {
        return this.childHelper.dispatchNestedFling(f, f2, b);
    }

    @Override
    public boolean dispatchNestedPreFling(float f, float f2) {
        return this.childHelper.dispatchNestedPreFling(f, f2);
    }

    @Override
    public boolean dispatchNestedPreScroll(int n, int n2, int[] array, int[] array2) {
        return this.childHelper.dispatchNestedPreScroll(n, n2, array, array2);
    }

    @Override
    public boolean dispatchNestedScroll(int n, int n2, int n3, int n4, int[] array) {
        return this.childHelper.dispatchNestedScroll(n, n2, n3, n4, array);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Copy of the event taken before the accumulated offset below is applied.
        MotionEvent obtain = MotionEvent.obtain(motionEvent);
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // Each gesture starts with no accumulated parent offset.
            this.nestedOffsetY = 0;
        }
        int y = (int) motionEvent.getY();
        // Shift by the total distance nested parents have moved this view during the gesture.
        motionEvent.offsetLocation(0.0f, (float) this.nestedOffsetY);
        boolean b = false;
        switch (actionMasked) {
            case 0: {
                this.lastMotionY = y;
                // 2 is the vertical scroll axis.
                this.startNestedScroll(2);
                b = super.onTouchEvent(motionEvent);
            }
            // DOWN falls through to here and returns the result from super.
            default: {
                return b;
            }
            case 2: {
                // Positive when the finger moves up, e.g. last 300 and now 280 gives 20.
                int n = this.lastMotionY - y;
                int n2;
                if (this.dispatchNestedPreScroll(0, n, this.scrollConsumed, this.scrollOffset)) {
                    // The parent consumed part first; only the rest is left for this view.
                    n2 = n - this.scrollConsumed[1];
                    obtain.offsetLocation(0.0f, (float) this.scrollOffset[1]);
                    this.nestedOffsetY += this.scrollOffset[1];
                }
                else {
                    n2 = n;
                }
                int scrollY = this.getScrollY();
                // Rebased on the parent's move so the same distance is not counted twice next
                // time.
                this.lastMotionY = y - this.scrollOffset[1];
                // Scroll position cannot go below 0, e.g. scrollY 10 with delta -30 gives 0.
                int max = Math.max(0, scrollY + n2);
                // Delta left over past the top; with the numbers above, -30 - (0 - 10) = -20.
                int n3 = n2 - (max - scrollY);
                if (this.dispatchNestedScroll(0, max - n3, 0, n3, this.scrollOffset)) {
                    this.lastMotionY -= this.scrollOffset[1];
                    obtain.offsetLocation(0.0f, (float) this.scrollOffset[1]);
                    this.nestedOffsetY += this.scrollOffset[1];
                }
                b = super.onTouchEvent(obtain);
                obtain.recycle();
                return b;
            }
            // Release, cancel and pointer changes all end nested scrolling.
            case 1: // ACTION_UP
            case 3: // ACTION_CANCEL
            case 5: // ACTION_POINTER_DOWN
            case 6:  // ACTION_POINTER_UP
                this.stopNestedScroll();
                return super.onTouchEvent(motionEvent);
        }
    }

    @Override
    public void setNestedScrollingEnabled(boolean b) {
        this.childHelper.setNestedScrollingEnabled(b);
    }

    @Override
    public boolean startNestedScroll(int n) {
        return this.childHelper.startNestedScroll(n, 0);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll(0);
    }
}
