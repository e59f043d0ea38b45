/*
 * Hosts the login layout as a fragment and replays a pending activity result when it resumes. The
 * factory always attaches an arguments bundle. onResume checks that bundle for a requestCode and,
 * if one is present, reads the result code and intent from the host activity through
 * ResultsInterface. Setup and callback methods register with the application state when needed and
 * swallow exceptions instead of failing.
 */
package com.garsavo.opmw.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.util.ValidationUtils;

public class TemplateFragment extends OnPointFragment implements ApplicationEventListener {
	private static final String LOG_TAG = "TemplateFragment";
	private static final boolean DBG = false;
	
	private ApplicationState rec;
	
	/**
	 * A null bundle is replaced by an empty one, so getArguments is non-null from creation on.
	 */
	public static TemplateFragment newInstance(Bundle data) {
    	TemplateFragment fragment = new TemplateFragment();

    	if(data != null) {
    		fragment.setArguments(data);
    	} else {
    		fragment.setArguments(new Bundle());
    	}
    	
        return fragment;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			// Registers as the active fragment only if onCreateView has not already done so.
			if(rec == null) {
				rec = (ApplicationState)getActivity().getApplication();
				rec.setActiveFragment(this);
			}
			
			// Opts into options-menu callbacks for this fragment.
			setHasOptionsMenu(true);
		} catch(Exception ex) {}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		
		try {
			// Inflates through a themed context so the layout picks up the StyledIndicators style.
			ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.StyledIndicators);
			LayoutInflater localInflater = (LayoutInflater)ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = localInflater.inflate(R.layout.oplogin, container, false);
			
			// Outside the left pane, the layout gets a white background.
			if(getId() != R.id.leftpane) {
				LinearLayout lot = (LinearLayout)v.findViewById(R.id.parent);
				lot.setBackgroundResource(R.drawable.onpoint_white);
			}
			
			if(rec == null) {
				rec = (ApplicationState)getActivity().getApplication();
				rec.setActiveFragment(this);
			}
		} catch(Exception ex) {
			v = null;
		}
		
		return v;
	}
	
	private void i18n() {
		try {
			getActivity().setTitle(rec.phrases.getPhrase("register"));
		} catch(Exception ex) {}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		
		return false;
	}
	
	@Override
    public void onResume() {
        super.onResume();

        try {
        	if(rec == null) {
        		rec = (ApplicationState)getActivity().getApplication();
        	}
        	
	        // Pending results are replayed only while the fragment is visible. Afterwards the
	        // stored requestCode and the activity's result code are both set to 0.
	        if(isVisible()) {
	        	Bundle b = getArguments();
	        	if(b != null && b.containsKey("requestCode")) {
	                // The host activity must implement ResultsInterface; otherwise the cast throws
	                // and the catch skips the rest, including the title update.
	                onActivityResult(b.getInt("requestCode"), ((ResultsInterface)getActivity()).getResultCode(), ((ResultsInterface)getActivity()).getResultIntent());
	                b.putInt("requestCode", 0);
	                ((ResultsInterface)getActivity()).setResultCode(0);
	        	}
	        }
	        
	        i18n();
        } catch(Exception ex) {}
    }
	
	@Override
    public void onPause() {
    	super.onPause();
    }

	/**
	 * Passes status and route to the shared validation handler once rec is set, ignoring any
	 * error.
	 */
	@Override
	public void onValidationUpdate(int status, String route) {
		if(rec == null) {
			return;
		}

		try {
			ValidationUtils.processActivityValidationRequest(getActivity(), status, route, rec);
		} catch(Exception ex) {}
	}

	/**
	 * Unlike the validation callback, this has no rec check; if rec is null, the catch inside i18n
	 * swallows the failure.
	 */
	@Override
	public void onLanguageUpdate() {
		try {
			i18n();
		} catch(Exception ex) {}
	}

	@Override
	public void onStateUpdate(int state, Bundle data) {
		
	}
}
