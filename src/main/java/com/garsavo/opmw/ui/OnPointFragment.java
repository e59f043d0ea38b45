/*
 * Empty androidx Fragment base class, extended here by MyVideosFragment.
 */
package com.garsavo.opmw.ui;

import androidx.fragment.app.Fragment;

public class OnPointFragment extends Fragment {

}
