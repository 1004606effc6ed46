/*
 * A ScrollView that blocks the top-edge over-scroll for a gesture that pulls past the top before
 * any real scroll has happened. overScrollBy records the last vertical delta, onOverScrolled
 * checks it and skips the default over-scroll handling while blocking, and onTouchEvent clears
 * both flags on each ACTION_DOWN and reports touches as unhandled while blocked.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ACScrollView extends  ScrollView {
    /**
     * Vertical delta from the latest overScrollBy call; a negative value means movement toward the
     * top.
     */
    private int lastOverScrollY = 0;
    private boolean scrollStarted;
    private boolean bounceBlocked;

    public ACScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onOverScrolled (int scrollX, int scrollY, boolean clampedX, boolean clampedY){
        // Any unclamped scroll, or a clamped one that still moves the view, marks the current
        // gesture as having really scrolled, which disables the block until the next ACTION_DOWN.
        if (!clampedY || scrollY != getScrollY()) scrollStarted = true;
        // Blocking needs a clamp at the edge while moving toward the top in a gesture that has not
        // yet scrolled.
        if (clampedY && lastOverScrollY < 0 && scrollStarted == false) {
            bounceBlocked = true;
        } else {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            scrollStarted = false;
            bounceBlocked = false;
        }
        // The default handling still runs first, so the view keeps tracking the gesture; the
        // result is replaced by false while blocked.
        boolean result = super.onTouchEvent(ev);
        if (bounceBlocked == true)  return false;
        return result;
    }
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,
                                   int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        // Recorded before super, because super calls onOverScrolled, which reads this value.
        lastOverScrollY = deltaY;

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
