/*
 * A horizontal scroll view that reports its scroll offset, and reaching either end, to the Context
 * that hosts it; the constructor casts that Context to ScrollListener, so any other Context throws
 * ClassCastException. onInterceptTouchEvent and onTouchEvent both record where a touch started. On
 * mostly horizontal moves they decide whether the gesture should leave this view, either at an
 * edge while dragging further outward or when the content fits. In that case they set
 * scrollConsumed and return false. The shared scrollConsumed flag then makes onTouchEvent refuse
 * the rest of that gesture until onInterceptTouchEvent sees the next ACTION_DOWN.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ACHorizontalScrollView extends HorizontalScrollView {

    private Context context;
    ACHorizontalScrollView.ScrollListener scrollListener;
    float touchStartX;
    float touchStartY;

    boolean scrollConsumed = false;

    private Boolean isTop = false;

    public ACHorizontalScrollView(Context context, AttributeSet attrs ) {
        super(context, attrs);
        this.scrollListener = (ACHorizontalScrollView.ScrollListener) context;
        this.context = context;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:

                touchStartX  = ev.getX();
                touchStartY = ev.getY();

                scrollConsumed = false;

                break;

            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX();
                float moveY = ev.getY();
                float deltaX = moveX - touchStartX;
                float deltaY = moveY - touchStartY;

                // Only moves that are more horizontal than vertical are examined; vertical drags
                // go to the default handling.
                if(Math.abs(deltaX) > Math.abs(deltaY) && deltaX != 0) {

                    int lastViewWidth = getChildAt(0).getWidth();
                    int scrollViewWidth = getWidth();

                    // For example, with a 1000 px child, a 400 px view and scrollX 600, 600 + 400
                    // >= 1000 puts the view at the right end. A leftward drag (deltaX < 0) then
                    // hands off and reports onEdgeChanged(true).
                    if (lastViewWidth > scrollViewWidth) { //has extra to scroll
                        int scrollX = getScrollX();
                        if ((deltaX < 0 && scrollX + scrollViewWidth >= lastViewWidth) ||
                                (deltaX > 0 && scrollX <= 0)) { //send this along the line

                            if ((deltaX < 0 && scrollX + scrollViewWidth >= lastViewWidth)) scrollListener.onEdgeChanged(true);

                            if ((deltaX > 0 && scrollX <= 0)) scrollListener.onEdgeChanged(false);

                            scrollConsumed = true;
                            // Returning false means the event is not intercepted here, so the
                            // gesture is left to the children and the parent.
                            return false;
                        }
                        scrollConsumed = false;
                    } else {
                        // The content fits and has nothing to scroll, so the gesture is marked for
                        // onTouchEvent to pass on. The default intercept still runs.
                        scrollConsumed = true;
                    }
                } break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        // Every scroll change reports the new left offset before the edge checks. When the content
        // fits, both onEdgeChanged(true) and onEdgeChanged(false) fire.
        scrollListener.onScrolledTo(l);

        int lastViewWidth = getChildAt(0).getWidth();
        int scrollViewWidth = getWidth();

        if (scrollViewWidth + l >= lastViewWidth) {
            scrollListener.onEdgeChanged(true);
        }
        if (l <= 0) {
            scrollListener.onEdgeChanged(false);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Once a gesture has been handed off, each later event of it is refused here.
        if (scrollConsumed) return false;
        switch (ev.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:

                touchStartX  = ev.getX();
                touchStartY = ev.getY();
                scrollConsumed = false;

                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX();
                float moveY = ev.getY();
                float deltaX = moveX - touchStartX;
                float deltaY = moveY - touchStartY;

                if(Math.abs(deltaX) > Math.abs(deltaY) && deltaX != 0) {

                    // The same edge test as in onInterceptTouchEvent, for events that reach this
                    // view directly.
                    int lastViewWidth = getChildAt(0).getWidth();
                    int scrollViewWidth = getWidth();

                    if (lastViewWidth > scrollViewWidth) { //has extra to scroll
                        int scrollX = getScrollX();

                        if ((deltaX < 0 && scrollX + scrollViewWidth >= lastViewWidth) ||
                                (deltaX > 0 && scrollX <= 0)) { //send this along the line

                            if ((deltaX < 0 && scrollX + scrollViewWidth >= lastViewWidth)) scrollListener.onEdgeChanged(true);

                            if ((deltaX > 0 && scrollX <= 0)) scrollListener.onEdgeChanged(false);

                            scrollConsumed = true;
                            return false;
                        }
                        scrollConsumed = false;
                    } else {
                        scrollConsumed = true;
                    }
                } break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * atLast is true when the right end is reached and false when the scroll is back at offset 0.
     */
    public interface ScrollListener {
        void onScrolledTo(int l);
        void onEdgeChanged(boolean atLast);
    }
}
