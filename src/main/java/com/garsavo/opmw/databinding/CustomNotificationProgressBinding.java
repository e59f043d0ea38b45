/*
 * Binds the custom_notification_progress layout, a LinearLayout with fifteen required children.
 * Three parallel sets of views use the names assignment, download and upload; each set has a
 * TextView under that name, a FrameLayout wrapper, a ProgressBar and a second TextView. An icon,
 * an image and a title make up the rest. bind checks each id in alphabetical order and throws a
 * NullPointerException for the first one missing. It then casts the root and passes everything to
 * the private constructor, while inflate only creates the tree and defers to bind.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class CustomNotificationProgressBinding implements ViewBinding {

    private final LinearLayout rootView;

    /**
     * Each of the three sets repeats this pattern. Every member of a set is looked up on its own,
     * so bind does not check how the views are nested.
     */
    public final TextView assignment;
    public final FrameLayout assignmentWrapper;

    public final ImageView dlIcon;

    public final TextView download;
    public final FrameLayout downloadWrapper;

    public final ImageView image;

    /**
     * bind never sets progress or visibility, so these bars keep the state defined in the layout
     * until a caller changes them.
     */
    public final ProgressBar progressBarAssignment;
    public final ProgressBar progressBarDownload;
    public final ProgressBar progressBarUpload;

    public final TextView textAssignment;
    public final TextView textDownload;
    public final TextView textUpload;

    public final TextView title;
    public final TextView upload;
    public final FrameLayout uploadWrapper;

    /**
     * The parameter order must match the call in bind exactly. Nine parameters are TextViews, so a
     * swap would still compile but would attach views to the wrong fields.
     */
    private CustomNotificationProgressBinding(
            LinearLayout rootView,
            TextView assignment,
            FrameLayout assignmentWrapper,
            ImageView dlIcon,
            TextView download,
            FrameLayout downloadWrapper,
            ImageView image,
            ProgressBar progressBarAssignment,
            ProgressBar progressBarDownload,
            ProgressBar progressBarUpload,
            TextView textAssignment,
            TextView textDownload,
            TextView textUpload,
            TextView title,
            TextView upload,
            FrameLayout uploadWrapper
    ) {
        this.rootView = rootView;

        this.assignment = assignment;
        this.assignmentWrapper = assignmentWrapper;
        this.dlIcon = dlIcon;
        this.download = download;
        this.downloadWrapper = downloadWrapper;
        this.image = image;
        this.progressBarAssignment = progressBarAssignment;
        this.progressBarDownload = progressBarDownload;
        this.progressBarUpload = progressBarUpload;
        this.textAssignment = textAssignment;
        this.textDownload = textDownload;
        this.textUpload = textUpload;
        this.title = title;
        this.upload = upload;
        this.uploadWrapper = uploadWrapper;
    }

    public static CustomNotificationProgressBinding bind(View view) {
        int id;

        // Lookups follow the alphabetical order of the ids, and only the first missing id is
        // reported in the exception.
        id = R.id.assignment;
        TextView assignment = (TextView)ViewBindings.findChildViewById(view, id);
        if (assignment == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.assignment_wrapper;
        FrameLayout assignmentWrapper = (FrameLayout)ViewBindings.findChildViewById(view, id);
        if (assignmentWrapper == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.dl_icon;
        ImageView dlIcon = (ImageView)ViewBindings.findChildViewById(view, id);
        if (dlIcon == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.download;
        TextView download = (TextView)ViewBindings.findChildViewById(view, id);
        if (download == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.download_wrapper;
        FrameLayout downloadWrapper = (FrameLayout)ViewBindings.findChildViewById(view, id);
        if (downloadWrapper == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.image;
        ImageView image = (ImageView)ViewBindings.findChildViewById(view, id);
        if (image == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        // The three progress bars are found by separate ids, so one set's bar can be updated
        // without touching the others.
        id = R.id.progress_bar_assignment;
        ProgressBar progressBarAssignment = (ProgressBar)ViewBindings.findChildViewById(view, id);
        if (progressBarAssignment == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.progress_bar_download;
        ProgressBar progressBarDownload = (ProgressBar)ViewBindings.findChildViewById(view, id);
        if (progressBarDownload == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.progress_bar_upload;
        ProgressBar progressBarUpload = (ProgressBar)ViewBindings.findChildViewById(view, id);
        if (progressBarUpload == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.text_assignment;
        TextView textAssignment = (TextView)ViewBindings.findChildViewById(view, id);
        if (textAssignment == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.text_download;
        TextView textDownload = (TextView)ViewBindings.findChildViewById(view, id);
        if (textDownload == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.text_upload;
        TextView textUpload = (TextView)ViewBindings.findChildViewById(view, id);
        if (textUpload == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.title;
        TextView title = (TextView)ViewBindings.findChildViewById(view, id);
        if (title == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.upload;
        TextView upload = (TextView)ViewBindings.findChildViewById(view, id);
        if (upload == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.upload_wrapper;
        FrameLayout uploadWrapper = (FrameLayout)ViewBindings.findChildViewById(view, id);
        if (uploadWrapper == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        // Casting after all fifteen lookups means a missing child is reported before a root that
        // is not a LinearLayout causes ClassCastException.
        LinearLayout rootView = (LinearLayout)view;

        // These arguments must stay in constructor order. For example, textAssignment,
        // textDownload and textUpload are adjacent TextViews and must not be reordered.
        return new CustomNotificationProgressBinding(
                rootView,     /*root*/
                assignment,
                assignmentWrapper,
                dlIcon,
                download,
                downloadWrapper,
                image,
                progressBarAssignment,
                progressBarDownload,
                progressBarUpload,
                textAssignment,
                textDownload,
                textUpload,
                title,
                upload,
                uploadWrapper
        );
    }

    public static CustomNotificationProgressBinding inflate(LayoutInflater inflater) {
        // A null parent and no attach give a detached root with no container layout params.
        return inflate(inflater, null, false);
    }

    public static CustomNotificationProgressBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Attach is false so that bind gets the layout root. A true attachToParent needs a
        // non-null parent, or addView throws NullPointerException.
        View v = inflater.inflate(R.layout.custom_notification_progress, parent, false);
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
