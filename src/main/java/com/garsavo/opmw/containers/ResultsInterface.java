/*
 * Declares getters and setters for a result Intent, a result code and a media request code that
 * implementers keep.
 */
package com.garsavo.opmw.containers;

import android.content.Intent;

public interface ResultsInterface {
	public Intent getResultIntent();
	public void setResultIntent(Intent resultIntent);
	public int getResultCode();
	public void setResultCode(int resultCode);
	public int getMyMediaRequestCode();
	public void setMyMediaRequestCode(int resultCode);
}
