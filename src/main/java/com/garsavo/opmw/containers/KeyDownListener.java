package com.garsavo.opmw.containers;

import android.view.KeyEvent;

/**
 *  Listener for key-down events.
 */
public interface KeyDownListener 
{
	/**
	 * Listens to keys pressed down.
	 * @param keyCode int representing the key 
	 * @param e Key event
	 * @return boolean
	 */
	boolean onKeyDown(int keyCode, KeyEvent e);
}
