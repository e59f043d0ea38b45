package com.garsavo.opmw.util

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.ui.FragmentLayout
import com.garsavo.opmw.ui.FullScreenFragmentActivity
import com.garsavo.opmw.ui.MainFragment
import com.garsavo.opmw.ui.ShortcutFragment

/**
 * This utility helps keep this type of logic in one place, instead of copy and pasting it in different parts of the source
 */
object NavigationUtils {

    /**
     * Navigates to the initial screen. If the device is a phone, this method navigates to the saved shortcut as
     * specified by the "user_pref_shortcut_id" user preference.
     *
     * @param rec The [ApplicationState] from which instance state is retrieved.
     * @param activity The [Activity] from which to start the new [Intent].
     * @param intent The extras [Bundle] (if applicable) to pass to the subsequent [Fragment].
     */
    fun navigateToInitialScreen(rec: ApplicationState, activity: Activity, intent: Bundle?) {
        if (DBG) Logger.log(LOG_TAG, "navigateToInitialScreen() called")
        // If the device is a tablet (as represented by diagonal inches), go straight to the FragmentLayout.
        if (ApplicationState.diagonalInches.toDouble() >= 6.75) {
            val mIntent = Intent(activity, FragmentLayout::class.java)
            if (intent != null) mIntent.putExtras(intent)
            // CLEAR_TOP together with finish() keeps the calling activity from staying on the back
            // stack.
            mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivity(mIntent)
            activity.finish()
        }
        // Otherwise, we have to look inside the database to resolve the shortcut and open it
        else {
            // The default of -1 means no shortcut; only a positive id opens ShortcutFragment.
            val shortcutId = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1)
            // runOnUiThread runs the block at once on the UI thread, or posts it there from any
            // other thread.
            activity.runOnUiThread {
                val myFragment: Fragment = if (shortcutId > 0) {
                    ShortcutFragment()
                } else {
                    // Only MainFragment receives the extras as arguments; ShortcutFragment gets
                    // just the shortcut id.
                    MainFragment.newInstance(intent)
                }
                if (shortcutId > 0) {
                    val bundle = Bundle()
                    bundle.putInt("com.garsavo.opmw.shortcutid", shortcutId)
                    myFragment.arguments = bundle
                }
                val mIntent = Intent(activity, FullScreenFragmentActivity::class.java)
                // The extras are also copied onto the activity intent in both cases.
                if (intent != null) mIntent.putExtras(intent)

                //Set the fragment to the active fragment
                rec.setPendingFragment(myFragment, "viewmessage")

                //Set the type of fragment transaction to occur
                mIntent.putExtra("fragment", "fragmenttransaction")

                //Start the activity
                mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                activity.startActivity(mIntent)
                activity.finish()
            }
        }
    }

    /**
     * Navigates to the [FragmentLayout] on tablets, or to the [MainFragment] on phones.
     *
     * @param rec The [ApplicationState] from which instance state is retrieved.
     * @param activity The [Activity] from which to start the new [Intent].
     * @param intent The extras [Bundle] (if applicable) to pass to the subsequent [Fragment].
     */
    fun navigateToRequestedScreen(rec: ApplicationState, activity: Activity, intent: Bundle?) {
        // If this is a tablet, then navigate to the FragmentLayout
        if (ApplicationState.diagonalInches.toDouble() >= 6.75) {
            val mIntent = Intent(activity, FragmentLayout::class.java)
            if (intent != null) mIntent.putExtras(intent)
            mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivity(mIntent)
            activity.finish()
        }
        // Otherwise, this is a phone, and we should navigate to the MainFragment
        else {
            // On a phone the requested screen is always MainFragment, and no shortcut is looked
            // up.
            val myFragment = MainFragment.newInstance(intent)

            val mIntent = Intent(activity, FullScreenFragmentActivity::class.java)
            if (intent != null) mIntent.putExtras(intent)

            //Set the fragment to the active fragment
            rec.setPendingFragment(myFragment, "viewmessage")
            //Set the type of fragment transaction to occur
            mIntent.putExtra("fragment", "fragmenttransaction")
            //Start the activity
            mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivity(mIntent)
            activity.finish()
        }
    }

    /** [String] denoting the log tag for this class. */
    private const val LOG_TAG = "NavigationUtils"

    /** [Boolean] denoting whether debug mode is enabled for this class. */
    private const val DBG = false
}
