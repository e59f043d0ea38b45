/*
 * Shows a grid of one game's badges or trophies for the current user, with two buttons to switch
 * between the lists. onActivityCreated reads the game id and the "allbadges" flag from the
 * arguments, wires the buttons to change type and restart loader 0, and then starts that loader.
 * GameBadgesLoader works on a background thread: it either reads every user badge from the local
 * database, or downloads and parses the game's badges first and then reads them back.
 * onLoadFinished swaps in the list that ImageAdapter reads and, depending on the parent fragment,
 * resizes the tab container or links grid scrolling to the parent scroll view. The static mLoader
 * and loadAllBadges are shared by every instance and by the static loader class; onStateUpdate
 * uses mLoader to ask for a reload once a sync completes.
 */
package com.garsavo.opmw.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.GameBadge;
import com.garsavo.opmw.containers.OnPointParseException;
import com.garsavo.opmw.containers.OnPointScrollView;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Displays game badges
 */

public class GameBadgeFragment extends OnPointFragment implements ApplicationEventListener, LoaderManager.LoaderCallbacks<ArrayList<GameBadge>> {
	private static final String LOG_TAG = "GameBadgeFragment";
	private static final boolean DBG = false;
	
	private ApplicationState		rec;
	private int						gameId;
	private ArrayList<GameBadge>	badges = new ArrayList<GameBadge>();
	/**
	 * Holds this so the anonymous click listeners can pass the fragment as the loader callbacks,
	 * since inside a listener "this" is the listener.
	 */
	private GameBadgeFragment		fragment = null;
	private ImageAdapter 			mAdapter;
    /**
     * Static, and assigned in each loader's onStartLoading, so it points at the most recently
     * started loader of any instance.
     */
    private static GameBadgesLoader	mLoader;
    /**
     * Also decides which button onCreateLoader draws as pressed.
     */
    private int 					type = 0;					// 0 - badges, 1- trophies
	/**
	 * Static, so the flag from the last fragment set up here applies to every GameBadgesLoader,
	 * which reads it on its background thread.
	 */
	private static boolean			loadAllBadges = false;
	private Button					badgesBtn = null;
	private Button					trophiesBtn = null;
	
	// Container class to keep track of badge icon and position 
	public static class ViewHolder {
	    public ImageView 	iv;
	    public int		 	position;
	    public TextView		title;
	}
	
	
	/**
	 * Arguments are attached only for a non-null bundle; without them onActivityCreated finds no
	 * id and pops the back stack.
	 */
	public static GameBadgeFragment newInstance(Bundle bundle) {
		GameBadgeFragment f = new GameBadgeFragment();
        if (bundle != null) {
        	f.setArguments(bundle);
        }
        return f;
    }
	
	
	@Override
	public synchronized void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Everything below runs inside a catch-all, so any failure during setup leaves the
		// fragment partly initialized; the error is logged.
		try {
			if (rec == null) {
				rec = (ApplicationState)getActivity().getApplication();
				rec.setActiveFragment(this);
			}
			setHasOptionsMenu(true);
			fragment = this;
			
			Bundle args = getArguments();
			// Without a game id the fragment shows a toast and leaves before any view or loader is
			// set up.
			if (args == null || !args.containsKey("com.garsavo.opmw.id")) {
				// No game received, do nothing
				Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
				getFragmentManager().popBackStack();
				return;
			}
			gameId = args.getInt("com.garsavo.opmw.id", -1);
			
			loadAllBadges = args.getBoolean("allbadges", false);
			
	
			GridView gridview = (GridView) getView().findViewById(R.id.gridview);
			mAdapter = new ImageAdapter(getActivity());
		    gridview.setAdapter(mAdapter);
		    gridview.setEmptyView(getView().findViewById(R.id.empty));
		    ((TextView)getView().findViewById(R.id.empty)).setText(rec.phrases.getPhrase("game_no_badges"));
	
		    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	// Item clicks are accepted but do nothing.
		    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) { return; }
		    });

		    // Clicking badge button, loads badges into grid view
		    badgesBtn = (Button)getView().findViewById(R.id.btn_badges);
		    badgesBtn.setOnClickListener(new View.OnClickListener() {
		    	@Override
				public void onClick(View v) {
		    		type = 0;
		    		((TextView)getView().findViewById(R.id.empty)).setText(rec.phrases.getPhrase("game_no_badges"));
		    		Bundle bundle = new Bundle();
		            bundle.putInt("gameid", gameId);
		            bundle.putInt("type", type);
		    		// The loader is destroyed first because initLoader with an existing id reuses
		    		// that loader and its old arguments, which would ignore the new type.
		    		getLoaderManager().destroyLoader(0);
	                getLoaderManager().initLoader(0, bundle, fragment);

		    	}
		    });
		    
		    // Clicking trophy button, loads trophies into grid view
		    trophiesBtn = (Button)getView().findViewById(R.id.btn_trophies);
		    trophiesBtn.setOnClickListener(new View.OnClickListener() {
		    	@Override
				public void onClick(View v) {
		    		type = 1;
		    		((TextView)getView().findViewById(R.id.empty)).setText(rec.phrases.getPhrase("game_no_trophies"));
		    		Bundle bundle = new Bundle();
		            bundle.putInt("gameid", gameId);
		            bundle.putInt("type", type);
		    		getLoaderManager().destroyLoader(0);
	                getLoaderManager().initLoader(0, bundle, fragment);

		    	}
		    });

		    // Display button captions
		    if (badgesBtn != null) {
		    	// Captions come from the phrase table, so they follow the current language.
		    	badgesBtn.setText(rec.phrases.getPhrase("game_badges"));
		    	trophiesBtn.setText(rec.phrases.getPhrase("badges_trophies"));
		    }
		    
		    // Load badges & trophies
		    Bundle bundle = new Bundle();
            bundle.putInt("gameid", gameId);
            bundle.putInt("type", type);
            // The first load uses the current type, which starts at 0 (badges).
            getLoaderManager().initLoader(0, bundle, this);

		} catch (Exception e) {
			Log.e(LOG_TAG, "Setup failed", e);
		}
	}
		    
	
	private synchronized void i18n() {
		// A missing "embedded" key counts as not embedded, so the activity title is set.
		if (!getArguments().containsKey("embedded") || !getArguments().getBoolean("embedded")) {
			getActivity().setTitle(rec.phrases.getPhrase("game_badges"));
		}
	}
	
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_badges, container, false);
		// Use a white background unless shown in the left pane
		if (getId() != R.id.leftpane) {
			((LinearLayout)view.findViewById(R.id.parent)).setBackgroundResource(R.drawable.onpoint_white);
		}
		return view;
	}


	@Override
	public synchronized void onLanguageUpdate() {
		if (rec == null) {
			return;
		}
		// Errors while retitling are ignored so a language change cannot crash the fragment.
		try {
			i18n();
		} catch (Exception e) {
		}
	}


	@Override
	public synchronized void onPause() {
		super.onPause();
	}


	@Override
	public synchronized void onResume() {
		super.onResume();
		if (rec == null) {
			rec = (ApplicationState)getActivity().getApplication();
			rec.setActiveFragment(this);
		}
		// After a result is delivered, requestCode is set to 0 rather than removed, so a later
		// visible resume calls onActivityResult again with request code 0 and the reset result
		// code.
		if (isVisible()) {
			// Deliver a pending result stored by the hosting activity
			Bundle args = getArguments();
			if (args != null && args.containsKey("requestCode")) {
				onActivityResult(args.getInt("requestCode"), ((ResultsInterface)getActivity()).getResultCode(), ((ResultsInterface)getActivity()).getResultIntent());
				args.putInt("requestCode", 0);
				((ResultsInterface)getActivity()).setResultCode(0);
			}
		}
	}


	@Override
	public synchronized void onStateUpdate(int state, Bundle bundle) {
		// Other states are ignored; onContentChanged makes a started loader load again, or flags
		// the change for a stopped one.
		if (state == ApplicationEventListener.STATE_UPDATE_COMPLETED) {
			if (mLoader != null) {
				mLoader.onContentChanged();
			}
		}
	}


	@Override
	public synchronized void onValidationUpdate(int code, String message) {
		if (rec == null) {
			return;
		}
		try {
			ValidationUtils.processActivityValidationRequest(getActivity(), code, message, rec);
		} catch (Exception e) {
		}
	}


	@Override
	public Loader<ArrayList<GameBadge>> onCreateLoader(int id, Bundle args) {
		// The highlight follows the type field, while the loader takes its type from args; the
		// button listeners set both to the same value.
		if (type == 0) {
			badgesBtn.setBackgroundResource(R.drawable.bg_pressed);
			trophiesBtn.setBackgroundResource(R.drawable.bg_button);
		} else {
			badgesBtn.setBackgroundResource(R.drawable.bg_button);
			trophiesBtn.setBackgroundResource(R.drawable.bg_pressed);
		}
		return new GameBadgesLoader(getActivity(), args.getInt("gameid"), args.getInt("type"), rec);
	}


	@Override
	public void onLoadFinished(Loader<ArrayList<GameBadge>> loader, ArrayList<GameBadge> bs) {
		// bs is null when loadInBackground failed; getCount then reports 0, so the empty view
		// shows.
		badges = bs;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		// Resize layout container
		if (getParentFragment() instanceof GameProfileFragment) {
			GridView gv = (GridView) getView().findViewById(R.id.gridview);
			int cols = 1;
			try {
				// If getNumColumns is not available, cols stays 1, giving one row per badge.
				cols = gv.getNumColumns();
			} catch (NoSuchMethodError e) {
			}
			int rows = 1;
			if (badges != null && badges.size() != 0 && badges.size() / cols != -1) rows = (int) Math.ceil((float)badges.size() / cols);
			float viewHeight = (int) (150 * rows * getResources().getDisplayMetrics().density);		// row size
			float tabHeight = (100 + 150) * getResources().getDisplayMetrics().density + viewHeight;
			View tabView = getParentFragment().getView().findViewById(R.id.tabcontainer);
			ViewGroup.LayoutParams lp = tabView.getLayoutParams();
			lp.height = (int)tabHeight;
			
		} else if (getParentFragment() instanceof GameDetailFragment) {
			final GridView gridView = (GridView) getView().findViewById(R.id.gridview);
			// Inside game details, the parent scroll view is moved whenever the grid stops
			// scrolling.
			gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            	return;
	            }

	            // Handles inner and outer grid scrolling events
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	                // 0 is AbsListView's idle scroll state, so this runs only when a fling or drag
	                // has ended.
	                if (scrollState == 0) {
	                	View parent = getParentFragment().getView().findViewById(R.id.parent);
	                	if (parent instanceof OnPointScrollView) {
		                	// When the grid is at its top the parent returns to its top; otherwise
		                	// it is scrolled to y 10000 so the grid area is in view.
		                	if (gridView.getFirstVisiblePosition() == 0 || gridView.getChildAt(0).getTop() == 0) {
		                		((OnPointScrollView)parent).scrollTo(0, 0);
		                	} else {
		                		((OnPointScrollView)parent).scrollTo(0, 10000);
		                	}
	                	}
	                }
	            }
	        });
		}
		
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<GameBadge>> arg0) { }

	
	/**
	 * Returns badges
	 */
	public static class GameBadgesLoader extends AsyncTaskLoader<ArrayList<GameBadge>> {
	    /**
	     * Cached result: onStartLoading delivers it again instead of reloading until onReset
	     * clears it.
	     */
	    ArrayList<GameBadge> 	mBadges;
	    ApplicationState		rec;
	    int						gameId;
	    int						type;
	    
	    public GameBadgesLoader(Context context, int gId, int tp, ApplicationState r) {
	        super(context);
	        rec = r;
	        gameId = gId;
	        type = tp;
	    }
	
	    /**
	     * Handles a request to reset the loader.
	     */
	    @Override public void onReset() {
	        super.onReset();
	
	        // Ensure the loader is stopped
	        onStopLoading();
	
	        // Clearing the cache makes the next start run a new load.
	        mBadges = null;
	    }
	
	    /**
	     * Handles a request to start the Loader.
	     */
	    @Override public void onStartLoading() {
	    	// Publishes this loader through the static field so onStateUpdate can reach it.
	    	mLoader = this;
	        if (mBadges == null) {
	            // If there is no data yet (maybe because the loader just got created),
	            // force a load.
	            forceLoad();
	        } else {
	            // Otherwise, deliver what we have.
	            deliverResult(mBadges);
	        }
	        super.onStartLoading();
	    }
	
	    /**
	     * This is where the processes of retrieving the data should occur.
	     */
	    @Override public ArrayList<GameBadge> loadInBackground() {
	    	// Any exception makes the load return null, which onLoadFinished passes on to the
	    	// adapter.
	    	try {
	    		if (loadAllBadges) {
	    			// If loading from user profile, load all badges
	    			mBadges = rec.db.getUserGameBadges(PrefsUtils.getUserId(rec), -1, type);
	    		} else {
	    			try {
	    				// Errors while parsing are swallowed in the callback; a parse exception
	    				// from the download leads to a token check. Either way the local database
	    				// is read next, so stored badges are still shown.
	    				SyncUtils.genericDownloadAndParse(rec, Request.getGameBadgesURL(rec, gameId), new SyncUtils.RunnableArg() {
	    					@Override
	    					public void run(JSONObject certInfo) {
	    						try {
	    							Parser.parseGameBadges(certInfo, gameId, rec);
	    						} catch (Exception e) {
	    						}
	    					}
	    				});
	    			} catch (OnPointParseException opException) {
	    				SyncUtils.isTokenStillAuthorized(rec, opException.getStatusCode(), opException.getvCode(), true);
	    			}
	                mBadges = rec.db.getUserGameBadges(PrefsUtils.getUserId(rec), gameId, type);
	    		}
	            
	            return mBadges;
	        } catch (Exception e) {
	            return null;
	        }
	    }
	}

	
    /*
     * Adapter class for game badge images
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        
        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
        	// A null list counts as empty.
        	return (badges != null) ? badges.size() : 0;
        }

        /**
         * Items are identified by position only; getView reads the badge from the list directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                // Inflates with the fragment's layout inflater; the holder is created only for new
                // cells and reused through the tag after that.
                convertView = getLayoutInflater(null).inflate(R.layout.game_badge_item, parent, false);
                vh = new ViewHolder();
                vh.iv = (ImageView)convertView.findViewById(R.id.badge);
                vh.title = (TextView)convertView.findViewById(R.id.title);
                vh.position = position;
                
                // Store holder class with the view for possible later retrieval when recycled
        	    convertView.setTag(vh);
            } else {
            	vh = (ViewHolder)convertView.getTag();
            }
            
            // The badge and holder are handed to Downloader to fill in the icon; the title is set
            // here each time the cell is reused.
            Downloader.getUserBadge(rec, badges.get(position), vh);
            vh.title.setText(badges.get(position).getName());
            
            return convertView;
        }
    }
}
