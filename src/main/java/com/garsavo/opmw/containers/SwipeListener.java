/*
 * Callbacks for forward and backward swipes, long presses and touch releases.
 */
package com.garsavo.opmw.containers;

import android.view.MotionEvent;

public interface SwipeListener {

    void next(MotionEvent e1, MotionEvent e2);
    void previous(MotionEvent e1, MotionEvent e2);
    void onLongPress(MotionEvent motionEvent);
    void onTouchUp(MotionEvent motionEvent);
}
