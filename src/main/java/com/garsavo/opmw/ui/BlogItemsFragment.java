/*
 * Shows the entries of one blog as a list. The blog name and id come from the fragment arguments.
 * A background thread fetches the blog through Downloader, and then, on the UI thread, it swaps in
 * three parallel lists (JSON items, display names and ids) and rebinds the list adapter. Tapping a
 * row opens its HTML description in DisplayHTMLScreen, a long press offers to open its link in a
 * viewer, and the refresh menu entry runs the download again. IconicAdapter draws each row from
 * the same index in those lists, so itemIDs must have an entry for every name, while items may be
 * shorter.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.containers.BlogContainerInfo;
import com.garsavo.opmw.containers.UserEventListener;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogItemsFragment extends ListFragment implements ApplicationEventListener {
    /**
     * Sentinel value stored in itemIDs. A row whose id equals it is drawn with the forummorerow
     * layout, which shows only its name.
     */
    private final static int LOAD_MORE_ITEMS = -2;
    private final static boolean DBG = false;
    private static final String LOG_TAG = "BlogItemsFragment";
    /**
     * Row titles. This is the list the adapter is built over, and it is indexed in step with
     * itemIDs and items.
     */
    private ArrayList<String> itemsNames;
    private JSONArray forums;
    /**
     * One JSON object per entry. Its link, description and pubdate fields are read by the row's
     * position.
     */
    private ArrayList<JSONObject> items;
    IconicAdapter mAdapter;
    private ArrayList<Integer> itemIDs;
    private ApplicationState rec;
    private boolean mDualPane;
    private int offset = 0;
    private String blogName;
    private int blogId;
    private boolean started = false;

    /**
     * Lets the download thread read the id taken from the arguments in onActivityCreated.
     */
    public static int getBlogId(BlogItemsFragment obj) {
        return obj.blogId;
    }

    /**
     * Always attaches a Bundle, so getArguments() in onActivityCreated is non-null even when args
     * is null.
     */
    public static BlogItemsFragment newInstance(Bundle args) {
        BlogItemsFragment f = new BlogItemsFragment();
        if (args != null) {
            f.setArguments(args);
        } else {
            f.setArguments(new Bundle());
        }
        return f;
    }

    public static void setForums(BlogItemsFragment obj, JSONArray arr) {
        obj.forums = arr;
    }

    public static ArrayList getItems(BlogItemsFragment obj) {
        return obj.items;
    }

    public static void setItems(BlogItemsFragment obj, ArrayList arr) {
        obj.items = arr;
    }

    public static ArrayList getItemsNames(BlogItemsFragment obj) {
        return obj.itemsNames;
    }

    public static ApplicationState getRec(BlogItemsFragment r) {
        return r.rec;
    }

    public static void hideLoading(BlogItemsFragment obj) {
        obj.setCustomProgressBarIndeterminateVisibility(false);
    }

    public static ArrayList getItemIDs(BlogItemsFragment obj) {
        return obj.itemIDs;
    }

    public static void setItemsNames(BlogItemsFragment obj, ArrayList arr) {
        obj.itemsNames = arr;
    }

    public static void setItemIDs(BlogItemsFragment obj, ArrayList arr) {
        obj.itemIDs = arr;
    }

    /**
     * Posts to the UI thread because the download thread also reaches this through hideLoading. An
     * exception thrown while posting, such as when getActivity() returns null after detach, is
     * swallowed, so the call then does nothing.
     */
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looks up the application state only once, and registers this fragment as the active one
        // with it.
        if (rec == null) {
            rec = (ApplicationState) getActivity().getApplication();
            rec.setActiveFragment(this);
        }
        // Check to see if we have a frame in which to embed the details
        // fragment directly in the containing UI.
        View detailsFrame = getActivity().findViewById(R.id.leftpane);
        // Dual-pane means the activity has a leftpane view and that view is visible.
        mDualPane = detailsFrame != null
                && detailsFrame.getVisibility() == View.VISIBLE;

        Bundle args = getArguments();

        // blogName becomes the activity title in i18n(). blogId defaults to -1 when the key is
        // missing and is passed on to Downloader.downloadBlogById.
        blogName = args.getString("com.garsavo.opmw.blog");
        blogId = args.getInt("com.garsavo.opmw.id", -1);
        // After this, a long press on a list row calls onCreateContextMenu.
        registerForContextMenu(getView().findViewById(android.R.id.list));

        // Starts the first fetch; the list stays unbound until the background thread returns.
        downloadItems();

        setHasOptionsMenu(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The chosen item is matched by its localized title, which is the same view_link phrase
        // that onCreateContextMenu adds, so both must use that key. A missing link field throws
        // JSONException, which is ignored, so nothing opens.
        AdapterView.AdapterContextMenuInfo info = null;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            JSONObject obj = items.get(info.position);
            String attachemntLink = obj.getString("link");

            if (item.getTitle().equals(rec.phrases.getPhrase("view_link"))) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(attachemntLink));
                startActivity(i);
            } else {
                Logger.log(LOG_TAG, "TODO: Implement " + item.getTitle());
            }
        } catch (JSONException e) {
        }

        // Returning false lets the framework continue its normal handling of the item.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        menu.setHeaderTitle(rec.phrases.getPhrase("blog_options_menu"));
        // Adds a single entry, titled with the localized view_link phrase.
        menu.add(rec.phrases.getPhrase("view_link"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.blog_menu, menu);

        // The static menu is inflated first, then the refresh title is replaced with the localized
        // phrase.
        menu.findItem(R.id.refresh).setTitle(rec.phrases.getPhrase("refresh"));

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

    /**
     * Only the title follows the language, and it uses the blog name rather than a phrase.
     */
    private void i18n() {
        getActivity().setTitle(blogName);
    }

    @Override
    public synchronized void onLanguageUpdate() {
        // Language events that arrive before onActivityCreated or onResume has set rec are
        // ignored.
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

        try {
            // Hands the entry's HTML description and its link to DisplayHTMLScreen. If either
            // field is missing, a JSONException is logged and nothing opens.
            Intent i = new Intent();
            i.setClass(this.getActivity(), DisplayHTMLScreen.class);
            i.putExtra("com.garsavo.opmw.text", items.get(position)
                    .getString("description"));
            i.putExtra("com.garsavo.opmw.mime", "text/html");
            i.putExtra("com.garsavo.opmw.link", items.get(position).getString("link"));

            startActivity(i);
        } catch (NumberFormatException e) {
            Logger.log(LOG_TAG, e);
        } catch (JSONException e) {
            Logger.log(LOG_TAG, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh reuses downloadItems. Returning true reports every menu item as handled,
        // including ones this method does not act on.
        if (item.getItemId() == R.id.refresh) {
            downloadItems();
        }

        return true;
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

        // Covers the case where rec has not been set yet, the same way onActivityCreated does.
        if (rec == null) {
            rec = (ApplicationState) getActivity().getApplication();
            rec.setActiveFragment(this);
        }

        // Sets the activity title to the blog name on every resume.
        i18n();

    }

    public void onThumbnailDownload(String link, int ytVideoId) {

    }

    @Override
    public synchronized void onValidationUpdate(int state, String msg) {

        if (rec == null) {
            return;
        }

        // Hands validation events to ValidationUtils along with the current activity; any failure
        // is ignored.
        try {
            ValidationUtils.processActivityValidationRequest(getActivity(),
                    state, msg, rec);

        } catch (Exception e) {

        }

    }

    private void downloadItems() {
        // Only the first call allocates empty lists, so getItemsNames is non-null when the adapter
        // is first built, even if that download fails. Later calls keep the old lists until a
        // successful download replaces them.
        if (items == null) {
            items = new ArrayList();
            itemsNames = new ArrayList();
            itemIDs = new ArrayList();
        }

        // The loading row is shown here and hidden again on the UI thread once the thread ends,
        // whatever the outcome.
        setCustomProgressBarIndeterminateVisibility(true);
        // Network work runs on a plain thread, and its results are applied only through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                BlogContainerInfo downloaded = null;
                try {

                    // The listener callbacks are empty; only the returned container is used. Any
                    // exception leaves downloaded null.
                    BlogContainerInfo cInfo = Downloader.downloadBlogById(
                            getRec(BlogItemsFragment.this), getBlogId(BlogItemsFragment.this),
                            new UserEventListener() {
                                @Override
                                public void onDataReady(String contents) {
                                }

                                @Override
                                public void onUserEvent(String result) {
                                }
                            });

                    downloaded = cInfo;
                } catch (Exception t) {
                    Logger.log(LOG_TAG, t);
                }
                // Copied into a final local so the UI Runnable can capture it.
                final BlogContainerInfo cInfo = downloaded;
                // If the fragment is no longer attached when the download ends, the result is
                // dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            hideLoading(BlogItemsFragment.this);
                            // Each setter replaces a whole list with the one from the container,
                            // on the UI thread. A failed download (no names list) keeps the
                            // previous lists.
                            if (cInfo != null && cInfo.itemNames != null) {
                                setForums(BlogItemsFragment.this, cInfo.feeds);

                                setItems(BlogItemsFragment.this, cInfo.jsonItems);
                                setItemsNames(BlogItemsFragment.this, cInfo.itemNames);
                                setItemIDs(BlogItemsFragment.this, cInfo.itemIDs);
                            }
                            // A new adapter is created over the names list current at that moment
                            // whenever that list was replaced. Otherwise notifyDataSetChanged is
                            // called.
                            if (mAdapter == null || mAdapter.objects != getItemsNames(BlogItemsFragment.this)) {
                                mAdapter = new IconicAdapter(getRec(
                                        BlogItemsFragment.this)
                                        .getActiveActivity(),
                                        R.layout.forumitemrow, R.id.title,
                                        getItemsNames(BlogItemsFragment.this));

                                // The adapter is attached to the list here, and
                                // setTextFilterEnabled lets typed text filter the rows through the
                                // adapter's filter.
                                setListAdapter(mAdapter);
                                getListView().setTextFilterEnabled(true);
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }

                        }
                    });
                }

            }
        }).start();

    }

    /**
     * Keeps its own reference to the backing names list, so downloadItems can tell by identity
     * whether a new list has arrived. getCount reads that list's size directly.
     */
    public class IconicAdapter extends ArrayAdapter<String> {
        Activity context;
        List<String> objects;

        public IconicAdapter(Activity context, int resourceId,
                int textViewResourceId, List<String> objects) {
            super(context, resourceId, textViewResourceId, objects);
            this.objects = objects;
            this.context = context;

        }

        @Override
        public int getCount() {
            return (objects.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = null;
            ForumViewWrapper wrapper = null;

            // A recycled view is reused only if it carries a ForumViewWrapper tag. The load-more
            // row is given no tag, so it is never reused as an entry row.
            if (convertView != null && convertView.getTag() instanceof ForumViewWrapper) {
                row = convertView;
                wrapper = (ForumViewWrapper) convertView.getTag();
            } else {
                LayoutInflater inflater = context.getLayoutInflater();
                row = inflater.inflate(R.layout.blog_item_row, null);

                wrapper = new ForumViewWrapper(row);
                row.setTag(wrapper);
            }

            // itemIDs is read at the same position as the names, so it must be at least as long as
            // the names list.
            int itemID = (Integer) getItemIDs(BlogItemsFragment.this).get(position);
            if (itemID == LOAD_MORE_ITEMS) {
                // The load-more row is inflated fresh every time, and the wrapper prepared above
                // is not used for it.
                row = context.getLayoutInflater().inflate(R.layout.forummorerow, null);
                TextView txt = (TextView) row.findViewById(R.id.moreitems);
                txt.setText((CharSequence) getItemsNames(BlogItemsFragment.this).get(position));
            } else {
                wrapper.getTitle().setText((CharSequence) getItemsNames(BlogItemsFragment.this).get(position));

                wrapper.getIcon().setImageResource(R.drawable.g_forum_item);

                try {
                    // Rows with no matching JSON object get only a title and icon; their date and
                    // preview are not set here.
                    if (getItems(BlogItemsFragment.this).size() > position) {
                        JSONObject obj = (JSONObject) getItems(BlogItemsFragment.this).get(position);

                        wrapper.getPubDate().setText(TimeUtils.formatReadableDateTime(obj.getString("pubdate"), false, getRec(BlogItemsFragment.this)));

                        wrapper.getDescription().setVisibility(View.VISIBLE);
                        int len = 140;
                        // Image tags are stripped from the raw HTML before conversion, then the
                        // plain text is cut to 140 characters. For example, a 200-character text
                        // shows its first 140 characters plus "...", while a 90-character text is
                        // shown whole.
                        String plain = Html.fromHtml(obj.getString("description").replaceAll("<img[^>]+?>", "")).toString();
                        String des = plain.substring(0, Math.min(len, plain.length()));
                        String end = "";

                        if ((plain.length() > len)) {
                            end = "...";
                        }
                        des = des + end;
                        // Html.fromHtml turns escaped markup such as &lt;b&gt; into a literal
                        // "<b>". This pass deletes such tag-like text from the finished preview.
                        des = des.replaceAll("\\<[^>]*\\>", "");
                        wrapper.getDescription().setText(des);
                    }

                } catch (JSONException e) {
                    // A missing pubdate or description field stops the rest of the row; the title
                    // and icon are already set by then.
                    Logger.log(LOG_TAG, e);
                } catch (Exception e) {
                    Logger.log(LOG_TAG, e);
                }
            }
            return (row);
        }
    }

    /**
     * Caches a row's child views. Each view is looked up once on first use and then reused for as
     * long as the row is recycled.
     */
    public class ForumViewWrapper {
        TextView title = null;
        TextView pubdate = null;
        TextView description = null;
        ImageView icon = null;
        View base = null;

        public ForumViewWrapper(View base) {
            this.base = base;
        }

        public TextView getDescription() {
            if (description == null) {
                description = (TextView) base.findViewById(R.id.description);

            }
            return (description);
        }

        public ImageView getIcon() {
            if (icon == null) {
                icon = (ImageView) base.findViewById(R.id.type);

            }
            return (icon);
        }

        public TextView getPubDate() {
            if (pubdate == null) {
                pubdate = (TextView) base.findViewById(R.id.date);

            }
            return (pubdate);
        }

        public TextView getTitle() {
            if (title == null) {
                title = (TextView) base.findViewById(R.id.title);
            }
            return (title);
        }

    }

    public void showAttachment(File file) {

        String fileName = file.getName();
        Intent i = null;
        String attachType = TypeUtils.getNuggetType(fileName);
        String attachExtension = FileUtils.getFileExtension(fileName, false);
        String attachMime = TypeUtils.getMimeType(attachExtension);

        if (attachType.equals("video")) {

            i = new Intent(getActivity(), PlayMediaScreen.class);
            i.putExtra("com.garsavo.opmw.filename", fileName);

        } else if (attachType.equals("audio")) {

            i = new Intent(android.content.Intent.ACTION_VIEW);

            i.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), attachMime);

        } else if (attachType.equals("image")) {

            i = new Intent(android.content.Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), attachMime);

        }

        if (i != null) {
            startActivity(i);
        }

    }

    public void viewAttachment(int attachmentId) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://" + Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(rec)) + "/opforum/viewfile?uk=" + rec.getUK() + "&id=" + attachmentId));
        startActivity(i);
    }


    public void getAttachment(int attachmentId) {
    }
}
