/*
 * Binds the custom_progress layout, whose root is a merge tag, so its children are inflated
 * straight into a caller's container instead of under a root of their own. inflate therefore
 * requires a parent, attaches the children to it and binds against that parent. bind finds a
 * percent text and three image views by id. The stored root is whatever view bind received, typed
 * only as View.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class CustomProgressBinding implements ViewBinding {

    /**
     * This is typed as View rather than a layout class because the merge layout has no root of its
     * own. It holds the view given to bind, which is the parent when binding comes from inflate.
     */
    private final View rootView;

    public final TextView percentText;

    public final ImageView progressDrawableImageView;

    public final ImageView trackImageView;

    public final ImageView trackImageViewFull;

    private CustomProgressBinding(
            View rootView,
            TextView percentText,
            ImageView progressDrawableImageView,
            ImageView trackImageView,
            ImageView trackImageViewFull
    ) {
        this.rootView = rootView;

        this.percentText = percentText;
        this.progressDrawableImageView = progressDrawableImageView;
        this.trackImageView = trackImageView;
        this.trackImageViewFull = trackImageViewFull;
    }

    public static CustomProgressBinding bind(View view) {
        int id;

        // The four children are checked in order, and the first one missing ends binding with a
        // NullPointerException naming its id.
        id = R.id.percent_text;
        TextView percentText = (TextView)ViewBindings.findChildViewById(view, id);
        if (percentText == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.progress_drawable_image_view;
        ImageView progressDrawableImageView = (ImageView)ViewBindings.findChildViewById(view, id);
        if (progressDrawableImageView == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.track_image_view;
        ImageView trackImageView = (ImageView)ViewBindings.findChildViewById(view, id);
        if (trackImageView == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.track_image_view_full;
        ImageView trackImageViewFull = (ImageView)ViewBindings.findChildViewById(view, id);
        if (trackImageViewFull == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        // The view is passed through without a cast, so any view works as long as all four
        // children can be found under it.
        return new CustomProgressBinding(
                view,
                percentText,
                progressDrawableImageView,
                trackImageView,
                trackImageViewFull
        );
    }

    // the layout's root is a <merge> tag, so it is inflated straight into the parent
    public static CustomProgressBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // A merge layout cannot be inflated without a parent. This check fails early with a
        // NullPointerException that names the argument.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // The two-argument inflate attaches the merged children to the non-null parent. No attach
        // flag is offered because attaching is required.
        inflater.inflate(R.layout.custom_progress, parent);
        // bind searches the whole parent. If the parent already holds views with these ids, a
        // lookup can return one of those instead of a newly added child.
        return bind(parent);
    }

    @Override
    public View getRoot() {
        // Returns the parent passed to inflate, or the view given to bind, not a view created by
        // this layout.
        return rootView;
    }
}
