/*
 * Binds the custom_dialog layout, whose ConstraintLayout root holds a description text, an icon
 * and a title. inflate creates the tree and delegates to bind. bind looks up those three children,
 * throwing a NullPointerException that names the first absent id. Only then does it cast the root
 * and build the instance.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class CustomDialogBinding implements ViewBinding {

    private final ConstraintLayout rootView;

    public final TextView description;

    public final ImageView dialogIcon;

    public final TextView title;

    private CustomDialogBinding(
            ConstraintLayout rootView,
            TextView description,
            ImageView dialogIcon,
            TextView title
    ) {
        // Only bind calls this constructor, and bind has already rejected any null child, so all
        // three fields are non-null.
        this.rootView = rootView;

        this.description = description;
        this.dialogIcon = dialogIcon;
        this.title = title;
    }

    public static CustomDialogBinding bind(View view) {
        int id;

        id = R.id.description;
        // The children are checked in the order description, icon, title. Only the first missing
        // one is reported.
        TextView description = (TextView)ViewBindings.findChildViewById(view, id);
        if (description == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.dialog_icon;
        ImageView dialogIcon = (ImageView)ViewBindings.findChildViewById(view, id);
        if (dialogIcon == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.title;
        TextView title = (TextView)ViewBindings.findChildViewById(view, id);
        if (title == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        // The cast comes last, so a missing child is reported before a root that is not a
        // ConstraintLayout can cause ClassCastException.
        ConstraintLayout rootView = (ConstraintLayout)view;

        return new CustomDialogBinding(
                rootView,
                description,
                dialogIcon,
                title
        );
    }

    public static CustomDialogBinding inflate(LayoutInflater inflater) {
        // With a null parent and no attach, the root is detached and has no container layout
        // params.
        return inflate(inflater, null, false);
    }

    public static CustomDialogBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Attach stays false so that bind receives the layout root. Attaching on request goes
        // through addView, which needs a non-null parent.
        View v = inflater.inflate(R.layout.custom_dialog, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
