/*
 * ImageView that fits its drawable into the view, then lets the user pan with one finger and
 * pinch-zoom between minZoom and maxZoom, all through a single Matrix in MATRIX scale mode.
 * onMeasure centres and fits the drawable while unzoomed and records the fitted content size. The
 * touch listener passes every event to a ScaleGestureDetector and translates the matrix while
 * dragging. The scale listener multiplies currentZoom and scales the matrix. After each change,
 * keepInBounds clamps the translation against the content size times currentZoom, and a touch that
 * barely moves is reported through performClick.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ACTouchImageView extends ImageView{
    Context context;
    /**
     * Zoom limits relative to the fitted size; maxZoom can be changed later through setMaxZoom.
     */
    float minZoom, maxZoom;
    /**
     * Scratch buffer for Matrix.getValues, allocated once in setup and reused on every
     * keepInBounds call.
     */
    float[]matrixValues;
    int viewWidth, viewHeight;
    /**
     * View size at the last fit; onMeasure does its work only when the measured size differs from
     * this.
     */
    int previousHeight, previousWidth;
    // 0 - idle, 1 - dragging, 2 - zooming
    int touchMode = 0;
    PointF lastTouch = new PointF();
    /**
     * Position at ACTION_DOWN, compared at ACTION_UP to detect a tap, while lastTouch advances
     * with each drag step.
     */
    PointF startTouch = new PointF();
    /**
     * Zoom relative to the fitted scale, not the absolute matrix scale; the on-screen content size
     * is contentWidth * currentZoom.
     */
    float currentZoom = 1f;
    ScaleGestureDetector scaleDetector;
    Matrix imageMatrix;
    /**
     * On-screen size of the drawable at zoom 1, set in onMeasure; it stays 0 until a drawable with
     * an intrinsic size has been fitted.
     */
    protected float contentWidth , contentHeight;

    public ACTouchImageView (Context context, AttributeSet attr){
        super (context, attr);
        minZoom = 1f;
        maxZoom = 3f;
        setup(context);
    }
    private void setup(Context ctx){
        super.setClickable(true);
        context = ctx;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        imageMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // The matrix passed to setImageMatrix only affects drawing in MATRIX scale mode.
        setScaleType(ImageView.ScaleType.MATRIX);
        OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The detector sees every event first, so a pinch can start mid-drag; onScaleBegin
                // then switches touchMode to 2, which stops the panning below.
                scaleDetector.onTouchEvent(event);
                PointF lastCurrent = new PointF(event.getX(), event.getY());

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(lastCurrent);
                        startTouch.set(lastTouch);
                        touchMode = 1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Panning happens only in drag mode; after a pinch begins, moves no longer
                        // pan until a new ACTION_DOWN sets mode 1 again.
                        if (touchMode == 1) {
                            float deltaX = lastCurrent.x - lastTouch.x;
                            float deltaY = lastCurrent.y - lastTouch.y;
                            // On an axis where the zoomed content fits the view, the delta becomes
                            // 0, so only axes larger than the view scroll.
                            float fixTransX = getScrollDelta(deltaX,viewWidth,contentWidth*currentZoom);
                            float fixTransY = getScrollDelta(deltaY,viewHeight,contentHeight*currentZoom);
                            imageMatrix.postTranslate(fixTransX,fixTransY);
                            keepInBounds();
                            lastTouch.set(lastCurrent.x,lastCurrent.y);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        // A tap means both axes moved under 3 px since the down event. For
                        // example, down at (100,100) and up at (102,101) clicks, but up at
                        // (104,100) does not.
                        int val1 = (int)Math.abs(lastCurrent.x - startTouch.x);
                        int val2 = (int)Math.abs(lastCurrent.y - startTouch.y);
                        if (val1 < 3 && val2 < 3){
                            performClick();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                }
                // The changed matrix is pushed to the view on every event, including scale changes
                // made in the detector callback.
                setImageMatrix(imageMatrix);
                invalidate();
                // Consuming every event keeps the rest of the gesture coming to this listener.
                return true;
            }
        };
        super.setOnTouchListener(touchListener);
    }
    /**
     * Reads the current translation and moves each axis back into its allowed range. Call it after
     * every translate or scale.
     */
    void keepInBounds(){
        imageMatrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = getCorrection(transX,viewWidth,contentWidth*currentZoom);
        float fixTransY = getCorrection(transY,viewHeight,contentHeight*currentZoom);
        if (fixTransX!= 0|| fixTransY!=0){
            imageMatrix.postTranslate(fixTransX,fixTransY);
        }
    }
    // Content that fits into the view is not scrolled
    float getScrollDelta(float delta, float viewSize, float contentSize) {
        float  fixTrans = 0;

        if (contentSize > viewSize) {
            fixTrans = delta;
        }
        return fixTrans;
    }
    /**
     * Returns the shift that puts trans back into range. If the content is larger than the view
     * (view 1000, content 1500), the range is [-500, 0], so trans -600 gives +100 and trans 50
     * gives -50. If the content is smaller (content 800), the range is [0, 200], so trans 250
     * gives -50.
     */
    float getCorrection(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;
        float fixTrans = 0;

        if (contentSize <= viewSize) {
            maxTrans = viewSize - contentSize;
            minTrans = 0;
        } else{
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans)
            fixTrans = -trans + minTrans;
        else if (trans > maxTrans)
            fixTrans = -trans + maxTrans;
        return fixTrans;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sizes come from the measure specs, not from the measured dimensions chosen by super.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        if ((previousWidth != viewWidth || previousHeight != viewHeight) && viewWidth!= 0 && viewHeight!= 0) {
            // The image is refitted only at zoom 1; a zoomed matrix is kept across size changes
            // and only re-clamped.
            if (currentZoom == 1) {
                Drawable drawable = getDrawable();
                // Without an intrinsic size nothing can be fitted, and the method returns before
                // the size is recorded and before keepInBounds, so the next measure fits the image.
                if (drawable==null || drawable.getIntrinsicWidth()==0 || drawable.getIntrinsicHeight()==0) {
                    return;
                }
                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight();
                Log.d ("bmSize", "bmWidth: "+bmWidth+" bmHeight : "+bmHeight);
                float scaleX = (float) viewWidth / (float) bmWidth;
                float scaleY = (float) viewHeight / (float) bmHeight;
                // The smaller ratio fits the whole image. For a 1080x1920 view and a 2000x1000
                // bitmap, scaleX 0.54 and scaleY 1.92 give a scale of 0.54, content of 1080x540,
                // and a vertical offset of (1920-540)/2 = 690.
                float scale = Math.min(scaleX, scaleY);
                imageMatrix.setScale(scale, scale);
                float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
                float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);
                redundantXSpace = redundantXSpace/(float)2;
                redundantYSpace = redundantYSpace/(float)2;
                imageMatrix.postTranslate(redundantXSpace, redundantYSpace);
                // Equals scale * bmWidth (and scale * bmHeight below): the view size minus both
                // margins.
                contentWidth = viewWidth - 2 * redundantXSpace;
                contentHeight = viewHeight -  2* redundantYSpace;

                setImageMatrix(imageMatrix);
            }
            previousHeight = viewHeight;
            previousWidth = viewWidth;
            keepInBounds();
        }
    }
    public void setMaxZoom(float x){
        // Only bounds later pinches; a currentZoom above the new maximum stays until the next
        // scale step clamps it.
        maxZoom = x;
    }
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector){
            // Mode 2 stops ACTION_MOVE from panning while the pinch lasts.
            touchMode = 2;
            return true;
        }
        @Override
        public boolean onScale(ScaleGestureDetector detector){
            float mScaleFactor = detector.getScaleFactor();
            float prevZoom = currentZoom;
            currentZoom *= mScaleFactor;
            // When clamping, the factor is recomputed so the matrix lands exactly on the limit.
            // For example, zoom 2.8 with factor 1.2 gives 3.36, so the zoom is set to 3 and the
            // factor to 3/2.8 ≈ 1.071.
            if (currentZoom > maxZoom) {
                currentZoom = maxZoom;
                mScaleFactor = maxZoom / prevZoom;
            }else if (currentZoom < minZoom) {
                currentZoom = minZoom;
                mScaleFactor = minZoom / prevZoom;
            }
            // If either axis still fits the view, scaling is about the view centre; otherwise it
            // is about the fingers' focal point. keepInBounds then removes any overshoot.
            if (contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight){
                imageMatrix.postScale(mScaleFactor,mScaleFactor, viewWidth/2,viewHeight/2);
            }else {
                imageMatrix.postScale(mScaleFactor,mScaleFactor, detector.getFocusX(),detector.getFocusY());
            }
            keepInBounds();
            return true;
        }
    }
}
