/*
 * Binds the views of the blog_item_row_large layout to typed fields, so callers can reach them
 * without repeated lookups. Either inflate method inflates the layout and hands the new root to
 * bind. bind casts that root to RelativeLayout, finds four required children by id and stops at
 * the first one that is absent. An instance only holds these view references and keeps no other
 * state.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class BlogItemRowLargeBinding implements ViewBinding {

    private final RelativeLayout rootView;

    /**
     * This is not a separate child view: bind passes the root itself here, so background and
     * getRoot() return the same RelativeLayout.
     */
    public final RelativeLayout background;

    public final TextView date;

    public final TextView description;

    public final TextView title;

    public final ImageView type;

    private BlogItemRowLargeBinding(
            RelativeLayout rootView,
            RelativeLayout background,
            TextView date,
            TextView description,
            TextView title,
            ImageView type
    ) {
        this.rootView = rootView;
        this.background = background;
        this.date = date;
        this.description = description;
        this.title = title;
        this.type = type;
    }


    public static BlogItemRowLargeBinding bind(View view) {
        // The cast comes before any lookup. A root that is not a RelativeLayout therefore fails
        // with ClassCastException before any missing-view error can be raised.
        RelativeLayout rootView = (RelativeLayout)view;
        int id;

        id = R.id.date;
        TextView date = (TextView)ViewBindings.findChildViewById(view, id);
        // Each required child is checked in the order written. The first absent id stops binding,
        // and getResourceName puts that id's full resource name in the message.
        if (date == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.description;
        TextView description = (TextView)ViewBindings.findChildViewById(view, id);
        if (description == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.title;
        TextView title = (TextView)ViewBindings.findChildViewById(view, id);
        if (title == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.type;
        ImageView type = (ImageView)ViewBindings.findChildViewById(view, id);
        if (type == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        return new BlogItemRowLargeBinding(
                rootView,
                rootView,     /*background*/
                date,
                description,
                title,
                type
        );
    }

    public static BlogItemRowLargeBinding inflate(LayoutInflater inflater) {
        // With no parent, the inflated root gets no layout params from a container and is not
        // attached to anything.
        return inflate(inflater, null, false);
    }

    public static BlogItemRowLargeBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Attach is always false, so inflate returns the layout's own root rather than the parent,
        // which is what bind needs. The parent still supplies layout params, and attaching happens
        // through addView below. That call needs a non-null parent whenever attachToParent is
        // true.
        View v = inflater.inflate(R.layout.blog_item_row_large, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
