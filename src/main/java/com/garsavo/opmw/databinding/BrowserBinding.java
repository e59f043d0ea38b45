/*
 * Binds the browser layout. inflate creates the view tree, and bind casts its root to FrameLayout
 * and requires one ListView child. The same FrameLayout is exposed both as getRoot() and as
 * parent.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class BrowserBinding implements ViewBinding {

    private final FrameLayout rootView;

    public final ListView list;

    public final FrameLayout parent;

    private BrowserBinding(
            FrameLayout rootView,
            ListView list,
            FrameLayout parent
    ) {
        this.rootView = rootView;
        this.list = list;
        this.parent = parent;
    }


    public static BrowserBinding bind(View view) {
        int id;

        // The ListView is found by the platform id android.R.id.list, not by an id from the app's
        // R class, so the layout must declare it as @android:id/list.
        id = android.R.id.list;
        ListView list = (ListView)ViewBindings.findChildViewById(view, id);
        if (list == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        // the root view is also the "parent" view
        FrameLayout rootView = (FrameLayout)view;

        return new BrowserBinding(
                rootView,
                list,
                rootView
        );
    }

    public static BrowserBinding inflate(LayoutInflater inflater) {
        // Passing a null parent with no attach gives a detached root with no layout params taken
        // from a container.
        return inflate(inflater, null, false);
    }

    public static BrowserBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Attach is false here so that bind receives the layout's root instead of the parent.
        // Attaching, when requested, is done by addView, which needs a non-null parent.
        View v = inflater.inflate(R.layout.browser, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }
}
