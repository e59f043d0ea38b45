/*
 * Binds the catalogitem layout, a LinearLayout holding thirteen required children: one Button,
 * nine TextViews, a RatingBar, a nested LinearLayout and an ImageView. inflate builds the tree and
 * passes the root to bind. bind looks up each child by id, throws on the first one missing, and
 * then builds the instance through the private constructor. The root LinearLayout is stored twice,
 * as rootView and as parent. All fields are final and public, so callers read them directly and
 * there is no other state.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class CatalogitemBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button assignButton;

    public final TextView catalogitemdescriptionValue;

    public final TextView catalogitemdurationValue;

    public final TextView catalogitemidValue;

    public final TextView catalogitemnameValue;

    public final TextView duration;

    /**
     * Holds the view found under R.id.id. The field name id_2 does not match that id, so search
     * for R.id.id when tracing it in the layout.
     */
    public final TextView id_2;

    public final TextView numOfRatings;

    /**
     * This is the same object as rootView. bind passes the root here instead of looking up a
     * separate child.
     */
    public final LinearLayout parent;

    public final RatingBar rating;

    /**
     * Unlike parent, this LinearLayout is found by its own id, so it is a separate view inside the
     * root.
     */
    public final LinearLayout ratingContainer;

    public final ImageView thumb;

    public final TextView type;

    public final TextView typeValue;

    /**
     * Only bind calls this constructor. It stores the references without checking them, so bind's
     * null checks are what guarantee that every field is non-null.
     */
    private CatalogitemBinding(
            LinearLayout rootView,
            Button assignButton,
            TextView catalogitemdescriptionValue,
            TextView catalogitemdurationValue,
            TextView catalogitemidValue,
            TextView catalogitemnameValue,
            TextView duration,
            TextView id_2,
            TextView numOfRatings,
            LinearLayout parent,
            RatingBar rating,
            LinearLayout ratingContainer,
            ImageView thumb,
            TextView type,
            TextView typeValue
    ) {
        this.rootView = rootView;
        this.assignButton = assignButton;
        this.catalogitemdescriptionValue = catalogitemdescriptionValue;
        this.catalogitemdurationValue = catalogitemdurationValue;
        this.catalogitemidValue = catalogitemidValue;
        this.catalogitemnameValue = catalogitemnameValue;
        this.duration = duration;
        this.id_2 = id_2;
        this.numOfRatings = numOfRatings;
        this.parent = parent;
        this.rating = rating;
        this.ratingContainer = ratingContainer;
        this.thumb = thumb;
        this.type = type;
        this.typeValue = typeValue;
    }


    public static CatalogitemBinding bind(View view) {
        int id;

        // Lookups run in this fixed order. The first missing id ends binding with a
        // NullPointerException naming that resource, so any later missing views go unreported in
        // the same run.
        id = R.id.assign_button;
        Button assignButton = (Button)ViewBindings.findChildViewById(view, id);
        if (assignButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.catalogitemdescription_value;
        TextView catalogitemdescriptionValue = (TextView)ViewBindings.findChildViewById(view, id);
        if (catalogitemdescriptionValue == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.catalogitemduration_value;
        TextView catalogitemdurationValue = (TextView)ViewBindings.findChildViewById(view, id);
        if (catalogitemdurationValue == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.catalogitemid_value;
        TextView catalogitemidValue = (TextView)ViewBindings.findChildViewById(view, id);
        if (catalogitemidValue == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.catalogitemname_value;
        TextView catalogitemnameValue = (TextView)ViewBindings.findChildViewById(view, id);
        if (catalogitemnameValue == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.duration;
        TextView duration = (TextView)ViewBindings.findChildViewById(view, id);
        if (duration == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        // The view with id R.id.id is held in the local txtid and is passed on into the field
        // id_2.
        id = R.id.id;
        TextView txtid = (TextView)ViewBindings.findChildViewById(view, id);
        if (txtid == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.numOfRatings;
        TextView numOfRatings = (TextView)ViewBindings.findChildViewById(view, id);
        if (numOfRatings == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        // The root cast comes after eight lookups. If one of those children is missing, its
        // NullPointerException is thrown first. Otherwise a root that is not a LinearLayout fails
        // here with ClassCastException.
        LinearLayout rootView = (LinearLayout)view;

        id = R.id.rating;
        RatingBar rating = (RatingBar)ViewBindings.findChildViewById(view, id);
        if (rating == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.ratingContainer;
        LinearLayout ratingContainer = (LinearLayout)ViewBindings.findChildViewById(view, id);
        if (ratingContainer == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.thumb;
        ImageView thumb = (ImageView)ViewBindings.findChildViewById(view, id);
        if (thumb == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.type;
        TextView type = (TextView)ViewBindings.findChildViewById(view, id);
        if (type == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        id = R.id.type_value;
        TextView typeValue = (TextView)ViewBindings.findChildViewById(view, id);
        if (typeValue == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(id));
        }

        // The argument order must match the constructor exactly. Many arguments are TextViews, so
        // swapping two of them would still compile but would bind the wrong views to the fields.
        return new CatalogitemBinding(
                rootView,
                assignButton,
                catalogitemdescriptionValue,
                catalogitemdurationValue,
                catalogitemidValue,
                catalogitemnameValue,
                duration,
                txtid,
                numOfRatings,
                rootView,     /*parent*/
                rating,
                ratingContainer,
                thumb,
                type,
                typeValue
        );
    }

    public static CatalogitemBinding inflate(LayoutInflater inflater) {
        // Passing a null parent with no attach gives a detached root.
        return inflate(inflater, null, false);
    }

    public static CatalogitemBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Attach is false so that bind gets the layout root. When attachToParent is true, addView
        // below needs a non-null parent.
        View v = inflater.inflate(R.layout.catalogitem, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    @Override
    public LinearLayout getRoot() {
        // Returns the same LinearLayout that callers also see through the parent field.
        return rootView;
    }
}
