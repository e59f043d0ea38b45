/*
 * ScrollView that measures how far its content extends below the visible area and uses that, with
 * the finger's vertical position, to decide whether a touch scrolls. onScrollChanged keeps diff
 * current; onTouchEvent remembers the touch-down Y and, at the bottom, swallows moves at or above
 * it and clears mScrollable, which stops onInterceptTouchEvent from intercepting.
 */
package com.garsavo.opmw.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.ScrollView;

public class OnPointScrollView extends ScrollView {

    /**
     * Starts at 1 so the view is treated as not at the bottom before the first scroll callback.
     */
    public int diff = 1;
    private ListView innerScroll = null;
    private float xDistance, yDistance, downX, downY;
    private boolean mScrollable = false;

    public ListView getInnerScroll() {
        return innerScroll;
    }

    public OnPointScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (!mScrollable) return false;
        else return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Example: last child bottom 1200, view height 800 and scrollY 400 give diff 0, which
        // counts as the bottom.
        int h = getChildAt(getChildCount() - 1).getBottom();
        int d = getHeight();
        diff = h - (getScrollY() + d);
        if (diff <= 0) {
            // Scrolled to the bottom: stop parent views from intercepting touch events
            requestDisallowInterceptTouchEvent(true);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Exceptions while handling are caught and the event is reported as unhandled.
        try
        {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downY = ev.getY();
                return super.onTouchEvent(ev);
            }
            // At the bottom, a drag further down is consumed without scrolling.
            if (diff <= 0 && ev.getY() <= downY) {
                mScrollable = false;
                return true;
            }
            mScrollable = true;
            return super.onTouchEvent(ev);
        }
        catch (Exception e) { }
        return false;
    }

    public void setInnerScroll(ListView inner)
    {
        innerScroll = inner;
    }
}
