/*
 * Empty androidx ListFragment subclass with no behaviour of its own.
 */
package com.garsavo.opmw.ui;

import androidx.fragment.app.ListFragment;

public class OnPointListFragment extends ListFragment {

}
