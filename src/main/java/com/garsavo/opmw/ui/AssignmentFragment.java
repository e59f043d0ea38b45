/*
 * Shows one assignment of type nugget, course, scorm or testset, and runs its whole lifecycle:
 * launching the content, taking its ordered tests, recording status and collecting ratings. A play
 * request must pass access hours, unsatisfied prerequisites and approval. It then does one of
 * three things: queues a download and waits for EventBus download events, decrypts the stored copy
 * on a worker thread, or goes straight to completePlay, which picks the activity for the content
 * type. Results come back through onActivityResult, which branches on the two request codes to
 * update status, offer the next test or a rating, and optionally close the screen. The fields
 * assignment, tests, testIndex, numOfTests and requestedToLaunch, and the static exitImmediately,
 * carry state between these callbacks, and onActivityCreated must load the assignment before
 * onResume builds the UI.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.AssignmentDownload;
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener;
import com.garsavo.opmw.connection.AssignmentFileDownloadEvent;
import com.garsavo.opmw.connection.DownloadFileProgressEvent;
import com.garsavo.opmw.connection.DownloadProgressEvent;
import com.garsavo.opmw.connection.FileTransferConnectionPool;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.AssignmentStatus;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Cellcast;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.LibraryItem;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.PrereqsListAdapter;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.containers.TestInfo;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.impatica.ui.Launcher;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.ui.epub.PlayEPubScreen;
import com.garsavo.opmw.util.AccessHoursUtils;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as a download-progress and file-transfer listener and also subscribes to EventBus events.
 * Registration in onCreate and removal in onDestroy bound the window in which the subscriber
 * methods run. The assignment id and type come from the fragment arguments, so it is created
 * through newInstance with those keys.
 */
public class AssignmentFragment extends OnPointFragment implements ApplicationEventListener, AssignmentDownloadProgressListener, FileTransferProgressListener {
    private final static String LOG_TAG = "AssignmentFragment";
    private static final boolean DBG = false;
    /**
     * Request codes passed to startActivityForResult: 1 for every content launch from completePlay
     * or oldPDFLaunch, and 2 for a test started by launchTest. onActivityResult branches on them.
     */
    private static final int REQUEST_CODE_COMPLETED_CONTENT = 1;
    private static final int REQUEST_CODE_COMPLETED_TEST = 2;
    ExpandableListView listView;
    private ProgressDialog decryptionProgressDialog;
    private ProgressDialog obfuscationProgressDialog;
    /**
     * Application-wide state holding the database, phrase table, connection pools and cache. It is
     * filled lazily in onCreate, onActivityCreated or onResume and set to null in onDestroy, which
     * is why several callbacks return early when it is null.
     */
    private ApplicationState rec;
    /**
     * Tests of this assignment in display order, rebuilt by initializeTestList. Both list adapters
     * read rows straight from this list by position, so it must be refreshed before an adapter is
     * notified.
     */
    private ArrayList<Test> tests = new ArrayList<>();
    /**
     * Tracks timing and the persisted test bookmark for this assignment; oldPDFLaunch replaces it
     * with a nugget-scoped instance to time a PDF viewing session.
     */
    private TimeUtils timeUtils;
    private Assignment assignment;
    private int assignmentId;
    private String assignmentType;
    private Nugget nugget;
    /**
     * Ranges from 0 up to numOfTests. A value equal to numOfTests means every test is behind the
     * bookmark, which launchNextTest treats as an offer to start over.
     */
    private int testIndex = 0; //index of the current test
    /**
     * Set only when the user chooses to skip an already finished test in the skip dialog. When
     * that dialog later reports rc -1, this flag decides whether to move on to the following test
     * or to the completion dialog.
     */
    private boolean testLaunchRequested = false;

    /**
     * Guards showDialogLoadingFile in the gap between show() and the moment the fragment manager
     * can find the tag "dialog15", so two quick calls do not stack two loading dialogs.
     */
    boolean dialogLoadingFileVisible = false;

    private Button playContentButton;
    /**
     * True while the user waits for this assignment's download. The download event handler calls
     * play again on completion, and progress reaches the dialog only while it is set. Cancelling
     * the loading dialog or declining the download prompt clears it.
     */
    private boolean requestedToLaunch = false;
    /**
     * Copied from the launchImmediately argument and consumed once by initializeAssignment, so the
     * content starts automatically on the first resume only.
     */
    private boolean launchImmediately = false;
    private ProgressDialog downloadProgressDialog;
    private Dialog skipTestDialog;
    private Dialog downloadPromptDialog;
    /**
     * False after onCreateView inflates a fresh view. onResume then runs the full UI setup and
     * builds the list adapter, and sets it true so later resumes only refresh data.
     */
    private boolean started = false;

    /**
     * Number of tests loaded by the last initializeTestList. It is the upper bound for testIndex
     * and decides whether an assignment still has tests to take.
     */
    private int numOfTests = 0;

    /**
     * Library contents fetched while the prerequisites dialog is prepared; used to find an
     * unsupported prerequisite in the library before linking to it.
     */
    private ArrayList<LibraryItem> libraryItems = null;

    private boolean verboseMode;
    private boolean thumbnailMode;
    /**
     * The single group row of the test list. Its "name" text switches between the show and hide
     * phrases on expand and collapse. onResume assigns it only when the assignment has tests.
     */
    private HashMap<String, String> listGroup;
    private boolean mDualPane;
    /**
     * Saved across recreation by onSaveInstanceState, so initializeAssignment does not start the
     * content a second time after the host activity is rebuilt.
     */
    private boolean contentWasLaunched = false;
    /**
     * Set while a scorm launch waits for the shared JavaScript download; onFileDownloadHandler
     * clears it and resumes completePlay.
     */
    private boolean scormLaunchPending = false;
    private View headerView;

    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Decryption is tried MAX_RETRIES + 1 times. With 2, attempts run while retriesRemaining is 2,
     * 1 and 0, and the third failure disposes of the file and resets the counter to 2.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * Static, so this counter is shared by every instance of the fragment in the process; it is
     * reset to MAX_RETRIES after a success or after the final failure.
     */
    private static int retriesRemaining = MAX_RETRIES;
    /**
     * Static and shared across instances. Set when the screen was opened only to launch or to
     * rate, or when launched content returned a skill profile menu result. The next finished
     * rating or final test then calls exit and clears it.
     */
    private static boolean exitImmediately = false;
    private View view;

    /**
     * Runs on a worker thread because it reads the database and sends a network request. The
     * mobile number wins over the primary number, and zero means a number is absent. A failed
     * browse request only shows a toast; the phone call is still started.
     */
    private synchronized void callCellcast() {
        new Thread(new Runnable() {
            public void run() {
                Cellcast cellcast = rec.db.getCustomerCellcast(PrefsUtils.getCustId(rec));
                long phoneNumber = 0;

                if (cellcast.getMobileNumber() != 0) {
                    phoneNumber = cellcast.getMobileNumber();
                } else if (cellcast.getPrimaryNumber() != 0) {
                    phoneNumber = cellcast.getPrimaryNumber();
                }

                if (phoneNumber != 0) {
                    int result = rec.connector.sendRequest(Request.getBrowseURL(rec, assignment.getId()), 0);

                    if (result == ErrorCode.CONNECTION_GENERAL_NO_INTERNET) {
                        Messenger.displayToast("no_internet", result, rec);
                    } else if (result != 0)
                        Messenger.displayToast("assignment_error_cellcast_browse_failed", result, rec);

                    // ACTION_CALL places the call immediately instead of opening the dialer with
                    // the number filled in.
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
                } else
                    Messenger.displayToast("assignment_error_cellcast_number_missing", rec);
            }
        }).start();
    }

    /**
     * Starts the content once its file is on disk in playable form. It is called from play
     * directly, from the decryption thread via runOnUiThread, and from onFileDownloadHandler after
     * the scorm scripts arrive. Each branch forwards skillprofileid when present and uses
     * REQUEST_CODE_COMPLETED_CONTENT, so onActivityResult handles every content type the same way.
     */
    private synchronized void completePlay() {
        try {
            // play showed the decryption progress dialog under tag "dialog5"; it is removed here
            // now that the file is ready.
            if (decryptionProgressDialog != null && decryptionProgressDialog.isShowing()) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog5");
                ft.remove(prev);
                ft.commit();
            }
        } catch (Exception err) {
            ;
        }

        rec.OPCache.isCurrentUserEncryptingData();

        // A first launch moves the status on before the content opens:
        // updateAssignmentStatus(false) reloads the assignment and records it as incomplete.
        if (this.assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED) {
            updateAssignmentStatus(false);
        }

        try {
            // Closes any loading dialog left open by a finished download or by a pending scorm
            // script download.
            dismissDialogLoadingFile();
        } catch (Exception err) {

        }

        try {
            if (mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("method", "CompletePlay");
                bundle.putString("item_name", assignment.getName());
                bundle.putString("content_type", assignment.getAssignmentType());
                // The item id joins the server, the assignment type, the subtype for nuggets, and
                // the id. For example, server s1 with video nugget 42 gives s1-nugget-video-42,
                // and course 7 gives s1-course-7.
                bundle.putString("item_id", PrefsUtils.getServer(rec) + "-" + assignment.getAssignmentType() + "-" + (assignmentType.equals("nugget") ? (((Nugget) assignment).getType() + "-") : "") + assignment.getId());
                bundle.putString("affiliation", PrefsUtils.getServer(rec));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception e) {

        }
        // Nuggets are dispatched on their subtype. Video and audio go to PlayMediaScreen,
        // powerpoint to Launcher, image and pdf to an external viewer, and epub to PlayEPubScreen.
        // Every other subtype runs in PlayCourseScreen.
        if (assignmentType.equals("nugget")) {
            if (nugget.getType().equals("video")
                    || nugget.getType().equals("audio")) {
                Intent i = new Intent();
                i.setClass(rec, PlayMediaScreen.class);
                i.putExtra("com.garsavo.opmw.filename", FileUtils.getAssignmentMainFileName(assignment, true, rec, true));
                i.putExtra("com.garsavo.opmw.nuggetid", assignment.getId());
                i.putExtra("com.garsavo.opmw.nuggettype", nugget.getType());

                // getArguments must be non-null here; onActivityCreated has already required the
                // id and type keys in it.
                if (getArguments().containsKey("com.garsavo.opmw.skillprofileid")) {
                    i.putExtra("com.garsavo.opmw.skillprofileid", getArguments().getInt("com.garsavo.opmw.skillprofileid"));
                }

                startActivityForResult(i, REQUEST_CODE_COMPLETED_CONTENT);
            } else if (nugget.getType().equals("powerpoint")) {
                Intent i = new Intent();
                i.setClass(rec, Launcher.class);
                i.putExtra("com.garsavo.opmw.filename", FileUtils.getAssignmentMainFileName(assignment, true, rec, true));
                i.putExtra("com.garsavo.opmw.nuggetid", assignment.getId());

                if (getArguments().containsKey("com.garsavo.opmw.skillprofileid")) {
                    i.putExtra("com.garsavo.opmw.skillprofileid", getArguments().getInt("com.garsavo.opmw.skillprofileid"));
                }

                startActivityForResult(i, REQUEST_CODE_COMPLETED_CONTENT);
            } else if (nugget.getType().equals("image")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The image is handed to an external viewer through the content provider, as PDFs
                // are, with type image/png whatever its actual format.
                i.setDataAndType(Uri.parse(Path.CONTENT_PROVIDER_PREFIX + FileUtils.getAssignmentMainFileName(assignment, true, rec, true)), "image/png");
                // FLAG_GRANT_READ_URI_PERMISSION lets the external viewer read the
                // content-provider URI for this launch only.
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivityForResult(i, REQUEST_CODE_COMPLETED_CONTENT);
                } catch (ActivityNotFoundException e) {
                    Intent launchIntent = new Intent(rec, MissingExternalDependency.class);
                    launchIntent.putExtra("com.garsavo.opmw.filename", i.getDataString());
                    launchIntent.putExtra("com.garsavo.opmw.mime", "image/png");
                    startActivityForResult(launchIntent, REQUEST_CODE_COMPLETED_CONTENT);
                }
            } else if (nugget.getType().equals("pdf")) {
                // PDF nuggets take the separate path in oldPDFLaunch, which also starts a timing
                // session that onActivityResult closes.
                oldPDFLaunch(true);
            } else if (nugget.getType().equals("epub")) {
                Intent i = new Intent(getActivity(), PlayEPubScreen.class);
                i.putExtra("fragment", "PlayEPubScreen");
                i.putExtra("com.garsavo.opmw.nuggetid", assignment.getId());

                if (getArguments().containsKey("com.garsavo.opmw.skillprofileid")) {
                    i.putExtra("com.garsavo.opmw.skillprofileid", getArguments().getInt("com.garsavo.opmw.skillprofileid"));
                }

                startActivityForResult(i, REQUEST_CODE_COMPLETED_CONTENT);
            } else {
                Intent i = new Intent();
                i.setClass(rec, FullScreenFragmentActivity.class);
                i.putExtra("fragment", "PlayCourseScreen");
                i.putExtra("com.garsavo.opmw.courseurl", FileUtils.getAssignmentMainFileName(assignment, true, rec, true));
                i.putExtra("com.garsavo.opmw.id", assignment.getId());
                i.putExtra("com.garsavo.opmw.type", assignmentType);
                i.putExtra("com.garsavo.opmw.mobilebrowser", assignment.getMobileBrowser());

                if (getArguments().containsKey("com.garsavo.opmw.skillprofileid")) {
                    i.putExtra("com.garsavo.opmw.skillprofileid", getArguments().getInt("com.garsavo.opmw.skillprofileid"));
                }

                startActivityForResult(i, REQUEST_CODE_COMPLETED_CONTENT);
            }
        } else if (assignmentType.equals("course")) {
            Intent i = new Intent();
            i.setClass(rec, FullScreenFragmentActivity.class);
            i.putExtra("fragment", "PlayCourseScreen");
            i.putExtra("com.garsavo.opmw.courseurl", FileUtils.getAssignmentMainFileName(assignment, true, rec, true));
            i.putExtra("com.garsavo.opmw.id", assignment.getId());
            i.putExtra("com.garsavo.opmw.type", assignmentType);
            i.putExtra("com.garsavo.opmw.course_type", assignment.getCourseType());
            i.putExtra("com.garsavo.opmw.mobilebrowser", assignment.getMobileBrowser());
            i.putExtra("com.garsavo.opmw.xapi_launch_url", assignment.getXapiLaunchUrl());

            if (getArguments().containsKey("com.garsavo.opmw.skillprofileid")) {
                i.putExtra("com.garsavo.opmw.skillprofileid", getArguments().getInt("com.garsavo.opmw.skillprofileid"));
            }

            startActivityForResult(i, REQUEST_CODE_COMPLETED_CONTENT);
        } else if (assignmentType.equals("scorm")) {

            // A SCORM package cannot run until op_lms_api.js exists in the content directory. When
            // it is missing, the download starts, the loading dialog appears and the method
            // returns without marking content as launched. The launch continues from
            // onFileDownloadHandler once a completed "scorm" download event arrives.
            if (!FileUtils.fileExists(Path.CONTENT_DIRECTORY + "/op_lms_api.js")) {
                scormLaunchPending = true;
                Downloader.downloadScormJavascriptFiles(rec);
                this.showDialogLoadingFile(-1, -1);
                return;
            }

            Intent i = new Intent();
            i.setClass(rec, FullScreenFragmentActivity.class);
            i.putExtra("fragment", "PlayScormScreen");
            i.putExtra("com.garsavo.opmw.courseurl", FileUtils.getAssignmentMainFileName(assignment, true, rec, true));
            i.putExtra("com.garsavo.opmw.courseid", assignment.getId());
            i.putExtra("com.garsavo.opmw.mobilebrowser", assignment.getMobileBrowser());

            if (getArguments().containsKey("com.garsavo.opmw.skillprofileid")) {
                i.putExtra("com.garsavo.opmw.skillprofileid", getArguments().getInt("com.garsavo.opmw.skillprofileid"));
            }

            startActivityForResult(i, REQUEST_CODE_COMPLETED_CONTENT);
        }

        // Reached after any branch that started an activity, and also for an assignment type no
        // branch handles. Only the scorm wait returns above without setting it.
        this.contentWasLaunched = true;
    }

    /**
     * Removes the download prompt that showDownloadContentDialog showed under tag "dialog3", once
     * the download has actually started.
     */
    private void dismissDialogDownloadContent() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog3");
        ft.remove(prev);
        ft.commit();
    }

    /**
     * The flag is cleared before the lookup, so even if the removal throws, the next
     * showDialogLoadingFile call is not blocked.
     */
    private void dismissDialogLoadingFile() {
        try {
            dialogLoadingFileVisible = false;
            Fragment prev = getFragmentManager().findFragmentByTag("dialog15");

            if (prev != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(prev);
                ft.commit();
            }
        } catch (Exception err) {

        }
    }

    /**
     * Inside a FullScreenFragmentActivity this fragment fills the screen, so the activity is
     * finished. In the normal layout the fragment is popped from the parent's back stack instead.
     */
    private void exit() {
        try {
            if (getActivity().getClass().getSimpleName().equals("FullScreenFragmentActivity")) {
                getActivity().finish();
            } else {
                FragmentManager fm = getParentFragmentManager();
                fm.popBackStack();
            }
        } catch (Exception err) {
            ;
        }
    }

    /**
     * Requires testIndex below tests.size(). showDialogTakeTest is only reached after a testIndex
     * < numOfTests check.
     */
    private String getCurrentTestType() {
        return this.tests.get(this.testIndex).getTestType();
    }

    /**
     * Loads this user's prerequisites for the assignment and drops those completed, passed or
     * provisionally completed, so an empty list means every prerequisite is met. Any failure
     * yields null, which hasPrereqs treats like an empty list.
     */
    private ArrayList<Assignment> getPrerequisitesNotSatisfied() {
        try {
            ArrayList<Assignment> prereqs = rec.db.getUserAssignmentPrerequisites(PrefsUtils.getUserId(rec), assignmentId, assignmentType);

            Iterator<Assignment> iterator = prereqs.iterator();
            while (iterator.hasNext()) {
                Assignment prereq = iterator.next();
                // Removing through the iterator allows deletion during the walk; calling
                // prereqs.remove here would throw ConcurrentModificationException.
                if ((prereq.getStatus() == AssignmentStatus.COMPLETED) || (prereq.getStatus() == AssignmentStatus.PASSED) || (prereq.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED)) {
                    iterator.remove();
                }
            }
            return prereqs;
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Returns true at once when prerequisites are missing, so play and launchTest stop, while the
     * dialog listing them is built on a worker thread. The list and play button stay disabled
     * until the dialog has been shown or the attempt fails, so another tap cannot start a second
     * lookup meanwhile.
     */
    private boolean hasPrereqs() {
        ArrayList<Assignment> prereqs = getPrerequisitesNotSatisfied();

        if (prereqs != null && prereqs.size() > 0) {
            if (listView != null)
                listView.setEnabled(false);

            playContentButton.setEnabled(false);

            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Fetching the library runs on this thread. The items let the adapter
                        // describe each prerequisite and let the click handler find library
                        // entries for types this screen cannot open.
                        libraryItems = SearchFragment.startLibraryUpdateDownloadThread(rec, null, null, null, null, false);
                        final ListAdapter preReqAdapter = new PrereqsListAdapter(getActivity(), prereqs, libraryItems, rec);
                        Bundle args = new Bundle();
                        args.putString("type", "upload");
                        CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_PREREQS, args, new DialogEventListener() {

                            // Button 0 cancels the current upload in the file pool; every button
                            // also closes the loading dialog tracked by dialogLoadingFileVisible.
                            public void onButtonClicked(int rc, Bundle data) {
                                if (rc == 0) {

                                    // Cancel the upload
                                    if (rec.filePool != null)
                                        rec.filePool.cancelCurrentUpload();
                                }

                                AssignmentFragment.this.dismissDialogLoadingFile();
                            }
                        });

                        dialog.subscribeToDataEvents(new DialogDataListener() {
                            public void onReceiveDialog(Dialog dialog) {
                                ((ListView) dialog.findViewById(android.R.id.list)).setAdapter(preReqAdapter);
                                ((ListView) dialog.findViewById(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                                        try {
                                            // For a type not supported here, the matching library
                                            // entry (same type and id) becomes a cellcast assign
                                            // link. If the prerequisite is not in the library
                                            // nothing opens, though the dialog still closes.
                                            if (!prereqs.get(position).isTypeSupported()) {
                                                for (LibraryItem libraryItem : libraryItems) {
                                                    if (libraryItem.getAssignmentType().equals(prereqs.get(position).getAssignmentType())
                                                    && libraryItem.getId() == prereqs.get(position).getId()) {
                                                        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://action/assign/" + prereqs.get(position).getAssignmentType() + "/" + prereqs.get(position).getId() + "/true"), rec, getActivity());
                                                        break;
                                                    }
                                                }
                                            } else {
                                                // Supported prerequisites open in the details pane.
                                                // Skill profiles and activities get their own
                                                // fragments, every other type reuses
                                                // AssignmentFragment, and Back returns here.
                                                Bundle args = new Bundle();

                                                FragmentManager fragmentManager = getFragmentManager();
                                                FragmentTransaction transaction = fragmentManager.beginTransaction();

                                                if (prereqs.get(position).getAssignmentType().equals("skillprofile")) {
                                                    args.putInt("com.garsavo.opmw.id", prereqs.get(position).getId());
                                                    SkillProfileFragment sp = SkillProfileFragment.newInstance(args);
                                                    transaction.replace(R.id.details, sp, "skillprofile");
                                                } else if (prereqs.get(position).getAssignmentType().equals("activity")) {
                                                    args.putInt("com.garsavo.opmw.id", prereqs.get(position).getId());
                                                    ActivityOverviewFragment sp = ActivityOverviewFragment.newInstance(args);
                                                    transaction.replace(R.id.details, sp, "activityoverview");
                                                } else {
                                                    args.putString("com.garsavo.opmw.type", prereqs.get(position).getAssignmentType());
                                                    args.putInt("com.garsavo.opmw.id", prereqs.get(position).getId());
                                                    AssignmentFragment ro = AssignmentFragment.newInstance(args);
                                                    transaction.replace(R.id.details, ro, "assignment");
                                                }

                                                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                                transaction.addToBackStack("movelistleft");
                                                transaction.setBreadCrumbTitle(getActivity().getTitle());
                                                transaction.commit();
                                            }

                                            // The prerequisites dialog shown under "dialog48"
                                            // closes after any row click, whichever branch ran.
                                            FragmentManager fm = getFragmentManager();
                                            Fragment prev = fm.findFragmentByTag("dialog48");

                                            if (prev != null) {
                                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                ft.remove(prev);
                                                ft.commit();
                                            }
                                        } catch (Exception err) {

                                        }
                                    }
                                });
                            }
                        });

                        dialog.show(getFragmentManager(), "dialog48");

                        // Re-enables the controls on the UI thread once the dialog has been handed
                        // to the fragment manager.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (playContentButton != null)
                                    playContentButton.setEnabled(true);

                                if (listView != null)
                                    listView.setEnabled(true);
                            }
                        });
                    } catch (Exception e) {
                        // On failure the controls are re-enabled only if the fragment is still
                        // attached, because getActivity returns null after detach.
                        Activity act = getActivity();

                        if (act != null) {
                            act.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (playContentButton != null)
                                        playContentButton.setEnabled(true);

                                    if (listView != null)
                                        listView.setEnabled(true);
                                }
                            });
                        }

                        Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
                    }
                }
            }).start();

            return true;
        }

        return false;
    }

    /**
     * Fills every visible label from the phrase table, which is why onLanguageUpdate reruns it.
     * The title depends on the type. The file size row is shown only for nugget, course and scorm,
     * since testsets have no file.
     */
    private void i18n() {
        if (assignmentType.equals("nugget")) {
            getActivity().setTitle(rec.phrases.getPhrase("nugget_header"));
            ((LinearLayout) headerView.findViewById(R.id.sizeWrapper)).setVisibility(View.VISIBLE);
            ((TextView) headerView.findViewById(R.id.file_size_label)).setText(rec.phrases.getPhrase("file_size"));
        } else if (assignmentType.equals("course") || assignmentType.equals("scorm")) {
            getActivity().setTitle(rec.phrases.getPhrase("course_header"));
            ((LinearLayout) headerView.findViewById(R.id.sizeWrapper)).setVisibility(View.VISIBLE);
            ((TextView) headerView.findViewById(R.id.file_size_label)).setText(rec.phrases.getPhrase("file_size"));
        } else if (assignmentType.equals("testset")) {
            getActivity().setTitle(rec.phrases.getPhrase("assessment_set_header"));
        }

        ((TextView) view.findViewById(R.id.assignment_button_play_content)).setText(rec.phrases.getPhrase("button_start_resume"));
        ((TextView) view.findViewById(R.id.assignment_button_cellcast)).setText(rec.phrases.getPhrase("assignment_button_cellcast"));
        ((Button) view.findViewById(R.id.reset_bookmark)).setText(rec.phrases.getPhrase("reset_test_bookmark"));

        // The verbose header has full field captions. The compact header uses the short phrases
        // "d", "p" and "t" as headers, and shows points only for an assignment worth more than
        // zero.
        if (verboseMode) {
            ((TextView) headerView.findViewById(R.id.name)).setText(rec.phrases.getPhrase("name"));
            ((TextView) headerView.findViewById(R.id.description)).setText(rec.phrases.getPhrase("description"));
            ((TextView) headerView.findViewById(R.id.id)).setText(rec.phrases.getPhrase("id"));
            ((TextView) headerView.findViewById(R.id.duration)).setText(rec.phrases.getPhrase("duration"));
            ((TextView) headerView.findViewById(R.id.download)).setText(rec.phrases.getPhrase("download"));
            ((TextView) headerView.findViewById(R.id.status)).setText(rec.phrases.getPhrase("status"));
            ((TextView) headerView.findViewById(R.id.type)).setText(rec.phrases.getPhrase("type"));
        } else {
            ((TextView) headerView.findViewById(R.id.durationHeader)).setText(rec.phrases.getPhrase("d"));

            if (this.assignment.getPoints() > 0) {
                ((TextView) headerView.findViewById(R.id.pointsHeader)).setVisibility(View.VISIBLE);
                ((TextView) headerView.findViewById(R.id.points)).setVisibility(View.VISIBLE);
                ((TextView) headerView.findViewById(R.id.pointsHeader)).setText(rec.phrases.getPhrase("p"));
                ((TextView) headerView.findViewById(R.id.points)).setText(TimeUtils.getHumanReadableNumbers(this.assignment.getPoints()));
            }

            ((TextView) headerView.findViewById(R.id.typeHeader)).setText(rec.phrases.getPhrase("t"));
        }

        ((TextView) view.findViewById(R.id.due_date_label)).setText(rec.phrases.getPhrase("activity_due_date"));
    }

    /**
     * Reloads the assignment from the database on every call, so statuses written by Updater are
     * seen here. With setModel true and a pending launchImmediately request, it starts content
     * once: testsets launch the bookmarked test if any remain, and other types go through play. A
     * missing record means it is gone, so the screen pops itself.
     */
    private synchronized void initializeAssignment(boolean setModel) {
        assignment = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), assignmentId, assignmentType);

        if (assignment == null) {
            Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
            getFragmentManager().popBackStack();
            return;
        }

        if (setModel && launchImmediately && assignment != null && !contentWasLaunched) {
            // Cleared before launching so that a later reload cannot start the content again.
            launchImmediately = false;

            if (!assignmentType.equals("testset")) {
                play();
            } else if (testIndex < numOfTests) {
                launchTest();
            }
        }

        if (assignmentType.equals("nugget"))
            nugget = (Nugget) assignment;
    }

    /**
     * Refreshes tests from the database and picks the header's aggregate test icon. All tests
     * completed or passed gives the pass icon, and a failure without all done gives the fail icon.
     * Anything else gets the neutral icon. For example, [PASSED, NOT_ATTEMPTED] shows neutral and
     * [FAILED, PASSED] shows fail.
     */
    private synchronized void initializeTestList() {
        int allTestsDone = 0;
        boolean failedTest = false;
        boolean allNotStarted = true;

        ArrayList<Test> rawTestList = rec.db.getUserAssignmentTests(PrefsUtils.getUserId(rec), assignmentId, assignmentType);
        numOfTests = rawTestList.size();
        int total = rawTestList.size();

        // The adapter is fetched before tests is rebuilt and notified at the end, because its
        // child rows read tests directly.
        TestsExpandableListAdapter adapter = (TestsExpandableListAdapter) listView.getExpandableListAdapter();

        tests.clear();
        for (int k = 0; k < total; k++) {
            Test info = rawTestList.get(k);

            if (info.getStatus() == AssignmentStatus.FAILED)
                failedTest = true;

            if ((info.getStatus() == AssignmentStatus.COMPLETED) || (info.getStatus() == AssignmentStatus.PASSED))
                allTestsDone++;

            if (info.getStatus() != AssignmentStatus.NOT_ATTEMPTED) {
                allNotStarted = false;
            }

            tests.add(info);

        }
        if (view != null) {
            // An empty list also satisfies this equality (0 == 0), but the icon is hidden a few
            // lines below in that case.
            if (allTestsDone == tests.size()) {
                ImageView statusIcon = (ImageView) view.findViewById(R.id.testStatusIcon);

                if (statusIcon != null)
                    statusIcon.setImageResource(R.drawable.g_test_pass);
            } else if (!failedTest && !allNotStarted) {
                ImageView statusIcon = (ImageView) view.findViewById(R.id.testStatusIcon);

                if (statusIcon != null)
                    statusIcon.setImageResource(R.drawable.g_test_status);
            } else if (allNotStarted) {
                ImageView statusIcon = (ImageView) view.findViewById(R.id.testStatusIcon);

                if (statusIcon != null)
                    statusIcon.setImageResource(R.drawable.g_test_status);
            } else if (failedTest) {
                ImageView statusIcon = (ImageView) view.findViewById(R.id.testStatusIcon);

                if (statusIcon != null)
                    statusIcon.setImageResource(R.drawable.g_test_fail);
            }

            if (tests.size() == 0) {
                if (view.findViewById(R.id.testStatusIcon) != null) {
                    view.findViewById(R.id.testStatusIcon).setVisibility(View.INVISIBLE);
                }
            } else {
                if (view.findViewById(R.id.testStatusIcon) != null) {
                    view.findViewById(R.id.testStatusIcon).setVisibility(View.VISIBLE);
                }
            }
            // Resetting the bookmark only matters with two or more tests, so the button is hidden
            // otherwise; this method never makes it visible again.
            if (numOfTests < 2) {
                if (view.findViewById(R.id.reset_bookmark) != null) {
                    view.findViewById(R.id.reset_bookmark).setVisibility(View.GONE);
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Wires the header and buttons once the view exists: the favorite toggle, rating controls,
     * play and cellcast buttons, bookmark reset and test list clicks. If called before
     * onCreateView has produced a view, it only marks the fragment as started and returns. Any
     * exception ends the setup at that point.
     */
    private synchronized void initializeUIComponents(final int id) {
        try {
            if (view == null) {

                // the view is not created yet

                started = true;
                return;
            }

            // Set favorite button
            FloatingActionButton fab = headerView.findViewById(R.id.favorite_button);
            fab.setImageResource(this.assignment.isFavorite() ? R.drawable.favorite_red : R.drawable.favorite_grey);

            try {
                TypedValue typedValue = new TypedValue();
                getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
                fab.setSupportBackgroundTintList(ColorStateList.valueOf(typedValue.data));
            } catch (Exception e) {

            }

            // The server-side update receives the inverted value first. Then the local copy is
            // flipped, the icon is redrawn from it, and a sync starts if updates are pending.
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Updater.updateFavorite(rec, assignmentType, id, !assignment.isFavorite());
                        assignment.setFavorite(!assignment.isFavorite());
                        fab.setImageResource(assignment.isFavorite() ? R.drawable.favorite_red : R.drawable.favorite_grey);
                        SyncUtils.syncWhenUpdatesExist(rec);
                    } catch (Exception e) {
                        ;
                    }
                }
            });

            fab.setVisibility(View.VISIBLE);

            ((TextView) headerView.findViewById(R.id.title)).setText(this.assignment.getName());
            ((TextView) headerView.findViewById(R.id.description)).setText(Html.fromHtml(this.assignment.getDescription()));

            // Both ratings are captured now, so the touch listener below keeps this call's user
            // rating until the method runs again.
            double rating = this.assignment.getRating();
            double userRating = this.assignment.getUserRating();

            if (assignment != null && assignment.isRatingAllowed()) {
                // 0: none, 1: like, 2: scale
                int ratingSystem;
                // The customer preference string selects the rating style. Any value other than
                // None or Like, including a missing one, falls back to the star scale.
                switch (rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_rating", "Scale")) {
                    case "None":
                        ratingSystem = 0;
                        break;
                    case "Like":
                        ratingSystem = 1;
                        break;
                    case "Scale":
                    default:
                        ratingSystem = 2;
                }

                switch (ratingSystem) {
                    case 0:
                        break;
                    case 1:
                        // Thumbs-up is offered only after the assignment is completed or
                        // provisionally completed. The filled icon marks a stored like of "yes".
                        if (assignment.getStatus() == AssignmentStatus.COMPLETED || assignment.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED) {
                            headerView.findViewById(R.id.likeBtn).setVisibility(View.VISIBLE);
                            headerView.findViewById(R.id.ratingContainer).setVisibility(View.GONE);
                            ((ImageButton) headerView.findViewById(R.id.likeBtn)).setImageResource(assignment.getUserLike().equals("yes") ? R.drawable.ic_baseline_thumb_up_24px : R.drawable.ic_outline_thumb_up_24px);
                            headerView.findViewById(R.id.likeBtn).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showRateAndCommentDialogIfNecessary(assignment.getUserRating());
                                }
                            });
                        }
                        break;
                    case 2:
                        // The star bar appears only when the item already has an average rating or
                        // a user rating above zero.
                        if (rating > 0 || userRating > 0) {
                            ((LinearLayout) headerView.findViewById(R.id.ratingContainer)).setVisibility(View.VISIBLE);
                            ((RatingBar) headerView.findViewById(R.id.rating)).setRating((float) this.assignment.getRating());
                            // Returning true consumes the touch, so the bar cannot be dragged to a
                            // new value. Only an ACTION_UP from a user who has not rated yet opens
                            // the dialog. When the dialog was shown, the event is passed on by
                            // returning false.
                            headerView.findViewById(R.id.rating).setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View view, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        if (userRating == 0) {
                                            return !showRateAndCommentDialogIfNecessary(userRating);
                                        }
                                    }

                                    return true;
                                }
                            });
                        }
                }
            }

            playContentButton = (Button) view.findViewById(R.id.assignment_button_play_content);

            // Testsets have no content of their own, so the play button is hidden and tests start
            // from the list.
            if (assignmentType.equals("testset")) {
                playContentButton.setVisibility(View.GONE);
            } else {
                playContentButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        play();
                    }
                });
            }

            Button cellCastButton = (Button) view.findViewById(R.id.assignment_button_cellcast);

            // Cellcast nuggets are delivered by phone call. The play button and download
            // indicators are hidden, and the cellcast button calls callCellcast. Every other
            // assignment hides the cellcast button.
            if (assignmentType.equals("nugget")) {
                String type = nugget.getType();
                if (!type.toLowerCase().equals("cellcast")) {
                    cellCastButton.setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.assignment_button_play_content).setVisibility(View.GONE);

                    if (verboseMode) {
                        headerView.findViewById(R.id.download).setVisibility(View.GONE);
                        headerView.findViewById(R.id.assignmentdownloaded_value).setVisibility(View.GONE);
                    } else {
                        headerView.findViewById(R.id.assignmentDownloadStatusIcon).setVisibility(View.INVISIBLE);
                    }

                    cellCastButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            callCellcast();
                        }
                    });
                }
            } else {
                cellCastButton.setVisibility(View.GONE);
            }

            Button resetBookmarkButton = (Button) view.findViewById(R.id.reset_bookmark);
            resetBookmarkButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Resets both the in-memory index and the stored bookmark to the first test,
                    // then redraws the list so the push pin moves to row 0.
                    testIndex = 0;
                    rec.db.updateUserAssignmentTestBookmark(PrefsUtils.getUserId(rec), assignmentId, assignmentType, 0);
                    TestsExpandableListAdapter adapter = (TestsExpandableListAdapter) listView.getExpandableListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            // callback for test list
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                // Content assignments must be started before their tests can be taken; testsets
                // are exempt because they have no content. Tests must then be taken in order, as
                // checked by isTestAllowedToLaunch.
                public boolean onChildClick(ExpandableListView parent, View view, final int groupPosition, final int childPosition, long id) {

                    if ((!assignmentType.equals("testset")) && (assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED)) {
                        Messenger.displayToast("test_not_allowed", rec);
                        return true;
                    }

                    if (isTestAllowedToLaunch(childPosition)) {
                        testIndex = childPosition;
                        launchTest();
                    } else {
                        CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_CANNOT_TAKE_TEST, null);
                        dialog.subscribeToDialogEvents(new DialogEventListener() {
                            public void onButtonClicked(int rc, Bundle data) {

                            }
                        });

                        // The cannot-take-test dialog only informs; its listener does nothing.
                        dialog.show(getFragmentManager(), "dialog10");
                    }

                    return true;
                }
            });

            i18n();

            // Posted 150 ms later on the main thread, so it runs after onResume has installed the
            // adapter; any error from expanding is ignored.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (numOfTests > 0 && listView != null) {
                        try {
                            listView.expandGroup(0);
                        } catch (Exception e) {
                            ;
                        }
                    }
                }
            }, 150);

        } catch (Exception err) {
            ;
        }
    }

    /**
     * A test may start only when no earlier test is incomplete or not attempted; earlier failed
     * tests do not block. For example, [PASSED, FAILED, NOT_ATTEMPTED] allows index 2, while
     * [NOT_ATTEMPTED, PASSED] blocks index 1. Index 0 is always allowed.
     */
    private boolean isTestAllowedToLaunch(int testIndex) {
        for (int i = testIndex - 1; i >= 0; i--) {
            if ((this.tests.get(i).getStatus() == AssignmentStatus.INCOMPLETE) || (this.tests.get(i).getStatus() == AssignmentStatus.NOT_ATTEMPTED)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Moves through the tests from testIndex. Past the end it offers to start over, on a finished
     * test it asks whether to skip it, and otherwise it launches the test. The dialog callbacks
     * call back into this method, advancing one test per answer.
     */
    private synchronized void launchNextTest() {
        this.testLaunchRequested = false;

        if (this.testIndex >= numOfTests) {
            // With every test behind the bookmark, button 0 rewinds to the first test and reruns
            // this method, which then launches that test or asks to skip it.
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_START_ASSIGNMENT_OVER, null, new DialogEventListener() {
                public void onButtonClicked(int rc, Bundle data) {

                    if (rc == 0) {
                        testIndex = 0;
                        TestsExpandableListAdapter adapter = (TestsExpandableListAdapter) listView.getExpandableListAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                        launchNextTest();
                    }

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("dialog9");
                    ft.remove(prev);
                    ft.commit();
                }
            });

            dialog.show(getFragmentManager(), "dialog9");
            return;
        }

        Test nextTest = this.tests.get(this.testIndex);

        if ((nextTest.getStatus() == AssignmentStatus.PASSED) || (nextTest.getStatus() == AssignmentStatus.COMPLETED) || (nextTest.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED)) {
            // The showing check stops repeated calls from stacking a second skip dialog while one
            // is open.
            if ((skipTestDialog == null) || (!skipTestDialog.isShowing())) {
                Bundle args = new Bundle();
                // The dialog shows a one-based position, so testIndex 1 of 3 tests appears as test
                // 2 of 3.
                args.putInt("testindex", this.testIndex + 1);
                args.putInt("numOfTests", this.numOfTests);

                CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_SKIP_COMPLETED_TEST, args, new DialogEventListener() {
                    public void onButtonClicked(int rc, Bundle data) {

                        // Button 0 skips: the index advances and the launch waits for a later rc
                        // -1 callback. Button 1 retakes the finished test in place.
                        if (rc == 0) {
                            testIndex++;
                            TestsExpandableListAdapter adapter = (TestsExpandableListAdapter) listView.getExpandableListAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();

                            testLaunchRequested = true;
                        } else if (rc == 1) {

                            launchTest();

                        } else if (rc == -1) {
                            // On rc -1 the walk continues only if a skip was chosen. After the
                            // last test, the assignment complete dialog appears instead of a
                            // start-over prompt.
                            if (testLaunchRequested) {
                                if (testIndex >= numOfTests) {
                                    showDialogAssignmentComplete();
                                } else {
                                    launchNextTest();
                                }
                            }
                        }

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        Fragment prev = getFragmentManager().findFragmentByTag("dialog7");
                        ft.remove(prev);
                        ft.commit();
                    }
                });

                dialog.subscribeToDataEvents(new DialogDataListener() {
                    public void onReceiveDialog(Dialog dialog) {
                        skipTestDialog = dialog;
                    }
                });

                dialog.show(getFragmentManager(), "dialog7");
            }

            return;
        }

        launchTest();
    }

    /**
     * Stores the bookmark before launch, so the test being taken becomes the remembered position.
     * The test screen is handed over as a pending fragment in rec and shown by
     * FullScreenFragmentActivity under "fragmenttransaction". Any failure, such as a testIndex
     * past the list, ends in a toast.
     */
    private synchronized void launchTest() {
        try {
            if (hasPrereqs())
                return;

            timeUtils.setTestBookmark(testIndex); // set the bookmark to the test being launched
            Bundle args = new Bundle();
            args.putInt("com.garsavo.opmw.id", assignment.getId());
            args.putString("com.garsavo.opmw.type", assignment.getAssignmentType());
            args.putInt("com.garsavo.opmw.testid", this.tests.get(testIndex).getId());

            if (getArguments().containsKey("com.garsavo.opmw.skillprofileid")) {
                args.putInt("com.garsavo.opmw.skillprofileid", getArguments().getInt("com.garsavo.opmw.skillprofileid"));
            }

            Fragment testDetailFragment = TestDetailFragment.newInstance(args);
            rec.setPendingFragment(testDetailFragment, "testdetails");
            Intent intent = new Intent(this.rec.context, FullScreenFragmentActivity.class);
            intent.putExtra("fragment", "fragmenttransaction");
            intent.putExtras(args);
            startActivityForResult(intent, REQUEST_CODE_COMPLETED_TEST);
        } catch (Exception err) {
            Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
        }
    }

    /**
     * Chooses how to start the content. Access hours, prerequisites and approval must pass first.
     * A download in progress is raised in priority and waited on. A complete local copy with
     * matching hashes is started, after decryption when the customer encrypts data. Anything else
     * goes through the download prompt. Exceptions are swallowed.
     */
    private synchronized void play() {
        try {
            if (AccessHoursUtils.isAccessAllowed(requireActivity(), rec)) {
                if (hasPrereqs())
                    return;

                if (assignment.isApproved()) {
                    // If the download window refuses the higher priority the user is told, but the
                    // launch request and loading dialog still stand, so the launch happens once
                    // the download finishes.
                    if ((rec.assignmentPool != null) && (rec.assignmentPool.isDownloading(assignment))) {
                        if (!rec.assignmentPool.addHighPriorityAssignment(assignment)) {
                            Messenger.displayToast("download_window_enforce", rec);
                        }

                        this.requestedToLaunch = true;

                        showDialogLoadingFile(-1, -1);
                    } else if (FileUtils.secureAssignmentDownloadStatus(assignment, rec) == 2 && this.assignment.getHash().equals(rec.db.getAssignmentCalculatedHash(assignment.getId(), assignment.getAssignmentType()))
                            && (!assignment.getAssignmentType().equals("nugget") || ((Nugget) this.assignment).getAltHash().equals("") || ((Nugget) this.assignment).getAltHash().equals(rec.db.getLockerCalculatedHash(assignment.getId(), assignment.getAssignmentType())))) {
                        // Reaching here needs download status 2 and a stored hash equal to the
                        // hash computed for the file on disk. For nuggets the locker hash must
                        // also match, unless the nugget's alt hash is empty. A mismatch falls
                        // through to the download branch, so the file is fetched again.
                        boolean encryptData = rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_encrypt_data", false);
                        // Reset before this launch; completePlay sets it again once an activity
                        // has started, and onSaveInstanceState saves it.
                        this.contentWasLaunched = false;

                        if (encryptData) {
                            CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_DECRYPTING_ASSIGNMENT, null);
                            dialog.subscribeToDataEvents(new DialogDataListener() {
                                public void onReceiveDialog(Dialog dialog) {
                                    decryptionProgressDialog = (ProgressDialog) dialog;
                                }
                            });

                            dialog.show(getFragmentManager(), "dialog5");

                            // Decryption runs on a worker thread while "dialog5" is shown. Success
                            // hands back to completePlay on the UI thread, which removes that
                            // dialog.
                            new Thread(new Runnable() {
                                public void run() {
                                    while (retriesRemaining >= 0) {
                                        if (FileUtils.secureAssignmentFileLaunch(assignment, rec)) {
                                            retriesRemaining = MAX_RETRIES;
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    completePlay();
                                                }
                                            });
                                            break;
                                        } else {
                                            Logger.log("AssignmentFragment", "Decryption failed", 1);
                                            // The post-decrement compares the old value. With 2
                                            // retries, the first two failures sleep 500 ms and
                                            // retry; the third sees 0 and gives up.
                                            if (retriesRemaining-- > 0) {
                                                Logger.log("AssignmentFragment", "Trying again since decryption failed. Retries remaining: " + retriesRemaining, 1);
                                                try {
                                                    Thread.sleep(500);
                                                } catch (InterruptedException ignored) {}
                                                continue;
                                            } else {
                                                // After the last failure the secure copy is disposed
                                                // of, the user is told, the dialog closes and the
                                                // counter is reset so the next tap gets full
                                                // retries.
                                                FileUtils.secureAssignmentFileDisposal(assignment, rec);
                                                Logger.log("AssignmentFragment", "Decryption failed for the last time. The user must retry to attempt again.", 1);
                                                Messenger.displayToast("generic_error_item_not_retrieved", -504, rec);
                                                try {
                                                    if (decryptionProgressDialog != null && decryptionProgressDialog.isShowing()) {
                                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                        Fragment prev = getFragmentManager().findFragmentByTag("dialog5");
                                                        ft.remove(prev);
                                                        ft.commit();
                                                    }
                                                } catch (Exception err) {
                                                    ;
                                                }
                                                retriesRemaining = MAX_RETRIES;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }).start();
                        } else {
                            completePlay();
                        }
                    } else {
                        // Wi-Fi-only assignments are not offered for download over another
                        // network; the warning replaces the download prompt.
                        if (!Request.isConnectedToWifi(rec) && assignment.isWifionly()) {
                            showWifiOnlyWarningDialog();
                            return;
                        }

                        // Set before the prompt, so download events for this assignment drive the
                        // loading dialog and the relaunch.
                        this.requestedToLaunch = true;
                        showDownloadContentDialog();
                    }
                } else {
                    // Unapproved assignments cannot be started; the pending message is shown
                    // instead.
                    Bundle args = new Bundle();
                    args.putString("message", rec.phrases.getPhrase("pending_assignment"));
                    args.putString("ok", rec.phrases.getPhrase("ok"));
                    CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args).show(getFragmentManager(), "dialog28");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when a rating dialog was shown; that dialog's own handler then calls exit if
     * needed. When no dialog appears, a pending exitImmediately closes the screen right away.
     */
    private boolean promptRateIfNeeded() {
        if (!showRateAndCommentDialogIfNecessary(assignment.getUserRating())) {
            if (exitImmediately) {
                exitImmediately = false;
                exit();
            }

            return false;
        }

        return true;
    }

    /**
     * Checks first so the playlist entry is written only when it is missing.
     */
    private void putAssignmentInSyncPlaylist() {
        if (!rec.db.isAssignmentInSyncPlaylist(PrefsUtils.getUserId(rec), assignmentId, assignmentType))
            Updater.updateAssignmentAddedToSyncPlaylist(assignmentId, assignmentType, rec);
    }

    /**
     * Opens a PDF through the content provider in an external viewer. MissingExternalDependency
     * opens instead when TypeUtils finds no handler or the launch throws
     * ActivityNotFoundException. A successful launch starts a nugget-scoped timing session whose
     * end time onActivityResult records.
     */
    private void oldPDFLaunch(boolean isNugget) {
        try {
            if (!TypeUtils.supportsType("application/pdf", Uri.parse(Path.CONTENT_PROVIDER_PREFIX + FileUtils.getAssignmentMainFileName(assignment, true, rec, isNugget)), rec)) {
                Intent launchIntent = new Intent(rec, MissingExternalDependency.class);
                launchIntent.putExtra("com.garsavo.opmw.filename", Path.CONTENT_PROVIDER_PREFIX + FileUtils.getAssignmentMainFileName(assignment, true, rec, isNugget));
                launchIntent.putExtra("com.garsavo.opmw.mime", "application/pdf");
                startActivityForResult(launchIntent, REQUEST_CODE_COMPLETED_CONTENT);
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri target = Uri.parse(Path.CONTENT_PROVIDER_PREFIX + FileUtils.getAssignmentMainFileName(assignment, true, rec, isNugget));
                i.setDataAndType(target, "application/pdf");
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    startActivityForResult(i, REQUEST_CODE_COMPLETED_CONTENT);

                    // Replaces timeUtils with one keyed on the nugget id and type "nugget";
                    // nuggets with ids below 0 are not timed.
                    if (nugget.getId() > -1) {
                        timeUtils = new TimeUtils(rec, nugget.getId(), "nugget");
                        timeUtils.recordStartTime();
                    }
                } catch (ActivityNotFoundException e) {
                    Intent launchIntent = new Intent(rec, MissingExternalDependency.class);
                    launchIntent.putExtra("com.garsavo.opmw.filename", Path.CONTENT_PROVIDER_PREFIX + FileUtils.getAssignmentMainFileName(assignment, true, rec, isNugget));
                    launchIntent.putExtra("com.garsavo.opmw.mime", "application/pdf");
                    startActivityForResult(launchIntent, REQUEST_CODE_COMPLETED_CONTENT);
                }
            }
        } catch (Exception err) {
            ;
        }
    }

    /**
     * Looks for a downloaded thumbnail: the assignment's own image name if set, otherwise a type
     * letter plus the id. For example, nugget 42 gives n42, course or scorm 7 gives c7, and
     * testset 3 gives a3. Files of 48 bytes or fewer are ignored. Returns true only when the
     * drawable was set; otherwise updateUIStatus uses a built-in image.
     */
    private boolean setCustomThumbnailIfExists() {
        ImageView thumbIcon = (ImageView) view.findViewById(R.id.thumb);
        File customThumbnailFile = new File(Path.THUMBNAIL_DIRECTORY);

        if ((assignment.getImage() != null) && (!assignment.getImage().equals("")))
            customThumbnailFile = new File(Path.THUMBNAIL_DIRECTORY, assignment.getImage());
        else if (assignmentType.equals("nugget"))
            customThumbnailFile = new File(Path.THUMBNAIL_DIRECTORY, "n" + assignment.getId());
        else if (assignmentType.equals("course") || assignmentType.equals("scorm"))
            customThumbnailFile = new File(Path.THUMBNAIL_DIRECTORY, "c" + assignment.getId());
        else if (assignmentType.equals("testset"))
            customThumbnailFile = new File(Path.THUMBNAIL_DIRECTORY, "a" + assignment.getId());

        if ((customThumbnailFile.exists())
                && (customThumbnailFile.length() > 48)) {

            try {
                thumbIcon.setImageDrawable(new BitmapDrawable(customThumbnailFile.getAbsolutePath()));

                return true;
            } catch (Exception err) {

            }
        }

        return false;
    }

    /**
     * Shows the cancellable loading dialog once. Passing -1 for both arguments sets no initial
     * progress, while a download event supplies the file size and 0. The dialog is captured on
     * creation so progress events can update it. Any button clears requestedToLaunch, and button 0
     * also cancels the current assignment download.
     */
    private synchronized void showDialogLoadingFile(final int progressMax, final int progressIndex) {
        if (dialogLoadingFileVisible || getFragmentManager().findFragmentByTag("dialog15") != null) {
            return;
        }

        dialogLoadingFileVisible = true;

        CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_LOADING_FILE, null, new DialogEventListener() {

            public void onButtonClicked(int rc, Bundle data) {
                if (rc == 0) {

                    // Cancel the download
                    if (rec.assignmentPool != null)
                        rec.assignmentPool.cancelCurrentAssignmentDownload();
                }

                requestedToLaunch = false;
                AssignmentFragment.this.dismissDialogLoadingFile();
            }
        });

        dialog.subscribeToDataEvents(new DialogDataListener() {
            public void onReceiveDialog(Dialog dialog) {
                downloadProgressDialog = (ProgressDialog) dialog;

                if ((progressMax > -1) && (progressIndex > -1)) {
                    downloadProgressDialog.setMax(progressMax);
                    downloadProgressDialog.setProgress(progressIndex);
                }
            }
        });

        dialog.show(getFragmentManager(), "dialog15");
    }

    /**
     * Asks before downloading. Confirming (0) adds the assignment to the sync playlist, marks the
     * launch as requested and queues it at high priority through the transfer service. Declining
     * (1) drops the launch request. The dialog is kept in downloadPromptDialog so the
     * download-started event can close it.
     */
    private void showDownloadContentDialog() {
        CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_DOWNLOAD_CONTENT, null, new DialogEventListener() {
            public void onButtonClicked(int rc, Bundle data) {
                if (rc == 0) {
                    putAssignmentInSyncPlaylist();
                    AssignmentFragment.this.requestedToLaunch = true;

                    rec.useTransferService(new Runnable() {
                        public void run() {
                            if (!rec.assignmentPool.addHighPriorityAssignment(assignment)) {
                                Messenger.displayToast("download_window_enforce", rec);
                            }
                        }
                    });
                } else if (rc == 1) {
                    requestedToLaunch = false;
                }
            }
        });

        dialog.subscribeToDataEvents(new DialogDataListener() {
            public void onReceiveDialog(Dialog dialog) {
                downloadPromptDialog = dialog;
            }
        });

        dialog.show(getFragmentManager(), "dialog3");
    }

    /**
     * Shows a rating dialog when the assignment allows ratings or has a linked forum, and returns
     * whether it did. The customer's rating style picks the dialog. The like dialog is always
     * offered. The star dialog is skipped once the user has rated, before the first attempt, or
     * inside a skill profile.
     */
    private boolean showRateAndCommentDialogIfNecessary(final double userRating) {
        if (assignment.isRatingAllowed() || assignment.getLinkedForumId() != 0) {
            // 0: none, 1: like, 2: scale
            int ratingSystem;
            switch (rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_rating", "Scale")) {
                case "None":
                    ratingSystem = 0;
                    break;
                case "Like":
                    ratingSystem = 1;
                    break;
                case "Scale":
                default:
                    ratingSystem = 2;
            }

            switch (ratingSystem) {
                case 0:
                    return false;
                case 1:
                    Bundle args = new Bundle();
                    args.putString("title", rec.phrases.getPhrase("rate_title"));
                    args.putString("rate", assignment.getUserLike());
                    args.putBoolean("is_rating_allowed", assignment.isRatingAllowed());

                    CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_LIKE, args);

                    dialog.subscribeToDialogEvents(new DialogEventListener() {
                        public void onButtonClicked(int rc, Bundle data) {
                            if (rc == 0) {
                                Updater.updateUserAssignmentLike(
                                        assignmentType,
                                        assignmentId,
                                        data.getBoolean("thumbs_up") ? "yes" : "neutral",
                                        rec);

                                // Both the update queue and the local copy are changed. Forcing
                                // the status to provisionally completed makes the redraw by
                                // initializeUIComponents show the like button with its new icon.
                                assignment.setUserLike(data.getBoolean("thumbs_up") ? "yes" : "neutral");

                                assignment.setStatus(AssignmentStatus.PROVISIONALLY_COMPLETED);

                                initializeUIComponents(assignmentId);

                                SyncUtils.syncWhenUpdatesExist(rec);

                                if (exitImmediately) {
                                    exitImmediately = false;
                                    exit();
                                }
                            }
                        }
                    });

                    dialog.show(getParentFragmentManager(), "dialog51");
                    return true;
                case 2:
                    // The userRating argument is usually the stored user rating; any non-zero
                    // value counts as already rated.
                    if (userRating != 0 || assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED || (getArguments() != null && getArguments().containsKey("com.garsavo.opmw.skillprofileid"))) {
                        return false;
                    } else {
                        Bundle args2 = new Bundle();
                        args2.putString("title", rec.phrases.getPhrase("rate_title"));
                        args2.putInt("linked_forum_id", assignment.getLinkedForumId());
                        args2.putBoolean("is_rating_allowed", assignment.isRatingAllowed());

                        CustomDialogFragment newFragment = CustomDialogFragment.newInstance(DialogID.DIALOG_RATE_AND_COMMENT, args2);

                        newFragment.subscribeToDialogEvents(new DialogEventListener() {
                            public void onButtonClicked(int rc, Bundle data) {
                                if (rc == 0) {

                                    Updater.updateUserAssignmentRating(assignmentType, assignmentId, data.getFloat("rating"), rec);

                                    // The comment is posted to the linked forum on a worker thread
                                    // because it is a network request; the rating itself goes
                                    // through Updater and the sync.
                                    if (data.containsKey("comment") && !data.getString("comment").equals("") && assignment.getLinkedForumId() != 0) {
                                        new Thread(new Runnable() {
                                            public void run() {
                                                rec.connector.sendUpdateRequest(Request.getForumPostItemURL(rec, assignment.getLinkedForumId()), data.getString("post_json"), 0);
                                            }
                                        }).start();
                                    }

                                    newFragment.dismiss();
                                    SyncUtils.syncWhenUpdatesExist(rec);

                                    if (exitImmediately) {
                                        exitImmediately = false;
                                        exit();
                                    }
                                } else if (rc == 2) {
                                    // Button 2 opens the linked forum through a cellcast menu link
                                    // without dismissing the rating dialog.
                                    IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://menu/forums/" + assignment.getLinkedForumId()), rec, getActivity());
                                } else {
                                    newFragment.dismiss();
                                }
                            }
                        });

                        newFragment.show(getParentFragmentManager(), "dialog41");
                    }

                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Shows the Wi-Fi-only message with no button action. It is stored in downloadPromptDialog
     * just like the download prompt.
     */
    private void showWifiOnlyWarningDialog() {
        Bundle arguments = new Bundle();
        arguments.putString("message", rec.phrases.getPhrase("wifi_download_only"));
        arguments.putString("ok", rec.phrases.getPhrase("ok"));
        CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, arguments, new DialogEventListener() {
            @Override
            public void onButtonClicked(int rc, Bundle data) { // Do nothing
            }
        });
        dialog.subscribeToDataEvents(new DialogDataListener() {
            @Override
            public void onReceiveDialog(Dialog dialog) {
                downloadPromptDialog = dialog;
            }
        });
        dialog.show(getFragmentManager(), "dialog28");
    }

    /**
     * Moves the stored status one step on from the current one and queues it for sync. With
     * skipDialog false, the assignment is reloaded first, which may also fire a pending
     * launchImmediately. With skipDialog true, a not-attempted item is marked incomplete locally
     * first, so it takes the incomplete branch and moves straight on.
     */
    private synchronized void updateAssignmentStatus(boolean skipDialog) {
        int progile_id;

        // Passed to Updater with each status write; -1 stands for no skill profile argument.
        if (getArguments().containsKey("com.garsavo.opmw.skillprofileid")) {
            progile_id = getArguments().getInt("com.garsavo.opmw.skillprofileid");
        } else {
            progile_id = -1;
        }

        if (!skipDialog) {
            this.initializeAssignment(true);
        } else if (assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED) {
            assignment.setStatus(AssignmentStatus.INCOMPLETE);
        }

        if (assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED) {
            if (verboseMode) {
                ((TextView) view.findViewById(R.id.assignment_status_value)).setText(rec.phrases.getPhrase("status_incomplete"));
            } else {
                ((ImageView) view.findViewById(R.id.assignmentStatusIcon)).setImageResource(R.drawable.g_incomplete);
            }

            assignment.setStatus(AssignmentStatus.INCOMPLETE);

            // Counts as complete only when tests exist and the bookmark is past them. With 0 tests
            // this is false, unlike the later branches, where 0 >= 0 holds.
            boolean allTestsComplete = numOfTests != 0 && testIndex >= numOfTests;

            if (assignmentType.equals("course") || assignmentType.equals("scorm") || assignmentType.equals("nugget")) {
                Updater.updateAssignmentStatus(this.assignment.getId(), this.assignmentType, AssignmentStatus.INCOMPLETE, progile_id, allTestsComplete, rec);
            } else if (assignmentType.equals("testset")) {
                Updater.updateTestSetStatus(this.assignment.getId(), rec);
            }
        } else if (assignment.getStatus() == AssignmentStatus.INCOMPLETE) {
            if (verboseMode) {
                ((TextView) view.findViewById(R.id.assignment_status_value)).setText(rec.phrases.getPhrase("status_provisionally_completed"));
            } else {
                ((ImageView) view.findViewById(R.id.assignmentStatusIcon)).setImageResource(R.drawable.g_provisionally_complete);
            }

            // Scorm items write nothing in this branch; only the sync below runs for them.
            if (assignmentType.equals("course") || assignmentType.equals("nugget")) {
                if (rec != null && rec.db != null && rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_honor_system_completions", true)) {
                    assignment.setStatus(AssignmentStatus.PROVISIONALLY_COMPLETED);
                }

                // While tests remain, the stored status stays incomplete. With 2 tests, testIndex
                // 1 writes INCOMPLETE and testIndex 2 writes PROVISIONALLY_COMPLETED. An
                // assignment without tests is written as provisionally completed.
                boolean allTestsComplete = testIndex >= numOfTests;
                int status = allTestsComplete ? AssignmentStatus.PROVISIONALLY_COMPLETED : AssignmentStatus.INCOMPLETE;

                Updater.updateAssignmentStatus(this.assignment.getId(), this.assignmentType, status, progile_id, allTestsComplete, rec);

            } else if (assignmentType.equals("testset")) {
                if (rec != null && rec.db != null && rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_honor_system_completions", true)) {
                    assignment.setStatus(AssignmentStatus.PROVISIONALLY_COMPLETED);
                }
                Updater.updateTestSetStatus(this.assignment.getId(), rec);
            }
            SyncUtils.syncWhenUpdatesExist(rec);
        } else if (assignment.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED || assignment.getStatus() == AssignmentStatus.FAILED || assignment.getStatus() == AssignmentStatus.COMPLETED) {
            // Finished items are rewritten from the test position: testsets recompute their own
            // status, and other types go back to incomplete if tests remain.
            if (assignmentType.equals("testset")) {
                Updater.updateTestSetStatus(this.assignment.getId(), rec);
            } else {
                boolean allTestsComplete = testIndex >= numOfTests;
                int status = allTestsComplete ? AssignmentStatus.PROVISIONALLY_COMPLETED : AssignmentStatus.INCOMPLETE;
                Updater.updateAssignmentStatus(this.assignment.getId(), this.assignmentType, status, progile_id, allTestsComplete, rec);
            }
            SyncUtils.syncWhenUpdatesExist(rec);
        }
    }

    /**
     * Maps the download event's action code to the indicator: 3 finished (green), 0 in progress
     * (yellow), anything else not started (red). This scale differs from the 0/1/2 values of
     * secureAssignmentDownloadStatus used in updateUIStatus. Cellcast nuggets have no file and are
     * skipped.
     */
    private void updateDownloadStatus(int status) {
        if (!assignmentType.equals("nugget") || !nugget.getType().equals("cellcast")) {
            if (verboseMode) {
                TextView downloadedValue = (TextView) view.findViewById(R.id.assignmentdownloaded_value);

                if (status == 3) {
                    downloadedValue.setText(rec.phrases.getPhrase("download_completed"));
                } else if (status == 0) {
                    downloadedValue.setText(rec.phrases.getPhrase("download_in_progress"));
                } else {
                    downloadedValue.setText(rec.phrases.getPhrase("download_not_started"));
                }
            } else {
                ImageView downloadIcon = (ImageView) view.findViewById(R.id.assignmentDownloadStatusIcon);

                if (status == 3) {
                    downloadIcon.setImageResource(R.drawable.g_synced_g);
                } else if (status == 0) {
                    downloadIcon.setImageResource(R.drawable.g_synced_y);
                } else {
                    downloadIcon.setImageResource(R.drawable.g_synced_r);
                }
            }
        }
    }

    /**
     * Redraws the header from the current assignment: duration, due date, rating, file size,
     * status, download state and type, as verbose text or compact icons. Any exception silently
     * stops the rest of the redraw.
     */
    private synchronized void updateUIStatus() {
        try {
            String timeString;
            // The singular phrase is used only for exactly 1 minute. Both phrases are format
            // strings that receive the duration, for example 15 with "minutes".
            if (assignment.getDuration() != 1) {
                timeString = String.format(rec.phrases.getPhrase("minutes"), assignment.getDuration());
            } else {
                timeString = String.format(rec.phrases.getPhrase("minute"), assignment.getDuration());
            }

            TextView duration = (TextView) view.findViewById(R.id.duration);

            if (assignmentType.equals("testset")) {
                duration.setVisibility(View.GONE);
            } else {
                duration.setText(timeString);
            }

            // A due date equal to the epoch string, or an empty one, counts as none, and the row
            // is hidden.
            if (!assignment.getDueDate().equals("1970-01-01 00:00:00") && !assignment.getDueDate().equals("")) {
                TextView due_date_value = view.findViewById(R.id.due_date_value);
                due_date_value.setText(TimeUtils.formatReadableDateTime(assignment.getDueDate(), true, rec));

                // The stored date is parsed in the device's default time zone. A past date turns
                // the text red, and an unparsable one is logged and left black.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                boolean parsed = false;
                Date parsedDueDate = null;

                try {
                    parsedDueDate = sdf.parse(assignment.getDueDate());
                    parsed = true;
                } catch (ParseException e) {
                    Logger.log(LOG_TAG, e);
                }

                if (parsed && parsedDueDate.getTime() < System.currentTimeMillis()) {
                    due_date_value.setTextColor(Color.RED);
                } else {
                    due_date_value.setTextColor(Color.BLACK);
                }

                view.findViewById(R.id.due_date_container).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.due_date_container).setVisibility(View.GONE);
            }

            ((RatingBar) headerView.findViewById(R.id.rating)).setRating((float) this.assignment.getRating());
            // Here 0, 1 and 2 mean not started, in progress and completed.
            int status = FileUtils.secureAssignmentDownloadStatus(assignment, rec);

            // Converts bytes to megabytes with two decimals; for example, 5242880 bytes shows
            // "5.00 MB".
            try {
                ((TextView) headerView.findViewById(R.id.file_size)).setText(String.format("%.2f MB", assignment.getFilesize() / 1048576.0));
            } catch (Exception e) {
                ;
            }

            if (verboseMode) {
                TextView statusValue = (TextView) view.findViewById(R.id.assignment_status_value);
                TextView downloadedValue = (TextView) view.findViewById(R.id.assignmentdownloaded_value);
                TextView typeValue = (TextView) view.findViewById(R.id.assignment_type_value);

                if (assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED) {
                    statusValue.setText(rec.phrases.getPhrase("status_not_attempted"));
                } else if (assignment.getStatus() == AssignmentStatus.INCOMPLETE) {
                    statusValue.setText(rec.phrases.getPhrase("status_incomplete"));
                } else if (assignment.getStatus() == AssignmentStatus.COMPLETED) {
                    statusValue.setText(rec.phrases.getPhrase("status_completed"));
                } else if (assignment.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED) {
                    statusValue.setText(rec.phrases.getPhrase("status_provisionally_completed"));
                }

                if (assignmentType.equals("testset")) {
                    view.findViewById(R.id.download_line).setVisibility(View.GONE);
                } else {
                    if (status == 0)
                        downloadedValue.setText(rec.phrases.getPhrase("download_not_started"));
                    else if (status == 1)
                        downloadedValue.setText(rec.phrases.getPhrase("download_in_progress"));
                    else if (status == 2)
                        downloadedValue.setText(rec.phrases.getPhrase("download_completed"));
                }

                if (assignmentType.equals("nugget")) {
                    if (nugget.getType().equals("video"))
                        typeValue.setText(rec.phrases.getPhrase("type_video"));
                    else if (nugget.getType().equals("audio"))
                        typeValue.setText(rec.phrases.getPhrase("type_audio"));
                    else if (nugget.getType().equals("powerpoint"))
                        typeValue.setText(rec.phrases.getPhrase("type_slides"));
                    else if (nugget.getType().equals("cellcast"))
                        typeValue.setText(rec.phrases.getPhrase("type_cellcast"));
                    else if (nugget.getType().equals("html"))
                        typeValue.setText(rec.phrases.getPhrase("type_html"));
                    else if (nugget.getType().equals("pdf"))
                        typeValue.setText(rec.phrases.getPhrase("type_pdf"));
                    else if (nugget.getType().equals("epub"))
                        typeValue.setText(rec.phrases.getPhrase("type_epub"));
                    else if (nugget.getType().equals("html5"))
                        typeValue.setText(rec.phrases.getPhrase("type_html5"));
                    else
                        typeValue.setText("");
                } else if (assignmentType.equals("course"))
                    typeValue.setText(rec.phrases.getPhrase("type_course"));
                else if (assignmentType.equals("scorm"))
                    typeValue.setText(rec.phrases.getPhrase("type_course"));
                else if (assignmentType.equals("testset"))
                    typeValue.setText(rec.phrases.getPhrase("type_testset"));
            } else {
                ImageView statusIcon = (ImageView) view.findViewById(R.id.assignmentStatusIcon);
                ImageView downloadedImage = (ImageView) view.findViewById(R.id.assignmentDownloadStatusIcon);
                ImageView typeIcon = (ImageView) view.findViewById(R.id.assignmentTypeIcon);
                ImageView thumbIcon = (ImageView) view.findViewById(R.id.thumb);
                TextView typeText = (TextView) view.findViewById(R.id.typeDescription);

                // A downloaded custom thumbnail takes precedence. Otherwise a built-in image is
                // chosen by nugget subtype or assignment type.
                if (!setCustomThumbnailIfExists()) {
                    if (assignmentType.equals("nugget")) {
                        if (nugget.getType().equals("video")) {
                            thumbIcon.setImageResource(R.drawable.video_thumb);
                        } else if (nugget.getType().equals("audio")) {
                            thumbIcon.setImageResource(R.drawable.audio_thumb);
                        } else if (nugget.getType().equals("powerpoint")) {
                            thumbIcon.setImageResource(R.drawable.ppt_thumb);
                        } else if (nugget.getType().equals("cellcast")) {
                            thumbIcon.setImageResource(R.drawable.cellcast_thumb);
                        } else if (nugget.getType().equals("html")) {
                            thumbIcon.setImageResource(R.drawable.texthtml_thumb);
                        } else if (nugget.getType().equals("pdf")) {
                            thumbIcon.setImageResource(R.drawable.pdf_thumb);
                        } else if (nugget.getType().equals("epub")) {
                            thumbIcon.setImageResource(R.drawable.epub_thumb);
                        } else if (nugget.getType().equals("html5")) {
                            thumbIcon.setImageResource(R.drawable.courses_thumb);
                        } else {
                            thumbIcon.setImageResource(R.drawable.notype);
                        }
                    } else if (assignmentType.equals("course") || assignmentType.equals("scorm")) {
                        thumbIcon.setImageResource(R.drawable.courses_thumb);
                    } else if (assignmentType.equals("testset")) {
                        thumbIcon.setImageResource(R.drawable.test_thumb);
                    }
                }

                statusIcon.setVisibility(View.VISIBLE);

                if (assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED)
                    statusIcon.setImageResource(R.drawable.g_not_attempted);
                else if (assignment.getStatus() == AssignmentStatus.INCOMPLETE)
                    statusIcon.setImageResource(R.drawable.g_incomplete);
                else if (assignment.getStatus() == AssignmentStatus.COMPLETED)
                    statusIcon.setImageResource(R.drawable.g_browsed);
                else if (assignment.getStatus() == AssignmentStatus.FAILED)
                    statusIcon.setImageResource(R.drawable.g_failed);
                else if (assignment.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED)
                    statusIcon.setImageResource(R.drawable.g_provisionally_complete);

                if (assignmentType.equals("testset")) {
                    downloadedImage.setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.durationHeader).setVisibility(View.GONE);
                } else {
                    downloadedImage.setVisibility(View.VISIBLE);

                    // Cellcast nuggets have nothing to download, so the indicator is hidden even
                    // though its image is still set below.
                    if (assignmentType.equals("nugget") && nugget.getType().equals("cellcast")) {
                        downloadedImage.setVisibility(View.INVISIBLE);
                    }

                    if (status == 0)
                        downloadedImage.setImageResource(R.drawable.g_synced_r);
                    else if (status == 1)
                        downloadedImage.setImageResource(R.drawable.g_synced_y);
                    else if (status == 2)
                        downloadedImage.setImageResource(R.drawable.g_synced_g);
                }

                if (assignmentType.equals("nugget")) {
                    if (nugget.getType().equals("video")) {
                        typeIcon.setImageResource(R.drawable.g_video_small);
                    } else if (nugget.getType().equals("audio")) {
                        typeIcon.setImageResource(R.drawable.g_audio_small);
                    } else if (nugget.getType().equals("powerpoint")) {
                        typeIcon.setImageResource(R.drawable.g_slides_small);
                    } else if (nugget.getType().equals("cellcast")) {
                        typeIcon.setImageResource(R.drawable.g_cellcast);
                    } else if (nugget.getType().equals("html")) {
                        typeIcon.setImageResource(R.drawable.g_texthtml);
                    } else if (nugget.getType().equals("pdf")) {
                        typeIcon.setImageResource(R.drawable.g_pdf);
                    } else if (nugget.getType().equals("epub")) {
                        typeIcon.setImageResource(R.drawable.g_epub);
                    } else if (nugget.getType().equals("html5")) {
                        typeIcon.setImageResource(R.drawable.g_courses_small);
                    } else {
                        typeIcon.setImageResource(R.drawable.notype); /* not yet supported */
                    }
                } else if (assignmentType.equals("course") || assignmentType.equals("scorm")) {
                    typeIcon.setImageResource(R.drawable.g_courses_small);
                } else if (assignmentType.equals("testset")) {
                    typeIcon.setImageResource(R.drawable.g_tests_small);
                }

                // An unknown nugget subtype is shown with its first letter capitalized, so "quiz"
                // becomes "Quiz".
                if (assignmentType.equals("nugget")) {
                    if (nugget.getType().equals("video"))
                        typeText.setText(rec.phrases.getPhrase("type_video"));
                    else if (nugget.getType().equals("audio"))
                        typeText.setText(rec.phrases.getPhrase("type_audio"));
                    else if (nugget.getType().equals("powerpoint"))
                        typeText.setText(rec.phrases.getPhrase("type_slides"));
                    else if (nugget.getType().equals("cellcast"))
                        typeText.setText(rec.phrases.getPhrase("type_cellcast"));
                    else if (nugget.getType().equals("html"))
                        typeText.setText(rec.phrases.getPhrase("type_html"));
                    else if (nugget.getType().equals("pdf"))
                        typeText.setText(rec.phrases.getPhrase("type_pdf"));
                    else if (nugget.getType().equals("epub"))
                        typeText.setText(rec.phrases.getPhrase("type_epub"));
                    else if (nugget.getType().equals("html5"))
                        typeText.setText(rec.phrases.getPhrase("type_html5"));
                    else
                        typeText.setText(nugget.getType().toUpperCase().substring(0, 1) + nugget.getType().substring(1));
                } else if (assignmentType.equals("course")) {
                    typeText.setText(rec.phrases.getPhrase("type_course"));
                } else if (assignmentType.equals("scorm")) {
                    typeText.setText(rec.phrases.getPhrase("type_course"));
                } else if (assignmentType.equals("testset")) {
                    typeText.setText(rec.phrases.getPhrase("type_testset"));
                }

                FloatingActionButton fab = headerView.findViewById(R.id.favorite_button);
                fab.setImageResource(this.assignment.isFavorite() ? R.drawable.favorite_red : R.drawable.favorite_grey);
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Runs on the EventBus posting thread, so the update moves to the UI thread before it touches
     * the progress dialog.
     */
    @Subscribe
    public void downloadProgress(final DownloadProgressEvent e) {
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AssignmentFragment.this.onAssignmentFileDownloadProgress(e.getProgress(), e.getItemType(), e.getId(), e.getState());
            }
        });
    }

    /**
     * Only refreshes the test list; the UI wiring happens in initializeUIComponents.
     */
    public synchronized void initializeComponents() {
        initializeTestList();
    }

    /**
     * Reads the arguments and preferences and loads the assignment before onResume builds the UI.
     * The id and type arguments are required; without them the screen closes.
     * initializeAssignment(false) is used so no launch happens before the view exists.
     */
    @Override
    public synchronized void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View detailsFrame = getActivity().findViewById(R.id.leftpane);
            // A visible leftpane means the two-pane layout.
            mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

            if (rec == null) {
                rec = (ApplicationState) this.getActivity().getApplication();
                rec.setActiveFragment(this);
            }

            Bundle args = getArguments();
            boolean hasId = args.containsKey("com.garsavo.opmw.id");
            boolean hasType = args.containsKey("com.garsavo.opmw.type");

            if (!hasId || !hasType) {
                Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
                getFragmentManager().popBackStack();
                return;
            }

            assignmentId = args.getInt("com.garsavo.opmw.id", -1);
            assignmentType = args.getString("com.garsavo.opmw.type");

            if (args.containsKey("com.garsavo.opmw.launchImmediately")) {
                launchImmediately = args.getBoolean("com.garsavo.opmw.launchImmediately", false);
                // An automatic launch also asks for the screen to close afterwards, through
                // exitImmediately.
                exitImmediately = launchImmediately;
            }

            verboseMode = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_verbose_mode", false);
            thumbnailMode = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_thumbnail_mode", true);
            timeUtils = new TimeUtils(rec, assignmentId, assignmentType);

            initializeAssignment(false);
            testIndex = timeUtils.getTestBookmark(); // set the UI to the test specified by the bookmark

            if (testIndex == 0) { // no bookmark: continue after the last test with sco status 1 or 3
                int m = 0;

                // m is the one-based position of each test info, so testIndex ends at the position
                // of the last matching entry. Statuses 1, 0, 3, 0 give 3, which points at the
                // fourth test.
                for (TestInfo ss : assignment.getTestInfo()) {
                    m++;

                    if ((ss.getSco_status() == 1) || (ss.getSco_status() == 3))
                        testIndex = m;
                }
            }

            setHasOptionsMenu(true);
        } catch (Exception err) {
            // handle failure on instantiation

        }
    }

    /**
     * Handles results from content (code 1) and tests (code 2); the work is posted 150 ms later on
     * the main thread. Skill profile menu results mark the screen to exit and pass the same result
     * code up to the host activity.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == R.id.menu_sp_exit || resultCode == R.id.menu_sp_next || resultCode == R.id.menu_sp_previous) {
            exitImmediately = true;
            getActivity().setResult(resultCode);
            ((ResultsInterface) getActivity()).setResultCode(resultCode);
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    rec.OPCache.isCurrentUserEncryptingData();

                    // Only non-OK content results are handled; a RESULT_OK from a content screen
                    // skips all of this.
                    if (requestCode == REQUEST_CODE_COMPLETED_CONTENT && resultCode != Activity.RESULT_OK) {
                        boolean needsFileTransfer = rec.OPCache.isCurrentUserEncryptingData();

                        // A PDF hash that differs from the downloaded hash means the viewer
                        // changed the file. With no alternate file yet, the changed file is copied
                        // into the locker. If its hash also differs from the stored alt hash, it
                        // is saved as the nugget's new alt hash and queued for upload to the file
                        // locker.
                        if (assignment instanceof Nugget && ((Nugget) assignment).getType().equals("pdf")) {
                            timeUtils.recordEndTime();

                            String tempPDFFile = FileUtils.getAssignmentMainFileName(assignment, true, rec, true);
                            String fileHash = FileUtils.computeFileHash(tempPDFFile);

                            if (!fileHash.equals(assignment.getHash())) {
                                File f = new File(tempPDFFile);
                                Nugget nugget = (Nugget) assignment;

                                if (nugget.getAltFileName().equals("")) {
                                    String lockerPath = FileUtils.getLockerPath(nugget, true, rec);
                                    FileUtils.copyFile(tempPDFFile, lockerPath);
                                    f = new File(lockerPath);
                                }

                                if (!fileHash.equals(nugget.getAltHash())) {
                                    rec.db.saveAssignmentNugget(
                                            nugget.getId(),
                                            nugget.getType(),
                                            nugget.getFilename(),
                                            nugget.getAltFileName(),
                                            fileHash,
                                            nugget.getAltFileSize(),
                                            nugget.getAltLockerId(),
                                            nugget.getMimeType());

                                    rec.db.updateLockerCalculatedHash(nugget.getId(), "nugget", fileHash);

                                    String lockerPath = FileUtils.getLockerPath(nugget, true, rec);

                                    // The upload name is the alternate file name or, when there is
                                    // none, the last segment of the locker path, so a/b/n42.pdf
                                    // uploads as n42.pdf.
                                    final UploadFile upload = new UploadFile(false, f, nugget.getAltFileName().equals("") ? lockerPath.substring(lockerPath.lastIndexOf("/") + 1) : nugget.getAltFileName(), assignment.getName(), "", f.length(), false, "file_locker", ((Nugget) assignment).getId());

                                    rec.useTransferService(new Runnable() {
                                        public void run() {
                                            if (rec.filePool != null) {
                                                rec.filePool.addUpload(upload);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        // With encryption on, secureAssignmentFileDisposal runs on a worker thread
                        // after a 175 ms pause while "dialog6" is shown. The activity is captured
                        // before the thread starts, so the dialog can still be removed through it
                        // even if getActivity would return null by then.
                        if (needsFileTransfer) {
                            CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_OBFUSCATING_ASSIGNMENT, null);
                            dialog.subscribeToDataEvents(new DialogDataListener() {
                                public void onReceiveDialog(Dialog dialog) {
                                    obfuscationProgressDialog = (ProgressDialog) dialog;
                                }
                            });

                            dialog.show(getFragmentManager(), "dialog6");


                            final FragmentActivity act = AssignmentFragment.this.getActivity();

                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        Thread.sleep(175);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }

                                    FileUtils.secureAssignmentFileDisposal(assignment, rec);

                                    try {
                                        act.runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    if (obfuscationProgressDialog != null && obfuscationProgressDialog.isShowing()) {
                                                        FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
                                                        Fragment prev = act.getSupportFragmentManager().findFragmentByTag("dialog6");

                                                        if (prev != null) {
                                                            ft.remove(prev);
                                                            ft.commit();
                                                        }
                                                    }
                                                } catch (Exception err) {

                                                }
                                            }
                                        });
                                    } catch (Exception err) {
                                    }
                                }
                            }).start();
                        }


                        // Inside a skill profile there is no completion dialog: the next test
                        // starts directly, or the status advances and a rating is offered.
                        if (getArguments().containsKey("com.garsavo.opmw.skillprofileid")) {
                            if (assignment.getNumOfTests() != 0 && testIndex < numOfTests) {
                                launchTest();
                            } else {
                                updateAssignmentStatus(true);
                                promptRateIfNeeded();
                            }
                        } else {
                            // With honor-system completions on, non-scorm content asks whether it
                            // was completed. Scorm only offers a rating and syncs when none is
                            // shown. Otherwise pending tests are offered, or the status moves on.
                            if (rec != null && rec.db != null && rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_honor_system_completions", true)) {
                                if (!assignment.getAssignmentType().equals("scorm")) {
                                    showDialogAssignmentComplete();
                                } else if (!promptRateIfNeeded()) {
                                    SyncUtils.syncWhenUpdatesExist(rec);
                                }
                            } else if (assignment.getNumOfTests() != 0 && testIndex < numOfTests) {
                                showDialogTakeTest();
                            } else {
                                updateAssignmentStatus(false);
                                promptRateIfNeeded();
                            }
                        }
                    } else if (requestCode == REQUEST_CODE_COMPLETED_TEST) {
                        initializeTestList();

                        Test lastTest = null;

                        if (testIndex < tests.size()) {
                            lastTest = tests.get(testIndex);
                        }

                        if (lastTest == null) { // if the tests were not actually retrieved by initializeTestList
                            return;
                        }

                        boolean rated = false;

                        if ((lastTest.getStatus() == AssignmentStatus.PASSED) || (lastTest.getStatus() == AssignmentStatus.COMPLETED) || (lastTest.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED)) {
                            testIndex++;
                            if (testIndex >= numOfTests) {
                                showRateAndCommentDialogIfNecessary(assignment.getUserRating());

                                rated = true;
                            } else {
                                timeUtils.setTestBookmark(testIndex); // update the test index bookmark

                                // The message placeholders {1} and {2} get the type of the
                                // finished test and of the next one, each the feedback or test
                                // phrase. A test followed by a feedback puts the test phrase in
                                // {1} and the feedback phrase in {2}.
                                String title = "Feedback".equals(tests.get(testIndex).getTestType()) ? rec.phrases.getPhrase("assignment_launch_next_feedback_header") : rec.phrases.getPhrase("assignment_launch_next_test_header");
                                String prevTestType = "Feedback".equals(tests.get(testIndex - 1).getTestType()) ? rec.phrases.getPhrase("feedback") : rec.phrases.getPhrase("test");
                                String testType = "Feedback".equals(tests.get(testIndex).getTestType()) ? rec.phrases.getPhrase("feedback") : rec.phrases.getPhrase("test");
                                String message = rec.phrases.getPhrase("assignment_launch_next_assessment_text").replaceFirst("\\{1\\}", prevTestType).replaceFirst("\\{2\\}", testType);
                                Bundle args = new Bundle();
                                // testIndex has already advanced, so testIndex + 1 is the
                                // one-based number of the next test.
                                args.putInt("testindex", testIndex + 1);
                                args.putInt("numOfTests", numOfTests);
                                args.putString("title", title);
                                args.putString("message", message);

                                CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_LAUNCH_NEXT_TEST, args, new DialogEventListener() {
                                    public void onButtonClicked(int s, Bundle data) {
                                        try {
                                            if (s == 0) {
                                                launchNextTest();
                                            }

                                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                                            Fragment prev = getFragmentManager().findFragmentByTag("dialog8");

                                            if (prev != null) {
                                                ft.remove(prev);
                                                ft.commit();
                                            }
                                        } catch (Exception err) {
                                            ;
                                        }
                                    }
                                });

                                dialog.show(getFragmentManager(), "dialog8");

                            }
                        } else if (testIndex >= numOfTests && exitImmediately) {
                            exitImmediately = false;
                            exit();
                        }

                        // Status moves on only after the last test was finished and the rating
                        // prompt ran, and only for an incomplete or provisionally completed
                        // assignment.
                        if (((assignment.getStatus() == AssignmentStatus.INCOMPLETE) || (assignment.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED)) && (rated) && ((lastTest.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED) || (lastTest.getStatus() == AssignmentStatus.PASSED) || (lastTest.getStatus() == AssignmentStatus.COMPLETED))) {
                            updateAssignmentStatus(false);
                        }

                        // A testset gets its first status write after its first test, since it has
                        // no content launch to do that.
                        if (assignmentType.equals("testset") && (assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED)) {
                            updateAssignmentStatus(false);
                        }
                    }
                } catch (Exception err) {
                    ;
                }
            }
        }, 150);
    }

    /**
     * Reacts to download state changes for this assignment only, matched by id and type. The
     * Runnable's locals shadow the fields, so fields are reached through AssignmentFragment.this.
     * The indicator always updates, but dialogs react only while a launch is requested: 0 started,
     * 3 finished and relaunches, 5 closes the dialog, 2 warns, and 4 closes it and reports a
     * permanent failure.
     */
    @Subscribe
    public void onAssignmentFileDownloadHandler(final AssignmentFileDownloadEvent e) {
        if (rec == null || assignment == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                int status = e.getAction();
                String assignmentType = e.getAssignmentType();
                int assignmentId = e.getId();

                try {
                    if ((AssignmentFragment.this.assignment.getId() == assignmentId) &&
                            (AssignmentFragment.this.assignment.getAssignmentType().equals(assignmentType))) {
                        AssignmentFragment.this.updateDownloadStatus(status);

                        if (requestedToLaunch) {
                            // When the download starts, the prompt is replaced by a progress
                            // dialog sized to the file.
                            if (status == 0) {
                                if ((downloadPromptDialog != null) && downloadPromptDialog.isShowing()) {
                                    AssignmentFragment.this.dismissDialogDownloadContent();
                                }

                                AssignmentFragment.this.showDialogLoadingFile(AssignmentFragment.this.assignment.getFilesize(), 0);
                            } else if (status == 3) {
                                if ((downloadProgressDialog != null) && downloadProgressDialog.isShowing()) {
                                    AssignmentFragment.this.dismissDialogLoadingFile();
                                }

                                // The flag is cleared before play, so play's checks, now finding
                                // the file complete, start the content instead of waiting again.
                                if (requestedToLaunch) {
                                    requestedToLaunch = false;
                                    play(); // this assignment is now downloaded - launch it
                                }
                            } else if (status == 5) {
                                if ((downloadProgressDialog != null) && downloadProgressDialog.isShowing()) {
                                    AssignmentFragment.this.dismissDialogLoadingFile();
                                }
                            } else if (status == 2) {
                                Messenger.displayToast("assignment_file_download_failed", rec);
                            } else if (status == 4) {
                                if ((downloadProgressDialog != null) && downloadProgressDialog.isShowing()) {
                                    AssignmentFragment.this.dismissDialogLoadingFile();
                                }

                                Messenger.displayToast("assignment_file_download_permanently_failed", rec);
                            }
                        }
                    }
                } catch (Exception err) {
                    ;
                }
            }
        });
    }

    /**
     * Updates the progress dialog for this assignment while a launch is pending, opening it with
     * the file size as maximum if it is not showing. States 2, 4, 6 and 8 pick the downloading,
     * hashing, decompressing and encrypting messages; other states keep the current text.
     */
    @Override
    public synchronized void onAssignmentFileDownloadProgress(int progress, String assignmentType, int assignmentId, int downloadState) {
        if (assignment != null) {
            try {
                if ((requestedToLaunch) && (assignment.getId() == assignmentId) && (assignment.getAssignmentType().equals(assignmentType))) {
                    if ((downloadProgressDialog == null) || (!downloadProgressDialog.isShowing())) {
                        AssignmentFragment.this.showDialogLoadingFile(assignment.getFilesize(), progress);
                    }

                    if (downloadProgressDialog != null) {
                        downloadProgressDialog.setMax(assignment.getFilesize());
                        downloadProgressDialog.setProgress(progress);

                        if (downloadState == 2)
                            downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_downloading"));
                        else if (downloadState == 4)
                            downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_hashing"));
                        else if (downloadState == 6)
                            downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_decompressing"));
                        else if (downloadState == 8)
                            downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_encrypting"));
                    }
                }
            } catch (Exception err) {
                ;
            }
        }
    }

    @Override
    public void onAssignmentFileDownloadPrioritized(AssignmentDownload assignment) {

    }

    @Override
    public void onAssignmentFileDownloadRemoved(AssignmentDownload assignment) {
    }

    /**
     * rec is resolved before super.onCreate, and the registration is guarded because EventBus
     * rejects registering the same subscriber twice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (rec == null) {
            rec = (ApplicationState) this.getActivity().getApplication();
            rec.setActiveFragment(this);
        }

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the launch marker saved by onSaveInstanceState, so launchImmediately does
            // not replay after recreation.
            if (savedInstanceState.containsKey("contentWasLaunched")) {
                this.contentWasLaunched = savedInstanceState.getBoolean("contentWasLaunched");
            }
        }
    }

    /**
     * Hides both sync folder items. The remove item is shown, titled from the phrase table, only
     * for optional assignments.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.assignment_menu, menu);

        try {
            menu.findItem(R.id.add_to_sync_folder).setVisible(false);

            menu.findItem(R.id.remove_from_sync_folder).setVisible(false);

            MenuItem removeOptionalItem = menu.findItem(R.id.remove_optional_assignment);

            rec.db.isAssignmentInSyncPlaylist(PrefsUtils.getUserId(rec), assignmentId, assignmentType);

            // only optional assignments can be removed

            if ((assignment != null) && (assignment.isOptional())) {
                removeOptionalItem.setTitle(rec.phrases.getPhrase("assignment_remove_optional"));
                removeOptionalItem.setVisible(true);
            } else {
                removeOptionalItem.setVisible(false);
            }
        } catch (Exception err) {
            ;
        }
    }

    /**
     * verboseMode is loaded here before the header is inflated, so the header layout follows the
     * user's preference.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from the container are applied to the
        // root.
        view = inflater.inflate(R.layout.assignment, null);

        // In the details pane the screen gets an opaque white background.
        if (getId() == R.id.details) {
            ((RelativeLayout) view.findViewById(R.id.parent)).setBackgroundResource(R.drawable.onpoint_white);
        }

        verboseMode = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_verbose_mode", false);

        if (verboseMode) {
            headerView = View.inflate(getActivity(), R.layout.assignment_top_verbose, null);
        } else {
            headerView = View.inflate(getActivity(), R.layout.assignment_top, null);
        }

        // The header joins the list as a non-selectable first row, so it scrolls together with the
        // tests.
        listView = (ExpandableListView) view.findViewById(R.id.list);
        listView.addHeaderView(headerView, null, false);
        listView.setSelectionAfterHeaderView();

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                listGroup.put("name", rec.phrases.getPhrase("hide_contents"));
            }
        });

        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
                listGroup.put("name", rec.phrases.getPhrase("show_contents"));
            }
        });

        // A fresh view means onResume must wire the UI again.
        started = false;

        return view;
    }

    /**
     * Unregisters from EventBus and drops rec, after which handlers that check rec return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        rec = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileDownloadHandler(final ApplicationDownloadEvent e) {

        // ThreadMode.MAIN delivers this on the main thread, so it can touch views and call
        // completePlay directly.
        int action = e.getAction();
        DownloadFile item = e.getDownloadFile();

        // Action 3 for this assignment's own file means a thumbnail may have arrived. A completed
        // "scorm" event resumes completePlay only while a SCORM launch waits for the shared
        // JavaScript files and they are now present.
        if (action == 3 && item.getId() == assignmentId && item.getType().equals(assignmentType)) {
            setCustomThumbnailIfExists();
        } else if (scormLaunchPending && action == 3 && item.getType().equals("scorm")
                && FileUtils.fileExists(Path.CONTENT_DIRECTORY + "/op_lms_api.js")) {
            scormLaunchPending = false;
            completePlay();
        }
    }

    /**
     * Updates the loading dialog for any file download, not only this assignment's, using the file
     * size as maximum; states 2, 4 and 6 choose the message.
     */
    @Subscribe
    public void onFileDownloadProgressHandler(final DownloadFileProgressEvent e) {
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                int progress = e.getProgress();
                int downloadState = e.getState();
                DownloadFile item = e.getDownloadFile();

                try {
                    if (downloadProgressDialog != null) {
                        downloadProgressDialog.setMax((int) item.getFileSize());
                        downloadProgressDialog.setProgress(progress);

                        if (downloadState == 2)
                            downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_downloading"));
                        else if (downloadState == 4)
                            downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_hashing"));
                        else if (downloadState == 6)
                            downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_decompressing"));
                    }
                } catch (Exception err) {
                    ;
                }
            }
        });
    }

    public void onFileUpload(int status, UploadFile upload) {

    }

    /**
     * Relabels the screen. Only the verbose layout shows status and type as text, so only it needs
     * updateUIStatus again.
     */
    @Override
    public synchronized void onLanguageUpdate() {
        if (rec == null)
            return;

        try {
            i18n();

            if (verboseMode) {
                this.updateUIStatus();
            }
        } catch (Exception err) {
            ;
        }
    }

    /**
     * Queues the sync playlist or unassign change through Updater and tells the user it takes
     * effect on sync. Returning false leaves the selection unconsumed, so other handlers can still
     * see it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.add_to_sync_folder) {
            Updater.updateAssignmentAddedToSyncPlaylist(assignment.getId(), assignmentType, rec);
            Messenger.displayToast("assignment_change_reflected_on_sync", rec);
        } else if (item.getItemId() == R.id.remove_from_sync_folder) {
            Updater.updateAssignmentRemovedFromSyncPlaylist(assignment.getId(), assignmentType, rec);
            Messenger.displayToast("assignment_change_reflected_on_sync", rec);
        } else if (item.getItemId() == R.id.remove_optional_assignment) {
            Updater.updateAssignmentUnassigned(assignment.getId(), assignmentType, rec);
            Messenger.displayToast("assignment_change_reflected_on_sync", rec);
        }

        return false;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    /**
     * On the first resume after onCreateView it wires the UI, loads tests and the assignment, and
     * builds the adapter. On later resumes it only reloads and redraws, closing the screen if that
     * fails. It then replays a stored activity result and handles a rate-only request.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();

        view = getView();

        if (rec == null) {
            rec = (ApplicationState) this.getActivity().getApplication();
        }

        rec.setActiveFragment(this);

        FileTransferConnectionPool pool = rec.filePool;

        if (pool != null) {
            pool.setCurrentActivity(getActivity());
        }

        if (started) {
            try {
                initializeComponents();
                // initializeAssignment(true) may start the content when launchImmediately is
                // pending.
                initializeAssignment(true);
                updateUIStatus();
            } catch (Exception err) {
                getFragmentManager().popBackStack();
            }
        } else {
            try {
                // The order matters. The controls need the assignment loaded in onActivityCreated,
                // the test count must exist before the adapter is built, and initializeAssignment
                // may start the content at the end of setup.
                initializeUIComponents(assignmentId);
                initializeComponents();
                initializeAssignment(true);
                updateUIStatus();

                ArrayList<HashMap<String, Object>> parentData = new ArrayList<HashMap<String, Object>>();
                ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
                ArrayList<HashMap<String, String>> groupInformation = new ArrayList<HashMap<String, String>>();

                // The list has one group only when there are tests. Its child list holds one empty
                // map per test, because getChildView draws each row from tests by position. With 3
                // tests the adapter sees one group with 3 placeholder children.
                if (numOfTests > 0) {
                    HashMap<String, String> groupInfo = new HashMap<String, String>();
                    groupInfo.put("name", rec.phrases.getPhrase("show_contents"));
                    groupInformation.add(groupInfo);
                    listGroup = groupInfo;
                }

                for (int k = 0; k < numOfTests; k++) {
                    parentData.add(new HashMap<String, Object>());
                }

                childData.add(parentData);

                TestsExpandableListAdapter adapter = new TestsExpandableListAdapter(getActivity(), groupInformation, childData);
                listView.setAdapter(adapter);
            } catch (Exception err) {
                ;
            }
        }

        try {

            Bundle savedInstance = getArguments();

            // A result the host activity holds for this fragment's requestCode argument is
            // replayed through onActivityResult. The code is then set to 0, which matches neither
            // request code, so later replays skip both branches.
            if ((savedInstance != null) && (savedInstance.containsKey("requestCode"))) {
                onActivityResult(savedInstance.getInt("requestCode"), ((ResultsInterface) getActivity()).getResultCode(), ((ResultsInterface) getActivity()).getResultIntent());
                savedInstance.putInt("requestCode", 0);
            }

            // prompt for a rating when the arguments ask for it

            if (getArguments().getBoolean("com.garsavo.opmw.rateImmediately", false)) {
                // A rate-only visit closes the screen once the rating is given. An item never
                // attempted, or one already rated, gets an explanatory message instead.
                exitImmediately = true;

                if (assignment.getStatus() != AssignmentStatus.NOT_ATTEMPTED) {

                    if (!showRateAndCommentDialogIfNecessary(assignment.getUserRating())) {
                        Bundle args = new Bundle();
                        args.putString("message", rec.phrases.getPhrase("rating_already_rated"));
                        args.putString("ok", rec.phrases.getPhrase("ok"));
                        CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args).show(getParentFragmentManager(), "dialog28");
                    }
                } else {
                    Bundle args = new Bundle();
                    args.putString("message", rec.phrases.getPhrase("rating_assignment_not_attempted"));
                    args.putString("ok", rec.phrases.getPhrase("ok"));
                    CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args).show(getParentFragmentManager(), "dialog28");
                }
            }
        } catch (Exception err) {
            ;
        }

        // Marked after the first full pass, so later resumes take the refresh path.
        started = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when true; onCreate treats a missing key as not launched.
        if (this.contentWasLaunched) {
            outState.putBoolean("contentWasLaunched", this.contentWasLaunched);
        }
    }

    /**
     * State 1 signals new data, so the assignment is looked up again. If it is gone from the
     * database, the screen closes with a removed-on-server message. Otherwise tests, assignment
     * and header are refreshed.
     */
    @Override
    public synchronized void onStateUpdate(int state, Bundle data) {
        if (rec == null || assignment == null) {
            return;
        }

        if (state == 1) {
            try {
                Assignment a = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), assignmentId, assignmentType);

                if (a == null) {
                    Messenger.displayToast("generic_error_item_removed_on_server", -4, rec);
                    getFragmentManager().popBackStack();
                } else {
                    initializeTestList();
                    initializeAssignment(false);
                    updateUIStatus();
                }
            } catch (Exception err) {
                ;
            }
        }
    }

    /**
     * Hands validation results to ValidationUtils together with the host activity.
     */
    @Override
    public synchronized void onValidationUpdate(int state, String data) {
        if (rec == null)
            return;

        try {
            ValidationUtils.processActivityValidationRequest(getActivity(), state, data, rec);
        } catch (Exception err) {
            ;
        }
    }

    /**
     * Asks whether the content was completed. Yes (0) offers a pending test, or advances the
     * status and offers a rating. No (1) leaves the screen. Either way the launch request is
     * dropped and "dialog2" is removed.
     */
    public void showDialogAssignmentComplete() {
        CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_ASSIGNMENT_COMPLETE, null, new DialogEventListener() {

            public void onButtonClicked(int rc, Bundle data) {
                try {
                    requestedToLaunch = false;

                    if (rc == 0) {
                        if (assignment.getNumOfTests() != 0 && testIndex < numOfTests) {
                            showDialogTakeTest();
                        } else {
                            updateAssignmentStatus(false);
                            promptRateIfNeeded();
                        }
                    } else if (rc == 1) {
                        FragmentManager manager = AssignmentFragment.this.getFragmentManager();

                        if (manager != null) {
                            manager.popBackStack();
                        }
                    }

                    FragmentTransaction ft = AssignmentFragment.this.getFragmentManager().beginTransaction();
                    Fragment prev = AssignmentFragment.this.getFragmentManager().findFragmentByTag("dialog2");

                    if (prev != null) {
                        ft.remove(prev);
                        ft.commit();
                    }
                } catch (Exception err) {
                    ;
                }
            }
        });

        dialog.show(getFragmentManager(), "dialog2");
    }

    /**
     * The wording depends on whether the current test is a Feedback test. Taking it launches the
     * test. Declining still records progress through updateAssignmentStatus(true), which marks a
     * not-attempted item incomplete before advancing.
     */
    public void showDialogTakeTest() {
        Bundle args = new Bundle();

        String title = getCurrentTestType().equals("Feedback") ? rec.phrases.getPhrase("feedback_take_test_header") : rec.phrases.getPhrase("assignment_take_test_header");
        String message = getCurrentTestType().equals("Feedback") ? rec.phrases.getPhrase("feedback_take_test_message") : rec.phrases.getPhrase("assignment_take_test_message");

        args.putString("title", title);
        args.putString("message", message);

        CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_TAKE_TEST, args, new DialogEventListener() {
            public void onButtonClicked(int rc, Bundle data) {
                if (rc == 0) {
                    launchTest();
                } else if (rc == 1) {
                    updateAssignmentStatus(true);
                }
            }
        });

        dialog.show(getFragmentManager(), "dialog4");
    }

    /**
     * Single-choice list adapter over tests that disables rows isTestAllowedToLaunch refuses; each
     * row's TextView is cached in its view tag.
     */
    public class IconicAdapter extends ArrayAdapter<Test> {
        Activity context;
        LayoutInflater inflater;

        public IconicAdapter(Activity context) {
            super(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, tests);
            this.context = context;
            inflater = context.getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView label = null;

            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
                label = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(label);
            } else {
                label = (TextView) convertView.getTag();
            }

            label.setText(tests.get(position).getName());
            convertView.setEnabled(isTestAllowedToLaunch(position));
            return (convertView);
        }
    }

    /**
     * Adapts the one-group test list. The base class draws the group from its "name" key, while
     * getChildView ignores the child maps and reads each test from tests by position.
     */
    public class TestsExpandableListAdapter extends SimpleExpandableListAdapter {

        Activity context;
        LayoutInflater inflater;

        public TestsExpandableListAdapter(Activity context, ArrayList<HashMap<String, String>> groupData, ArrayList<ArrayList<HashMap<String, Object>>> childData) {
            super(context, groupData, R.layout.assignment_contents, new String[]{"name"}, new int[]{R.id.name}, childData, R.layout.assignmentsrow, null, new int[]{});

            this.context = context;
            inflater = context.getLayoutInflater();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            TestListItemHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.assignmentsrow, null);

                holder = new TestListItemHolder();
                holder.label = (TextView) convertView.findViewById(R.id.label);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.status = (ImageView) convertView.findViewById(R.id.testStatusIcon);
                holder.thumbIcon = (ImageView) convertView.findViewById(R.id.thumb);
                holder.pushPin = (ImageView) convertView.findViewById(R.id.pushpin);
                convertView.setTag(holder);
            } else {
                holder = (TestListItemHolder) convertView.getTag();
            }

            Test test = tests.get(childPosition);

            holder.label.setText(test.getName());
            holder.description.setText(Html.fromHtml(test.getDesc()));

            // The push pin marks the test to take next. Once testIndex is past the end, it moves
            // to the first row, matching the start-over offer in launchNextTest.
            if (testIndex == childPosition) {
                holder.pushPin.setVisibility(View.VISIBLE);
            } else if ((childPosition == 0) && (testIndex >= tests.size())) {
                holder.pushPin.setVisibility(View.VISIBLE);
            } else {
                holder.pushPin.setVisibility(View.GONE);
            }

            // Thumbnail mode shows the assessment image; otherwise the icon is hidden.
            if (thumbnailMode) {
                holder.thumbIcon.setImageResource(R.drawable.assessment_setthumb);
                holder.thumbIcon.setVisibility(View.VISIBLE);
            } else {
                holder.thumbIcon.setImageResource(R.drawable.g_tests);
                holder.thumbIcon.setVisibility(View.GONE);
            }

            // Not attempted and incomplete share the neutral icon, and completed and passed share
            // the pass icon.
            holder.status.setVisibility(View.VISIBLE);
            if (test.getStatus() == AssignmentStatus.NOT_ATTEMPTED) {
                holder.status.setImageResource(R.drawable.g_test_status);
            } else if (test.getStatus() == AssignmentStatus.INCOMPLETE) {
                holder.status.setImageResource(R.drawable.g_test_status);
            } else if (test.getStatus() == AssignmentStatus.COMPLETED) {
                holder.status.setImageResource(R.drawable.g_test_pass);
            } else if (test.getStatus() == AssignmentStatus.PASSED) {
                holder.status.setImageResource(R.drawable.g_test_pass);
            } else if (test.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED) {
                holder.status.setImageResource(R.drawable.g_provisionally_complete);
            } else if (test.getStatus() == AssignmentStatus.FAILED) {
                holder.status.setImageResource(R.drawable.g_test_fail);
            }
            return convertView;
        }
    }

    /**
     * Caches a row's views in its tag, so recycled rows skip findViewById.
     */
    public static class TestListItemHolder {
        public TextView label;
        public TextView description;
        public ImageView status;
        public ImageView thumbIcon;
        public ImageView pushPin;
    }

    /**
     * The bundle must hold the id and type keys that onActivityCreated requires; a null bundle
     * leaves the fragment without arguments.
     */
    public static AssignmentFragment newInstance(Bundle args) {
        AssignmentFragment instance = new AssignmentFragment();

        if (args != null) {
            instance.setArguments(args);
        }

        return instance;
    }
}
