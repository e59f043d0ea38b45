/*
 * Binds the custom_title_bar layout: a RelativeLayout root holding an app image, a server button,
 * a title text and a progress bar. bind looks up the first three children, casts the root, and
 * then looks up the progress bar, throwing a NullPointerException that names the first missing id.
 * The root is exposed both through getRoot() and as the header field.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class CustomTitleBarBinding implements ViewBinding {

    private final RelativeLayout rootView;

    public final ImageView appImage;

    public final Button appServer;

    public final TextView appTitle;

    /**
     * header is never looked up. bind passes the root here, so header is the same RelativeLayout
     * that getRoot() returns.
     */
    public final RelativeLayout header;

    public final ProgressBar progressBar;

    private CustomTitleBarBinding(
            RelativeLayout rootView,
            ImageView appImage,
            Button appServer,
            TextView appTitle,
            RelativeLayout header,
            ProgressBar progressBar
    ) {
        // Only bind calls this constructor, after every lookup has succeeded, so no field is null.
        this.rootView = rootView;

        this.appImage = appImage;
        this.appServer = appServer;
        this.appTitle = appTitle;
        this.header = header;
        this.progressBar = progressBar;
    }

    public static CustomTitleBarBinding bind(View view) {
        int id;

        // The first three lookups run before the root cast. The first absent id among them is the
        // one reported.
        id = R.id.app_image;
        ImageView appImage = (ImageView)ViewBindings.findChildViewById(view, id);
        if (appImage == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.app_server;
        Button appServer = (Button)ViewBindings.findChildViewById(view, id);
        if (appServer == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.app_title;
        TextView appTitle = (TextView)ViewBindings.findChildViewById(view, id);
        if (appTitle == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        // The cast sits between lookups. A missing image, button or title is reported before a
        // wrong root type, but a missing progress bar is only detected after the cast succeeds.
        RelativeLayout rootView = (RelativeLayout)view;

        id = R.id.progress_bar;
        ProgressBar progressBar = (ProgressBar)ViewBindings.findChildViewById(view, id);
        if (progressBar == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        // The fifth argument repeats the root to fill header. Keep it in that position if the
        // constructor's parameters change.
        return new CustomTitleBarBinding(
                rootView,
                appImage,
                appServer,
                appTitle,
                rootView,
                progressBar
        );
    }

    public static CustomTitleBarBinding inflate(LayoutInflater inflater) {
        // A null parent with no attach yields a detached root with no container layout params.
        return inflate(inflater, null, false);
    }

    public static CustomTitleBarBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Attach is false so that bind receives the layout root. When attachToParent is true,
        // parent must be non-null for addView.
        View v = inflater.inflate(R.layout.custom_title_bar, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    @Override
    public RelativeLayout getRoot() {
        // This is the same RelativeLayout that callers reach through header.
        return rootView;
    }
}
