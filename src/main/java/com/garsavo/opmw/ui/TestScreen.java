/*
 * Shows one test or feedback item from an assignment and runs the user through its questions as a
 * chain of modal dialogs. onCreate reads three ids from the launching intent, loads the assignment
 * and test from the local database, and builds every question dialog up front, followed by one
 * closing summary dialog. The index of each dialog in dialogs matches the index of its entry in
 * questionsWithAnswer, where the user's answers are collected. Next and Back move between those
 * indexes through the managed dialog callbacks after a short timer delay. The summary dialog
 * submits the answers, updates local status and starts a sync, and a later sync completion may
 * open the results screen.
 */
package com.garsavo.opmw.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.constants.AssignmentStatus;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ApplicationEventListener so that language, sync-state and validation callbacks reach
 * this screen. Each callback guards against rec not yet being set, or swallows errors.
 */
public class TestScreen extends OnPointFragmentActivity implements ApplicationEventListener {

    private static final boolean DBG = false;
    private static final String LOG_TAG = "TestScreen";
    /**
     * Read from the user preference in onCreate, with false as the default. It decides whether
     * updateTestStatus shows the status as a text phrase or as an icon.
     */
    private boolean verboseMode;
    /**
     * The application object, which holds the database, phrases and the active-activity slot. It
     * is set in onCreate and set again in onResume if it is still null.
     */
    private ApplicationState rec;
    /**
     * Milliseconds that Timer.schedule waits between a Next or Back press and the switch to the
     * other dialog.
     */
    private static final int DIALOG_WAIT_DELAY = 250;
    /**
     * Taken from the intent together with itemId and testId. All three are reused when
     * onStateUpdate reloads the test and when the results screen is launched.
     */
    private String type;
    private Test test;
    private int itemId;
    private Assignment assignment;
    private int testId;
    /**
     * Created once per item. A start time is recorded when the first dialog opens or when a dialog
     * is showing on resume. An end time is recorded when the summary dialog is prepared and on
     * every pause.
     */
    TimeUtils timeUtils;
    /**
     * Copy of the assignment status, taken in initializeTest. The start button compares it with
     * AssignmentStatus.NOT_ATTEMPTED.
     */
    private int status = 0;
    /**
     * Set to true only by the summary dialog's OK button. It allows the next sync state 1 to open
     * the results screen.
     */
    private boolean launchResults = false;
    /**
     * One dialog per question in question order, plus the summary dialog at the end. A position in
     * this list is the id passed to showDialog and onCreateDialog.
     */
    private ArrayList<Dialog> dialogs = new ArrayList<Dialog>();
    /**
     * Runs parallel to the question dialogs. Entry j is a copy of question j whose answer list
     * holds what the user chose. It is saved in onSaveInstanceState, so answers survive
     * recreation.
     */
    private ArrayList<Question> questionsWithAnswer = new ArrayList<Question>();

    /**
     * Static entry point that refills the status fields of the given screen. It touches views, so
     * it must run on the UI thread, which initializeTest ensures with runOnUiThread.
     */
    public static void refreshTestStatus(TestScreen activity) {
        final TestScreen ref = activity;
        ref.updateTestStatus();
    }

    /**
     * Sets the title and labels from phrases according to the test type. Any exception is
     * swallowed, including the NullPointerException raised while test is still null, so calls from
     * onResume and onLanguageUpdate never fail.
     */
    private void i18n() {
        // override TITLE for tests header
        try {
            // Only the exact string "Test" gets test wording. Any other type, or null, gets
            // feedback wording.
            if ("Test".equals(test.getTestType())) {
                setTitle(rec.phrases.getPhrase("test_header"));
            } else {
                setTitle(rec.phrases.getPhrase("feedback_header"));
            }
            ((TextView) findViewById(R.id.loading_text)).setText(rec.phrases.getPhrase("sync_service_notification_running"));
            ((TextView) findViewById(R.id.type)).setText(rec.phrases.getPhrase("type"));
            ((TextView) findViewById(R.id.description)).setText(rec.phrases.getPhrase("description"));
            // For non-test items, both the score label and its value are hidden rather than
            // relabelled.
            if ("Test".equals(test.getTestType())) {
                ((TextView) findViewById(R.id.score)).setText(rec.phrases.getPhrase("score"));
            } else {
                ((TextView) findViewById(R.id.score)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.test_score_value)).setVisibility(View.GONE);
            }
            ((TextView) findViewById(R.id.times_taken)).setText(rec.phrases.getPhrase("test_timestaken") + ": ");
            if ("Test".equals(test.getTestType())) {
                ((TextView) findViewById(R.id.test_button_start_test)).setText(rec.phrases.getPhrase("test_button_start_test"));
            } else {
                ((TextView) findViewById(R.id.test_button_start_test)).setText(rec.phrases.getPhrase("feedback_button_start_test"));
            }
            ((ImageView) findViewById(R.id.assignmentDownloadStatusIcon)).setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Copies id, name, description and attempt count from test into the views. It requires test to
     * be loaded and the test_screen_shell layout to be set.
     */
    private void updateTestStatus() {
        ((TextView) findViewById(R.id.testid_value)).setText("" + test.getId());
        ((TextView) findViewById(R.id.testname_value)).setText(test.getName());
        ((TextView) findViewById(R.id.testdescription_value)).setText(test.getDesc());
        // The score is filled in only for "Test". For other types the score views were already
        // hidden by i18n.
        if ("Test".equals(test.getTestType())) {
            ((TextView) findViewById(R.id.test_score_value)).setText("" + test.getLastScore());
        }
        ((TextView) findViewById(R.id.times_taken_value)).setText("" + test.getNumOfAttempts());
        // Verbose mode writes the status as text. Otherwise the status icon is made visible and
        // set instead.
        if (verboseMode) {
            // Status codes are mapped as follows: 6 not attempted, 4 incomplete, 8 provisionally
            // completed, 2 completed, 1 passed, 3 failed. Any other code leaves the previous text
            // in place.
            if (test.getStatus() == 6) {
                ((TextView) findViewById(R.id.teststatus_value)).setText(rec.phrases.getPhrase("status_not_attempted"));
            } else if (test.getStatus() == 4) {
                ((TextView) findViewById(R.id.teststatus_value)).setText(rec.phrases.getPhrase("status_incomplete"));
            } else if (test.getStatus() == 8) {
                ((TextView) findViewById(R.id.teststatus_value)).setText(rec.phrases.getPhrase("status_provisionally_completed"));
            } else if (test.getStatus() == 2) {
                ((TextView) findViewById(R.id.teststatus_value)).setText(rec.phrases.getPhrase("status_completed"));
            } else if (test.getStatus() == 1) {
                ((TextView) findViewById(R.id.teststatus_value)).setText(rec.phrases.getPhrase("status_passed"));
            } else if (test.getStatus() == 3) {
                ((TextView) findViewById(R.id.teststatus_value)).setText(rec.phrases.getPhrase("status_failed"));
            }
        } else {
            // Icon branch. Codes 2 and 1 both show the passed icon. An unlisted code leaves
            // whatever image the view already has.
            ImageView iv = (ImageView) findViewById(R.id.assignmentStatusIcon);
            iv.setVisibility(View.VISIBLE);
            if (test.getStatus() == 6) {
                iv.setImageResource(R.drawable.g_not_attempted);
            } else if (test.getStatus() == 4) {
                iv.setImageResource(R.drawable.g_incomplete);
            } else if (test.getStatus() == 8) {
                iv.setImageResource(R.drawable.g_provisionally_complete);
            } else if (test.getStatus() == 2) {
                iv.setImageResource(R.drawable.g_passed);
            } else if (test.getStatus() == 1) {
                iv.setImageResource(R.drawable.g_passed);
            } else if (test.getStatus() == 3) {
                iv.setImageResource(R.drawable.g_failed);
            }
        }
    }

    /**
     * Takes the answer list handed over from a previous instance through
     * getLastNonConfigurationInstance. It runs after onCreate has read the bundle, so a non-null
     * handover replaces the bundle copy. The unchecked cast assumes the handed object is an
     * ArrayList of Question.
     */
    private void restoreQWA() {
        Object data = getLastNonConfigurationInstance();
        if (data != null) {
            questionsWithAnswer = (ArrayList<Question>) data;
        }
    }

    /**
     * Loads the current user's assignment and test for the given ids. Any exception is swallowed,
     * leaving the fields as far as they were assigned. runOnUiThread runs the refresh at once on
     * the UI thread and posts it from any other thread, so onStateUpdate can call this too.
     */
    private void initializeTest(int objectId, String type, int testId) {
        try {
            assignment = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), objectId, type);
            test = rec.db.getUserTest(PrefsUtils.getUserId(rec), testId, type, objectId);
            // The status is copied before the test null check, so status reflects the loaded
            // assignment even when the screen then finishes.
            status = assignment.getStatus();
            // A missing test shows an error toast and finishes the screen. The caller in onCreate
            // must still check test and return on its own.
            if (test == null) {
                Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
                finish();
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshTestStatus(TestScreen.this);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Builds the whole screen in a fixed order. It restores saved answers, registers with rec,
     * sets the window feature before the content view, loads data, builds all dialogs, and wires
     * the start button.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores answers saved by onSaveInstanceState under the same "questions" key.
        if (savedInstanceState != null && savedInstanceState.containsKey("questions")) {
            questionsWithAnswer = (ArrayList<Question>) savedInstanceState.getSerializable("questions");
        }

        // register activity with application state
        rec = (ApplicationState) getApplication();
        // Registers this screen so other code can reach it through rec.getActiveActivity, which
        // the connectivity checks below use as their context.
        rec.setActiveActivity(this);

        // Without the "col" extra, pre-Honeycomb devices get a custom title. Android requires
        // requestWindowFeature to be called before setContentView.
        if (!getIntent().hasExtra("col") && !ActivityHelper.isHoneycomb()) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }
        setContentView(R.layout.test_screen_shell);
        if (!getIntent().hasExtra("col")) {
            SessionUtils.setupTitleBar(this, rec, true);
        }

        // Reads the verbose flag for the current user, with false as the default.
        verboseMode = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_verbose_mode", false);
        restoreQWA();

        Intent intent = getIntent();
        // All three extras are required. If any is missing, the else branch shows an error toast
        // and finishes.
        if (intent.hasExtra("com.garsavo.opmw.id") && intent.hasExtra("com.garsavo.opmw.type") && intent.hasExtra("com.garsavo.opmw.testid")) {
            itemId = getIntent().getIntExtra("com.garsavo.opmw.id", -1);
            type = getIntent().getStringExtra("com.garsavo.opmw.type");
            testId = getIntent().getIntExtra("com.garsavo.opmw.testid", 0); // test
            // id
            timeUtils = new TimeUtils(rec, itemId, type, testId);

            // The loop below needs test, so it must be loaded here first.
            this.initializeTest(itemId, type, testId);
            if (test == null) {
                // initializeTest already reported the error and finished the activity
                return;
            }
            // Builds one dialog per question. Question i gets dialog id i and answer slot i, and
            // each handled type appends to both lists in step.
            for (int i = 0; i < test.getNumOfQuestions(); i++) {
                // Final copy of the index so the anonymous listeners can capture it. It becomes
                // their stored value.
                final int j = i;
                final Question q = rec.db.getQuestion(test.getQuestionIdByIndex(i));
                int numOfAnswers = q.getNumOfAnswers();
                // Answer texts in the question's own order. For list types, a clicked position p
                // maps straight back to q.getAnswer(p).
                String[] answers = new String[numOfAnswers];
                for (int k = 0; k < numOfAnswers; k++) {
                    answers[k] = q.getAnswer(k).getText();
                }

                // Applies the TestDialogText style before the dialogs below are built from this
                // context.
                setTheme(R.style.TestDialogText);
                // Question types: 1, 2 and 7 are single choice; 5 is a date; 4 is multiple choice
                // matched by id; 6 is multiple choice matched by text; 3, 8 and 9 are free text.
                switch (q.getType()) {
                    case 1:
                    case 2:
                    case 7:
                        // This layout is shared with type 6, which is why its ids carry the
                        // "type_2" name.
                        View view_2_or_4 = LayoutInflater.from(this).inflate(R.layout.answer_type_2_and_4, null);
                        TextView tv = (TextView) view_2_or_4.findViewById(R.id.question_type_2_text);
                        tv.setText(q.getText());
                        ListView lv = (ListView) view_2_or_4.findViewById(R.id.answer_type_2_list);
                        lv.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice_custom, android.R.id.text1, answers));
                        // Single choice. Every click replaces the stored answers with a one-item
                        // list holding the clicked answer's id and text.
                        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        lv.setOnItemClickListener(new OnItemClickListenerWithValue<Integer>(j) {
                            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                                // TODO - validate arg2 with AnswerID
                                ArrayList<Answer> answers = new ArrayList<Answer>();
                                answers.add(new Answer(q.getAnswer(arg2).getId(), false, q.getAnswer(arg2).getText(), "",
                                        0, false));
                                // value is the question index j that was captured when the
                                // listener was created.
                                getQuestionsWithAnswer(TestScreen.this).get(value).setAnswers(answers);
                            }
                        });
                        Dialog d = null;
                        // An entry is appended only when none exists at j. This keeps answers
                        // restored from a saved list instead of overwriting them with an empty
                        // copy.
                        if (questionsWithAnswer.size() <= j) {
                            questionsWithAnswer.add(new Question(q.getId(), q.getType(), q.getText(), q.getAssetId(),
                                    q.getRemediation(), q.getRemediationWrong(), q.getCommentTag(), new ArrayList<Answer>(), q.getParams()));
                        }
                        // The dialog is not cancelable, so only its buttons close it. The header
                        // phrase is formatted with a one-based number, so index 0 shows as
                        // question 1.
                        d = new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(String.format(rec.phrases.getPhrase("test_question_header"), j + 1))
                                .setIcon(android.R.drawable.ic_dialog_info).setView(view_2_or_4).setCancelable(false)
                                .setNegativeButton(rec.phrases.getPhrase("test_question_next"), new ClickListenerWithValue<Integer>(j) {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Proceeds when a dialog exists at this index. Because the
                                        // summary dialog sits after the last question, Next on the
                                        // last question opens the summary.
                                        if (TestScreen.getDialogs(TestScreen.this).size() >= value + 1) {
                                            (new Timer()).schedule(new CustomTimerTask<Integer>(value) {
                                                public void run() {
                                                    TestScreen.this.runOnUiThread(new CustomRunnable<Integer>(value) {
                                                        public void run() {
                                                            // Removing the current and next managed dialogs
                                                            // makes showDialog call onCreateDialog again, which
                                                            // is where the answer-required check runs. For
                                                            // example, Next on index 2 removes 2 and 3, then
                                                            // shows 3.
                                                            removeDialog(value);
                                                            removeDialog(value + 1);
                                                            showDialog(value + 1);
                                                        }
                                                    });
                                                }
                                            }, DIALOG_WAIT_DELAY);
                                        }
                                    }
                                })
                                .setPositiveButton(rec.phrases.getPhrase("test_question_back"), new ClickListenerWithValue<Integer>(j) {
                                    // Back does nothing on the first question, where value is 0.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (value > 0) {
                                            (new Timer()).schedule(new CustomTimerTask<Integer>(value) {
                                                public void run() {
                                                    TestScreen.this.runOnUiThread(new CustomRunnable<Integer>(value) {
                                                        public void run() {
                                                            removeDialog(value);
                                                            removeDialog(value + 1);
                                                            // Showing value - 1 makes onCreateDialog check the
                                                            // answers of question value - 2, if there is one.
                                                            showDialog(value - 1);
                                                        }
                                                    });
                                                }
                                            }, DIALOG_WAIT_DELAY);
                                        }
                                    }
                                }).create();
                        dialogs.add(d);
                        break;
                    case 5:
                        View view_5 = LayoutInflater.from(this).inflate(R.layout.answer_type_5, null);
                        TextView tv_5 = (TextView) view_5.findViewById(R.id.question_type_5_text);
                        tv_5.setText(q.getText());
                        // Declared final so the Next listener can read the picked date when it is
                        // pressed.
                        final DatePicker dp5 = (DatePicker) view_5.findViewById(R.id.answer_type_5_date);
                        if (questionsWithAnswer.size() <= j) {
                            questionsWithAnswer.add(new Question(q.getId(), q.getType(), q.getText(), q.getAssetId(), q.getRemediation(), q
                                    .getRemediationWrong(), q.getCommentTag(), new ArrayList<Answer>(), q.getParams()));
                        }
                        d = new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(String.format(rec.phrases.getPhrase("test_question_header"), j + 1))
                                .setIcon(android.R.drawable.ic_dialog_info).setView(view_5).setCancelable(false)
                                .setNegativeButton(rec.phrases.getPhrase("test_question_next"), new ClickListenerWithValue<Integer>(j) {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // DatePicker months are zero-based, so one is added; nothing
                                        // is padded. A January 5 is therefore stored as "<year>-1-5".
                                        // The date is saved only when Next is pressed, not when
                                        // going Back.
                                        String userAnswer = "" + dp5.getYear() + "-" + (dp5.getMonth() + 1) + "-" + (dp5.getDayOfMonth());
                                        ArrayList<Answer> answers = new ArrayList<Answer>();
                                        // The stored date carries the id of the question's first
                                        // answer, so a date question needs at least one answer
                                        // record.
                                        answers.add(new Answer(q.getAnswer(0).getId(), false, userAnswer, "", 0, false));
                                        getQuestionsWithAnswer(TestScreen.this).get(value).setAnswers(answers);
                                        if (TestScreen.getDialogs(TestScreen.this).size() >= value + 1) {
                                            (new Timer()).schedule(new CustomTimerTask<Integer>(value) {
                                                public void run() {
                                                    TestScreen.this.runOnUiThread(new CustomRunnable<Integer>(value) {
                                                        public void run() {
                                                            removeDialog(value);
                                                            removeDialog(value + 1);
                                                            showDialog(value + 1);
                                                        }
                                                    });
                                                }
                                            }, DIALOG_WAIT_DELAY);
                                        }
                                    }
                                })
                                .setPositiveButton(rec.phrases.getPhrase("test_question_back"), new ClickListenerWithValue<Integer>(j) {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (value > 0) {
                                            (new Timer()).schedule(new CustomTimerTask<Integer>(value) {
                                                public void run() {
                                                    TestScreen.this.runOnUiThread(new CustomRunnable<Integer>(value) {
                                                        public void run() {
                                                            removeDialog(value);
                                                            removeDialog(value + 1);
                                                            showDialog(value - 1);
                                                        }
                                                    });
                                                }
                                            }, DIALOG_WAIT_DELAY);

                                        }
                                    }
                                }).create();
                        dialogs.add(d);
                        break;
                    case 4:
                        View view_4 = LayoutInflater.from(this).inflate(R.layout.answer_type_4, null);
                        TextView tv_4 = (TextView) view_4.findViewById(R.id.question_type_4_text);
                        tv_4.setText(q.getText());
                        // Multiple choice with a custom row layout. The ListView tracks the
                        // checked rows itself.
                        ListView lv_4 = (ListView) view_4.findViewById(R.id.answer_type_4_list);
                        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.simple_list_item_multiple_choice_custom,
                                android.R.id.text1, answers);
                        lv_4.setAdapter(aa);
                        lv_4.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        lv_4.setOnItemClickListener(new OnItemClickListenerWithValue<Integer>(j) {
                            public void onItemClick(AdapterView<?> arg, View arg1, int arg2, long arg3) {
                                // Starts from the list already stored, so clicks add or remove
                                // entries instead of replacing them. A null list starts empty.
                                ArrayList<Answer> answers = getQuestionsWithAnswer(TestScreen.this).get(value).getAnswers();
                                if (answers == null) {
                                    answers = new ArrayList<Answer>();
                                }
                                // The row's checked state read at click time decides the action.
                                // If it reads unchecked, the first stored answer with the clicked id
                                // is removed; otherwise that answer is appended. Selections
                                // accumulate across clicks.
                                if (!((CheckedTextView) arg1.findViewById(android.R.id.text1)).isChecked()) {
                                    for (int l = 0; l < answers.size(); l++) {
                                        // Matching is by answer id, and only the first matching
                                        // entry is removed.
                                        if (answers.get(l).getId() == q.getAnswer(arg2).getId()) {
                                            answers.remove(l);
                                            break;
                                        }
                                    }
                                } else {
                                    answers.add(new Answer(q.getAnswer(arg2).getId(), false, q.getAnswer(arg2).getText(), "",
                                            0, false));
                                }
                                // Storing the list back is needed when a new list was created for
                                // a null value.
                                getQuestionsWithAnswer(TestScreen.this).get(value).setAnswers(answers);
                            }
                        });

                        d = null;
                        if (questionsWithAnswer.size() <= j) {
                            questionsWithAnswer.add(new Question(q.getId(), q.getType(), q.getText(), q.getAssetId(), q.getRemediation(), q
                                    .getRemediationWrong(), q.getCommentTag(), new ArrayList<Answer>(), q.getParams()));
                        }
                        d = new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(String.format(rec.phrases.getPhrase("test_question_header"), j + 1))
                                .setIcon(android.R.drawable.ic_dialog_info).setView(view_4).setCancelable(false)
                                .setNegativeButton(rec.phrases.getPhrase("test_question_next"), new ClickListenerWithValue<Integer>(j) {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (TestScreen.getDialogs(TestScreen.this).size() >= value + 1) {
                                            (new Timer()).schedule(new CustomTimerTask<Integer>(value) {
                                                public void run() {
                                                    TestScreen.this.runOnUiThread(new CustomRunnable<Integer>(value) {
                                                        public void run() {
                                                            removeDialog(value);
                                                            removeDialog(value + 1);
                                                            showDialog(value + 1);
                                                        }
                                                    });
                                                }
                                            }, DIALOG_WAIT_DELAY);
                                        }
                                    }
                                })
                                .setPositiveButton(rec.phrases.getPhrase("test_question_back"), new ClickListenerWithValue<Integer>(j) {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (value > 0) {
                                            (new Timer()).schedule(new CustomTimerTask<Integer>(value) {
                                                public void run() {
                                                    TestScreen.this.runOnUiThread(new CustomRunnable<Integer>(value) {
                                                        public void run() {
                                                            removeDialog(value);
                                                            removeDialog(value + 1);
                                                            showDialog(value - 1);
                                                        }
                                                    });
                                                }
                                            }, DIALOG_WAIT_DELAY);

                                        }
                                    }
                                }).create();
                        dialogs.add(d);
                        break;
                    // Multiple choice using the platform's stock multiple-choice row rather than
                    // the custom one.
                    case 6:
                        final ArrayList<String> selectedItems = new ArrayList<String>();
                        View view_6 = LayoutInflater.from(this).inflate(R.layout.answer_type_2_and_4, null);
                        TextView tv_6 = (TextView) view_6.findViewById(R.id.question_type_2_text);
                        tv_6.setText(q.getText());
                        ListView lv_6 = (ListView) view_6.findViewById(R.id.answer_type_2_list);
                        lv_6.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1,
                                answers));
                        lv_6.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        lv_6.setOnItemClickListener(new OnItemClickListenerWithValue<Integer>(j) {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                String answer = (String) parent.getItemAtPosition(position);
                                if (selectedItems.indexOf(answer) != -1) {
                                    selectedItems.add(answer);
                                } else {
                                    selectedItems.remove(answer);
                                }
                                // Matching here is by answer text, not id. A matching stored
                                // answer is removed. Otherwise the clicked answer is appended to
                                // the stored list.
                                boolean answerFound = false;
                                for (Answer a : getQuestionsWithAnswer(TestScreen.this).get(value).getAnswers()) {
                                    if (a.getText().equals((String) parent.getItemAtPosition(position))) {
                                        getQuestionsWithAnswer(TestScreen.this).get(value).getAnswers().remove(a);
                                        answerFound = true;
                                        // the list was modified, so iterating on would fail
                                        break;
                                    }
                                }
                                if (!answerFound) {
                                    ArrayList<Answer> answers = getQuestionsWithAnswer(TestScreen.this).get(value).getAnswers();
                                    // When no stored answer matched, the clicked answer's id and
                                    // text are appended, taken from q.getAnswer at the same
                                    // position.
                                    answers.add(new Answer(q.getAnswer(position).getId(), false, q.getAnswer(position).getText(), "",
                                            0, false));
                                    getQuestionsWithAnswer(TestScreen.this).get(value).setAnswers(answers);
                                }
                            }
                        });

                        d = null;
                        if (questionsWithAnswer.size() <= j) {
                            questionsWithAnswer.add(new Question(q.getId(), q.getType(), q.getText(), q.getAssetId(), q.getRemediation(), q
                                    .getRemediationWrong(), q.getCommentTag(), new ArrayList<Answer>(), q.getParams()));
                        }
                        d = new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(String.format(rec.phrases.getPhrase("test_question_header"), j + 1))
                                .setIcon(android.R.drawable.ic_dialog_info).setView(view_6).setCancelable(false)
                                .setNegativeButton(rec.phrases.getPhrase("test_question_next"), new ClickListenerWithValue<Integer>(j) {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (TestScreen.getDialogs(TestScreen.this).size() >= value + 1) {
                                            (new Timer()).schedule(new CustomTimerTask<Integer>(value) {
                                                public void run() {
                                                    TestScreen.this.runOnUiThread(new CustomRunnable<Integer>(value) {
                                                        public void run() {
                                                            removeDialog(value);
                                                            removeDialog(value + 1);
                                                            showDialog(value + 1);
                                                        }
                                                    });
                                                }
                                            }, DIALOG_WAIT_DELAY);
                                        }
                                    }
                                })
                                .setPositiveButton(rec.phrases.getPhrase("test_question_back"), new ClickListenerWithValue<Integer>(j) {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (value > 0) {
                                            (new Timer()).schedule(new CustomTimerTask<Integer>(value) {
                                                public void run() {
                                                    TestScreen.this.runOnUiThread(new CustomRunnable<Integer>(value) {
                                                        public void run() {
                                                            removeDialog(value);
                                                            removeDialog(value + 1);
                                                            showDialog(value - 1);
                                                        }
                                                    });
                                                }
                                            }, DIALOG_WAIT_DELAY);
                                        }
                                    }
                                }).create();
                        dialogs.add(d);
                        break;
                    case 3:
                    case 8:
                        // Types 3 and 8 use a free-text layout. The typed text is read only when
                        // Next is pressed.
                        View view_8 = LayoutInflater.from(this).inflate(R.layout.answer_type_8, null);
                        TextView tv_8 = (TextView) view_8.findViewById(R.id.question_text);
                        tv_8.setText(q.getText());
                        if (questionsWithAnswer.size() <= j) {
                            questionsWithAnswer.add(new Question(q.getId(), q.getType(), q.getText(), q.getAssetId(), q.getRemediation(), q
                                    .getRemediationWrong(), q.getCommentTag(), new ArrayList<Answer>(), q.getParams()));
                        }
                        d = new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(String.format(rec.phrases.getPhrase("test_question_header"), j + 1)).setView(view_8).setCancelable(false)
                                .setNegativeButton(rec.phrases.getPhrase("test_question_next"), new ClickListenerWithValue<Integer>(j) {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ArrayList<Answer> answers = new ArrayList<Answer>();
                                        // Finds the text field through the dialog stored at this
                                        // index. The raw list from getDialogs needs the cast.
                                        TextView tv = (TextView) ((Dialog) TestScreen.getDialogs(TestScreen.this).get(value))
                                                .findViewById(R.id.user_text);
                                        // Id 0 marks a free-text answer. onCreateDialog treats id
                                        // 0 as text that must not be empty. For example, typing
                                        // "abc" stores Answer(0, false, "abc", ...).
                                        answers.add(new Answer(0, false, "" + tv.getText(), "", 0, false));
                                        getQuestionsWithAnswer(TestScreen.this).get(value).setAnswers(answers);
                                        if (TestScreen.getDialogs(TestScreen.this).size() >= value + 1) {
                                            (new Timer()).schedule(new CustomTimerTask<Integer>(value) {
                                                public void run() {
                                                    TestScreen.this.runOnUiThread(new CustomRunnable<Integer>(value) {
                                                        public void run() {
                                                            removeDialog(value);
                                                            removeDialog(value + 1);
                                                            showDialog(value + 1);
                                                        }
                                                    });
                                                }
                                            }, DIALOG_WAIT_DELAY);
                                        }
                                    }
                                })
                                .setPositiveButton(rec.phrases.getPhrase("test_question_back"), new ClickListenerWithValue<Integer>(j) {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (value > 0) {
                                            (new Timer()).schedule(new CustomTimerTask<Integer>(value) {
                                                public void run() {
                                                    TestScreen.this.runOnUiThread(new CustomRunnable<Integer>(value) {
                                                        public void run() {
                                                            removeDialog(value);
                                                            removeDialog(value + 1);
                                                            showDialog(value - 1);
                                                        }
                                                    });
                                                }
                                            }, DIALOG_WAIT_DELAY);

                                        }
                                    }
                                }).create();
                        dialogs.add(d);
                        break;
                    case 9:
                        // Type 9 follows the same free-text flow as 3 and 8, using its own layout.
                        View view_9 = LayoutInflater.from(this).inflate(R.layout.answer_type_9, null);
                        TextView tv_9 = (TextView) view_9.findViewById(R.id.question_text);
                        tv_9.setText(q.getText());
                        if (questionsWithAnswer.size() <= j) {
                            questionsWithAnswer.add(new Question(q.getId(), q.getType(), q.getText(), q.getAssetId(), q.getRemediation(), q
                                    .getRemediationWrong(), q.getCommentTag(), new ArrayList<Answer>(), q.getParams()));
                        }
                        d = new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(String.format(rec.phrases.getPhrase("test_question_header"), j + 1)).setView(view_9).setCancelable(false)
                                .setNegativeButton(rec.phrases.getPhrase("test_question_next"), new ClickListenerWithValue<Integer>(j) {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ArrayList<Answer> answers = new ArrayList<Answer>();
                                        TextView tv = (TextView) ((Dialog) TestScreen.getDialogs(TestScreen.this).get(value))
                                                .findViewById(R.id.user_text);
                                        answers.add(new Answer(0, false, "" + tv.getText(), "", 0, false));
                                        getQuestionsWithAnswer(TestScreen.this).get(value).setAnswers(answers);
                                        if (TestScreen.getDialogs(TestScreen.this).size() >= value + 1) {
                                            (new Timer()).schedule(new CustomTimerTask<Integer>(value) {
                                                public void run() {
                                                    TestScreen.this.runOnUiThread(new CustomRunnable<Integer>(value) {
                                                        public void run() {
                                                            removeDialog(value);
                                                            removeDialog(value + 1);
                                                            showDialog(value + 1);
                                                        }
                                                    });
                                                }
                                            }, DIALOG_WAIT_DELAY);
                                        }
                                    }
                                })
                                .setPositiveButton(rec.phrases.getPhrase("test_question_back"), new ClickListenerWithValue<Integer>(j) {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (value > 0) {
                                            (new Timer()).schedule(new CustomTimerTask<Integer>(value) {
                                                public void run() {
                                                    TestScreen.this.runOnUiThread(new CustomRunnable<Integer>(value) {
                                                        public void run() {
                                                            removeDialog(value);
                                                            removeDialog(value + 1);
                                                            showDialog(value - 1);
                                                        }
                                                    });
                                                }
                                            }, DIALOG_WAIT_DELAY);

                                        }
                                    }
                                }).create();
                        dialogs.add(d);
                        break;
                }
            }

            // The summary dialog goes last, so its index equals the number of question dialogs.
            // Its message is picked once, here, from connectivity at build time: submitted wording
            // when online, offline-results wording when not.
            dialogs.add(new AlertDialog.Builder(this)
                    .setTitle("Feedback".equals(test.getTestType()) ? rec.phrases.getPhrase("feedback_complete_header") : rec.phrases
                            .getPhrase("test_complete_header"))
                    .setMessage(
                            Connector.hasInternetConnection(rec.getActiveActivity()) ? ("Feedback".equals(test.getTestType()) ? rec.phrases
                                    .getPhrase("feedback_submitted") : rec.phrases.getPhrase("assessment_submitted")) : ("Feedback"
                                    .equals(test.getTestType()) ? rec.phrases.getPhrase("feedback_results_offline") : rec.phrases
                                    .getPhrase("assessment_results_offline"))).setCancelable(false)
                    .setNegativeButton(rec.phrases.getPhrase("ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Submits the test, the assignment id and type, and the collected
                            // answers through Updater.
                            Updater.updateTestResult(getTest(TestScreen.this), getAssignment(TestScreen.this).getId(),
                                    getAssignment(TestScreen.this).getAssignmentType(), getQuestionsWithAnswer(TestScreen.this),
                                    getState(TestScreen.this));
                            // Arms the results launch for the next sync state 1 in onStateUpdate.
                            TestScreen.setLaunchResults(TestScreen.this);
                            // The in-memory test is marked 8 and its attempt count is raised at
                            // once, so the retake check on the start button sees the new count.
                            getTest(TestScreen.this).setStatus(8);
                            getTest(TestScreen.this).setNumOfAttempts(getTest(TestScreen.this).getNumOfAttempts() + 1);
                            // Only an assignment with status 4 is considered. Each of its tests is
                            // re-read from the database. If every one has status 2, 8 or 3, the
                            // assignment is moved to 8. For example, statuses 2, 8, 3 promote it,
                            // while a 6 anywhere stops the loop.
                            if (getAssignment(TestScreen.this).getStatus() == 4) {
                                // check to see if we should change status
                                boolean updateAssignmentStatus = true;
                                for (int i = 0; i < getAssignment(TestScreen.this).getNumOfTests(); i++) {
                                    Test testByPosition = getState(TestScreen.this).db.getUserTest(PrefsUtils.getUserId(getState(TestScreen.this)),
                                            getAssignment(TestScreen.this).getTestByIndex(i), getType(TestScreen.this), getItemId(TestScreen.this));
                                    if (testByPosition.getStatus() != 2
                                            && testByPosition.getStatus() != 8
                                            && testByPosition.getStatus() != 3) {
                                        updateAssignmentStatus = false;
                                        break;
                                    } else {
                                        updateAssignmentStatus = true;
                                    }
                                }
                                if (updateAssignmentStatus) {
                                    Updater.updateAssignmentStatus(getAssignment(TestScreen.this).getId(),
                                            getAssignment(TestScreen.this).getAssignmentType(), 8, true, getState(TestScreen.this));
                                }
                            }
                            // Starts a sync when updates are pending, then shows the provisionally
                            // completed icon.
                            SyncUtils.syncWhenUpdatesExist(getState(TestScreen.this));
                            ((ImageView) findViewById(R.id.assignmentStatusIcon)).setImageResource(R.drawable.provcompleted);
                        }
                    })
                    .setPositiveButton(rec.phrases.getPhrase("cancel"), new DialogInterface.OnClickListener() {
                        // Cancel submits nothing. The answers stay in questionsWithAnswer.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create());
            ((Button) findViewById(R.id.test_button_start_test)).setOnClickListener(new View.OnClickListener() {
                // The start button checks the attempt rules before opening the first question.
                public void onClick(View v) {
                    // A not-attempted assignment blocks the test unless its type is "testset".
                    if (getAssignmentStatus(TestScreen.this) == AssignmentStatus.NOT_ATTEMPTED
                            && !getAssignment(TestScreen.this).getAssignmentType().equals("testset")) {
                        Messenger.displayToast("test_not_allowed", getState(TestScreen.this));
                    } else if (getTest(TestScreen.this).getTestRetakes() > 0
                            && getTest(TestScreen.this).getNumOfAttempts() > getTest(TestScreen.this).getTestRetakes()) {
                        Messenger.displayToast("test_max_attempts", getState(TestScreen.this));
                    } else {
                        // Opens question 0 and starts timing.
                        showDialog(0);
                        timeUtils.recordStartTime();
                    }
                }
            });
        } else {
            Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
            finish();
        }
    }

    /**
     * Managed dialog callback; id is an index into dialogs. An index past the end throws, the
     * exception is caught, and null is returned.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        try {
            if (dialogs.size() >= id) {
                // Drops the cached next dialog so that moving on from it later rebuilds it through
                // this method.
                removeDialog(id + 1);

                // When answers are required, the previous question (id - 1) is checked before
                // dialog id is returned.
                if (test.doesRequireAnswers()) {
                    if ((id - 1) >= 0) {
                        // The && binds tighter than ||. The check blocks when there are no
                        // answers, or when the first answer has id 0 and empty text. Answer(0, "")
                        // blocks, Answer(0, "x") passes, and Answer(17, ...) passes.
                        if (questionsWithAnswer.get(id - 1).getAnswers().size() <= 0
                                || (questionsWithAnswer.get(id - 1).getAnswers().get(0).getId() != 0 || questionsWithAnswer.get(id - 1)
                                .getAnswers().get(0).getText().length() <= 0)
                                && questionsWithAnswer.get(id - 1).getAnswers().get(0).getId() == 0) {
                            Messenger.displayToast("answer_required", rec);
                            // Returns the previous question's dialog, so the user stays there with
                            // a toast.
                            return dialogs.get(id - 1);
                        }
                    }
                }
                return dialogs.get(id);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Runs every time a managed dialog is shown. Reaching the summary dialog, the last index,
     * records the end time.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        if (id == (dialogs.size() - 1)) {
            timeUtils.recordEndTime();
        }
    }

    /**
     * Registers again with rec, resumes timing if a dialog is on screen, and reapplies the labels.
     */
    @Override
    public void onResume() {
        super.onResume();
        // register activity with application state
        if (rec == null) {
            rec = (ApplicationState) getApplication();
        }
        rec.setActiveActivity(this);

        // re-register timeUtils
        for (Dialog d : dialogs) {
            // One start record per resume, however many dialogs are showing.
            if (d.isShowing()) {
                timeUtils.recordStartTime();
                break;
            }
        }

        // Runs on every resume so that phrase changes made while paused are shown.
        i18n();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Every pause closes the timing interval that onResume or the start button opened.
        timeUtils.recordEndTime();

        // Unregisters only when the screen is finishing.
        if (isFinishing()) {
            rec.resetActiveActivity(this);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Routes every title, including those set in i18n, through SessionUtils.
        SessionUtils.setTitle(this, title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The answers are stored under the key that onCreate reads back. The list's elements must
        // be Serializable for the bundle to be written out.
        outState.putSerializable("questions", questionsWithAnswer);
        super.onSaveInstanceState(outState);
    }

    /**
     * These static accessors give the anonymous listeners the screen's private state through
     * TestScreen.this.
     */
    public static Test getTest(TestScreen ref) {
        return ref.test;
    }

    public static Assignment getAssignment(TestScreen ref) {
        return ref.assignment;
    }

    public static ArrayList<Question> getQuestionsWithAnswer(TestScreen ref) {
        return ref.questionsWithAnswer;
    }

    /**
     * Returns the raw list, so callers cast its elements to Dialog.
     */
    public static ArrayList getDialogs(TestScreen ref) {
        return ref.dialogs;
    }

    public static ApplicationState getState(TestScreen ref) {
        return ref.rec;
    }

    public static String getType(TestScreen ref) {
        return ref.type;
    }

    public static int getItemId(TestScreen ref) {
        return ref.itemId;
    }

    public static int getAssignmentStatus(TestScreen ref) {
        return ref.status;
    }

    /**
     * One-way switch: launchResults is never set back to false here.
     */
    public static void setLaunchResults(TestScreen ref) {
        ref.launchResults = true;
    }

    @Override
    public void onLanguageUpdate() {
        // Callbacks can arrive before onCreate has set rec.
        if (rec == null) return; // can be called during startup before rec
        // is initialized
        try {
            i18n();
        } catch (Exception e) {
        }
    }

    /**
     * State 0 shows the loading panel. State 1 hides it and reloads the test and assignment from
     * the database. Other states are ignored.
     */
    @Override
    public void onStateUpdate(int newState, Bundle data) {
        switch (newState) {
            case 0:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout) findViewById(R.id.loading)).setVisibility(View.VISIBLE);
                    }
                });
                break;
            case 1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout) findViewById(R.id.loading)).setVisibility(View.GONE);
                    }
                });
                // Runs on the calling thread. initializeTest posts its own view updates to the UI
                // thread.
                initializeTest(itemId, type, testId);
                break;
            default:
                break;
        }
        // Opens results only after a submission, on state 1, with the gateway check passing, a
        // connection, a loaded test, and results display enabled.
        if (newState == 1 && launchResults && !SyncUtils.isGatewayObsolete(rec, "4.0.18")
                && Connector.hasInternetConnection(rec.getActiveActivity()) && test != null && test.getResultsDisplay() > 0) {
            // The object id is passed under the "objectid" key, unlike the "id" key this screen
            // reads.
            Intent intent = new Intent(rec.getActiveActivity(), TestResultsScreen.class);
            intent.putExtra("com.garsavo.opmw.type", getType(TestScreen.this));
            intent.putExtra("com.garsavo.opmw.objectid", getItemId(TestScreen.this));
            intent.putExtra("com.garsavo.opmw.testid", testId);
            startActivity(intent);
            // This screen finishes, so Back from the results does not return to it.
            finish();
        }
    }

    @Override
    public synchronized void onValidationUpdate(int status, String message) {
        if (rec == null) {
            return; // can be called during startup before rec is initialized
        }
        try {
            ValidationUtils.processActivityValidationRequest(TestScreen.this, status, message, rec);
        } catch (Exception e) {
        }
    }

    // No need to handle
    public void onThumbnailDownload(String thumbnailPath, int state) {
    }

    /**
     * An abstract {@link DialogInterface.OnClickListener} class that also takes a
     * value upon event creation and stores it for future use.
     *
     * @param <E> allows the given class to take any value which will be passed to it at
     *            creation. The value of type {@code <E>} is immediately stored and saved in the
     *            {@code value} variable for later use, too.
     */
    public abstract class ClickListenerWithValue<E> implements DialogInterface.OnClickListener {
        /**
         * Holds the question index given at creation. onClick bodies pass it on into
         * CustomTimerTask and CustomRunnable, so every step of a dialog switch uses the same
         * index.
         */
        E value;

        public ClickListenerWithValue(E value) {
            this.value = value;
        }
    }

    /**
     * An abstract {@link AdapterView.OnItemClickListener} class that also takes a
     * value upon event creation and stores it for future use.
     *
     * @param <E> allows the given class to take any value which will be passed to it at
     *            creation. The value of type {@code <E>} is immediately stored and saved in the
     *            {@code value} variable for later use, too.
     */
    public abstract class OnItemClickListenerWithValue<E> implements AdapterView.OnItemClickListener {
        /**
         * Holds the question index that tells item-click handlers which questionsWithAnswer entry
         * to update.
         */
        E value;

        public OnItemClickListenerWithValue(E value) {
            this.value = value;
        }
    }

    /**
     * An abstract {@link TimerTask} class that also takes a
     * value upon event creation and stores it for future use.
     *
     * @param <E> allows the given class to take any value which will be passed to it at
     *            creation. The value of type {@code <E>} is immediately stored and saved in the
     *            {@code value} variable for later use, too.
     */
    public abstract class CustomTimerTask<E> extends TimerTask {
        /**
         * Carries the question index from a button press into the delayed timer run.
         */
        E value;

        public CustomTimerTask(E value) {
            this.value = value;
        }
    }

    /**
     * An abstract {@link Runnable} class that also takes a
     * value upon event creation and stores it for future use.
     *
     * @param <E> allows the given class to take any value which will be passed to it at
     *            creation. The value of type {@code <E>} is immediately stored and saved in the
     *            {@code value} variable for later use, too.
     */
    public abstract class CustomRunnable<E> implements Runnable {
        /**
         * Carries the question index onto the UI thread, where the dialogs are removed and shown.
         */
        E value;

        public CustomRunnable(E value) {
            this.value = value;
        }
    }

}
