package com.garsavo.opmw.containers;

import android.os.Bundle;

/** 
 * Interface for events to report to the listener.
 * 
 */
public interface DialogEventListener {
	
	/**
	 * which identifies the clicked button; data carries values for that click.
	 */
	public void onButtonClicked(int which, Bundle data);
}
