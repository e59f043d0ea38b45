package com.garsavo.opmw.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Helper class for conditional activity layouts and actions (based on the device type)
 */
public class ActivityHelper {

	private static final String LOG_TAG = "ActivityHelper";
	private static final boolean DBG = false;

	/**
	 * Honeycomb or above is always assumed.
	 * 
	 * @return always TRUE<br>
	 */
	public static boolean isHoneycomb() {
		return true;
	}

	/**
	 * Check if device is tablet or not (based on Android Sizes Policy)
	 * 
	 * @param context
	 *            (current context)
	 * 
	 * @return TRUE if tablet, FALSE otherwise<br>
	 */
	public static boolean isHoneycombTablet(Context context) {
		return isHoneycomb() && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

}
