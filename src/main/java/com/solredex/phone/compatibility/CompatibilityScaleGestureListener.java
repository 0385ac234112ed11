package com.solredex.phone.compatibility;

/**
 * Callback for scale gestures reported by CompatibilityScaleGestureDetector; the detector passed
 * in carries the current event state.
 */
public interface CompatibilityScaleGestureListener {

    /**
     * Responds to scaling events for a gesture in progress.
     *
     * @param detector The detector reporting the event - use this to
     *                 retrieve extended info about event state.
     * @return Whether or not the detector should consider this event
     * as handled.
     */
    boolean onScale(CompatibilityScaleGestureDetector detector);

}
