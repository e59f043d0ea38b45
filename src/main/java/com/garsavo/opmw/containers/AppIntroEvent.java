/*
 * A contract supplying a layout resource id and two message handlers that return a boolean, one
 * taking a Fragment and one a resource id.
 */
package com.garsavo.opmw.containers;

import androidx.fragment.app.Fragment;

public interface AppIntroEvent {

    int getLayoutResourceId();

    boolean onMessageReceived(String messageType, Fragment fragment);

    boolean onMessageReceived(String messageType, int resId);

}
