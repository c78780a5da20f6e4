package it.codegen.mobile.maps;

import android.view.MotionEvent;

/**
 * Interface used by listener if the map is single tapped
 */
public interface OnSingleTapListener {
    /**
     * Called when the map is single tapped
     * 
     * @param tapLocation {@link MotionEvent} location of the user's tap
     * 
     * @return true if the listener has consumed the event, false otherwise
     */
    boolean onSingleTap(MotionEvent tapLocation);
}
