package ro.daldalio.virtualcard.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener that reports a completed single tap, so onTouchEvent returns true only for a
 * tap and not for a scroll or a press held down.
 */
public class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }
}
