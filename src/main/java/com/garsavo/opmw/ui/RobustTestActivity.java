/*
 * Runs one attempt at a test or feedback form, loaded from the local database using the item id,
 * type and test id in the launching intent. onCreate loads the test and its questions through
 * initializeTest. It then refuses to open when attempts are used up, submits a stale attempt, or
 * counts a new opening, and offers resume or start-over once an opening is already recorded.
 * initializeDisplay connects a ViewPager2 of question pages plus a trailing results page to a
 * TabLayout, and a page transformer enforces the back-lock and required answers. Pages store and
 * grade answers through setAnswer, getAnswer and deleteAnswers, and submitAndStartNewAttempt
 * reports results, clears stored answers, updates counters and assignment status, then syncs.
 */
package com.garsavo.opmw.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.containers.TestPagerAdapter;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

/**
 * Implements ApplicationEventListener to receive language, state and validation events, and
 * ResultsInterface so pages can read and write answers and the stored media and result codes.
 */
public class RobustTestActivity extends OnPointFragmentActivity implements ApplicationEventListener, ResultsInterface {
    private static final boolean DBG = false;
    private static final String LOG_TAG = "RobustTestActivity";
    /**
     * Application object cast from getApplication(); supplies the database (db), phrase lookup
     * (phrases) and active-activity tracking used throughout.
     */
    private ApplicationState rec;
    /**
     * Assignment the test belongs to, loaded in initializeTest; submission reads its id, type and
     * status and may mark it complete.
     */
    private Assignment assignment;
    private ViewPager2 mPager;
    private TestPagerAdapter mAdapter;
    private int myMediaRequestCode = 0;
    private int resultCode = 0;
    private Intent resultIntent = null;
    /**
     * Set to true once an attempt has been submitted.
     */
    private boolean launchResults = false;
    /**
     * Once true, back and the home arrow exit directly instead of showing the submit prompt; set
     * at the end of a submission.
     */
    private boolean alreadyPromptedToSubmit = false;
    /**
     * Keeps the end-of-test dialog from being shown again while it is up; cleared by each
     * submission.
     */
    private boolean showingEndDialog = false;
    /**
     * When true, the page transformer sends the pager back if the user moves to an earlier page;
     * set for flashcards and when the test ends.
     */
    private boolean cannotGoBack = false;
    /**
     * One grade per question, indexed like the question list; initializeTest appends false entries
     * and gradeAnswers overwrites them.
     */
    private ArrayList<Boolean> gradedAnswers = new ArrayList<Boolean>();
    private TabLayout tabLayout;
    /**
     * Pager position last accepted by the page transformer. Pages 0 to numOfQuestions-1 are
     * questions and page numOfQuestions is the results tab.
     */
    private int currentPosition = 0;
    /**
     * Records timing for this item; started in onResume and ended in onPause and when the test
     * ends.
     */
    TimeUtils timeUtils;
    private Test test;
    private String type;
    private int testId;
    private int itemId;


    /**
     * Loads the test from the intent, decides whether this attempt may open, and shows the pager
     * either at once or after the resume/start-over choice. Any exception shows a not-retrieved
     * toast and closes the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // rec is null on a fresh instance, so it is fetched from the application before this
            // screen is registered as active.
            if (rec == null) {
                rec = (ApplicationState) this.getApplication();
                rec.setActiveActivity(this);
            } else {
                rec.setActiveActivity(this);
            }
            setContentView(R.layout.test_screen);
            Intent intent = getIntent();
            // All three extras are needed to look up the user's test; without them the screen
            // closes.
            if (intent.hasExtra("com.garsavo.opmw.id") && intent.hasExtra("com.garsavo.opmw.type") && intent.hasExtra("com.garsavo.opmw.testid")) {
                itemId = getIntent().getIntExtra("com.garsavo.opmw.id", -1);
                type = getIntent().getStringExtra("com.garsavo.opmw.type");
                testId = getIntent().getIntExtra("com.garsavo.opmw.testid", 0);
                // Built before the test loads because onResume calls recordStartTime on it.
                this.timeUtils = new TimeUtils(rec, itemId, type, testId);
                // If the test is missing, initializeTest finishes and leaves test null; the next
                // check then throws, and the catch closes the screen without a second toast.
                initializeTest(itemId, type, testId);
            } else {
                Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
                finish();
                return;
            }
            // Closes when attempts already exceed allowed retakes: 3 attempts with 2 retakes gives
            // 1 > 0 and closes, while 2 attempts with 2 retakes gives 0 and opens.
            if (test.getNumOfAttempts() - test.getTestRetakes() > 0) {
                Messenger.displayToast("test_max_attempts", rec);
                finish();
                return;
            } else if (this.test.getTestRestartNumber()>this.test.getTestRestarts()) {
                submitAndStartNewAttempt();
                initializeDisplay();
            } else {
                // Counts this opening by saving the restart number one higher; the in-memory test
                // keeps the old value, which the next check reads, so a first opening (0) goes
                // straight to the pager.
                rec.db.saveUserTest(PrefsUtils.getUserId(rec), type, itemId, test.getId(), test.getVersionNo(), test.getStatus(), test.getNumOfAttempts(), test.getLastScore(), test.getTestRestartNumber()+1);
            }
            // A non-zero restart number means the test was opened before without being submitted,
            // so the user picks resume or start over.
            if (this.test.getTestRestartNumber()>0) {
                Bundle eventBundle = new Bundle();
                if ("Test".equals(this.test.getTestType())) {
                    eventBundle.putString("title", rec.phrases.getPhrase("test_header"));
                } else {
                    eventBundle.putString("title", rec.phrases.getPhrase("feedback_header"));
                }
                eventBundle.putString("message", rec.phrases.getPhrase("test_resume_prompt"));
                eventBundle.putSerializable("yes", rec.phrases.getPhrase("test_resume"));
                eventBundle.putSerializable("no", rec.phrases.getPhrase("test_start_over"));
                // Not cancelable, so no page is shown until one of the two buttons is chosen.
                eventBundle.putBoolean("cancelable",false);
                CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, eventBundle);
                dialog.subscribeToDialogEvents(new DialogEventListener() {
                    @Override
                    public void onButtonClicked(int position, Bundle extraInfo) {
                        // btn 0 -> resume
                        // btn 1 -> start over
                        switch (position) {
                            // Resume: shows the pager with the answers still saved in the
                            // database.
                            case 0:
                                RobustTestActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RobustTestActivity.this.initializeDisplay();
                                    }
                                });
                                break;
                            // Start over: submits the saved answers as an attempt, which also
                            // deletes them, before showing the pager.
                            case 1:
                                submitAttempt(RobustTestActivity.this);
                                RobustTestActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RobustTestActivity.this.initializeDisplay();
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }
                });

                dialog.show(getSupportFragmentManager(), "dialog34");

            } else {
                initializeDisplay();
            }
            // Shows the up arrow so onOptionsItemSelected receives android.R.id.home.
            getSupportActionBar().setDisplayOptions(
                    (ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE),
                    (ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE));

        } catch (Exception e) {
            // Skips the toast when an inner path has already called finish and shown its own
            // message.
            if (!isFinishing()) {
                Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
            }
            finish();
        }
    }

    /**
     * Builds the pager, tabs and page transformer; needs test to be loaded first. Exceptions are
     * swallowed and leave the screen without pages.
     */
    public void initializeDisplay() {
        try {
            test.getResultsDisplay();

            mPager = (ViewPager2) findViewById(R.id.pager);
            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            // Flashcards lock backward movement from the start; other presentations allow it until
            // the test ends.
            if (test.getQuestionPresentation().equals("Flashcard")) {
                cannotGoBack = true;
                mPager.canScrollHorizontally(0);
            } else {
                cannotGoBack = false;
                mPager.canScrollHorizontally(-1);
            }
            // Passes the optional skill profile id through to the adapter, or -1 when it is
            // absent.
            mAdapter = new TestPagerAdapter(this, test, type, itemId, getIntent().getExtras().containsKey("com.garsavo.opmw.skillprofileid") ? getIntent().getExtras().getInt("com.garsavo.opmw.skillprofileid") : -1);
            mPager.setAdapter(mAdapter);

            // Tab titles come from updateTabTitle: questions are numbered from 1 and the last tab
            // is the results page.
            TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, mPager, (tab, position) -> updateTabTitleOf(this, tab, position));
            mediator.attach();

            // The transformer serves as a page-change hook. It runs repeatedly while pages scroll,
            // so it compares the pager's current item with the last accepted position and acts
            // once per change.
            mPager.setPageTransformer(new ViewPager2.PageTransformer() {
                @Override
                public void transformPage(View view, float position) {
                    int newPosition = pagerOf(RobustTestActivity.this).getCurrentItem();
                    if (newPosition == currentPositionOf(RobustTestActivity.this)) {
                        // When ignoring a setCurrentItem there is no need to check for results correctness
                        return;
                    }

                    // Backward move while locked: after 150 ms the pager is sent back to the
                    // accepted position, and currentPosition is left unchanged.
                    if ((newPosition < currentPositionOf(RobustTestActivity.this)) && isCannotGoBackOf(RobustTestActivity.this)) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() { try { pagerOf(RobustTestActivity.this).setCurrentItem(currentPositionOf(RobustTestActivity.this));  } catch (Exception e) { } }
                        }, 150);
                        return;
                    }

                    // Accepts the new page before the answer check, so later transform calls for
                    // it return early.
                    setCurrentPositionOf(RobustTestActivity.this, pagerOf(RobustTestActivity.this).getCurrentItem());

                    // Checks the question just before the new page, at index newPosition-1. With 5
                    // questions, reaching page 5 (results) checks index 4 and, if it is answered,
                    // ends the test.
                    if (newPosition > 0 && newPosition <= testOf(RobustTestActivity.this).getNumOfQuestions()) {
                        int questionId = testOf(RobustTestActivity.this).getQuestionIdByIndex(pagerOf(RobustTestActivity.this).getCurrentItem() - 1);

                        // Answers are read back from the database, so only answers saved through
                        // setAnswer count.
                        Question userAnswersResponse = rec.db.getUserAnswersForQuestion(PrefsUtils.getUserId(rec), questionId, typeOf(RobustTestActivity.this), itemIdOf(RobustTestActivity.this));

                        ArrayList<Answer> toReturn = null;
                        if (userAnswersResponse != null) {
                            toReturn = userAnswersResponse.getAnswers();
                        }

                        // An answer is needed when the test requires answers or its type is
                        // Mentored; other tests may skip questions.
                        if ((toReturn == null || toReturn.isEmpty()) && (testOf(RobustTestActivity.this).doesRequireAnswers() || testOf(RobustTestActivity.this).getTestType().equals("Mentored"))) {
                            // an answer is missing: go back to the previous page
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    // Lowering the accepted position first makes the equality
                                    // check ignore the page change that follows.
                                    setCurrentPositionOf(RobustTestActivity.this, pagerOf(RobustTestActivity.this).getCurrentItem() - 1);
                                    pagerOf(RobustTestActivity.this).setCurrentItem(pagerOf(RobustTestActivity.this).getCurrentItem() - 1);
                                }
                            }, 100);
                            Messenger.displayToast("answer_required",appStateOf(RobustTestActivity.this));
                        } else {
                            // Reaching the results page with the last question answered ends the
                            // test without closing the screen.
                            if (newPosition == testOf(RobustTestActivity.this).getNumOfQuestions()) {
                                finishTestDialog(RobustTestActivity.this, false);
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Needs initializeDisplay to have created the adapter.
     */
    public int getCount() {
        return mAdapter.getItemCount();
    }

    public int getCurrentPosition() { return this.currentPosition; }

    /**
     * Goes back through the pager, so the transformer's back-lock still applies; does nothing on
     * page 0.
     */
    public void previousQuestion() {
        if (currentPosition > 0) {
            mPager.setCurrentItem(currentPosition - 1);
        }
    }

    /**
     * On the results page (position equal to the question count) this ends the test instead of
     * paging.
     */
    public void nextQuestion() {
        if (currentPosition == test.getNumOfQuestions()) {
            endTestDialog(false);
        } else {
            mPager.setCurrentItem(currentPosition + 1);
        }
    }

    /**
     * Any test type other than Test, such as Feedback or Mentored, gets the feedback header as its
     * title.
     */
    private void i18n() {
        if ("Test".equals(test.getTestType())) {
            setTitle(rec.phrases.getPhrase("test_header"));
        } else {
            setTitle(rec.phrases.getPhrase("feedback_header"));
        }
    }

    /**
     * Grades one question by matching the user's answers against its options and stores the
     * outcome at the same index in gradedAnswers. An error, such as an index past either list,
     * leaves the old grade.
     */
    private void gradeAnswers(int currentPosition, ArrayList<Answer> answers) {
        try {
            boolean result = true;
            boolean foundRightAnswer = false;
            ArrayList<Answer> correctAnswers = test.getQuestions().get(currentPosition).getAnswers();
            // Example, multiple-select (type 4) with A and B correct and C wrong, user picks A and
            // C: A found gives true, B missing gives false, C picked gives false, so the result is
            // false.
            for (int i = 0; i < correctAnswers.size(); i++) {
                if (correctAnswers.get(i).isCorrectAnswer()) {
                    foundRightAnswer = false;
                    for (Answer answer : answers) {
                        // look for match by id or answer text
                        if (answer.getId() == correctAnswers.get(i).getId() || answer.getText().equals(correctAnswers.get(i).getText())) {
                            foundRightAnswer = true;
                            break;
                        }
                    }
                    // if multiple-select requires both correct to be correct
                    // if other type of question then stops at the first correct match
                    if (test.getQuestions().get(currentPosition).getType() != 4 && foundRightAnswer) {
                        result = true;
                        break;
                    }
                } else {
                    // A wrong option keeps the question correct only if the user did not pick it,
                    // matched by id alone.
                    foundRightAnswer = true;
                    for (Answer answer : answers) {
                        if (answer.getId() == correctAnswers.get(i).getId()) {
                            foundRightAnswer = false;
                            break;
                        }
                    }
                }
                result = result && foundRightAnswer;
            }
            // Uses set, not add, so the entry must already exist from initializeTest.
            this.gradedAnswers.set(currentPosition, result);

        } catch (Exception e) {

        }
    }

    /**
     * Ends the attempt: locks backward movement, records the end time and submits the answers.
     * When results display is zero or less, it shows a completion message whose OK closes the
     * screen; forceClose also finishes right away.
     */
    private void endTestDialog(boolean forceClose) {
        // Read before submitting because submitAndStartNewAttempt resets showingEndDialog to
        // false.
        boolean endDialogAlreadyShown = showingEndDialog;
        try {
            cannotGoBack = true;
            this.timeUtils.recordEndTime();
            submitAndStartNewAttempt();
        } catch (Exception e) {

        }

        // A results display above zero shows no dialog here, so the screen stays on the results
        // page.
        if (test.getResultsDisplay() <= 0) {
            //Dialog with content
            Bundle eventBundle = new Bundle();
            String endHeader = "Feedback".equals(test.getTestType()) ? rec.phrases.getPhrase("feedback_complete_header") : rec.phrases.getPhrase("test_complete_header");
            String endTestText = "";
            // Picks between the submitted message and the offline message keys based on
            // connectivity.
            if (Connector.hasInternetConnection(rec.getActiveActivity())) {
                if ("Feedback".equals(test.getTestType())) {
                    endTestText = rec.phrases.getPhrase("survey_submitted");
                } else {
                    endTestText = rec.phrases.getPhrase("assessment_submitted");
                }
            } else {
                if ("Feedback".equals(test.getTestType())) {
                    endTestText = rec.phrases.getPhrase("feedback_results_offline");
                } else {
                    endTestText = rec.phrases.getPhrase("assessment_results_offline");
                }
            }
            eventBundle.putString("title", endHeader);
            eventBundle.putString("message", endTestText);
            eventBundle.putString("ok", rec.phrases.getPhrase("ok"));

            CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, eventBundle);
            dialog.subscribeToDialogEvents(new DialogEventListener() {
                @Override
                public void onButtonClicked(int position, Bundle extraInfo) {
                    switch (position) {
                        // OK closes the screen.
                        case 0:
                            try {
                                finish();
                            } catch (Exception e) {
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // A second call shows no new dialog but still sets the flag again after the submission
            // cleared it.
            if (!endDialogAlreadyShown) {
                dialog.show(getSupportFragmentManager(), "dialog28");
            }
            showingEndDialog = true;
        }
        // Used by the submit prompt: finish follows right after the dialog is queued.
        if (forceClose) {
            finish();
        }
    }

    /**
     * Position 0 shows the question phrase followed by 1; a position equal to the question count
     * shows the results phrase.
     */
    private void updateTabTitle(TabLayout.Tab tab, int position) {
        if (position < test.getNumOfQuestions()) {
            tab.setText(rec.phrases.getPhrase("test_question") + " " + ( position+1));
        } else {
            tab.setText(rec.phrases.getPhrase("assessment_results"));
        }
    }

    private void updateTestStatus() {

    }

    /**
     * Records the end time on every pause, but clears this screen as the active activity only when
     * it is finishing.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            this.timeUtils.recordEndTime();
        } catch (Exception e) {

        }
        if (this.isFinishing()) {
            rec.resetActiveActivity(this);
        }

    }

    /**
     * Registers as the active activity again and restarts timing; rec is normally already set by
     * onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (rec == null) {
                rec = (ApplicationState) this.getApplication();
            } else {
                rec.setActiveActivity(this);
            }
            this.timeUtils.recordStartTime();
            i18n();
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes the title after a language change; does nothing if rec is not yet set.
     */
    @Override
    public void onLanguageUpdate() {
        if (rec == null) {
            return;
        }
        try {
            i18n();
        } catch (Exception e) {
        }
    }

    /**
     * Forwards the event to each active fragment that is an ApplicationEventListener, each on the
     * UI thread. Action 1 reloads the test and its questions from the database.
     */
    @Override
    public void onStateUpdate(int action, Bundle optionalParams) {
        try {
            java.util.Set<Fragment> fragments = rec.getActiveFragments();
            // The loop variable is effectively final, so each posted Runnable calls its own
            // fragment.
            for (Fragment activeFragment : fragments) {
                if (activeFragment instanceof ApplicationEventListener) {
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            ((ApplicationEventListener) activeFragment).onStateUpdate(action, optionalParams);
                        }
                    });
                }
            }

            if (action == 0) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            } else if (action == 1) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Replaces test and its question list with fresh copies from the database.
                        initializeTest(itemId, type, testId);
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * synchronized so validation events arriving on different threads are handled one at a time.
     */
    @Override
    public synchronized void onValidationUpdate(int validationEvent, String validationId) {
        if (rec == null) {
            return;
        }
        try {
            ValidationUtils.processActivityValidationRequest(this, validationEvent, validationId, rec);
        } catch (Exception e) {

        }
    }

    /**
     * Loads the assignment and the user's copy of the test, then fills the test's question list in
     * index order. Errors are swallowed.
     */
    private void initializeTest(int itemId, String type, int testId) {
        try {
            assignment = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), itemId, type);
            test = rec.db.getUserTest(PrefsUtils.getUserId(rec), testId, type, itemId);
            // Missing test: shows a toast and finishes, leaving test null for the caller.
            if (test == null) {
                Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
                finish();
                return;
            }
            //must add question
            ArrayList<Question> questions = new ArrayList<Question>();
            for (int i = 0; i < test.getNumOfQuestions(); i++) {
                questions.add(rec.db.getQuestion(test.getQuestionIdByIndex(i)));
                // Adds one false grade per question so gradeAnswers can set grades by index.
                this.gradedAnswers.add(new Boolean(false));
            }
            test.setQuestions(questions);
        } catch (Exception e) {

        }
    }

    /**
     * The media and result codes are only kept here for pages to read back.
     */
    @Override
    public void setMyMediaRequestCode(int mmrc) {
        myMediaRequestCode = mmrc;
    }

    @Override
    public int getMyMediaRequestCode() {
        return myMediaRequestCode;
    }

    @Override
    public void setResultCode(int rc) {
        resultCode = rc;
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public void setResultIntent(Intent rc) {
        resultIntent = rc;
    }

    @Override
    public Intent getResultIntent() {
        return resultIntent;
    }

    /**
     * The first back press opens the submit prompt; after an attempt has been submitted, back
     * exits normally.
     */
    @Override
    public void onBackPressed() {
        if (alreadyPromptedToSubmit) {
            // allow to actually exit
            super.onBackPressed();
        } else {
            promptToSubmit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow follows the same rule as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (alreadyPromptedToSubmit) {
                    // allow to actually exit
                    finish();
                } else {
                    promptToSubmit();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * When the in-memory restart number has reached the allowed restarts, asks whether to submit
     * or continue. Otherwise it closes at once, and the saved answers lead to the resume choice on
     * the next opening. With 0 allowed restarts, 0 >= 0, so the user is asked.
     */
    private void promptToSubmit() {
        try {
            if (this.test.getTestRestartNumber()>=this.test.getTestRestarts()) {
                Bundle eventBundle = new Bundle();
                if ("Test".equals(this.test.getTestType())) {
                    eventBundle.putString("title", rec.phrases.getPhrase("test_header"));
                } else {
                    eventBundle.putString("title", rec.phrases.getPhrase("feedback_header"));
                }
                eventBundle.putString("message", rec.phrases.getPhrase("test_exit_prompt"));
                eventBundle.putSerializable("yes", rec.phrases.getPhrase("test_submit"));
                eventBundle.putSerializable("no", rec.phrases.getPhrase("test_resume"));
                // Not cancelable, so the user must pick submit or resume.
                eventBundle.putBoolean("cancelable",false);
                CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, eventBundle);
                dialog.subscribeToDialogEvents(new DialogEventListener() {
                    @Override
                    public void onButtonClicked(int position, Bundle extraInfo) {
                        // btn 0 -> submit
                        // btn 1 (or cancel/back) -> resume
                        switch (position) {
                            // Submit ends the test and closes the screen; any other button does
                            // nothing here, so the test continues.
                            case 0:
                                RobustTestActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishTestDialog(RobustTestActivity.this, true);
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }
                });

                dialog.show(getSupportFragmentManager(), "dialog34");
            } else {
                finish();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Submits the current attempt and prepares the next. It reports the answers, deletes them,
     * updates status and attempt counters, may mark the assignment complete, and starts a sync.
     * Errors stop the remaining steps silently.
     */
    private void submitAndStartNewAttempt() {
        try {
            // Stored answers for each question in index order; an entry is null when nothing was
            // saved for that question.
            ArrayList<Question> userQuestions = new ArrayList<Question>();
            for (int i = 0; i < this.test.getNumOfQuestions(); i++) {
                userQuestions.add(rec.db.getUserAnswersForQuestion(PrefsUtils.getUserId(rec), this.test.getQuestionIdByIndex(i), type, itemId));
            }
            Updater.updateTestResult(this.test, assignment.getId(), assignment.getAssignmentType(), userQuestions, rec);
            // Deletes each question's saved answers so the next attempt starts empty.
            // getQuestionIds is walked alongside userQuestions with a shared counter, so both
            // lists need the same order.
            try {
                int i = 0;
                for (Integer questionId : this.test.getQuestionIds()) {
                    if (userQuestions.get(i) != null) {
                        rec.db.deleteUserQuestionAnswer(PrefsUtils.getUserId(rec), type, itemId, questionId, userQuestions.get(i).getAnswers());
                    }
                    i++;
                }
            } catch (Exception e) {
            }
            launchResults = true;
            // update status to submitted numOfAttempts + 1

            if (test.getStatus() != 2) {
                test.setStatus(8);
            }
            // With 1 retake allowed, the first submission makes attempts 1, and 1 <= 1 resets the
            // restart number to 0 so the test can be taken again. The second makes 2, shows the
            // max-attempts toast and closes.
            test.setNumOfAttempts(1 + test.getNumOfAttempts());
            // check if we can allow restart
            if (test.getNumOfAttempts() <= test.getTestRetakes()) {
                // yes - reset status so that the restart will do its stuff
                test.setTestRestartNumber(0);
            } else {
                // no - display toast, finish the activity.
                Messenger.displayToast("test_max_attempts", rec);
                // finish does not stop this method, so the counters below are still saved and the
                // sync still runs.
                finish();
            }
            // Saves status, attempts and restart number; the score saved is the one the test
            // already holds.
            rec.db.saveUserTest(PrefsUtils.getUserId(rec), type, itemId, test.getId(), test.getVersionNo(), test.getStatus(), test.getNumOfAttempts(), test.getLastScore(), test.getTestRestartNumber());
            // Only an assignment in status 4 is checked for completion, and every one of its tests
            // must be in status 2, 8 or 3.
            if (assignment.getStatus() == 4) {
                boolean allTestsComplete = true;
                int numOfTests = assignment.getNumOfTests();
                for (int i = 0; i < numOfTests; i++) {
                    // This local variable hides the field test, so each stored test is read
                    // without touching the current one.
                    Test test = rec.db.getUserTest(PrefsUtils.getUserId(rec), assignment.getTestByIndex(i), type, itemId);
                    if (!(test.getStatus() == 2 || test.getStatus() == 8
                            || test.getStatus() == 3)) {
                        allTestsComplete = false;
                        break;
                    }
                }
                if (allTestsComplete) {
                    // Test sets and other assignment types use different Updater calls; the latter
                    // passes status 8.
                    if (type.equals("testset")) {
                        Updater.updateTestSetStatus(assignment.getId(), rec);
                    } else {
                        Updater.updateAssignmentStatus(assignment.getId(), assignment.getAssignmentType(), 8, true, rec);
                    }
                }
            }

            // sync status changes back to server
            SyncUtils.syncWhenUpdatesExist(rec);
            // Marks the attempt as submitted so back exits without a prompt, and lets the end
            // dialog show again.
            alreadyPromptedToSubmit = true;
            showingEndDialog = false;
        } catch (Exception e) {

        }
    }

    /**
     * The index is into the question list filled by initializeTest.
     */
    public Question getQuestion(int index) {
        return test.getQuestions().get(index);
    }

    /**
     * Returns the grade from the last setAnswer for that index in this session, or false if the
     * question has not been answered.
     */
    public boolean isUserCorrectForQuestion(int index) {
        return this.gradedAnswers.get(index);
    }

    /**
     * Reads the saved answers from the database and returns an empty list rather than null when
     * none are stored.
     */
    public ArrayList<Answer> getAnswer(int index) {
        int questionId = test.getQuestionIdByIndex(index);
        Question userAnswers = rec.db.getUserAnswersForQuestion(PrefsUtils.getUserId(rec), questionId, type, itemId);
        return userAnswers != null ? userAnswers.getAnswers() : new ArrayList<Answer>();
    }

    /**
     * Saves the list under the question's id, using the first answer's comment text as the comment
     * (empty for an empty list), then grades it. Flashcards lock backward movement after each
     * answer.
     */
    public void setAnswer(int index, ArrayList<Answer> answerList) {
        try {
            if (test != null) {
                rec.db.saveUserQuestionAnswer(PrefsUtils.getUserId(rec), type, itemId, test.getQuestionIdByIndex(index), answerList.size() > 0 ? answerList.get(0).getCommentText() : "", answerList);

                gradeAnswers(index, answerList);
                if (test.getQuestionPresentation().equals("Flashcard")) {
                    // disable slide
                    cannotGoBack = true;
                } else {
                    if (mPager.getCurrentItem() < test.getNumOfQuestions() && test.getQuestions().get(index).getType() != 1 && test.getQuestions().get(index).getType() != 2) {
                        test.getQuestions().get(index).getType();
                    }
                    // An answer given while the pager is on the results page ends the test.
                    if (mPager.getCurrentItem() == test.getNumOfQuestions()) {
                        endTestDialog(false);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the given answers for that question from the database; the grade in gradedAnswers is
     * not changed.
     */
    public void deleteAnswers(int index, ArrayList<Answer> answerList) {
        try {
            int questionId = test.getQuestionIdByIndex(index);
            rec.db.deleteUserQuestionAnswer(PrefsUtils.getUserId(rec), type, itemId, questionId, answerList);

        } catch (Exception e) {
        }
    }

    /**
     * These static helpers let the anonymous listeners and the tab mediator reach private members
     * through an explicit instance.
     */
    public static void finishTestDialog(RobustTestActivity robustTestActivity, boolean closeIt) {
        robustTestActivity.endTestDialog(closeIt);
    }

    public static void updateTabTitleOf(RobustTestActivity robustTestActivity, TabLayout.Tab tab, int position) {
        robustTestActivity.updateTabTitle(tab, position);
    }

    public static ViewPager2 pagerOf(RobustTestActivity robustTestActivity) {
        return robustTestActivity.mPager;
    }

    public static int currentPositionOf(RobustTestActivity robustTestActivity) {
        return robustTestActivity.currentPosition;
    }

    public static void setCurrentPositionOf(RobustTestActivity robustTestActivity, int currentPosition) {
        robustTestActivity.currentPosition = currentPosition;
    }

    public static boolean isCannotGoBackOf(RobustTestActivity robustTestActivity) {
        return robustTestActivity.cannotGoBack;
    }

    public static ApplicationState appStateOf(RobustTestActivity robustTestActivity) {
        return robustTestActivity.rec;
    }

    public static Test testOf(RobustTestActivity robustTestActivity) {
        return robustTestActivity.test;
    }

    public static String typeOf(RobustTestActivity robustTestActivity) {
        return robustTestActivity.type;
    }

    public static int itemIdOf(RobustTestActivity robustTestActivity) {
        return robustTestActivity.itemId;
    }

    /**
     * Used by the start-over choice in onCreate.
     */
    public static void submitAttempt(RobustTestActivity robustTestActivity) {
        robustTestActivity.submitAndStartNewAttempt();
    }

    public void onThumbnailDownload(String fileName, int position) {
    }

    /**
     * Returns false once backward movement is locked, for flashcards or after the test has ended.
     */
    public boolean canUserGoBack() {
        return(!cannotGoBack);
    }
}
