/*
 * Supplies a list of MediaCategory to an Android adapter view, one row per category showing its
 * name and description. The LayoutInflater is taken once, at construction, from the application
 * state's active activity. New rows cache their two text views and their category in a ViewHolder
 * set as the row's tag, and the text is then filled from that holder.
 */
package com.garsavo.opmw.containers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;

import java.util.ArrayList;

public class MediaCategoryBaseAdapter extends BaseAdapter {

    private static final String LOG_TAG = "MediaCategoryBaseAdapter";
    private static final boolean DBG = false;

    public static class ViewHolder {
        public MediaCategory category;
        public TextView title, desc;
        public boolean isDefault = false;
    }

    private ArrayList<MediaCategory> categories;
    private ApplicationState applicationState;
    Activity context;
    LayoutInflater inflater;

    public MediaCategoryBaseAdapter(ApplicationState applicationState, ArrayList<MediaCategory> categories) {
        super();
        this.applicationState = applicationState;
        this.categories = categories;
        inflater = LayoutInflater.from(applicationState.getActiveActivity());
    }

    public ArrayList<MediaCategory> getCategories() {
        return categories;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows rather than throwing.
        if (null != categories) {
            return categories.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the position is at or beyond the list size.
        return (categories.size() > position) ? categories.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the categories' own ids, -1 for an out-of-range position; hasStableIds
        // relies on these.
        return (categories.size() > position && position >= 0) ? categories.get(position).getId() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        ViewHolder holder = null;
        if (null != convertView) holder = (ViewHolder) convertView.getTag();
        if (null != convertView && null == holder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            // Builds a fresh row from media_category_item and ties it to the category at this
            // position.
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.media_category_item, null);
            holder.title = rowView.findViewById(R.id.title);
            holder.desc = rowView.findViewById(R.id.desc);
            holder.category = this.categories.get(position);
            rowView.setTag(holder);
        }

        // Text comes from the category held in the row's ViewHolder, not from a new lookup by
        // position.
        holder.title.setText( holder.category.getName() );
        holder.desc.setText( holder.category.getDescription() );

        return rowView;
    }

    /**
     * Only swaps the list reference; no change notification is sent from here.
     */
    public void setCategories(ArrayList<MediaCategory> categories) {
        this.categories = categories;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
