package com.garsavo.opmw.containers;

import android.webkit.JavascriptInterface;

/** Interface for receiving callbacks from the Cellcast javascript */
public interface CellCastJSInterface {
	/**
	 * Implementations get onSave calls from WebView JavaScript, with the mobile value passed as a
	 * String.
	 */
	@JavascriptInterface
	public void onSave(String mobile);
}
