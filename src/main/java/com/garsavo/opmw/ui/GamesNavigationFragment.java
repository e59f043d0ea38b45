/*
 * Shows a four-row menu for the games section and opens the chosen screen in the details
 * container. onResume sets appState and calls initializeComponents, which sets the title and fills
 * the parallel items and icons lists from the phrase and image tables. IconicAdapter renders rows
 * straight from those lists. A click matches the row text against the phrases, removes earlier
 * games screens by tag, then adds the chosen one in a back-stacked transaction. State and language
 * callbacks rebuild the lists, so the labels follow the current phrases.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

public class GamesNavigationFragment
    extends OnPointListFragment
    implements ApplicationEventListener
{
	
	/***  Initialize Debug Options and Fields  ***/
	
	private static final String LOG_TAG = "GamesNavigationFragment";

	private static final boolean DBG = false; // debug flag
	
	/***  Initialize Application Specific Fields  ***/
	
	private ApplicationState appState;
	
	/**
	 * The two lists are parallel: index i of each describes the same row, and the adapter reads
	 * both by position.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private ArrayList<Integer> icons = new ArrayList<Integer>();
	
	private boolean mDualPane;
	
/**
 * Cleared in onCreateView and set after the first onResume.
 */
private boolean started = false;
	
	/**
	 * Always gives the fragment a non-null arguments bundle.
	 */
	public static GamesNavigationFragment newInstance( Bundle args )
	{
		GamesNavigationFragment fragment;
		
		fragment = new GamesNavigationFragment();
		
		if( args != null )
			fragment.setArguments( args );
		else
			fragment.setArguments( new Bundle() );
		
		return fragment;
	}

	public static class MyNetworksScreenItemsListItemHolder
	{
		public TextView label, description;
	    public ImageView icon;
	}
	
	/**
	 * Refills both lists in row order with adapter notification off, so the list redraws once at
	 * notifyDataSetChanged. Row order must match the phrase checks in onListItemClick.
	 */
	private void initializeLists()
	{
		
		IconicAdapter adpt = (IconicAdapter) getListAdapter();
		
		if ( adpt != null )
			adpt.setNotifyOnChange( false );
		items.clear();
		icons.clear();

    	items.add( appState.phrases.getPhrase( "game_list_header" ) );
    	items.add( appState.phrases.getPhrase( "game_profile" ) );
    	items.add( appState.phrases.getPhrase( "gamestream_menu" ) );
    	items.add( appState.phrases.getPhrase( "game_how_to" ) );
    	icons.add( appState.images.getImage( "game_gamelist" ) );
    	icons.add( appState.images.getImage( "game_profile" ) );
    	icons.add( appState.images.getImage( "game_stream" ) );
    	icons.add( appState.images.getImage( "game_howto" ) );
    	
    	if ( adpt != null )
    		adpt.notifyDataSetChanged();
	}
	
	private void i18n()
	{
		getActivity().setTitle(
				appState.phrases.getPhrase( "status_menu" ) );
	}
	
	
	/**
	 * ArrayAdapter uses the given items list as its backing store, so clearing and refilling items
	 * changes the adapter's contents directly.
	 */
	public class IconicAdapter
    extends ArrayAdapter<String>
	{
	    Activity context;
	    LayoutInflater inflater;
	
	    public IconicAdapter(Activity context)
	    {
	        super(context, R.layout.row, R.id.label, items);
	        this.context = context;
	        inflater = context.getLayoutInflater();
	    }
	
	    /**
	     * Reuses a recycled row when one is passed in; otherwise it inflates R.layout.row and
	     * keeps its child views in a holder set as the view's tag.
	     */
	    public View getView(final int position, final View oldView, final ViewGroup parent)
	    {
	
	        View view;
	
	        if (oldView != null)
	        	view = oldView;
	        else {
	          	view = inflater.inflate(R.layout.row, null);
	            
	        	MyNetworksScreenItemsListItemHolder holder = new MyNetworksScreenItemsListItemHolder();
	           	holder.label = (TextView) view.findViewById(R.id.label);
	           	holder.description = (TextView) view.findViewById(R.id.secondLine);
	           	view.setTag(holder);
	           	// The icon is stored on the same holder object after setTag, so the tag still
	           	// holds it.
	           	holder.icon = (ImageView) view.findViewById(R.id.icon);
	        }
	
	        MyNetworksScreenItemsListItemHolder holder = (MyNetworksScreenItemsListItemHolder) view.getTag();
	       	holder.label.setText( items.get(position) );
	       	holder.description.setText("");
		    // The icon resource id comes from the icons entry at the same position as the label.
		    holder.icon.setImageResource( (int) icons.get(position) );
	
	        return(view);
	    }
	}

	public void initializeComponents()
	{
    	i18n(); 		// always i18n first
  
    	initializeLists();

	}
	
	
	
	
	
	/***  Define Fragment Lifecycle  ***/
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		
		
		
		
		View detailsFragment = getActivity().findViewById(R.id.leftpane);
    	mDualPane = detailsFragment != null
                   && detailsFragment.getVisibility() == View.VISIBLE;
    	
		// A placeholder from the activity layout shows while items is empty.
		getListView().setEmptyView(getActivity().findViewById(R.id.empty_list_view));
		
		setListAdapter(new IconicAdapter(getActivity()));
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		
		View view;
		
		
		view = inflater.inflate( R.layout.games_navigation, container, false );
		
		// When hosted in the details container, the layout gets a white background.
		if(getId() == R.id.details) {

			LinearLayout cvLayout = (LinearLayout)view.findViewById(R.id.parent);
			cvLayout.setBackgroundResource(R.drawable.onpoint_white);
		}
		
		
		

		started = false;
		return view;
	}
	
	@Override
	public synchronized void onPause()
	{
		super.onPause();
	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();
		
		if (appState == null)
		{
			appState = (ApplicationState)getActivity().getApplication();
	
			/* Set this fragment as the active fragment */
	
			appState.setActiveFragment( this );
		}
		
		// Both branches call initializeComponents; started only records that a resume has run
		// since the view was created.
		if ( started )
			initializeComponents();
		else
		{
			initializeComponents();
			started = true;
		}

   	
    	
	}
	@Override
    public synchronized void onStateUpdate(int newState, Bundle infoData) {
        if( appState == null )
        {
            return;
        }

        if( newState == ApplicationEventListener.STATE_UPDATE_COMPLETED )
        {
            try
            {
                initializeLists();
            }
            catch ( Exception ignore )
            { }
        }

        return;
    }
	
	@Override
	@SuppressWarnings("WrongThread")
	public synchronized void onLanguageUpdate()
	{
		if( appState == null )
		{
			return;
		}
		
		
		try
		{
			initializeComponents();
		}
		catch ( Exception ignore )
		{ }
		
	}
	
	@Override
	@SuppressWarnings("WrongThread")
	public synchronized void onValidationUpdate(int code, String message )
	{
		if( appState == null )
		{
			return;
		}
		
		try
		{
			ValidationUtils.processActivityValidationRequest( getActivity(), code, message, appState );
		}
		catch ( Exception ignore )
		{
			// DO NOTHING
		}
		return;
	}
	
	
	/***  Define Application Specific Methods  ***/

	static public ArrayList getIcons(GamesNavigationFragment f)
	{
		return f.icons;
	}
	
	static public ArrayList getItems(GamesNavigationFragment f)
	{
		return f.items;
	}

	public void onThumbnailDownload(String uuid, int imageSize) {
		
	}
	
	@Override
	public synchronized void onListItemClick(ListView l, View v, int position, long id) {
		
		// The selection is matched by label text against the current phrases. When no label
		// matches, the transaction holds at most the leftpane replace.
		String value = items.get(position);
		

        FragmentTransaction trans;
    	Fragment newFragment;
	    
    	trans = getFragmentManager().beginTransaction();
    	
    	// In dual-pane mode, a fresh navigation fragment goes into leftpane when that pane holds
    	// some other fragment.
    	if((mDualPane)&&(!(getFragmentManager().findFragmentById(R.id.leftpane) instanceof GamesNavigationFragment)))	{
    		trans.replace(R.id.leftpane, GamesNavigationFragment.newInstance(null), "gameNav");
    	}
    	
    	// Earlier screens are removed in their own transaction, committed before this one, so the
    	// details container ends up with only the new screen.
    	this.removeFragments();
    	
    	if(value.equals( appState.phrases.getPhrase( "game_list_header" )))
    	{
    		newFragment = GamesListFragment.newInstance();    	
    		trans.add(R.id.details, newFragment, "games");
    	}
    	else if(value.equals( appState.phrases.getPhrase( "game_profile" )))
    	{
    		newFragment = GameProfileFragment.newInstance( null );
    		trans.add(R.id.details, newFragment, "gameprofile");
    	} 
    	else if(value.equals( appState.phrases.getPhrase( "gamestream_menu" )))
    	{
    		newFragment = GameStreamFragment.newInstance();
    		trans.add(R.id.details, newFragment, "gamestream");
    	} 
    	else if(value.equals( appState.phrases.getPhrase( "game_how_to" )))
    	{
    		newFragment = GameHowToPlayFragment.newInstance( null );
    		trans.add(R.id.details, newFragment, "gamehowtoplay");
    	} 
    	
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    	trans.addToBackStack(null);
    	trans.commit();
		
	}
	
	/**
	 * Removes every fragment tagged with one of the four screen tags unless it is already being
	 * removed, all in one transaction. The tags must match the ones onListItemClick uses when
	 * adding.
	 */
	public void removeFragments()
    {
    	FragmentManager fm = getFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
    	Fragment frag = null;
   	
    	frag = fm.findFragmentByTag("games");
    	if (frag != null)
    	{
    		if (!frag.isRemoving())
    			trans.remove(frag);
    	}
    	
    	frag = fm.findFragmentByTag("gameprofile");
    	if (frag != null)
    	{
    		if (!frag.isRemoving())
    			trans.remove(frag);
    	}
    	
    	frag = fm.findFragmentByTag("gamestream");
    	if (frag != null)
    	{
    		if (!frag.isRemoving())
    			trans.remove(frag);
    	}
    	
    	frag = fm.findFragmentByTag("gamehowtoplay");
    	if (frag != null)
    	{
    		if (!frag.isRemoving())
    			trans.remove(frag);
    	}

    	trans.commit();
    	

    }
}
