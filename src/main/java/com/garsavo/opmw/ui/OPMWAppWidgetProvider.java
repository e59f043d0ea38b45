package com.garsavo.opmw.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;

/**
 * Home-screen widget provider that sets the app icon on each widget's layout.
 */
public class OPMWAppWidgetProvider extends AppWidgetProvider {
	
	ApplicationState rec;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		
		// A new ApplicationState is created here rather than using the running application object.
		rec = new ApplicationState();

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];

			// Get the layout for the App Widget
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.opmw_appwidget);
			views.setImageViewResource(R.id.image, R.drawable.icon);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		
	}
}
