/*
 * ListView that forwards each over-scroll's vertical offset and clamp flag to a listener set
 * through setACOverScrollListener.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ACListView extends ListView {
    private OverScrollListener overScrollListener;
    public ACListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Over-scrolls are ignored until a listener is set.
        if (overScrollListener != null) {
            overScrollListener.onOverScroll(scrollY, clampedY);
        }
    }

    public void setACOverScrollListener(OverScrollListener listener){
        this.overScrollListener = listener;
    }
}
