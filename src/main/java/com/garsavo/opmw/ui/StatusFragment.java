/*
 * Shows a status menu whose rows come from localized phrases and customer preferences, and opens
 * the matching screen when a row is tapped. On each resume, initializeComponents sets the activity
 * title and rebuilds the parallel items and icons lists, which IconicAdapter reads by position. A
 * tap compares the row's label with the same phrases to pick a detail fragment. For the support
 * row it instead passes an encoded URL to the app's link handler. Callbacks from the application
 * state refresh the title and lists, or forward validation messages, once rec is set.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

public class StatusFragment extends OnPointListFragment implements ApplicationEventListener {
    private static final String LOG_TAG = "StatusFragment";
    private static final boolean DBG = false;

    /**
     * Row labels and icon resource ids are kept in step by index. The adapter is built over this
     * very list, so clearing and refilling it changes what the list view shows once
     * notifyDataSetChanged runs.
     */
    private ArrayList<String> items = new ArrayList<>();
    private ArrayList<Integer> icons = new ArrayList<>();
    /**
     * True when the left pane view exists and is visible, meaning list and details are shown side
     * by side.
     */
    private boolean mDualPane;
    private boolean started = false;
    /**
     * Application object that supplies phrases, the database and images. It is set on the first
     * resume, and the listener callbacks do nothing while it is null.
     */
    private ApplicationState rec;
    
    public static StatusFragment newInstance() {
    	StatusFragment fragment = new StatusFragment();
    	
        return fragment;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Dual-pane detection happens here, after the activity's views exist, so findViewById can
    	// see the left pane.
    	View detailsFrame = getActivity().findViewById(R.id.leftpane);
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        
        getListView().setEmptyView(getActivity().findViewById(R.id.empty_list_view));
        // The adapter is attached once. Later refreshes only change items and icons and then
        // notify it.
        setListAdapter(new IconicAdapter(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w = inflater.inflate(R.layout.assignments, container, false);
        
        // When hosted in the details container, the list gets a white background.
        if(getId() == R.id.details) {
        	LinearLayout lot = (LinearLayout)w.findViewById(R.id.parent);
        	lot.setBackgroundResource(R.drawable.onpoint_white);
        }
        
        started = false;
        
        return w;
    }
    
    @Override
    public synchronized void onResume() {
        super.onResume();

        // Registers as the active fragment only on the first resume, while rec is still unset.
        if(rec == null) {
            rec = (ApplicationState)getActivity().getApplication();
            rec.setActiveFragment(this);
        }

        if (started) {
            initializeComponents();
        } else {
            initializeComponents();
        }

        started = true;
    }
    
    @Override
    public synchronized void onPause() {
    	super.onPause();
    }
    
    @Override
    public synchronized void onListItemClick(ListView l, View v, int position, long id) {
    	FragmentTransaction ft;
        // An existing status fragment found by tag decides, in dual-pane mode, whether the left
        // pane has to be replaced.
        StatusFragment temp = (StatusFragment)getFragmentManager().findFragmentByTag("status");
        boolean pushedForward = true;
    	
    	// The tapped label selects the action, so labels must match exactly the phrases added in
    	// initializeLists.
    	String text = items.get(position);
    	
    	ft = getFragmentManager().beginTransaction();
    	
    	// In dual pane, if no tagged status fragment exists or the left pane already holds one,
    	// nothing goes on the back stack. Otherwise a fresh status list replaces the left pane
    	// along with the new details.
    	if(mDualPane) {
    		if(temp == null || getFragmentManager().findFragmentById(R.id.leftpane) instanceof StatusFragment) {
                pushedForward = false;
            } else {
                ft.replace(R.id.leftpane, newInstance(), "status");
            }
    	}
    	
    	if(text.equals(rec.phrases.getPhrase("my_status"))) {
            MyStatusFragment newFragment = MyStatusFragment.newInstance();

            ft.replace(R.id.details, newFragment, "mystatus");
    	} else if (text.equals(rec.phrases.getPhrase("device_status"))) {
            DeviceStatusFragment newFragment = DeviceStatusFragment.Companion.newInstance();

            ft.replace(R.id.details, newFragment, "devicestatus");
        } else if (text.equals(rec.phrases.getPhrase("download_utility"))) {
            FileTransferManagerFragment newFragment = FileTransferManagerFragment.Companion.newInstance();

            ft.replace(R.id.details, newFragment, "filemanager");
        } else if (text.equals(rec.phrases.getPhrase("support_url"))) {
            // The support row opens a browser through the app's cellcast link scheme. The URL is
            // percent-encoded so its slashes and query stay inside one path segment. An empty or
            // missing preference does nothing.
            String url = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_support_url", "");
            if(url != null && !"".equals(url)) {
                StringBuilder sb = new StringBuilder("cellcast://action/newbrowser/");

                try {
                    sb.append(URLEncoder.encode(url));
                } catch (Exception e) {}

                IntentUtils.handleCellCastProtocolLinks(Uri.parse(sb.toString()), rec, getActivity());
            }

            // Returns before commit, so for the support row the transaction begun above is never
            // applied.
            return;
    	}
    	
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    	
    	// Only a transaction that moved forward gets a back-stack entry, so Back returns to the
    	// previous screen.
    	if(pushedForward) {
            ft.addToBackStack(null);
        }
    	
        ft.commit();
    }
    
    /**
     * View holder stored as each row's tag so recycled rows skip repeated findViewById lookups.
     */
    public static class MyNetworksScreenItemsListItemHolder {
        public TextView label;
        public TextView description;
        public ImageView icon;
    }
    
    private void i18n() {
    	getActivity().setTitle(rec.phrases.getPhrase("status_menu"));
    }
    
    /**
     * Turns off automatic notification, rebuilds both lists from scratch, then notifies once at
     * the end.
     */
    private void initializeLists() {
    	IconicAdapter adapter = (IconicAdapter)getListAdapter();
    	if(adapter != null) {
    		adapter.setNotifyOnChange(false);
    	}

    	items.clear();
    	icons.clear();

        String supportUrl = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_support_url", "");

    	// The my-status row is shown unless the customer preference is exactly "off". A missing
    	// value defaults to "off" and hides it.
    	if(!"off".equals(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_status", "off"))) {
    		items.add(rec.phrases.getPhrase("my_status"));
            icons.add(R.drawable.g_status);
    	}

    	items.add(rec.phrases.getPhrase("device_status"));
        icons.add(R.drawable.g_device_status);
        items.add(rec.phrases.getPhrase("download_utility"));
        icons.add(R.drawable.g_dl_manager);

        // The support row needs a non-empty support URL and a gateway that SyncUtils does not
        // report as obsolete against 5.0.0.
        if(!"".equals(supportUrl) && !SyncUtils.isGatewayObsolete(rec, "5.0.0")) {
            items.add(rec.phrases.getPhrase("support_url"));
            // Unlike the other rows, this icon id comes from the image store, not a fixed
            // drawable.
            icons.add(rec.images.getImage("help"));
        }

    	if(adapter != null) {
    		adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Adapter over the shared items list. Icons are read from the parallel list by the same
     * position, so both lists must stay the same length.
     */
    public class IconicAdapter extends ArrayAdapter<String> {
        Activity context;
        LayoutInflater inflater;
        
        public IconicAdapter(Activity context) {
            super(context, R.layout.row, R.id.label, items);
            this.context = context;
            inflater = context.getLayoutInflater();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	MyNetworksScreenItemsListItemHolder holder;
        	
            if(convertView == null) {
            	convertView = inflater.inflate(R.layout.row, null);
            	
            	holder = new MyNetworksScreenItemsListItemHolder();
            	holder.label = (TextView)convertView.findViewById(R.id.label);
            	holder.description = (TextView)convertView.findViewById(R.id.secondLine);
            	holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            	
            	convertView.setTag(holder);
            } else {
            	holder = (MyNetworksScreenItemsListItemHolder)convertView.getTag();
            }
            
            String currentLabel = items.get(position);

            holder.label.setText(currentLabel);
            holder.description.setText("");
            holder.icon.setImageResource(icons.get(position));

            return convertView;
        }
    }

	/**
	 * Forwards validation events to the shared handler. Any exception is swallowed so a callback
	 * cannot crash the fragment.
	 */
	public synchronized void onValidationUpdate(int type, String message) {
		if(rec == null) {
			return;
		}

		try {
			ValidationUtils.processActivityValidationRequest(getActivity(), type, message, rec);
		} catch(Exception ex) {}
	}

	/**
	 * A language change reruns title and list setup so every label uses the new phrases.
	 */
	public synchronized void onLanguageUpdate() {
		if(rec == null) {
			return;
		}

		try {
			initializeComponents();
		} catch(Exception ex) {}
	}
	
	public void onThumbnailDownload(String layoutIndex, int thumbIndex) {}

	/**
	 * Only state 1 triggers a list rebuild. Every other state is ignored.
	 */
	public synchronized void onStateUpdate(int state, Bundle data) {
		if(rec == null) {
			return;
		}
		
		if(state == 1) {
			try {
				initializeLists();
			} catch(Exception ex) {}
		}
	}

	/**
	 * Sets the title, then builds the lists. Both read phrases from rec, so rec must already be
	 * set.
	 */
	public void initializeComponents() {
		i18n();
		initializeLists();
	}
}
