/*
 * Shows the about screen. On creation it registers itself as the application's active activity,
 * loads the layout, puts in a customer branding logo when one exists, hides the splash section and
 * fills the text views with localized phrases through i18n. The same i18n pass runs again when the
 * app reports a language change, and on each resume after the first, so the text follows the
 * current phrase set. Validation updates are passed to ValidationUtils, and state updates are
 * ignored.
 */
package com.garsavo.opmw.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

public class AboutScreen extends OnPointFragmentActivity implements ApplicationEventListener
{
	private static final boolean DBG = false;

	private static final String LOG_TAG = "AboutScreen";

	private ApplicationState appState;

	private Animation animation;

	private boolean started = false;

	private void i18n()
	{
		try
		{
			setTitle(appState.phrases.getPhrase("about"));

			findViewById(R.id.app_name).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.app_name)).setText(String.format(appState.phrases
					.getPhrase("app_name"), InfoUtils.getVersionNumber(appState, false)));
			findViewById(R.id.app_version).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.app_version)).setText(String.format(appState.phrases
					.getPhrase("app_version"), InfoUtils.getVersionNumber(appState, false)));
			findViewById(R.id.app_copyright).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.app_copyright)).setText(Html.fromHtml(appState.phrases
					.getPhrase("app_copyright")));
			((TextView) findViewById(R.id.app_copyright_additional)).setText(Html
					.fromHtml(appState.phrases.getPhrase("app_copyright_additional")));

			findViewById(R.id.about_terms).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.about_terms)).setText(appState.phrases
					.getPhrase("about_tandc")
					+ "\n"
					+ appState.phrases.getPhrase("about_tandclink"));

			findViewById(R.id.about_text).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.about_text)).setText(appState.phrases
					.getPhrase("about_text"));

			findViewById(R.id.powered).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.powered)).setText(appState.phrases
					.getPhrase("app_powered_by_onpoint"));
			findViewById(R.id.onpoint_terms).setVisibility(View.GONE);
		}
		catch (final Exception e)
		{
		}
	}

	@Override
	public synchronized void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			appState = ((ApplicationState) getApplication());
			appState.setActiveActivity(this);

			setContentView(R.layout.aboutscreen);
			// The logo is looked up by the customer id stored in preferences. A null bitmap leaves
			// the layout's own logo in place.
			final Bitmap image = FileUtils.getBrandingImage(PrefsUtils.getCustId(appState));
			if (image != null)
			{
				((ImageView) findViewById(R.id.logo)).setImageBitmap(image);
			}
			findViewById(R.id.splash_layout).setVisibility(View.GONE);

			// show home and title
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

			i18n();
		}
		catch (final Resources.NotFoundException e)
		{
		}
	}

	public synchronized void onLanguageUpdate()
	{
		// A language update can arrive before onCreate has assigned appState. Returning here keeps
		// i18n from dereferencing null.
		if (appState == null)
		{
			return;
		}
		try
		{
			i18n();
		}
		catch (final Exception e)
		{
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();
		// Only a finishing activity clears itself as the active one. A plain pause keeps the
		// registration, which onResume renews anyway.
		if (isFinishing())
		{
			appState.resetActiveActivity(this);
		}
	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();
		if (appState == null)
		{
			appState = ((ApplicationState) getApplication());
		}
		appState.setActiveActivity(this);

		// The first resume follows onCreate, which has already run i18n, so it only sets the flag.
		// Later resumes refresh the text in case the language changed while the screen was away.
		if (started)
		{
			i18n();
		}
		started = true;
	}

	/**
	 * The about screen has nothing that depends on state changes, so this does nothing.
	 */
	@Override
	public void onStateUpdate(final int stateCode, final Bundle bundle)
	{
	}

	public synchronized void onValidationUpdate(final int view, final String validatedPhrase)
	{
		if (appState == null)
		{
			return;
		}
		// Failures from the validation handler are swallowed so the callback never throws back to
		// its caller.
		try
		{
			ValidationUtils.processActivityValidationRequest(this, view, validatedPhrase, appState);
		}
		catch (final Exception e)
		{
		}
	}
}
