/*
 * Shows one game's header (name, earned and total points, accelerated points, progress bar,
 * expiration, thumbnail) above a ViewPager2 of tabs for assignments, leaderboard and badges.
 * onCreateView reads the game id from the arguments and builds a first three-tab pager. Each
 * onResume, and each completed state update, runs LoadGameDetail, which reads the game off the
 * main thread. It then rebuilds the tabs, keeping the leaderboard only when the game enables one,
 * and fills the header. The ApplicationState in rec carries the database, phrases and
 * active-fragment registration, and several lifecycle methods set it lazily. State updates are
 * passed on to each tab fragment that listens for them.
 */
package com.garsavo.opmw.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.Game;
import com.garsavo.opmw.containers.OPTabPagerAdapter;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.SkillProfile;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registered with the application state as the active fragment, so it receives language, state and
 * validation callbacks.
 */
public class GameDetailFragment extends OnPointFragment implements
		ApplicationEventListener {

	private static final String LOG_TAG = GameDetailFragment.class
			.getSimpleName();

	private static final boolean DBG = false;

	/**
	 * Set by whichever of onCreateView, onActivityCreated or onResume runs first; each of them
	 * also registers this fragment as active.
	 */
	private ApplicationState rec;
	TimeUtils timeUtils;
	private SkillProfile skillProfile;
	/**
	 * Filled from the "com.garsavo.opmw.id" argument in onCreateView; stays 0 when that key is
	 * absent.
	 */
	private int gameId = 0;
	/**
	 * Loaded from the TimeUtils bookmark kept for this game's skill profile.
	 */
	private int assignmentIndex = 0;
	private DisplayMetrics metrics;
	private View view;

	private View headerView;
	private boolean verboseMode;
	private boolean syncToggle;
	private boolean thumbnailMode;
	private boolean mDualPane;

	/**
	 * Assigned from the inflated view in onResume, so it is null before the first resume.
	 */
	private ViewPager2 mPager;
	private OPTabPagerAdapter mAdapter;
	private TabLayoutMediator mMediator;

	private static int NUM_TABS = 2;

	private boolean launchImmediately = false;

	private int headerHeight = 0;
	private int headerOffset = 0;
	private int pagerOrigHeight = 0;

	/**
	 * Static, so shared by every instance: starts at 18 and is overwritten with 18 scaled to
	 * pixels on each onActivityCreated.
	 */
	private static int syncStatusIconWidth = 18;

	/**
	 * Reset to false by onCreateView and set to true at the end of onResume.
	 */
	private boolean started = false;

	private boolean initializedOnce = false;

	private boolean readyForInitializeUI = false;

	/*
	 * static factory method for this fragment class
	 */
	public static GameDetailFragment newInstance(Bundle args) {
		// Callers must pass arguments holding "com.garsavo.opmw.id", because onCreateView and i18n
		// read getArguments() without a null check.
		GameDetailFragment gameDetailFragment = new GameDetailFragment();
		if (args != null) {
			gameDetailFragment.setArguments(args);
		}
		return gameDetailFragment;
	}

	/**
	 * The title is set only when the fragment is not embedded; an absent "embedded" key counts as
	 * not embedded.
	 */
	private synchronized void i18n() {
		if (!getArguments().containsKey("embedded")
				|| getArguments().getBoolean("embedded") == false) {
			getActivity().setTitle(rec.phrases.getPhrase("game_assignments"));
		}
	}

	/**
	 * Builds the initial pager with all three tabs before the game is loaded. Every tab gets the
	 * same bundle: the game id under two keys and embedded=true.
	 */
	private void initViewPagerAndTabs(View view) {
		ViewPager2 pager = (ViewPager2) view.findViewById(R.id.pager);
		mAdapter = new OPTabPagerAdapter(getChildFragmentManager(), getActivity(), mPager);

		Bundle b = new Bundle();
		b.putInt("com.garsavo.opmw.id", gameId);
		b.putInt("gameid", gameId);
		b.putBoolean("embedded", true);
		mAdapter.addTab("assignments", AssignmentsSetFragment.class, b, rec.phrases.getPhrase("game_assignments"));
		mAdapter.addTab("leaderboard", GameLeaderboardFragment.class, b, rec.phrases.getPhrase("game_leaderboard"));
		mAdapter.addTab("badges", GameBadgeFragment.class, b, rec.phrases.getPhrase("game_badges"));

		pager.setAdapter(mAdapter);

		attachTabs((TabLayout) view.findViewById(R.id.tabLayout), pager);
	}

	/**
	 * Links the tab strip to the pager, first detaching the mediator of an earlier load.
	 */
	private void attachTabs(TabLayout tabLayout, ViewPager2 pager) {
		if (mMediator != null) {
			mMediator.detach();
		}
		// The mediator asks applyTabTitle for each position, and applyTabTitle reads titles from
		// mAdapter, so mAdapter must be the adapter already set on the pager.
		mMediator = new TabLayoutMediator(tabLayout, pager, this::applyTabTitle);
		mMediator.attach();
	}

	/**
	 * Loads this user's skill profile for the game; when none exists it shows a toast and leaves
	 * by popping the back stack.
	 */
	private synchronized void initializeSkillProfile() {
		skillProfile = rec.db.getUserSkillProfile(
				PrefsUtils.getUserId(rec), gameId);
		if (skillProfile == null) {
			Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);

			getFragmentManager().popBackStack();
			return;
		}

	}

	@Override
	public synchronized void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (rec == null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}

		// Defaults when unset: verbose mode off, sync toggle on, thumbnail mode on.
		verboseMode = rec.db.getBooleanUserPreference(
				PrefsUtils.getUserId(rec), "user_pref_verbose_mode",
				false);

		syncToggle = rec.db.getBooleanUserPreference(
				PrefsUtils.getUserId(rec), "user_pref_sync_toggle",
				true);

		thumbnailMode = rec.db.getBooleanUserPreference(
				PrefsUtils.getUserId(rec),
				"user_pref_thumbnail_mode", true);

		metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Converts the icon width to pixels: at scaledDensity 2.0, 18 * 2.0 = 36.
		syncStatusIconWidth = (int) (18 * metrics.scaledDensity);

		timeUtils = new TimeUtils(rec, gameId, "skill_profile");

		assignmentIndex = timeUtils.getBookmark();

		Bundle args = new Bundle();
		args.putInt("skillprofileid", gameId);

		readyForInitializeUI = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// The theme wrapper makes the layout inflate with the StyledIndicators style.
			Context context = new ContextThemeWrapper(this.getActivity(), R.style.StyledIndicators);
			LayoutInflater localInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = localInflater.inflate(R.layout.game_detail_pager,
					container, false);
			// When hosted in the details container the root gets a white background.
			if (getId() == R.id.details) {
				View layout = view.findViewById(R.id.coordParent);
				layout.setBackgroundResource(R.drawable.onpoint_white);
			}

			started = false;

			initializedOnce = false;

			/* initialize persistent container */
			if (rec == null) {
				rec = (ApplicationState) getActivity().getApplication();
				rec.setActiveFragment(this);
			}

			/* retrieve controller args */
			BaseBundle bundle = getArguments();

			// With no id, a toast is shown and the back stack popped, but the tabs are still built
			// below with gameId 0.
			if (bundle.containsKey("com.garsavo.opmw.id")) {
				gameId = bundle.getInt("com.garsavo.opmw.id", -1);
			} else {
				Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
				getFragmentManager().popBackStack();
			}
			initViewPagerAndTabs(view);
			return view;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void onDestroyView() {
		try {
			super.onDestroyView();
		} catch (Exception e) {

		}
	}

	@Override
	public synchronized void onLanguageUpdate() {
		if (rec == null)
			return;
		try {
			i18n();
		} catch (Exception e) {
		}
	}

	@Override
	public synchronized void onPause() {
		// Tab state is saved before the fragment pauses.
		if (mAdapter != null) {
			mAdapter.saveState();
		}
		super.onPause();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		if (rec == null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}

		// The pager is taken from the view again on each resume; the adapter falls back to the
		// pager's own only when none is held.
		mPager = (ViewPager2) view.findViewById(R.id.pager);
		if (mAdapter == null)
			mAdapter = (OPTabPagerAdapter) mPager.getAdapter();

		// Reloads the game on every resume, so the header and tabs reflect the database.
		new LoadGameDetail().execute();

		// Both branches do the same thing: refresh the title and pop the back stack if that fails.
		if (started) {
			try {
				i18n();
			} catch (Exception e) {
				getFragmentManager().popBackStack();
			}
		} else {
			try {
				i18n();
			} catch (Exception e) {
				getFragmentManager().popBackStack();
			}
		}

		if (launchImmediately) {
			launchImmediately = false;
		}
			// When visible and the arguments carry a request code, the host activity must
			// implement ResultsInterface. Its stored result is delivered, then the request code
			// and the activity's result code are both reset to 0, so the next resume does not
			// deliver it again.
			if (this.isVisible()) {
				BaseBundle bundle = this.getArguments();
				if (bundle != null && bundle.containsKey("requestCode")) {
					int requestCode = bundle.getInt("requestCode");
					this.onActivityResult(requestCode,
							((ResultsInterface) this.getActivity()).getResultCode(), ((ResultsInterface) this.getActivity()).getResultIntent());
					bundle.putInt("requestCode", 0);
					((ResultsInterface) this.getActivity()).setResultCode(0);
				}
			}
		started = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Needs mPager, which exists only after onResume.
		outState.putInt("tab", mPager.getCurrentItem());
		super.onSaveInstanceState(outState);
	}

	@Override
	public synchronized void onStateUpdate(int stateId, Bundle args) {
		// Forwards the update to each tab's live fragment that listens for application events.
		for (int i = 0; i < mAdapter.getItemCount(); i++) {
			Fragment activeFragment = mAdapter.getActiveFragment(mPager, i);
			if (activeFragment instanceof ApplicationEventListener) {
				((ApplicationEventListener) activeFragment).onStateUpdate(
						stateId, args);
			}
		}
		// A completed update reloads the game so points and tabs show the new data.
		if (stateId == ApplicationEventListener.STATE_UPDATE_COMPLETED) {
			new LoadGameDetail().execute();
		}
	}

	@Override
	public synchronized void onValidationUpdate(int responseCode,
			String skillProfile) {
		if (rec == null)
			return;
		try {
			// Processing of the validation response is left entirely to ValidationUtils.
			ValidationUtils.processActivityValidationRequest(getActivity(),
					responseCode, skillProfile, rec);

		} catch (Exception e) {
		}
	}

	/**
	 * Loads the game in the background and rebuilds the tabs and header
	 */
	public class LoadGameDetail extends AsyncTask<Void, Void, Game> {

		/**
		 * Private, so only this fragment creates and runs the task.
		 */
		private LoadGameDetail() {
		}

		@Override
		public Game doInBackground(Void... p) {
			/**
			 * Get the game from db
			 */
			return rec.db.getUserGame(PrefsUtils.getUserId(rec), gameId);
		}

		@Override
		public void onPostExecute(Game game) {
			try {
				// A new adapter is built each time, replacing the one from onCreateView or an
				// earlier load.
				mAdapter = new OPTabPagerAdapter(getChildFragmentManager(), getActivity(), mPager);

				Bundle b = new Bundle();
				b.putInt("com.garsavo.opmw.id", gameId);
				b.putInt("gameid", gameId);
				b.putBoolean("embedded", true);
				mAdapter.addTab("assignments", AssignmentsSetFragment.class, b, rec.phrases.getPhrase("game_assignments"));
				// The leaderboard tab is added only when any one of the three leaderboard flags is
				// set, so the pager has either 2 or 3 tabs.
				if(game.isLeaderboardShowMaster() || game.isLeaderboardShowGroup() || game.isLeaderboardShowChallenge()) {
					mAdapter.addTab("leaderboard", GameLeaderboardFragment.class, b, rec.phrases.getPhrase("game_leaderboard"));
				}
				mAdapter.addTab("badges", GameBadgeFragment.class, b, rec.phrases.getPhrase("game_badges"));

				mPager.setAdapter(mAdapter);
				// A leaderboard link asks for that tab ("tab" = "leaders"); it is honoured once.
				if ("leaders".equals(getArguments().getString("tab")) && mAdapter.getItemCount() == 3) {
					getArguments().remove("tab");
					mPager.setCurrentItem(1, false);
				}

				TabLayout tabLayout = view.findViewById(R.id.tabLayout);
				attachTabs(tabLayout, mPager);

				mAdapter.notifyDataSetChanged();
				/*
				 * assemble the view
				 */
				((TextView) getView().findViewById(R.id.game_points_label)).setText(rec.phrases
						.getPhrase("game_points"));
				((TextView) getView().findViewById(R.id.game_points))
						.setText(TimeUtils.getHumanReadableNumbers(game.getEarnedPoints())
								+ "/" + TimeUtils.getHumanReadableNumbers(game.getTotalPoints()));
				((TextView) getView().findViewById(R.id.name)).setText(game.getName());
				((TextView) getView().findViewById(R.id.accel_points_label)).setText(rec.phrases
						.getPhrase("game_accel_points"));
				((TextView) getView().findViewById(R.id.accel_points))
						.setText(TimeUtils.getHumanReadableNumbers(game.getAccelPoints()));
				((CustomProgress) getView().findViewById(R.id.progress)).setMax(game.getTotalPoints());
				((CustomProgress) getView().findViewById(R.id.progress)).setProgressValue(game.getEarnedPoints());
				((TextView) getView().findViewById(R.id.expires_label)).setText(rec.phrases
						.getPhrase("game_expiration"));
				// The value is used as epoch milliseconds for Date; for example 0 falls below the
				// threshold.
				if (game.getExpirationDate() < 120000000L) {
					// such small expiration values are shown as "does not expire"
					((TextView) getView().findViewById(R.id.expires_date)).setText(rec.phrases
							.getPhrase("game_does_not_expire"));

				} else {
					// The pattern gives an abbreviated month name, an unpadded day and a
					// four-digit year in the default locale.
					@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
					String date = sdf.format(new Date(game.getExpirationDate()));
					((TextView) getView().findViewById(R.id.expires_date)).setText(date);
				}

				Downloader.getGameThumbnail(rec, game, ((ImageView)getView().findViewById(R.id.thumb)));

			} catch (Exception e) {
			}

		}
	}
	/**
	 * Position indexes mAdapter's tab list, so it must match the adapter on the pager.
	 */
	private void applyTabTitle(TabLayout.Tab tab, int position) {
		tab.setText(mAdapter.mTabs.get(position).title);
	}

	/**
	 * Updates the stored status for this game's skill profile, then starts a sync when pending
	 * updates exist.
	 */
	private synchronized void updateSkillProfileStatus() {
			Updater.updateSkillProfileStatus(gameId, rec);
		SyncUtils.syncWhenUpdatesExist(rec);
	}

	private synchronized void updateUIStatus() {
	}

	/**
	 * When the sync icon is shown and the row is not a receipt, right padding is the icon width
	 * plus 30, e.g. 36 + 30 = 66 pixels; otherwise it is 30.
	 */
	private synchronized void changePadding(View view, boolean receipt) {
		TextView label = (TextView) view.findViewById(R.id.label);
		TextView desc = (TextView) view.findViewById(R.id.description);

		/* if displaying sync status icon, account for width of icon */
		if (syncToggle == true && receipt == false) {
			label.setPadding(0, 0, syncStatusIconWidth + 30, 0);
			desc.setPadding(0, 0, syncStatusIconWidth + 30, 0);
		} else {
			label.setPadding(0, 0, 30, 0);
			desc.setPadding(0, 0, 30, 0);
		}
	}
}
