/*
 * Shows the signed-in user's assignments, the assignments of one playlist, or the user's skill
 * profiles, each in two tabs: "all" and "by status". onCreate picks the mode from the launching
 * intent's extras, loads the shared `assignments` or `skillProfiles` list from `rec.db`, sorts it,
 * and binds the first tab's ListView to an adapter over that same list. The second tab's ListView
 * is bound only when that tab is first selected. Both tabs read one list, so each tab switch,
 * resume or state update re-sorts it in place and notifies the open tab's adapter. Menu actions
 * change the sort order (through a dialog) and the visibility of the download-status icons.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.AssignmentStatus;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.constants.SortMethod;
import com.garsavo.opmw.containers.AssessmentSet;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Assignments;
import com.garsavo.opmw.containers.Course;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.Playlist;
import com.garsavo.opmw.containers.ScormCourse;
import com.garsavo.opmw.containers.SkillProfile;
import com.garsavo.opmw.containers.SkillProfiles;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Registers as an ApplicationEventListener, and becomes the application's active activity in
 * onCreate and onResume. Many handlers are synchronized on the activity, so lifecycle callbacks,
 * menu actions and state updates that refill or re-sort the lists run one at a time.
 */
public class AssignmentsListScreen extends OnPointFragmentActivity implements ApplicationEventListener {
    private static final String LOG_TAG = "AssignmentsListScreen";
    private static final boolean DBG = false;
    /**
     * Dialog id passed to showDialog in onOptionsItemSelected and to removeDialog after a choice,
     * and matched in onCreateDialog.
     */
    private static final int DIALOG_SORT_ORDER = 1;
    /**
     * Start out as density-independent sizes and are multiplied by the display's scaledDensity
     * once in onCreate. After that they are pixel values used by changePadding.
     */
    private int syncStatusIconWidth = 18, initialPadding = 30;
    private TabHost tabHost;
    private ListView allAssignmentsListView, assignmentsByStatusListView;
    /**
     * Set to true in onCreate and flipped by the toggle_sync menu item. It decides whether
     * download-status icons are visible and whether row text leaves room for them.
     */
    private boolean syncToggle;
    private ApplicationState rec;
    /**
     * The single list that backs every AssignmentsAdapter. It is never reassigned, only cleared
     * and refilled, so adapters built earlier keep seeing the current contents.
     */
    private ArrayList<Assignment> assignments = new ArrayList<Assignment>();
    /**
     * Backs every SkillProfilesAdapter the same way `assignments` backs the assignment adapters.
     * It is never reassigned, only cleared and refilled.
     */
    private ArrayList<SkillProfile> skillProfiles = new ArrayList<SkillProfile>();
    private Playlist playlist = null;
    /**
     * At most one of the three mode flags is set in onCreate, checked in the order playlist, skill
     * profile, assignment. thumbnailMode comes from the user preference and picks between
     * thumbnails and small type icons in each row.
     */
    private boolean playlistMode, skillProfileMode, assignmentMode, thumbnailMode;
    /**
     * 0 for the "all" tab and 1 for the "by status" tab. It selects which ListView's adapter is
     * notified after a reload or a sort.
     */
    private int tabOpened = 0;
    /**
     * Chooses the group-playlist queries over the user-playlist queries, both when loading the
     * playlist and when loading its assignments.
     */
    private boolean group = false;
    private static final String TAB_1 = "tab1";
    private static final String TAB_2 = "tab2";
    /**
     * Stays false until the first onResume, so the first resume after onCreate skips a second
     * reload.
     */
    private boolean /* control lists re-rendering */started = false;

    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rec = (ApplicationState) getApplication();
        rec.setActiveActivity(this);

		/* before honeycomb use a custom title bar */
        if (!getIntent().hasExtra("col") && !ActivityHelper.isHoneycomb())
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The custom title feature is requested before this call because Android only accepts
        // window features before the content view is set.
        setContentView(R.layout.assignmentslist);

        // The "col" extra turns off the title bar setup here and, in initializeTab, the opening of
        // item screens on click.
        if (!getIntent().hasExtra("col")) {
            SessionUtils.setupTitleBar(this, rec, true);
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The int *= float assignment truncates toward zero. At a scaledDensity of 1.5, the icon
        // width becomes 27 and the padding 45. At 1.33, the padding becomes 39 (39.9 truncated).
        syncStatusIconWidth *= dm.scaledDensity;
        initialPadding *= dm.scaledDensity;
        syncToggle = true;

        // Defaults to true when the user has no stored preference.
        thumbnailMode = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_thumbnail_mode", true);

        Intent intent = getIntent();
        // Playlist mode?
        if (intent.hasExtra("com.garsavo.opmw.playlistid")) {
            // A playlist id extra selects playlist mode even if a skillprofiles extra is also
            // present. Skill profile mode needs only the skillprofiles extra to exist, whatever
            // its value. Any other intent falls through to assignment mode.
            playlistMode = true;
            if (!intent.hasExtra("com.garsavo.opmw.playlistid") || !intent.hasExtra("com.garsavo.opmw.group")) {
                Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
                finish();
                return;
            } else {
                // Falls back to -1 if the id extra is not an int. The lookup below then decides
                // whether a playlist exists.
                int playlistId = intent.getIntExtra("com.garsavo.opmw.playlistid", -1);
                group = intent.getBooleanExtra("com.garsavo.opmw.group", false);
                if (group)
                    playlist = rec.db.getUserGroupPlaylist(playlistId);
                else
                    playlist = rec.db.getUserPlaylist(PrefsUtils.getUserId(rec), playlistId);
                // A missing playlist ends the activity before any list or tab is built, so later
                // code in playlist mode can rely on `playlist` being non-null.
                if (playlist == null) {
                    Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
                    finish();
                    return;
                }
            }
        }
        // Skill profile mode?
        else if (intent.hasExtra("com.garsavo.opmw.skillprofiles"))
            skillProfileMode = true;
        // If none of the modes above, it must be assignment mode
        else
            assignmentMode = true;

        // The lists must be filled before initializeTab, because the adapters created there read
        // their rows straight from these shared lists.
        initializeComponents();
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        getResources();

        // TAB 1 - All assignments
        View view1 = getLayoutInflater().inflate(R.layout.tabview, null);
        ImageView iview = (ImageView) view1.findViewById(R.id.icon);
        iview.setImageResource(R.drawable.all);

        TextView v1 = (TextView) view1.findViewById(R.id.caption);
        v1.setText(rec.phrases.getPhrase("all"));

        tabHost.addTab(tabHost.newTabSpec(TAB_1)
                .setIndicator(view1)
                .setContent(R.id.all_assignments_tab));

        // TAB 2 - Assignments by status
        View view2 = getLayoutInflater().inflate(R.layout.tabview, null);
        iview = (ImageView) view2.findViewById(R.id.icon);
        iview.setImageResource(R.drawable.by_status);
        v1 = (TextView) view2.findViewById(R.id.caption);
        v1.setText(rec.phrases.getPhrase("by_status"));

        tabHost.addTab(tabHost.newTabSpec(TAB_2)
                .setIndicator(view2)
                .setContent(R.id.assignments_by_status_tab));

        // Each tab change re-sorts the shared list for the newly selected tab. The tab's ListView
        // gets an adapter only on its first visit, since its field stays null until initializeTab
        // binds it.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String arg0) {
                boolean hasList = false;
                if (arg0.equals(TAB_1)) {
                    tabOpened = 0;
                    // A non-null field means the tab already has an adapter over the shared list,
                    // so the re-sort below plus that adapter's own notification is enough.
                    hasList = allAssignmentsListView != null;
                } else if (arg0.equals(TAB_2)) {
                    tabOpened = 1;
                    hasList = assignmentsByStatusListView != null;
                }
                // Because both tabs share one list, switching to "by status" and back reorders the
                // data every time. The first tab goes back to the saved sort preference, or to
                // database order in playlist mode.
                sortForTab(tabOpened);
                // Initialize tab if needed
                if (!hasList)
                    initializeTab(tabOpened);
            }
        });

        // Sort order
        sortForTab(tabOpened);
        // Initialize first tab
        initializeTab(tabOpened);
    }

    /**
     * Reloads the mode's list from the database and resets the activity title. It is called from
     * onCreate and from each onResume after the first.
     */
    public void initializeComponents() {
        initializeLists();
        i18n();
    }

    /**
     * Refills the shared list for the current mode while keeping the same list object, so existing
     * adapters stay valid. If the open tab already has an adapter, its automatic notification is
     * turned off during the refill, and a single notifyDataSetChanged is sent at the end.
     */
    private void initializeLists() {
        ArrayList<Assignment> incomingAssignments = null;

        SkillProfilesAdapter arrayAdapter = null;
        AssignmentsAdapter assignmentsAdapter = null;

        if (skillProfileMode) {
            // Only the adapter of the tab in `tabOpened` is looked up. The other tab's adapter, if
            // one exists, is not notified here.
            if (tabOpened == 0 && allAssignmentsListView != null) {
                arrayAdapter = (SkillProfilesAdapter) allAssignmentsListView.getAdapter();
            } else if (tabOpened == 1 && assignmentsByStatusListView != null) {
                arrayAdapter = (SkillProfilesAdapter) assignmentsByStatusListView.getAdapter();
            }
            // ArrayAdapter's notifyDataSetChanged turns automatic notification back on, so the
            // call at the end of this method restores the normal behavior.
            if (null != arrayAdapter) arrayAdapter.setNotifyOnChange(false);
        } else {
            if (tabOpened == 0 && allAssignmentsListView != null) {
                assignmentsAdapter = (AssignmentsAdapter) allAssignmentsListView.getAdapter();
            } else if (tabOpened == 1 && assignmentsByStatusListView != null) {
                assignmentsAdapter = (AssignmentsAdapter) assignmentsByStatusListView.getAdapter();
            }
            if (null != assignmentsAdapter) assignmentsAdapter.setNotifyOnChange(false);
        }

        if (playlistMode) {
            // Group playlists and personal playlists come from different queries, both keyed by
            // the current user id and the playlist id.
            if (group)
                incomingAssignments = rec.db.getUserGroupPlaylistAssignments(PrefsUtils.getUserId(rec), playlist.getId());
            else
                incomingAssignments = rec.db.getUserPlaylistAssignments(PrefsUtils.getUserId(rec), playlist.getId());
            // Erase previous assignments and add to new ones
            int sz = incomingAssignments.size();
            // The list is cleared only after the new rows have been fetched, so a failing query
            // leaves the old rows in place.
            assignments.clear();
            for (int i = 0; i < sz; i++)
                assignments.add(incomingAssignments.get(i));
        } else if (skillProfileMode) {
            // Each profile gets its own assignment list through one extra query per profile.
            // SkillProfilesAdapter reads that list to combine download states.
            ArrayList<SkillProfile> incomingSkillProfiles = rec.db.getUserSkillProfiles(PrefsUtils.getUserId(rec));
            // Erase previous skillProfiles and add to new ones
            skillProfiles.clear();
            int sz = incomingSkillProfiles.size();
            for (int i = 0; i < sz; i++) {
                SkillProfile skillProfile = incomingSkillProfiles.get(i);
                skillProfile.setAssignments(rec.db.getUserSkillProfileAssignments(PrefsUtils.getUserId(rec), skillProfile.getId()));
                skillProfiles.add(skillProfile);
            }
        } else if (assignmentMode) {
            // Assignment mode - determine if all assignments are required
            Intent intent = getIntent();
            // Required assignments?
            if (intent.hasExtra("com.garsavo.opmw.required") &&
                    intent.getBooleanExtra("com.garsavo.opmw.required", false)) {
                // The "required" extra is checked first. If both the required and optional flags
                // are true, only required assignments are loaded. If neither is true, all of the
                // user's assignments are loaded.
                incomingAssignments = rec.db.getUserRequiredAssignments(PrefsUtils.getUserId(rec));
            }
            // Or optional?
            else if (intent.hasExtra("com.garsavo.opmw.optional") &&
                    intent.getBooleanExtra("com.garsavo.opmw.optional", false)) {
                incomingAssignments = rec.db.getUserOptionalAssignments(PrefsUtils.getUserId(rec));
            }
            // Or all?
            else {
                incomingAssignments = rec.db.getUserAssignments(PrefsUtils.getUserId(rec));
            }
            // Erase previous assignments and add to new ones
            int sz = incomingAssignments.size();
            assignments.clear();
            for (int i = 0; i < sz; i++)
                assignments.add(incomingAssignments.get(i));
        }
        // Sends the single notification that was held back while the lists were rebuilt. Nothing
        // happens if the open tab has no adapter yet.
        if (skillProfileMode) {
            if (null != arrayAdapter) arrayAdapter.notifyDataSetChanged();
        } else {
            if (null != assignmentsAdapter) assignmentsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An ArrayAdapter over the activity's shared `assignments` list. Its row count follows that
     * list, and getView reads the same list by position.
     */
    public class AssignmentsAdapter extends ArrayAdapter<Assignment> {
        Activity context;
        LayoutInflater inflater;

        public AssignmentsAdapter(Activity context) {
            // Passing the field itself, not a copy, is what lets initializeLists and the sort
            // methods change rows without creating a new adapter.
            super(context, R.layout.assignmentsrow, R.id.label, assignments);
            this.context = context;
        }

        public View getView(final int position, final View convertView, ViewGroup parent) {
            // Reused rows carry their AssignmentListItemHolder as the view tag. A fresh row gets a
            // new holder filled with its child views.
            AssignmentListItemHolder holder = (convertView != null ? (AssignmentListItemHolder) convertView.getTag() : null);
            View cv = null;

            int status;
            int downloadStatus;

            if (convertView == null) {
                inflater = context.getLayoutInflater();
                cv = inflater.inflate(R.layout.assignmentsrow, null);

                holder = new AssignmentListItemHolder();
                holder.label = (TextView) cv.findViewById(R.id.label);
                holder.description = (TextView) cv.findViewById(R.id.description);
                holder.mDownloadStatus = (ImageView) cv.findViewById(R.id.assignmentDownloadStatusIcon);
                holder.iv = (ImageView) cv.findViewById(R.id.assignmentStatusIcon);
                holder.testStatusIcon = (ImageView) cv.findViewById(R.id.testStatusIcon);
                holder.typeIcon = (ImageView) cv.findViewById(R.id.icon);
                holder.thumbIcon = (ImageView) cv.findViewById(R.id.thumb);

                cv.setTag(holder);
            } else {
                cv = convertView;
            }

            // Exactly one of n, c, s or t is set, based on the assignment's type string. For any
            // other type all four stay null, so the icon branches below leave a reused row's sync
            // and type icons as they were.
            Assignment a = assignments.get(position);
            Nugget n = null;
            Course c = null;
            ScormCourse s = null;
            AssessmentSet t = null;

            if (a.getAssignmentType().equals("nugget")) {
                n = (Nugget) a;
            } else if (a.getAssignmentType().equals("course")) {
                c = (Course) a;
            } else if (a.getAssignmentType().equals("scorm")) {
                s = (ScormCourse) a;
            } else if (a.getAssignmentType().equals("testset")) {
                t = (AssessmentSet) a;
            }

            holder.description.setText(a.getDescription());
            holder.label.setText(assignments.get(position).getName());

            if (n != null) {
                // Download status codes map to images: 0 shows the red icon, 1 the yellow icon, 2
                // the green icon. Any other value keeps the previous image.
                downloadStatus = FileUtils.secureAssignmentDownloadStatus(a, rec);

                // Yellow
                if (downloadStatus == 1) {
                    holder.mDownloadStatus.setImageResource(R.drawable.g_synced_y);
                }
                // Not synced
                else if (downloadStatus == 0) {
                    holder.mDownloadStatus.setImageResource(R.drawable.g_synced_r);
                }
                // Synced
                else if (downloadStatus == 2) {
                    holder.mDownloadStatus.setImageResource(R.drawable.g_synced_g);
                }
                // Hide sync icon for unsyncable nuggets (ie cell cast)
                if (syncToggle && !n.getType().toLowerCase().equals("cellcast")) {
                    // The sync icon shows only when syncToggle is on and the nugget's type,
                    // compared in lower case, is not cellcast. Padding follows the same choice, so
                    // the text only leaves room for a visible icon.
                    holder.mDownloadStatus.setVisibility(View.VISIBLE);
                    changePadding(cv, true);
                } else {
                    holder.mDownloadStatus.setVisibility(View.INVISIBLE);
                    changePadding(cv, false);
                }

            } else if (c != null || s != null) {
                // Courses and SCORM courses share the nugget status mapping. Padding is requested
                // with an icon in both cases, and changePadding narrows it again when syncToggle
                // is off.
                downloadStatus = FileUtils.secureAssignmentDownloadStatus(a, rec);

                // Yellow
                if (downloadStatus == 1) {
                    holder.mDownloadStatus.setImageResource(R.drawable.g_synced_y);
                }
                // Not synced
                else if (downloadStatus == 0) {
                    holder.mDownloadStatus.setImageResource(R.drawable.g_synced_r);
                }
                // Synced
                else if (downloadStatus == 2) {
                    holder.mDownloadStatus.setImageResource(R.drawable.g_synced_g);
                }
                if (syncToggle) {
                    holder.mDownloadStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.mDownloadStatus.setVisibility(View.INVISIBLE);
                }
                changePadding(cv, true);
            } else if (t != null) {
                // Hide sync icon for test set assignments
                holder.mDownloadStatus.setVisibility(View.INVISIBLE);
                // Test sets never show a sync icon, so the text gets only the base padding.
                changePadding(cv, false);
            }

            // Display thumbnail or assignment type icon
            if (thumbnailMode) {
                // Thumbnails are looked up in THUMBNAIL_DIRECTORY by a type prefix plus the
                // assignment id. For example, nugget 42 reads "n42", course or SCORM 42 reads
                // "c42", and test set 42 reads "a42".
                File tfile = new File(Path.THUMBNAIL_DIRECTORY);
                if (n != null)
                    tfile = new File(Path.THUMBNAIL_DIRECTORY, "n" + assignments.get(position).getId());
                else if (c != null || s != null)
                    tfile = new File(Path.THUMBNAIL_DIRECTORY, "c" + assignments.get(position).getId());
                else if (t != null)
                    tfile = new File(Path.THUMBNAIL_DIRECTORY, "a" + assignments.get(position).getId());

                // A file counts as a thumbnail only if it exists and is longer than 48 bytes.
                // Otherwise, or if building the drawable throws, the row falls back to a bundled
                // thumbnail chosen by type.
                if (tfile.exists() && tfile.length() > 48)
                    try {
                        holder.thumbIcon.setImageDrawable(new BitmapDrawable(tfile.getAbsolutePath()));
                    } catch (Exception e) {
                        // The fallback matches the nugget's type string exactly and
                        // case-sensitively. Unknown nugget types get the notype image.
                        if (n != null) {
                            if (n.getType().equals("video"))
                                holder.thumbIcon.setImageResource(R.drawable.video_thumb);
                            else if (n.getType().equals("audio"))
                                holder.thumbIcon.setImageResource(R.drawable.audio_thumb);
                            else if (n.getType().equals("powerpoint"))
                                holder.thumbIcon.setImageResource(R.drawable.ppt_thumb);
                            else if (n.getType().equals("cellcast"))
                                holder.thumbIcon.setImageResource(R.drawable.cellcast_thumb);
                            else if (n.getType().equals("html"))
                                holder.thumbIcon.setImageResource(R.drawable.texthtml_thumb);
                            else if (n.getType().equals("pdf"))
                                holder.thumbIcon.setImageResource(R.drawable.pdf_thumb);
                            else
                                holder.thumbIcon.setImageResource(R.drawable.notype);
                        } else if (c != null || s != null)
                            holder.thumbIcon.setImageResource(R.drawable.courses_thumb);
                        else if (t != null)
                            holder.thumbIcon.setImageResource(R.drawable.test_thumb);
                    }
                else {
                    if (n != null) {
                        if (n.getType().equals("video"))
                            holder.thumbIcon.setImageResource(R.drawable.video_thumb);
                        else if (n.getType().equals("audio"))
                            holder.thumbIcon.setImageResource(R.drawable.audio_thumb);
                        else if (n.getType().equals("powerpoint"))
                            holder.thumbIcon.setImageResource(R.drawable.ppt_thumb);
                        else if (n.getType().equals("cellcast"))
                            holder.thumbIcon.setImageResource(R.drawable.cellcast_thumb);
                        else if (n.getType().equals("html"))
                            holder.thumbIcon.setImageResource(R.drawable.texthtml_thumb);
                        else if (n.getType().equals("pdf"))
                            holder.thumbIcon.setImageResource(R.drawable.pdf_thumb);
                        else
                            holder.thumbIcon.setImageResource(R.drawable.notype);
                    } else if (c != null || s != null)
                        holder.thumbIcon.setImageResource(R.drawable.courses_thumb);
                    else if (t != null)
                        holder.thumbIcon.setImageResource(R.drawable.test_thumb);
                }
                // The thumbnail view is made visible in every thumbnail-mode row, because rows
                // bound outside thumbnail mode hide it with GONE.
                holder.thumbIcon.setVisibility(View.VISIBLE);
            }
            else {
                // Without thumbnails, the small type icon shows the kind of item and the thumbnail
                // view is removed from layout.
                if (n != null) {
                    if (n.getType().equals("video"))
                        holder.typeIcon.setImageResource(R.drawable.g_video);
                    else if (n.getType().equals("audio"))
                        holder.typeIcon.setImageResource(R.drawable.g_audio);
                    else if (n.getType().equals("powerpoint"))
                        holder.typeIcon.setImageResource(R.drawable.g_slides);
                    else if (n.getType().equals("cellcast"))
                        holder.typeIcon.setImageResource(R.drawable.g_cellcast);
                    else if (n.getType().equals("html"))
                        holder.typeIcon.setImageResource(R.drawable.g_texthtml);
                    else if (n.getType().equals("pdf"))
                        holder.typeIcon.setImageResource(R.drawable.g_pdf);
                    else
                        holder.typeIcon.setImageResource(R.drawable.notype);
                } else if (c != null || s != null)
                    holder.typeIcon.setImageResource(R.drawable.g_courses);
                else if (t != null)
                    holder.typeIcon.setImageResource(R.drawable.g_tests);

                holder.thumbIcon.setVisibility(View.GONE);
            }
            // The status icon is set for these five statuses only. Any other status value keeps
            // the image the reused row already had.
            holder.iv.setVisibility(View.VISIBLE);

            /* Assignment Status */
            status = a.getStatus();
            if (status == AssignmentStatus.NOT_ATTEMPTED)
                holder.iv.setImageResource(R.drawable.g_not_attempted);
            else if (status == AssignmentStatus.INCOMPLETE)
                holder.iv.setImageResource(R.drawable.g_incomplete);
            else if (status == AssignmentStatus.COMPLETED)
                holder.iv.setImageResource(R.drawable.g_browsed);
            else if (status == AssignmentStatus.PROVISIONALLY_COMPLETED)
                holder.iv.setImageResource(R.drawable.g_provisionally_complete);
            else if (status == AssignmentStatus.FAILED)
                holder.iv.setImageResource(R.drawable.g_failed);

            int numtests = 0;

            // Drives the test badge. With several tests it shows a generic icon. With exactly one,
            // it shows that test's own status.
            numtests = a.getNumOfTests();

            // Show the test icon if the assignment has tests
            if (numtests >= 1) {
                // Rows with one or more tests show the badge. The final else hides it for zero or
                // negative counts.
                holder.testStatusIcon.setVisibility(View.VISIBLE);
            }
            if(numtests>1) {
                holder.testStatusIcon.setImageResource(R.drawable.test);
            }
            else if (numtests == 1) {
                // Looks up the user's record for the first test, keyed by that test, the
                // assignment type and the assignment id. This is one database read each time such
                // a row is bound.
                status = rec.db.getUserTest(PrefsUtils.getUserId(rec), a.getTestByIndex(0), a.getAssignmentType(), a.getId()).getStatus();

                if (status == AssignmentStatus.NOT_ATTEMPTED) {
                    holder.testStatusIcon.setImageResource(R.drawable.g_test_status);
                } else if (status == AssignmentStatus.INCOMPLETE) {
                    holder.testStatusIcon.setImageResource(R.drawable.g_test_status);
                } else if (status == AssignmentStatus.PROVISIONALLY_COMPLETED) {
                    holder.testStatusIcon.setImageResource(R.drawable.g_provisionally_complete);
                } else if (status == AssignmentStatus.COMPLETED) {
                    holder.testStatusIcon.setImageResource(R.drawable.g_test_pass);
                } else if (status == AssignmentStatus.PASSED) {
                    holder.testStatusIcon.setImageResource(R.drawable.g_test_pass);
                } else if (status == AssignmentStatus.FAILED) {
                    holder.testStatusIcon.setImageResource(R.drawable.g_test_fail);
                }
            }
            else {
                holder.testStatusIcon.setVisibility(View.INVISIBLE);
            }

            return cv;
        }
    }

    /**
     * Same row layout as AssignmentsAdapter, but backed by the shared `skillProfiles` list. Each
     * row merges the download states of all the profile's assignments into one sync icon.
     */
    public class SkillProfilesAdapter extends ArrayAdapter<SkillProfile> {
        Activity context;
        LayoutInflater inflater;

        public SkillProfilesAdapter(Activity context) {
            // Using the shared field lets initializeLists and the sort methods change the rows
            // this adapter shows.
            super(context, R.layout.assignmentsrow, R.id.label, skillProfiles);
            this.context = context;
        }

        public View getView(final int position, final View convertView, ViewGroup parent) {
            AssignmentListItemHolder holder = (convertView != null ? (AssignmentListItemHolder) convertView.getTag() : null);
            View cv = null;

            if (convertView == null) {
                inflater = context.getLayoutInflater();
                cv = inflater.inflate(R.layout.assignmentsrow, null);

                holder = new AssignmentListItemHolder();
                holder.label = (TextView) cv.findViewById(R.id.label);
                holder.description = (TextView) cv.findViewById(R.id.description);
                holder.mDownloadStatus = (ImageView) cv.findViewById(R.id.assignmentDownloadStatusIcon);
                holder.iv = (ImageView) cv.findViewById(R.id.assignmentStatusIcon);
                holder.typeIcon = (ImageView) cv.findViewById(R.id.icon);
                holder.thumbIcon = (ImageView) cv.findViewById(R.id.thumb);

                cv.setTag(holder);
            } else {
                cv = convertView;

            }
            SkillProfile s = skillProfiles.get(position);
            // This local list holds the profile's own assignments and hides the activity's field
            // of the same name inside this method.
            ArrayList<Assignment> assignments = s.getAssignments();

            holder.description.setText(s.getDescription());

            holder.label.setText(skillProfiles.get(position).getName());

            // Combine the download states of the profile's assignments
            int sz = assignments.size();
            // The counts combine like this. Any assignment with status 1 makes the icon yellow at
            // once. A mix of 0 and 2 in either order (for example [2,0] or [0,2]) also gives
            // yellow. All 2 gives green. All 0, or no assignments, leaves greenCount at 0 and
            // gives red.
            int redCount = 0;
            int greenCount = 0;
            int yellowCount = 0;
            int ret;
            for (int i = 0; i < sz; i++) {
                ret = FileUtils.secureAssignmentDownloadStatus(assignments.get(i), rec);
                switch (ret) {
                    case 0:
                        redCount++;
                        if (greenCount > 0)
                            yellowCount = 1;
                        break;
                    case 1:
                        yellowCount = 1;
                        // Stops the loop as soon as one assignment is partly downloaded, since the
                        // combined result can only be yellow.
                        i = sz;
                        break;
                    case 2:
                        greenCount++;
                }
                if (yellowCount > 0)
                    break;
            }

            // The red/green mix is checked again here because a 0 that comes before any 2 does not
            // set yellowCount inside the loop.
            if (yellowCount > 0 || (redCount > 0 && greenCount > 0))
                holder.mDownloadStatus.setImageResource(R.drawable.g_synced_y);
            else if (greenCount == 0)
                holder.mDownloadStatus.setImageResource(R.drawable.g_synced_r);
            else
                holder.mDownloadStatus.setImageResource(R.drawable.g_synced_g);

            if (syncToggle) {
                holder.mDownloadStatus.setVisibility(View.VISIBLE);
            } else {
                holder.mDownloadStatus.setVisibility(View.INVISIBLE);
            }
            // Skill profiles always ask for icon padding. changePadding still narrows it when
            // syncToggle is off.
            changePadding(cv, true);

            if (thumbnailMode) {
                File tfile = new File(Path.THUMBNAIL_DIRECTORY);
                // Profile thumbnails are named "s" plus the profile id, with the same 48-byte
                // length check and bundled fallback as assignment thumbnails.
                tfile = new File(Path.THUMBNAIL_DIRECTORY, "s" + skillProfiles.get(position).getId());

                if (tfile.exists() && tfile.length() > 48)
                    try {
                        holder.thumbIcon.setImageDrawable(new BitmapDrawable(tfile.getAbsolutePath()));
                    } catch (Exception e) {
                        holder.thumbIcon.setImageResource(R.drawable.learning_path_thumb);
                    }
                else
                    holder.thumbIcon.setImageResource(R.drawable.learning_path_thumb);

                holder.thumbIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.typeIcon.setImageResource(R.drawable.g_learning_paths);
                holder.thumbIcon.setVisibility(View.GONE);
            }
            // The status icon follows the same five-status mapping as assignment rows. Other
            // values keep the reused row's image.
            holder.iv.setVisibility(View.VISIBLE);

            /* Assignment Status */
            if (s.getStatus() == AssignmentStatus.NOT_ATTEMPTED)
                holder.iv.setImageResource(R.drawable.g_not_attempted);
            else if (s.getStatus() == AssignmentStatus.INCOMPLETE)
                holder.iv.setImageResource(R.drawable.g_incomplete);
            else if (s.getStatus() == AssignmentStatus.COMPLETED)
                holder.iv.setImageResource(R.drawable.g_browsed);
            else if (s.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED)
                holder.iv.setImageResource(R.drawable.g_provisionally_complete);
            else if (s.getStatus() == AssignmentStatus.FAILED)
                holder.iv.setImageResource(R.drawable.g_failed);

            return cv;
        }
    }

    /**
     * Sets only the right padding of the label and description. With the sync icon shown, it adds
     * the icon width to the base padding. At scaledDensity 2, that is 60 + 36 = 96 px instead of
     * 60 px.
     */
    private void changePadding(View view, boolean hasIcon) {
        TextView tv = (TextView) view.findViewById(R.id.label);
        TextView tv2 = (TextView) view.findViewById(R.id.description);

        if (syncToggle && hasIcon) {
            tv.setPadding(0, 0, initialPadding + syncStatusIconWidth, 0);
            tv2.setPadding(0, 0, initialPadding + syncStatusIconWidth, 0);
        } else {
            tv.setPadding(0, 0, initialPadding, 0);
            tv2.setPadding(0, 0, initialPadding, 0);
        }
    }

    @Override
    public synchronized Dialog onCreateDialog(int id) {
        AlertDialog ad;

        switch (id) {
            case DIALOG_SORT_ORDER:
                String[] sort_options = new String[6];
                sort_options[0] = rec.phrases.getPhrase("sort_A_to_Z");
                sort_options[1] = rec.phrases.getPhrase("sort_Z_to_A");
                sort_options[2] = rec.phrases.getPhrase("sort_by_type");
                sort_options[3] = rec.phrases.getPhrase("sort_by_duration");
                sort_options[4] = rec.phrases.getPhrase("sort_by_size");
                sort_options[5] = rec.phrases.getPhrase("sort_by_status");

                int sortSelection = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_sort_method", SortMethod.BY_NAME_ASC);

                // Make sure sort value is within a valid range, otherwise
                // reset to default
                if (sortSelection < 0 || sortSelection >= 6)
                    sortSelection = 0;
                final int sortChoice = sortSelection;

                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setTitle(rec.phrases.getPhrase("assignments_sort"))
                        .setSingleChoiceItems(sort_options, sortSelection, new DialogInterface.OnClickListener() {

                            // The click unchecks the option that was stored when the dialog was
                            // built and checks the clicked one, then saves the choice. It removes
                            // the dialog so the next showDialog rebuilds it from the new
                            // preference, and re-sorts the current mode's list.
                            public void onClick(DialogInterface dialog, int which) {
                                // This code is to manually bring down the highlight indicator on the view that has been previously selected
                                AlertDialog ad = (AlertDialog) dialog;
                                ListView lv = ad.getListView();
                                int first = lv.getFirstVisiblePosition();
                                int count = lv.getChildCount();
                                CheckedTextView ctv;

                                // Adapter positions become child indexes by subtracting the first
                                // visible position. With first = 2 and a stored choice of 3, child
                                // 1 is unchecked. Positions scrolled out of view are skipped.
                                int sel = sortChoice;
                                sel -= first;
                                int w = which - first;
                                if (sel >= 0 && sel < count) {
                                    ctv = (CheckedTextView) lv.getChildAt(sel);
                                    ctv.setChecked(false);
                                }
                                if (w >= 0 && w < count) {
                                    ctv = (CheckedTextView) lv.getChildAt(w);
                                    ctv.setChecked(true);
                                }

                                // Save sort preference
                                rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_sort_method", which);
                                // Dismiss dialog
                                removeDialog(AssignmentsListScreen.DIALOG_SORT_ORDER);
                                // Sort assignments or skillProfiles
                                if (skillProfileMode)
                                    applySkillProfilesSortMethod(which);
                                else
                                    applyAssignmentsSortMethod(which);
                            }
                        });

                // Any other dialog id falls through to the superclass.
                ad = ab.create();
                return ad;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public synchronized boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.assignments_menu, menu);
        menu.findItem(R.id.toggle_sync).setTitle(rec.phrases.getPhrase("assignments_toggle_sync"));
        menu.findItem(R.id.toggle_sync).setVisible(false);

        // No sorting in playlist mode
        if (!playlistMode)
            menu.findItem(R.id.sort).setTitle(rec.phrases.getPhrase("assignments_sort"));
        else {
            menu.findItem(R.id.sort).setVisible(false);
        }
        return true;
    }

    @Override
    public synchronized boolean onPrepareOptionsMenu(Menu menu) {
        // Only first tab assignments can toggle synchro and sort
        if (tabHost.getCurrentTab() == 0)
            return true;
        else {
            return false;
        }
    }

    @Override
    public synchronized boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.toggle_sync) {
            /* Toggle synchro */
            syncToggle = syncToggle ? false : true;
            // The new value is saved under user_pref_sync_toggle, and onCreate starts again from
            // true.
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_sync_toggle", syncToggle);
            int position;

            // Only the rows currently on screen are changed. A child index i maps to list position
            // firstVisible + i, so with the first visible row at 5, child 2 is assignments[7].
            // Rows bound later pick up the new syncToggle in getView.
            ListView lv = (ListView) findViewById(R.id.all_assignments_list);
            int sz = lv.getChildCount();
            View row;
            ImageView image;
            Assignment a;
            for (int i = 0; i < sz; i++) {
                position = lv.getFirstVisiblePosition();
                row = lv.getChildAt(i);
                image = (ImageView) row.findViewById(R.id.assignmentDownloadStatusIcon);
                // Skill profile rows only flip the icon. Their padding is left as it was.
                if (skillProfileMode) {
                    image.setVisibility(image.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                } else {
                    a = assignments.get(position + i);

                    // Cellcast nuggets and test sets never show a sync icon, so only their padding
                    // is recomputed. Every other row flips its icon, and changePadding reads the
                    // new syncToggle to widen or narrow the text.
                    if (a.getAssignmentType().equals("nugget") && ((Nugget) a).getType().equals("cellcast")) {
                        changePadding(row, false);
                    } else if (a.getAssignmentType().equals("testset")) {
                        changePadding(row, false);
                    } else {
                        // Toggle visibility of status icon
                        image.setVisibility(image.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        // Toggle visibility of padding
                        changePadding(row, true);
                    }
                }
            }
        } else if (item.getItemId() == R.id.sort) {
            // Opens the sort dialog built in onCreateDialog.
            showDialog(DIALOG_SORT_ORDER);
        }
        return true;
    }

    /**
     * Reorders the shared assignments list through an Assignments wrapper built over it. Unknown
     * values, including BY_NAME_ASC, fall back to name ascending. Afterwards the open tab's
     * adapter, if present, is told to redraw.
     */
    private synchronized void applyAssignmentsSortMethod(int sortMethod) {
        Assignments a = new Assignments(assignments);
        if (sortMethod == SortMethod.BY_NAME_DESC)
            a.sortAssignmentsByNameDesc();
        else if (sortMethod == SortMethod.BY_TYPE)
            a.sortAssignmentsByType();
        else if (sortMethod == SortMethod.BY_DURATION)
            a.sortAssignmentsByDuration();
        else if (sortMethod == SortMethod.BY_SIZE)
            a.sortAssignmentsBySize();
        else if (sortMethod == SortMethod.BY_STATUS)
            a.sortAssignmentsByStatus();
        else
            a.sortAssignmentsByNameAsc();

        AssignmentsAdapter arrayAdapter = null;
        if (tabOpened == 0 && allAssignmentsListView != null) {
            arrayAdapter = (AssignmentsAdapter) allAssignmentsListView.getAdapter();
        } else if (tabOpened == 1 && assignmentsByStatusListView != null) {
            arrayAdapter = (AssignmentsAdapter) assignmentsByStatusListView.getAdapter();
        }
        if (null != arrayAdapter) arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Skill profiles support only name descending and status. Every other value, including type,
     * duration and size, sorts by name ascending.
     */
    private synchronized void applySkillProfilesSortMethod(int sortMethod) {
        SkillProfiles s = new SkillProfiles(skillProfiles);
        if (sortMethod == SortMethod.BY_NAME_DESC)
            s.sortSkillProfilesByNameDesc();
        else if (sortMethod == SortMethod.BY_STATUS)
            s.sortSkillProfilesByStatus();
        else
            s.sortSkillProfilesByNameAsc();

        SkillProfilesAdapter arrayAdapter = null;
        if (tabOpened == 0 && allAssignmentsListView != null) {
            arrayAdapter = (SkillProfilesAdapter) allAssignmentsListView.getAdapter();
        } else if (tabOpened == 1 && assignmentsByStatusListView != null) {
            arrayAdapter = (SkillProfilesAdapter) assignmentsByStatusListView.getAdapter();
        }
        if (null != arrayAdapter) arrayAdapter.notifyDataSetChanged();
    }

    /**
     * The first tab follows the saved preference, except in playlist mode where database order is
     * kept. The second tab always sorts by status. Any other tab id does nothing.
     */
    private void sortForTab(int tabId) {
        if (tabId == 0) {
            if (!playlistMode) {
                int sortMethod = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_sort_method", SortMethod.BY_NAME_ASC);
                if (skillProfileMode)
                    applySkillProfilesSortMethod(sortMethod);
                else
                    applyAssignmentsSortMethod(sortMethod);
            }
        } else if (tabId == 1) {
            if (skillProfileMode)
                applySkillProfilesSortMethod(SortMethod.BY_STATUS);
            else
                applyAssignmentsSortMethod(SortMethod.BY_STATUS);
        }
    }

    /**
     * Binds one tab's ListView to a new adapter over the shared list and attaches a click handler.
     * Each call creates a fresh adapter, so calling it again for a bound tab replaces that tab's
     * adapter.
     */
    private synchronized void initializeTab(int tabId) {
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {

                Intent i = new Intent();
                // The clicked position indexes the same shared list the adapter shows, so the id
                // sent to the next screen matches the row the user tapped.
                if (skillProfileMode) {
                    i.setClass(AssignmentsListScreen.this, SkillProfileScreen.class);
                    i.putExtra("com.garsavo.opmw.id", skillProfiles.get(arg2).getId());
                } else {
                    i.setClass(AssignmentsListScreen.this, AssignmentScreen.class);
                    i.putExtra("com.garsavo.opmw.type", assignments.get(arg2).getAssignmentType());
                    i.putExtra("com.garsavo.opmw.id", assignments.get(arg2).getId());
                }
                // When the "col" extra is present, taps are handled but no screen is opened.
                if (!getIntent().hasExtra("col")) {
                    startActivity(i);
                }
            }
        };

        if (tabId == 0) {
            allAssignmentsListView = (ListView) findViewById(R.id.all_assignments_list);
            if (skillProfileMode) {
                allAssignmentsListView.setAdapter(new SkillProfilesAdapter(this));
                // The list is stretched to fill its parent only when there is at least one row. An
                // empty list keeps the height from its layout.
                if (skillProfiles.size() > 0)
                    adjustAllAssignmentsListViewSize();
            } else {
                allAssignmentsListView.setAdapter(new AssignmentsAdapter(this));
                if (assignments.size() > 0)
                    adjustAllAssignmentsListViewSize();
            }
            allAssignmentsListView.setOnItemClickListener(itemClickListener);

        } else if (tabId == 1) {
            assignmentsByStatusListView = (ListView) findViewById(R.id.assignments_by_status_list);
            if (skillProfileMode) {
                assignmentsByStatusListView.setAdapter(new SkillProfilesAdapter(this));
                if (skillProfiles.size() > 0)
                    adjustAssignmentsByStatusListViewSize();
            } else {
                assignmentsByStatusListView.setAdapter(new AssignmentsAdapter(this));
                if (assignments.size() > 0)
                    adjustAssignmentsByStatusListViewSize();
            }
            assignmentsByStatusListView.setOnItemClickListener(itemClickListener);
        }
    }

    /**
     * Sets the title for the current mode, using the playlist's own name in playlist mode. With no
     * mode flag set, the title is left unchanged.
     */
    private void i18n() {
        if (skillProfileMode)
            setTitle(rec.phrases.getPhrase("assignments_learning_path"));
        else if (assignmentMode)
            setTitle(rec.phrases.getPhrase("assignments"));
        else if (playlistMode && playlist != null)
            setTitle(playlist.getName());
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (null == rec) rec = (ApplicationState) getApplication();
        rec.setActiveActivity(this);

        if (started) {
            initializeComponents();
            sortForTab(tabOpened);
            refreshArrayAdapter();
        }
        started = true;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (isFinishing()) rec.resetActiveActivity(this);
    }

    @Override
    public synchronized void onStateUpdate(int event, Bundle extras) {
        if (null == rec) return;
        // Skips the update for the current mode when its list is missing.
        if (skillProfileMode && skillProfiles == null || !skillProfileMode && assignments == null) return;
        try {
            switch (event) {
                case 1:
                    initializeLists();
                    sortForTab(tabOpened);
                    refreshArrayAdapter();
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void onLanguageUpdate() {
        if (null == rec) return;
        try {
            i18n();
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void onValidationUpdate(int event, String message) {
        if (null == rec) return;
        try {
            ValidationUtils.processActivityValidationRequest(this, event, message, rec);
        } catch (Exception e) {}
    }

    /**
     * Copies the list's current layout params, sets the height to FILL_PARENT, and applies them.
     * initializeTab calls this only when the list has rows.
     */
    private void adjustAllAssignmentsListViewSize() {
        if (allAssignmentsListView != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(allAssignmentsListView.getLayoutParams());
            lp.height = LinearLayout.LayoutParams.FILL_PARENT;
            allAssignmentsListView.setLayoutParams(lp);
        }
    }

    private void adjustAssignmentsByStatusListViewSize() {
        if (assignmentsByStatusListView != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(assignmentsByStatusListView.getLayoutParams());
            lp.height = LinearLayout.LayoutParams.FILL_PARENT;
            assignmentsByStatusListView.setLayoutParams(lp);
        }
    }

    /**
     * Notifies only the adapter of the tab in `tabOpened`, casting to the adapter type that
     * matches the current mode.
     */
    private void refreshArrayAdapter() {
        BaseAdapter arrayAdapter;
        if (skillProfileMode) {
            arrayAdapter = null;
            if (tabOpened == 0 && allAssignmentsListView != null) {
                arrayAdapter = (SkillProfilesAdapter) allAssignmentsListView.getAdapter();
            } else if (tabOpened == 1 && assignmentsByStatusListView != null) {
                arrayAdapter = (SkillProfilesAdapter) assignmentsByStatusListView.getAdapter();
            }
            if (null != arrayAdapter) arrayAdapter.notifyDataSetChanged();
        } else {
            arrayAdapter = null;
            if (tabOpened == 0 && allAssignmentsListView != null) {
                arrayAdapter = (AssignmentsAdapter) allAssignmentsListView.getAdapter();
            } else if (tabOpened == 1 && assignmentsByStatusListView != null) {
                arrayAdapter = (AssignmentsAdapter) assignmentsByStatusListView.getAdapter();
            }
            if (null != arrayAdapter) arrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     * SkillProfilesAdapter leaves testStatusIcon unset.
     */
    public static class AssignmentListItemHolder {
        public TextView label;
        public TextView description;
        public ImageView typeIcon;
        public ImageView thumbIcon;
        public ImageView mDownloadStatus;
        public ImageView iv;
        public ImageView testStatusIcon;
    }

    /**
     * Every title change, including those from i18n, goes through SessionUtils.setTitle instead of
     * the default Activity title handling.
     */
    public void setTitle(CharSequence title) {
        SessionUtils.setTitle(this, title);
    }
}
