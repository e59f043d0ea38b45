/*
 * Hides the splash layout once its animation ends by setting it to GONE; start and repeat events
 * do nothing.
 */
package com.garsavo.opmw.ui

import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout
import com.garsavo.opmw.util.Logger

internal class SplashAnimationListener(
    private val splashLayout: LinearLayout
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        try {
            if (ShortcutFragment.DBG) Logger.log(ShortcutFragment.LOG_TAG, "End of Animation: Setting splash layout visibility to GONE.")
            splashLayout.visibility = View.GONE
        } catch (e: Exception) {
            if (ShortcutFragment.DBG) Logger.log(ShortcutFragment.LOG_TAG, e)
        }
    }
}
