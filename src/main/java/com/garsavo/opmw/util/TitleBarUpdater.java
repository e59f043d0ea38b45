/*
 * Fills the activity's custom title bar and is meant to be posted as a Runnable. It shows the app
 * icon and name, and a server button whose label is the production or staging phrase, the raw
 * server, or "not logged in", depending on the session. Tapping that button toggles the server
 * balloon through SessionUtils.drawBalloon. When no server is stored, the button is hidden.
 */
package com.garsavo.opmw.util;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;

class TitleBarUpdater implements Runnable
{
	final boolean firstTime;
	final Activity activity;
	final ApplicationState appState;
	
	public TitleBarUpdater(boolean firstTime, Activity activity, ApplicationState appState)
	{
		this.firstTime = firstTime;
		this.activity  = activity;
		this.appState  = appState;
	}
	
	@Override
	public void run()
	{
		// The custom title feature is installed only on the first run. Later runs assume the title
		// views already exist.
		if (firstTime)
    		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);

		ImageView mIcon = (ImageView) activity.findViewById(R.id.app_image);
		if (mIcon != null)
		    mIcon.setImageResource(R.drawable.icon);         
		
		// Set title here.
		((TextView)activity.findViewById(R.id.app_title)).setText(
                appState.phrases.getPhrase("app_name"));

		String server = PrefsUtils.getServer(appState);
		
		// Display the server.
		if (server != null && server.length() != 0)
		{	
			// Set the server details here.
			if (SessionUtils.isSessionActive(appState))
			{
				if (server.equals(Converter.INSTANCE.removeProtocol(
						appState.db.getStringCustomerPreference(PrefsUtils.getCustId(appState), 
	                            "cust_pref_production_url", "")).replace("/", "")))
				{
					// Production.
					((Button) activity.findViewById(R.id.app_server)).setText(
							appState.phrases.getPhrase("settings_server_production"));
				}
				else if (server.equals(Converter.INSTANCE.removeProtocol(
							appState.db.getStringCustomerPreference(PrefsUtils.getCustId(appState), 
	                            "cust_pref_staging_url", "")).replace("/", "")))
				{
					// Staging
					((Button) activity.findViewById(R.id.app_server)).setText(
							appState.phrases.getPhrase("settings_server_staging"));
				}
				else ((Button) activity.findViewById(R.id.app_server)).setText(server);
			}
			else ((Button) activity.findViewById(R.id.app_server)).setText(
					appState.phrases.getPhrase("not_logged_in"));
			
			((Button) activity.findViewById(R.id.app_server)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					SessionUtils.drawBalloon(activity, appState);
				}
			});
		}
		else 
		{
			((Button) activity.findViewById(R.id.app_server)).setText("");
			((Button) activity.findViewById(R.id.app_server)).setVisibility(View.GONE);
		}
		
		// If this is the first time we are doing this work ... 
		if (firstTime)
		{	
			// On LoginScreen or MainScreen, register the header for the context menu.
			String current = activity.getClass().getName();
			// The exact class-name match limits context-menu registration on the header to
			// LoginScreen and MainScreen, and only on the first run.
			if (current.equals("com.garsavo.opmw.ui.LoginScreen") || 
				current.equals("com.garsavo.opmw.ui.MainScreen"))
			{
				activity.registerForContextMenu(activity.findViewById(R.id.header));
			}
		}
	}
}
