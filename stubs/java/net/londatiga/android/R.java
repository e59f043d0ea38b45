/*
 * Stand-in for the resource class net.londatiga.android.R of the QuickAction library (not served
 * by any registry): its accept icon, mapped onto the platform's check mark.
 */
package net.londatiga.android;

public final class R {
	public static final class drawable {
		public static final int ic_accept = android.R.drawable.checkbox_on_background;
	}
}
