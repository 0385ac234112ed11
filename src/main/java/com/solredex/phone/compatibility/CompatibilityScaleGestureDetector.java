/*
 * Wraps a platform ScaleGestureDetector that calls back into this object: touch events are
 * forwarded to it, and each scale step reaches the listener along with this wrapper, whose
 * getScaleFactor reads the inner detector.
 */
package com.solredex.phone.compatibility;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch detector that reports scaling to a CompatibilityScaleGestureListener, which reads the
 * current scale factor from it.
 */
public class CompatibilityScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final ScaleGestureDetector mDetector;
    private final CompatibilityScaleGestureListener mListener;

    public CompatibilityScaleGestureDetector(Context context, CompatibilityScaleGestureListener listener) {
        mDetector = new ScaleGestureDetector(context, this);
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    public float getScaleFactor() {
        return mDetector.getScaleFactor();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The listener's answer tells the platform detector whether the step was handled or
        // whether it should keep accumulating.
        return mListener.onScale(this);
    }
}
