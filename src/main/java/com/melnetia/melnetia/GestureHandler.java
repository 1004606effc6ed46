/*
 * Wraps a GestureDetector: vertical flings become onSwipe(1) upward or onSwipe(2) downward, and
 * taps become onTap. handleTouch passes each event to the detector and then, under touchMode 2,
 * rewrites the action of that same MotionEvent in place. Events the detector claims become
 * ACTION_CANCEL, an event marked -13 becomes ACTION_UP, and the first unclaimed event after a
 * tap-up becomes ACTION_DOWN.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    private GestureDetector detector;
    private Context context;
    /**
     * A swipe needs vertical travel above this many pixels and vertical velocity above
     * minFlingVelocity.
     */
    private int minFlingDistance = 50;
    /**
     * Flings longer than this on either axis are ignored.
     */
    private int maxFlingDistance = 8500;
    private int minFlingVelocity = 100;
    /**
     * Mode 1 cancels every event after detection, mode 2 applies the tap-aware rewriting, and
     * other values leave events unchanged.
     */
    private int touchMode = 2;
    private GestureCallback callback;

    /**
     * When false, handleTouch returns before the detector sees the event, so no callbacks fire.
     */
    private boolean enabled = true;

    /**
     * Set by onSingleTapUp; handleTouch clears it on the next unclaimed event, which it turns into
     * ACTION_DOWN.
     */
    private boolean pendingTap = false;

    public GestureHandler(Context context, GestureCallback callback) {
        this.context = context;
        detector = new GestureDetector(this.context, this);
        this.callback = callback;
    }

    interface GestureCallback {
        public void onSwipe(int direction);
        public void onTap();
    }

    public void handleTouch(MotionEvent motionEvent) {
        Log.i("Gesture", "TE");
        if (!enabled) return;
        boolean result = detector.onTouchEvent(motionEvent);

        Log.i("Gesture", "result " + result);
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            Log.i("Gesture", "Cancel");
        }

        switch (touchMode) {
            case 1:
                motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                break;
            case 2:
                // -13 is set by onSingleTapConfirmed
                if (motionEvent.getAction() == -13) {
                    motionEvent.setAction(MotionEvent.ACTION_UP);
                } else {
                    if (result == true) {
                        motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                    } else {
                        if (pendingTap) {
                            motionEvent.setAction(MotionEvent.ACTION_DOWN);
                            pendingTap = false;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null)
            return false;

        if (Math.abs(e1.getX() - e2.getX()) > maxFlingDistance || Math.abs(e1.getY() - e2.getY()) > maxFlingDistance) {
            return false;
        }

        if (Math.abs(velocityY) > minFlingVelocity &&
                    Math.abs(e1.getY() - e2.getY()) > minFlingDistance) {

                // bottom-to-top swipe
                if (e1.getY() > e2.getY()) {
                    callback.onSwipe(1);
                    // top-to-bottom swipe
                } else {
                    callback.onSwipe(2);
                }

                return true;
            }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (touchMode == 2) {
            e.setAction(-13);
        }
        return false;
    }

    /**
     * Fires onTap and returns true, so handleTouch cancels this up event and turns the next
     * unclaimed event into ACTION_DOWN.
     */
    @Override public boolean onSingleTapUp(MotionEvent e) {
        pendingTap = true;
        callback.onTap();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        callback.onTap();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) { return true; }
}
