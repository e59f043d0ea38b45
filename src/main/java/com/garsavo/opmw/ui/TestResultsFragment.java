/*
 * Shows a user's results for a submitted test or feedback form: it loads them, then builds a
 * scrolling screen with the score, the questions and marked answers. onActivityCreated reads the
 * request keys from the arguments into fields and starts GetTestResultsTask. The task loads cached
 * results from the local database, or downloads and parses them from the server when they are
 * missing or stale, then saves them and hands them to buildTestScreenElements on the main thread.
 * The task and the screen builder both read the fields set in onActivityCreated, so those fields
 * must be filled before the task runs. While resumed, the fragment listens on EventBus for sync
 * completion and reloads the results when online.
 */
package com.garsavo.opmw.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.connection.SyncCompleteEvent;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.util.MenuUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class TestResultsFragment extends OnPointFragment implements ApplicationEventListener {
    private static final boolean DBG = false;
    private static final String LOG_TAG = "TestResultsFragment";

    /**
     * Application state, set by whichever of onActivityCreated or onResume runs first; it supplies
     * the phrases, database and connector used everywhere below.
     */
    private ApplicationState rec;
    /**
     * Results on screen; written by GetTestResultsTask.onPostExecute just before the screen is
     * built.
     */
    private Test test;

    private String type;
    private int objectId;
    private int testId;
    /**
     * Display value from the arguments; 0 makes the task finish the activity instead of building
     * the screen.
     */
    private int testResultsDisplay;
    /**
     * Serves both as the version part of the cache key and as the attempt count a cached result
     * must match to be reused.
     */
    private int testVersionNo;
    private String testType;

    /**
     * A null bundle sets no arguments, but onActivityCreated and the menu code read the type,
     * object id and test id keys from them.
     */
    public static TestResultsFragment newInstance(Bundle args) {
        TestResultsFragment fragment = new TestResultsFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.test_results_screen, null);
        // getId() is the id of the container the fragment was added to; in the details pane the
        // screen gets a white background.
        if (getId() == R.id.details) {
            ScrollView screen = view.findViewById(R.id.parent);
            screen.setBackgroundResource(R.drawable.onpoint_white);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment registers itself as the active one only the first time the application is
        // fetched.
        if (rec == null) {
            rec = (ApplicationState) getActivity().getApplication();
            rec.setActiveFragment(this);
        }

        // When the gateway is older than this version, or the check throws, nothing is read or
        // loaded and the inflated layout stays as it is.
        try {
            if (SyncUtils.isGatewayObsolete(rec, "4.0.13")) {
                return;
            }
        }
        catch (Exception x) {
            return;
        }

        Bundle arguments = getArguments();
        // All three keys are needed to build the request URL and the cache key; without them the
        // fragment removes itself and pops the back stack.
        if (!arguments.containsKey("com.garsavo.opmw.type") || !arguments.containsKey("com.garsavo.opmw.objectid") || !arguments.containsKey("com.garsavo.opmw.testid")) {
            Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
            getFragmentManager().beginTransaction().remove(this).commit();
            getFragmentManager().popBackStack();
            return;
        }

        // Type and object id identify what the test belongs to, both in the download URL and in
        // the database lookup.
        type = arguments.getString("com.garsavo.opmw.type");
        objectId = arguments.getInt("com.garsavo.opmw.objectid", 0);
        testId = arguments.getInt("com.garsavo.opmw.testid", 0);
        // My status and the test details screens open results only when they may be shown and
        // pass no display value; that reads as -1, not as the 0 that closes the screen.
        testResultsDisplay = arguments.getInt("com.garsavo.opmw.testresultsdisplay", -1);
        testVersionNo = arguments.getInt("com.garsavo.opmw.testversionNo", 0);
        testType = arguments.getString("com.garsavo.opmw.testtype");

        // An embedded instance starts no load here; it gets results only from a later sync event.
        if (! arguments.containsKey("embedded")) {
            (new GetTestResultsTask()).execute(testId);
        }

        // Offline, the container is replaced by a message; a task started above can still finish
        // from the cache and rebuild the container over it.
        if (!Connector.hasInternetConnection(rec.getActiveActivity())) {
            LinearLayout root = (LinearLayout) getView().findViewById(R.id.container);
            root.removeAllViews();

            TextView text = new TextView(getActivity());
            if ("Feedback".equals(testType))
                text.setText(rec.phrases.getPhrase("feedback_results_offline"));
            else
                text.setText(rec.phrases.getPhrase("assessment_results_offline"));
            root.addView(text);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (rec == null) {
            rec = (ApplicationState) getActivity().getApplication();
            rec.setActiveFragment(this);
        }

        // Skips a second registration, which EventBus rejects for a subscriber that is already
        // registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Texts are set again on every resume, so a language change made elsewhere shows up.
        i18n();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        Bundle arguments = getArguments();
        // -1 stands for no skill profile when the key is absent; onOptionsItemSelected uses the
        // same rule.
        int skillProfileId = arguments.containsKey("com.garsavo.opmw.skillprofileid") ? arguments.getInt("com.garsavo.opmw.skillprofileid") : -1;
        MenuUtils.displaySkillProfileMenuIfNeeded(rec, menu, skillProfileId, testId, "test");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        Bundle arguments = getArguments();
        int skillProfileId = arguments.containsKey("com.garsavo.opmw.skillprofileid") ? arguments.getInt("com.garsavo.opmw.skillprofileid") : -1;

        MenuUtils.handleSkillProfileMenuAction(rec, menuItem, menuItem.getItemId(), skillProfileId, testId, "test", this);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so sync events arrive only while the fragment
        // is resumed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hands validation codes to the shared handler; any exception it throws is dropped.
     */
    @Override
    public synchronized void onValidationUpdate(int code, String message) {
        if (rec == null) {
            return;
        }

        try {
            ValidationUtils.processActivityValidationRequest(getActivity(), code, message, rec);
        } catch (Exception x) {}
    }

    public void onThumbnailDownload(String filename, int position) {

    }

    @Override
    public void onLanguageUpdate() {
        if (rec == null) {
            return;
        }

        try {
            i18n();
        } catch (Exception x) {}
    }

    @Override
    public void onStateUpdate(int state, Bundle e) {

    }

    /**
     * Runs on each sync completion while registered; a new task reloads from the cache or the
     * server and rebuilds the screen.
     */
    @Subscribe
    public void onStateUpdate(SyncCompleteEvent event) {
        if (SyncUtils.isGatewayObsolete(rec, "4.0.18")) {
            return;
        }

        if (Connector.hasInternetConnection(getActivity())) {
            (new GetTestResultsTask()).execute(testId);
        }
    }

    /**
     * Runs on the task's background thread. Returns the parsed JSON, or null after a toast when
     * the status is not 200 or the body is not valid JSON.
     */
    private JSONObject getTestDataFromServer() {

        JSONObject testData = null;

        // Starts at 200; the connector overwrites it with the real status.
        ValueHolder<Integer> status = new ValueHolder<>(200);
        String json = rec.connector.downloadString(Request.getTestURL(rec, type, objectId, testId), status, 0, true);
        if (status.getValue() != 200) {
            // The negative codes -100, -101 and -102 get their own messages; any other status,
            // e.g. 404 or 500, falls to the generic one.
            switch (status.getValue()) {
                case -100:
                    Messenger.displayToast("no_internet", status.getValue(), rec);
                    break;
                case -101:
                    Messenger.displayToast("connection_ssl_failed", status.getValue(), rec);
                    break;
                case -102:
                    Messenger.displayToast("connection_timeout", status.getValue(), rec);
                    break;
                default:
                    Messenger.displayToast("connection_failed", status.getValue(), rec);
                    break;
            }
        }
        else {
            try {
                testData = new JSONObject(json);
            } catch (Exception x) {
                Messenger.displayToast("cannot_convert_server_response_to_json", ErrorCode.STRING_CANNOT_CONVERT_TO_JSON, rec);
            }
        }

        return testData;
    }

    private void buildTestScreenElements() {
        // Any exception stops the build where it happened and is dropped, leaving whatever had
        // been added so far.
        try {
            // No results: shows an error dialog whose button removes this fragment.
            if (test==null) {
                final Fragment fragment = this;
                new AlertDialog.Builder(getActivity())
                    .setTitle(rec.phrases.getPhrase("error"))
                    .setMessage(rec.phrases.getPhrase("no_internet"))
                    .setNeutralButton(rec.phrases.getPhrase("login_error_dismiss"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getFragmentManager().beginTransaction().remove(fragment).commit();
                        }
                    }).show();
            }
            else {
                // Clears earlier content, so a reload after a sync replaces the screen rather than
                // appending to it.
                LinearLayout root = (LinearLayout) getView().findViewById(R.id.container);
                root.removeAllViews();

                View stubHeader = getActivity().getLayoutInflater().inflate(R.layout.test_results_screen_header, null);
                root.addView(stubHeader);

                TextView testName = (TextView) getView().findViewById(R.id.title);
                testName.setText(test.getName());

                TextView resultsMessage = (TextView) getView().findViewById(R.id.results_message);
                // Fills the {1} and {2} placeholders in order; e.g. 7 correct of 10 graded turns
                // "{1} of {2}" into "7 of 10".
                resultsMessage.setText(rec.phrases.getPhrase("assessment_results_message")
                    .replaceFirst("\\{1\\}", test.getNumberCorrect()+"")
                    .replaceFirst("\\{2\\}", test.getNumberGraded()+""));

                // Display modes 4 and 5 hide both score rows; every other mode shows them.
                if (test.getResultsDisplay() == 4 || test.getResultsDisplay() == 5) {
                    ViewGroup wrapper = (ViewGroup) getView().findViewById(R.id.your_score_wrapper);
                    wrapper.setVisibility(View.GONE);
                    wrapper = (ViewGroup) getView().findViewById(R.id.passing_score_wrapper);
                    wrapper.setVisibility(View.GONE);
                }
                else {
                    TextView yourScoreTitle = (TextView) getView().findViewById(R.id.your_score_message);
                    yourScoreTitle.setText(rec.phrases.getPhrase("your_score") + ": ");
                    TextView yourScoreValue = (TextView) getView().findViewById(R.id.your_score_value);
                    // A score below the passing mark is shown in red, e.g. 60 against 70 gives a
                    // red 60%; an equal or higher score is shown plain.
                    String score = test.getLastScore() < test.getPassingScore() ? "<font color='#ff0000'>"+test.getLastScore()+"%</font>": test.getLastScore()+"%";
                    yourScoreValue.setText(Html.fromHtml(score));
                    TextView passingScoreTitle = (TextView) getView().findViewById(R.id.passing_score_message);
                    passingScoreTitle.setText(rec.phrases.getPhrase("passing_score") + ": ");
                    TextView passingScoreValue = (TextView) getView().findViewById(R.id.passing_score_value);
                    passingScoreValue.setText(test.getPassingScore() + "%");
                }

                // Modes below 2 stop after the header; from 2 up, the legend and the per-question
                // answers follow.
                if (test.getResultsDisplay() >= 2) {
                    View stubAnswersLegend = getActivity().getLayoutInflater().inflate(R.layout.test_results_screen_answers_legend, null);
                    TextView legend = (TextView) stubAnswersLegend.findViewById(R.id.correct);
                    legend.setText(rec.phrases.getPhrase("assessment_correct"));
                    legend = (TextView) stubAnswersLegend.findViewById(R.id.incorrect);
                    legend.setText(rec.phrases.getPhrase("assessment_incorrect"));
                    legend = (TextView) stubAnswersLegend.findViewById(R.id.non_graded);
                    legend.setText(rec.phrases.getPhrase("assessment_non_graded"));
                    legend = (TextView) stubAnswersLegend.findViewById(R.id.answers_title);
                    legend.setText(rec.phrases.getPhrase("answers"));

                    root.addView(stubAnswersLegend);

                    ArrayList<Question> questions = test.getQuestions();
                    if (questions != null && questions.size() > 0) {
                        int questionCount = 1;
                        for (Question question : questions) {
                            ArrayList<String> userAnswers = new ArrayList<>();
                            // The user's answers arrive as one string split on the pipe, e.g.
                            // "Red|Blue" gives Red and Blue; each answer is later matched by exact
                            // text.
                            for(String answer : question.getUserText().split("\\|")) {
                                userAnswers.add(answer);
                            }

                            LinearLayout stubAnswer = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.test_results_screen_answer, null);

                            TextView questionNumber = (TextView) stubAnswer.findViewById(R.id.question_number);
                            questionNumber.setText(questionCount++ + ".");

                            TextView txt = (TextView) stubAnswer.findViewById(R.id.question_text);
                            txt.setText(Html.fromHtml(question.getText()));

                            int correctAnswers = 0;
                            int correctAnswersSelected = 0;

                            // Types 3 and 9 show the user's own text as a single row with no
                            // bullet: a non-graded reply gets the non-graded mark, a graded
                            // correct one gets the right-hand mark, and a graded wrong one gets
                            // neither.
                            if (question.getType() == 3 || question.getType() == 9) {
                                View stubAnswerRow = getActivity().getLayoutInflater().inflate(R.layout.test_results_screen_answer_row, null);

                                ((TextView) stubAnswerRow.findViewById(R.id.answer_text)).setText(Html.fromHtml(question.getUserText()));
                                ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_bullet)).setVisibility(View.GONE);

                                if (!question.isGraded()) {
                                    ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setVisibility(View.VISIBLE);
                                    ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setImageResource(R.drawable.non_graded);
                                }
                                else if (question.isUserCorrect()) {
                                    ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_right_indicator)).setVisibility(View.VISIBLE);
                                    ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_right_indicator)).setImageResource(R.drawable.correct);
                                }

                                stubAnswer.addView(stubAnswerRow);
                            }
                            else {
                                // Other types list every answer and count both the correct answers
                                // and the correct ones the user picked, for the missing-answers
                                // check below.
                                int rowId = 0;
                                for (Answer answer : question.getAnswers()) {
                                    correctAnswersSelected += (answer.isCorrectAnswer() && userAnswers.contains(answer.getText())) ? 1 : 0;
                                    correctAnswers += answer.isCorrectAnswer() ? 1 : 0;

                                    View stubAnswerRow = getActivity().getLayoutInflater().inflate(R.layout.test_results_screen_answer_row, null);

                                    // Even rows (0, 2, 4…) get a light grey background and odd
                                    // rows none, giving stripes.
                                    if (rowId++ % 2 == 0) {
                                        ((LinearLayout) stubAnswerRow.findViewById(R.id.answer_row_container)).setBackgroundColor(Color.rgb(230, 230, 230));
                                    }
                                    else {
                                        ((LinearLayout) stubAnswerRow.findViewById(R.id.answer_row_container)).setBackgroundColor(Color.TRANSPARENT);
                                    }

                                    ((TextView) stubAnswerRow.findViewById(R.id.answer_text)).setText(Html.fromHtml(answer.getText()));

                                    // Modes 2 and 4 reveal the key: the right mark flags each
                                    // correct answer, and the left mark grades what the user
                                    // picked.
                                    if (test.getResultsDisplay() == 2 || test.getResultsDisplay() == 4) {
                                        if (answer.isCorrectAnswer()) {
                                            ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_right_indicator)).setVisibility(View.VISIBLE);
                                            ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_right_indicator)).setImageResource(R.drawable.correct);
                                            if (userAnswers.contains(answer.getText()) || question.getType() == 9) {
                                                ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setImageResource(R.drawable.correct);
                                                ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setVisibility(View.VISIBLE);
                                            } else ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setVisibility(View.INVISIBLE);
                                        }
                                        else {
                                            ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_right_indicator)).setVisibility(View.INVISIBLE);
                                            if (userAnswers.contains(answer.getText())) {
                                                ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setImageResource(R.drawable.incorrect);
                                                ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setVisibility(View.VISIBLE);
                                            }
                                            else ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setVisibility(View.INVISIBLE);
                                        }
                                    }
                                    else if (test.getResultsDisplay() == 3 || test.getResultsDisplay() == 5) {
                                        ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setVisibility(View.INVISIBLE);
                                        ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_right_indicator)).setVisibility(View.INVISIBLE);
                                        // Modes 3 and 5 keep the right mark hidden on every row
                                        // and grade only the user's own picks with the left mark.
                                        if (answer.isCorrectAnswer()) {
                                            if (userAnswers.contains(answer.getText()) || question.getType() == 9) {
                                                ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setVisibility(View.VISIBLE);
                                                ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setImageResource(R.drawable.correct);
                                            }
                                            else
                                                ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setVisibility(View.INVISIBLE);
                                        }
                                        else {
                                            if (userAnswers.contains(answer.getText())) {
                                                ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setVisibility(View.VISIBLE);
                                                ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setImageResource(R.drawable.incorrect);
                                            }
                                            else
                                                ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setVisibility(View.INVISIBLE);
                                        }
                                    }

                                    // The bullet shows whether the user picked this answer.
                                    if (userAnswers.contains(answer.getText()) || question.getType() == 9) {
                                        ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_bullet)).setImageResource(R.drawable.checked);
                                    } else {
                                        ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_bullet)).setImageResource(R.drawable.unchecked);
                                    }

                                    // A non-graded question overrides whatever left mark the
                                    // branches above set, so this step must stay after them.
                                    if (!question.isGraded()) {
                                        ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setVisibility(View.VISIBLE);
                                        ((ImageView) stubAnswerRow.findViewById(R.id.answer_row_left_indicator)).setImageResource(R.drawable.non_graded);
                                    }
                                }
                            }

                            root.addView(stubAnswer);

                            // For type 4, picking fewer correct answers than exist adds a note,
                            // e.g. 3 correct answers with 2 picked; types 3 and 9 never count
                            // answers, so they never get it.
                            if (question.getType() == 4 && correctAnswers!=correctAnswersSelected) {
                                View stubRemediation = getActivity().getLayoutInflater().inflate(R.layout.test_results_screen_answer_remediation, null);
                                TextView t = (TextView) stubRemediation.findViewById(R.id.remediation_title);
                                t.setText(rec.phrases.getPhrase("mcma_missing_answers"));
                                t = (TextView) stubRemediation.findViewById(R.id.remediation_text);
                                t.setVisibility(View.GONE);
                                root.addView(stubRemediation);
                            }

                            // Remediation text, when present, is shown on a green background for a
                            // correct reply and a red one otherwise.
                            if (!question.getRemediation().equals("")) {
                                View stubRemediation = getActivity().getLayoutInflater().inflate(R.layout.test_results_screen_answer_remediation, null);

                                if (question.isUserCorrect()) {
                                    stubRemediation.setBackgroundColor(Color.rgb(202, 245, 202));
                                } else {
                                    stubRemediation.setBackgroundColor(Color.rgb(245, 207, 202));
                                }

                                TextView t = (TextView) stubRemediation.findViewById(R.id.remediation_title);
                                t.setText(rec.phrases.getPhrase("remediation") + ": ");
                                t = (TextView) stubRemediation.findViewById(R.id.remediation_text);
                                t.setText(Html.fromHtml(question.getRemediation()));

                                root.addView(stubRemediation);
                            }
                        }
                    }
                }

                // The loading panel is hidden and the header shown only once everything above has
                // run without an exception.
                LinearLayout loading = (LinearLayout) getView().findViewById(R.id.loading);
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }

                LinearLayout header = (LinearLayout) getView().findViewById(R.id.test_results_header);
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception x) {}
    }

    /**
     * Sets the activity title, using the survey phrase for Feedback tests and the assessment
     * phrase otherwise, plus the loading text; failures are ignored.
     */
    private void i18n() {
        try {
            getActivity().setTitle("Feedback".equals(testType) ? rec.phrases.getPhrase("survey_submitted") : rec.phrases.getPhrase("assessment_submitted"));

            TextView text = (TextView) getView().findViewById(R.id.loading_text);
            text.setText(rec.phrases.getPhrase("loading_test_results"));

        } catch (Exception x) {
        }
    }

    /**
     * Reads the fragment's fields directly, so they must be set before execute is called.
     */
    public class GetTestResultsTask extends AsyncTask<Integer, Integer, Test> {
        @Override
        public Test doInBackground(Integer... ids) {
            // The cache is keyed by user, test, version, type and object. A missing entry, or one
            // whose attempt count differs from testVersionNo, is fetched again; e.g. version 3
            // against a cached attempt count of 2 goes to the server.
            Test t = rec.db.getUserTestResults(PrefsUtils.getUserId(rec), testId, testVersionNo, type, objectId);
            if (t==null || t.getNumOfAttempts() != testVersionNo) {
                return Parser.parseTestResults(getTestDataFromServer(), type, objectId, testId, rec);
            }

            return t;
        }

        @Override
        public void onPostExecute(Test t) {
            try {
                // Every result, cached or fresh, is saved again before display, keyed by the
                // content type and id the result carries.
                rec.db.saveUserTestResults(PrefsUtils.getUserId(rec), testId, testVersionNo, t.getContentType(), t.getContentId(), t);
                test = t;
                // A display value of 0 closes the activity instead; the -1 default builds the
                // screen.
                if (testResultsDisplay != 0) {
                    buildTestScreenElements();
                }
                else {
                    getActivity().finish();
                }

            } catch (Exception x) {}
        }
    }
}
