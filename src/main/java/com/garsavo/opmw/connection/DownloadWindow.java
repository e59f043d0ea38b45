package com.garsavo.opmw.connection;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.util.PrefsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadWindow {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "DownloadWindow";
	
	@SuppressWarnings("unused")
	private static final boolean DBG = false;

	/**
	 * The user preferences come from the environment; unset or "None" always permits. "Enforce" permits only inside the window.
	 * "Override" also permits when ignoreWindow is set. Any other value blocks.
	 */
	public static boolean isDownloadPermitted(ApplicationState rec, boolean ignoreWindow) {
		String option = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_download_window", "None");
		if (option == null) {
			return true;
		}
		else if (option.equals("None")) {
			return true;
		}
		else if (option.equals("Enforce")) {
			return isWithinWindow(rec);
		}
		else if (option.equals("Override")) {
			return ignoreWindow || isWithinWindow(rec);
		}
		else {
			return false;
		}
	}

	/**
	 * Hours are 0 to 23 and both ends are inclusive. For example, start 22 and end 6 permits 22:00
	 * through 06:59. A missing start or end counts as 0 or 23.
	 */
	public static boolean isWithinWindow(ApplicationState rec) {
		int windowStart = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_download_window_start", 0);
		int windowEnd = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_download_window_end", 23);
		int curHour = Integer.parseInt((new SimpleDateFormat("H")).format(new Date()));

		if (windowStart > windowEnd) {
			// window wraps past midnight
			return (curHour >= windowStart || curHour <= windowEnd);
		}
		else {
			return (curHour >= windowStart && curHour <= windowEnd);
		}
	}
}
