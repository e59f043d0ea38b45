/*
 * Lists the available blogs and opens one of them in a BlogItemsFragment. Each resume clears the
 * lists, and a background thread fetches the blog list through Downloader. On the UI thread, the
 * names, ids and display array are then stored and a new IconicAdapter is set. A tap passes the
 * name and id at that position as the arguments BlogItemsFragment reads, replacing the details
 * container and adding the change to the back stack.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.containers.BlogContainerInfo;
import com.garsavo.opmw.containers.UserEventListener;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class BlogsFragment extends ListFragment implements ApplicationEventListener {
    private static final String LOG_TAG = "BlogsFragment";
    private static final boolean DBG = false;
    /**
     * Static, so it is shared by every instance; the adapter is built over whatever array was set
     * last.
     */
    private static String[] arrayOfItems;
    /**
     * Blog names, indexed in step with itemIDs. A tapped name is passed on as the title of the
     * blog view.
     */
    private ArrayList<String> items;
    private JSONArray blogs;
    int[] icons;
    private ArrayList<Integer> itemIDs;
    private ApplicationState rec;
    private boolean mDualPane;
    private boolean started = false;

    public static ArrayList getItems(BlogsFragment obj) {
        return obj.items;
    }

    /**
     * Always attaches a Bundle, even when args is null.
     */
    public static BlogsFragment newInstance(Bundle args) {
        BlogsFragment f = new BlogsFragment();
        if (args != null) {
            f.setArguments(args);
        } else {
            f.setArguments(new Bundle());
        }
        return f;
    }

    public static ApplicationState getRec(BlogsFragment r) {
        return r.rec;
    }

    public static void hideLoading(BlogsFragment obj) {
        obj.setCustomProgressBarIndeterminateVisibility(false);
    }

    public static void setBlogs(BlogsFragment obj, JSONArray arr) {
        obj.blogs = arr;
    }

    public static void setItems(BlogsFragment obj, ArrayList arr) {
        obj.items = arr;
    }

    public static void setItemIDs(BlogsFragment obj, ArrayList arr) {
        obj.itemIDs = arr;
    }

    public static String[] getArrayOfItems() {
        return arrayOfItems;
    }

    public static void setArrayOfItems(String[] obj) {
        arrayOfItems = obj;
    }

    /**
     * Unlike BlogItemsFragment, this fragment starts its fetch from onResume, not here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (rec == null) {
            rec = (ApplicationState) getActivity().getApplication();
            rec.setActiveFragment(this);
        }
        View detailsFrame = getActivity().findViewById(R.id.leftpane);
        mDualPane = detailsFrame != null
                && detailsFrame.getVisibility() == View.VISIBLE;
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.forums, container, false);
        // When hosted in the details container, the layout gets a white background.
        if (getId() == R.id.details) {
            LinearLayout lay = (LinearLayout) v.findViewById(R.id.parent);
            lay.setBackgroundResource(R.drawable.onpoint_white);
        }
        started = false;
        return v;
    }

    private void i18n() {
        // The title is the localized blogs phrase.
        getActivity().setTitle(rec.phrases.getPhrase("blogs"));
    }

    private void setCustomProgressBarIndeterminateVisibility(final boolean visible) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    LinearLayout ll = (LinearLayout) getView().findViewById(R.id.loading);
                    if (ll != null) {
                        ll.setVisibility((visible == true ? View.VISIBLE : View.GONE));
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void onLanguageUpdate() {
        if (rec == null) {
            return;
        }

        try {
            i18n();

        } catch (Exception e) {
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ListView listView = (ListView) getView().findViewById(
                android.R.id.list);
        listView.getFirstVisiblePosition();

        Bundle details = new Bundle();
        // Ignores taps beyond the loaded lists. This happens after onResume has cleared them while
        // the previous adapter still shows rows.
        if (position >= items.size() || position >= itemIDs.size()) {
            return;
        }
        details.putString("com.garsavo.opmw.blog", items.get(position));
        details.putInt("com.garsavo.opmw.id", itemIDs.get(position));

        // Replaces whatever is in the details container; going back restores the previous content.
        getFragmentManager().beginTransaction()
                .replace(R.id.details, BlogItemsFragment.newInstance(details))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null).commit();

    }

    @Override
    public void onStateUpdate(int newState, Bundle args) {
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rec == null) {
            rec = (ApplicationState) getActivity().getApplication();
            rec.setActiveFragment(this);
        }

        // Clearing in place empties the lists that the adapter and click handler read, so taps are
        // ignored until new data arrives.
        if (items != null && itemIDs != null) {
            items.clear();
            itemIDs.clear();
        } else {
            items = new ArrayList();
            itemIDs = new ArrayList();
        }
        // Every resume fetches the list again.
        setCustomProgressBarIndeterminateVisibility(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listener callbacks are empty; only the returned container is used.
                final BlogContainerInfo cInfo = Downloader.downloadBlogsList(
                        getRec(BlogsFragment.this), new UserEventListener() {
                            @Override
                            public void onDataReady(String contents) {

                            }

                            @Override
                            public void onUserEvent(String result) {

                            }

                        });

                // If getActivity() returns null after detach, the call throws, and this catch logs
                // it.
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            hideLoading(BlogsFragment.this);
                            setBlogs(BlogsFragment.this, cInfo.feeds);
                            setItems(BlogsFragment.this, cInfo.items);
                            setItemIDs(BlogsFragment.this, cInfo.itemIDs);
                            setArrayOfItems(cInfo.arrayOfItems);

                            // An adapter wraps the array it was built with, so a new adapter
                            // is built over the latest arrayOfItems.
                            setListAdapter(new IconicAdapter(
                                    getRec(BlogsFragment.this)
                                            .getActiveActivity()));

                        }
                    });
                } catch (Exception e) {
                    Logger.log(LOG_TAG, e);
                }
            }
        }).start();

        // The title is set right away, before the download finishes.
        i18n();

    }

    public void onThumbnailDownload(String link, int ytVideoId) {
    }

    @Override
    public synchronized void onValidationUpdate(int state, String msg) {

        if (rec == null) {
            return;
        }

        try {
            ValidationUtils.processActivityValidationRequest(getActivity(),
                    state, msg, rec);

        } catch (Exception e) {

        }

    }

    /**
     * Row count and filtering come from arrayOfItems, while labels come from items at the same
     * position; rows beyond the end of items get no label set.
     */
    public class IconicAdapter extends ArrayAdapter<String> {
        Activity context;

        public IconicAdapter(Activity context) {
            super(context, R.layout.playlistsrow, R.id.label,
                    getArrayOfItems());
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Recycled rows are reused as they are, since every row uses the same playlistsrow
            // layout.
            if (convertView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                row = inflater.inflate(R.layout.playlistsrow, null);
            }

            TextView label = (TextView) row.findViewById(R.id.label);

            if (getItems(BlogsFragment.this).size() > position) {
                SpannableString spanString = new SpannableString((CharSequence) getItems(BlogsFragment.this).get(position));
                label.setText(spanString);
            }

            TextView num = (TextView) row.findViewById(R.id.numberofitems);
            // The count field is blanked and every row gets the same blogs icon.
            num.setText("");
            ImageView icon = (ImageView) row.findViewById(R.id.icon);

            icon.setImageResource(R.drawable.g_blogs);
            return (row);
        }
    }
}
