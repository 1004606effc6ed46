/*
 * ViewPager whose paging by swipe can be switched off: both touch hooks forward to ViewPager only
 * while swipeEnabled is true, and otherwise refuse the events.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ACViewPager extends ViewPager {
    /**
     * Static, so setSwypable on any instance affects every ACViewPager. It starts false, so
     * swiping stays off until enabled.
     */
    private static boolean swipeEnabled;
    public ACViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeEnabled) return super.onInterceptTouchEvent(event);
        else return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled) return super.onTouchEvent(event);
        else return false;
    }

    public void setSwypable(boolean swp){
        swipeEnabled = swp;
    }
}
