/*
 * Binds the custom_notification_layout layout. bind checks for a date text, an image and a text
 * view by id, then casts the root to LinearLayout and wraps all four references. inflate produces
 * the tree first and then delegates to bind, so both entry points share the same checks.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class CustomNotificationLayoutBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final TextView date;

    public final ImageView image;

    public final TextView text;

    private CustomNotificationLayoutBinding(
            LinearLayout rootView,
            TextView date,
            ImageView image,
            TextView text
    ) {
        // Only bind calls this constructor, after its null checks, so none of the stored children
        // is null.
        this.rootView = rootView;

        this.date = date;
        this.image = image;
        this.text = text;
    }

    public static CustomNotificationLayoutBinding bind(View view) {
        int id;

        // The children are looked up in the order date, image, text. The first absent one raises a
        // NullPointerException with its resource name.
        id = R.id.date;
        TextView date = (TextView)ViewBindings.findChildViewById(view, id);
        if (date == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.image;
        ImageView image = (ImageView)ViewBindings.findChildViewById(view, id);
        if (image == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.text;
        TextView text = (TextView)ViewBindings.findChildViewById(view, id);
        if (text == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        // The cast follows every lookup, so a missing child is reported before a root of the wrong
        // type is detected.
        LinearLayout rootView = (LinearLayout)view;

        return new CustomNotificationLayoutBinding(
                rootView,
                date,
                image,
                text
        );
    }

    public static CustomNotificationLayoutBinding inflate(LayoutInflater inflater) {
        // A null parent with no attach yields a detached root without container layout params.
        return inflate(inflater, null, false);
    }

    public static CustomNotificationLayoutBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Attach is false so that inflate returns the layout root for bind. attachToParent true
        // then requires a non-null parent for addView.
        View v = inflater.inflate(R.layout.custom_notification_layout, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
