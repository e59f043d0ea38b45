/*
 * Declares an activity group that holds the application state, a history list, left and right pane
 * names with a counter, and the screen orientation. The orientation starts as portrait and is
 * exposed through a getter. startChildActivity takes its arguments and does nothing.
 */
package com.garsavo.opmw.ui;

import android.app.ActivityGroup;
import android.content.res.Configuration;

import com.garsavo.opmw.ApplicationState;

import java.util.ArrayList;

public class TabletInterface extends ActivityGroup {
	private static final String LOG_TAG = "TabletInterface";
	private static final boolean DBG = false;
	
	
	private ApplicationState rec;
	private ArrayList<String> activityHistory;
	
	private String currentLeft = "";
	private String currentRight = "";
	private int countRight = 0;
	
	private int currentOrientation = Configuration.ORIENTATION_PORTRAIT;
	
	public int getCurrentOrientation() { return currentOrientation; }
	
	private boolean tooSoon = false;
	
	public void startChildActivity(Object oldActivity, Object newActivity, int code) {}
}
