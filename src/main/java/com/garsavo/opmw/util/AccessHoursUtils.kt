/*
 * Decides whether the current user may use the app at this hour, using per-week access maps read
 * from the database, and shows a message dialog when access is refused. isAccessAllowed first
 * checks the limit-access preference. It then picks the map for the current week, or else the
 * latest earlier one, and applies it only when it is at most MAX_WEEK_OFFSET weeks old. The
 * current time becomes an hour-of-week index, and isThisHourAllowed reads the map's character at
 * that index.
 */
package com.garsavo.opmw.util

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.R
import com.garsavo.opmw.constants.DialogID
import com.garsavo.opmw.ui.CustomDialogFragment
import java.util.Calendar
import java.util.GregorianCalendar

object AccessHoursUtils {
    private val DBG = false
    private val LOG_TAG = "AccessHoursUtils"

    /**
     * How many weeks an earlier map may lag behind the current week and still be applied; an older
     * map leaves access allowed.
     */
    private val MAX_WEEK_OFFSET = 1

    /**
     * Returns true unless a recent enough map marks this hour as closed, and shows the dialog as a
     * side effect when it returns false.
     */
    @JvmStatic
    fun isAccessAllowed(activity: FragmentActivity, rec: ApplicationState): Boolean {

        // When the database exists and the preference is off (default false), no limits apply.
        // With a null database the check goes on, but the map lookup then yields null and the
        // method returns true at the end.
        if (rec.db != null && !rec.db!!.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_limit_access", false)) {
            if (DBG) Logger.log(LOG_TAG, "isAccessAllowed: Allowing access")
            return true
        }

        var allowed = true

        val userAccessHours = rec.db?.getUserAccessHours(PrefsUtils.getUserId(rec))

        if (userAccessHours != null && userAccessHours.size != 0) {

            val n = userAccessHours.size
            if (DBG) Logger.log(LOG_TAG, "There " + (if (n != 1) "are " else "is ") + n + " access hours map" + if (n != 1) "s" else "")

            // Current time in the default time zone
            val nowCal = GregorianCalendar(Calendar.getInstance().timeZone)

            val currentYear = nowCal.get(Calendar.YEAR)
            val currentWeek = nowCal.get(Calendar.WEEK_OF_YEAR) + 1 // Shifted by one to fit the week index of the access maps
            val dayOfWeek = nowCal.get(Calendar.DAY_OF_WEEK)
            // Hour-of-week example from the line below: Tuesday (3) at 14 gives (3-2)*24+14 = 38,
            // and Sunday (1) at 10 gives (1+5)*24+10 = 154, making Sunday the last day.
            val currentHour = nowCal.get(Calendar.HOUR_OF_DAY)
            // Access maps always assume the week starts with Monday (2), not Sunday (1)
            val currentHourOfWeek = (if (dayOfWeek >= Calendar.MONDAY) dayOfWeek - Calendar.MONDAY else dayOfWeek + 5) * 24 + currentHour

            if (DBG) Logger.log(LOG_TAG, "Current year: " + currentYear)
            if (DBG) Logger.log(LOG_TAG, "Current week: " + currentWeek)
            if (DBG) Logger.log(LOG_TAG, "Current day: " + dayOfWeek)
            if (DBG) Logger.log(LOG_TAG, "Current hour: " + currentHour)
            if (DBG) Logger.log(LOG_TAG, "Current hour of week: " + currentHourOfWeek)

            // A zero year with an empty map means no candidate yet; a zero year matches neither
            // the current nor the previous year, so access then stays allowed.
            var closestFavouriteAccessMapYear = 0
            var closestFavouriteAccessMapWeek = 0
            var closestFavouriteAccessMap = ""

            var accessMapYear: Int
            var accessMapWeek: Int
            var accessMap: String

            for (i in 0..n - 1) {

                val accessHours = userAccessHours[i]

                accessMapYear = accessHours.year
                accessMapWeek = accessHours.week
                accessMap = accessHours.accessMap

                if (DBG) Logger.log(LOG_TAG, i.toString() + "-th access map: " + accessMapYear + ", " + accessMapWeek + "-th week")

                if (accessMapYear == currentYear && accessMapWeek == currentWeek) {
                    if (DBG) Logger.log(LOG_TAG, "We have an access map for the current week")
                    // Taken as the closest map, so the check below uses it and shows the dialog.
                    closestFavouriteAccessMapYear = accessMapYear
                    closestFavouriteAccessMapWeek = accessMapWeek
                    closestFavouriteAccessMap = accessMap
                    break

                } else if (accessMapYear <= currentYear && accessMapYear > closestFavouriteAccessMapYear || accessMapYear == closestFavouriteAccessMapYear && (accessMapYear < currentYear || accessMapWeek <= currentWeek) && accessMapWeek > closestFavouriteAccessMapWeek) {
                    // Reached when the map is not later than the current week but is later than
                    // the candidate so far: a newer year no later than the current one, or the
                    // same year with a later week. With current week 10, maps for weeks 7 then 9
                    // of this year leave week 9 chosen, and a map for week 12 is skipped.
                    closestFavouriteAccessMapYear = accessMapYear
                    closestFavouriteAccessMapWeek = accessMapWeek
                    closestFavouriteAccessMap = accessMap
                }
            }

            if (DBG) Logger.log(LOG_TAG, "We do not have an access map for the current week")
            // With current week 10, a week-9 map is applied, but a week-8 map is ignored and
            // access stays allowed.
            if (closestFavouriteAccessMapYear == currentYear && currentWeek - closestFavouriteAccessMapWeek <= MAX_WEEK_OFFSET) {
                if (DBG) Logger.log(LOG_TAG, "The closest past access map is within " + MAX_WEEK_OFFSET + " week(s) from now")
                allowed = isThisHourAllowed(closestFavouriteAccessMap, currentHourOfWeek)
            } else {
                // Across a year boundary the gap is counted as if the previous year had 52 weeks.
                if (closestFavouriteAccessMapYear == currentYear - 1 && currentWeek + 52 - closestFavouriteAccessMapWeek <= MAX_WEEK_OFFSET) { // The current access map is from last year
                    if (DBG) Logger.log(LOG_TAG, "The closest past access map is within " + MAX_WEEK_OFFSET + " week(s) from now")
                    allowed = isThisHourAllowed(closestFavouriteAccessMap, currentHourOfWeek)
                }
            }

            try {
                if (DBG) Logger.log(LOG_TAG, "Checking appropriate access maps")
                // The dialog only gives feedback: any exception while building or showing it is
                // swallowed, and the computed result is still returned.
                if (!allowed) {
                    // Show dialog
                    val dialogArgs = Bundle()
                    dialogArgs.putInt("icon", R.drawable.accesshours1_ousideworkhours)
                    dialogArgs.putString("title", rec.phrases?.getPhrase("access_hours_label"))
                    dialogArgs.putString("message", rec.phrases?.getPhrase("access_hours_description"))
                    dialogArgs.putString("ok", rec.phrases?.getPhrase("ok"))
                    dialogArgs.putBoolean("setCancelable", true)
                    CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, dialogArgs).show(activity.getSupportFragmentManager(), "dialog_accesshours_28")

                    if (DBG) Logger.log(LOG_TAG, "Arresting access due to imposed work hours limitations")
                }

            } catch (e: Exception) {
                if (DBG) Logger.log(LOG_TAG, e)
            }

            return allowed
        }

        return true
    }

    /**
     * Treats the map as one character per hour of the week, starting Monday 00:00, and only 'Y' at
     * the index allows access. A null map, or one too short to hold the index, allows access.
     */
    private fun isThisHourAllowed(accessMap: String?, hour: Int): Boolean {

        if (accessMap != null && accessMap.length >= hour + 1) {

            if (DBG) Logger.log(LOG_TAG, "Value of hour at position " + hour + " is " + accessMap[hour] + ", while the one before it is " + accessMap[hour - 1] + " and after - " + accessMap[hour + 1])

            return accessMap[hour] == 'Y'
        }

        return true
    }
}
