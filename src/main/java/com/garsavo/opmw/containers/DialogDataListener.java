/*
 * Callback contract through which a Dialog instance is handed to a listener.
 */
package com.garsavo.opmw.containers;

import android.app.Dialog;

public interface DialogDataListener {
	public void onReceiveDialog(Dialog d);
}
