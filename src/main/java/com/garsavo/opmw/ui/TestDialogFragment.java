package com.garsavo.opmw.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * The dialog list is static, so it is shared by every instance. Each newInstance call replaces it,
 * and "_id" indexes into it. It is released when the activity its dialogs belong to is destroyed.
 */
public class TestDialogFragment extends DialogFragment {
	private static ArrayList<Dialog> dialogs;

	public static TestDialogFragment newInstance(int id,ArrayList<Dialog> d, Bundle args){
		TestDialogFragment fragment = new TestDialogFragment();
		Bundle b;
		if(args!=null){
			b=new Bundle(args);
		} else{
			b = new Bundle();
		}
		b.putInt("_id", id);
		dialogs = d;
		fragment.setArguments(b);
		return fragment;
	}

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	if(getArguments().containsKey("setCancelable")){
    		setCancelable(getArguments().getBoolean("setCancelable"));
    	}
    	// When no list was given, or it was released with its activity, there is nothing to show:
    	// the fragment is dismissed and the default dialog is returned.
    	if(dialogs!=null){
    		return dialogs.get(getArguments().getInt("_id"));
    	} else{
    		dismissAllowingStateLoss();
    		return super.onCreateDialog(savedInstanceState);
    	}
	}

    @Override
	public void onDestroy() {
    	super.onDestroy();
    	if(getActivity()!=null && getActivity().isDestroyed()){
    		dialogs = null;
    	}
	}
}
