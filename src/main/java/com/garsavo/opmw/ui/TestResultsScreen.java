/*
 * Shows one user's results for a test. onCreate reads the test type, object id and test id from
 * the intent. Each onResume starts a GetTestResultsTask, which downloads the JSON off the UI
 * thread and parses it into a Test; back on the UI thread, onPostExecute stores that Test in the
 * test field and calls buildTestScreen. buildTestScreen fills in a score header and, depending on
 * the test's results display mode, a breakdown of each question with choice markers and
 * remediation. onPause cancels the running task, and answerViews records the added views so that a
 * rebuild can remove them first.
 */
package com.garsavo.opmw.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The activity registers itself as the application's active activity and receives validation and
 * language callbacks through ApplicationEventListener.
 */
public class TestResultsScreen extends OnPointFragmentActivity implements ApplicationEventListener {
	private static final String LOG_TAG = "TestResultsScreen";
	private static final boolean DBG = false;
	private ApplicationState applicationState;
	private Test test;
	private ArrayList<Question> questionsWithAnswer = new ArrayList<Question>();
	private String type;
	private int objectId;
	private int testId;
	private GetTestResultsTask resultsTask;
	private ArrayList<View> answerViews = new ArrayList<View>();
	
	/**
	 * Does not read its Integer argument; type, objectId and testId come from the activity fields
	 * set in onCreate.
	 */
	public class GetTestResultsTask extends AsyncTask<Integer, Integer, Test> {
		@Override
        public Test doInBackground(Integer... arg0) {
			// The download and the parse both run here on a worker thread. When
			// getTestDataFromServer fails, it has already shown a toast and passes null to the
			// parser.
			return Parser.parseTestResults(getTestDataFromServer(), type, objectId, testId, applicationState);
        }
        @Override
        public void onPostExecute(Test result) {
        	// The test field must be assigned before buildTestScreen, which reads only that field.
        	// A null result leads to the error dialog.
        	test = result;
        	buildTestScreen();
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		// call activity create
		super.onCreate(savedInstanceState);
		
		// set the application state    	
    	applicationState = (ApplicationState)getApplication();
		applicationState.setActiveActivity(this);
		
		// set the content view
		setContentView(R.layout.test_results_screen);
		// When the "col" extra is present, the scroll view gets a white background and the title
		// bar is not set up.
		if (getIntent().hasExtra("col"))
		{
			ScrollView parent = (ScrollView)findViewById(R.id.parent);
			parent.setBackgroundResource(R.drawable.onpoint_white);
			
		} else {
	        // setup the navigation bar
	        SessionUtils.setupTitleBar(this, applicationState, true);
		}

		try
		{				
			// If the gateway is older than the given version, or the check throws, onCreate
			// returns before reading the extras, so type and the ids keep their default values.
			if (SyncUtils.isGatewayObsolete(applicationState, "4.0.13"))
			{
				return;
			}
		}
		catch (Exception e)
		{
			return;
		}
		
		Intent intent = getIntent();
		// All three extras are needed. If any is missing, the activity shows a toast and finishes,
		// and the defaults of 0 on the next lines never apply.
		if (intent.hasExtra("com.garsavo.opmw.type") && intent.hasExtra("com.garsavo.opmw.objectid") && intent.hasExtra("com.garsavo.opmw.testid"))
		{			
			type = getIntent().getStringExtra("com.garsavo.opmw.type");
			objectId = getIntent().getIntExtra("com.garsavo.opmw.objectid", 0);
			testId = getIntent().getIntExtra("com.garsavo.opmw.testid", 0);
		} else {
			// display error message if we do not have the extra we need
			Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, applicationState);
			
			// finish activity
			finish();
		}
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		if (applicationState == null) applicationState = (ApplicationState)getApplication();
		applicationState.setActiveActivity(this);
		
		// A new task is created every time because an AsyncTask instance can only be executed
		// once. Results are therefore reloaded each time the screen resumes.
		resultsTask = new GetTestResultsTask();
		resultsTask.execute(testId);
		
		i18n();
	}
	
	private void i18n()
	{
		// Also called from onLanguageUpdate, so it must only set texts that can be reapplied at
		// any time.
		setTitle(applicationState.phrases.getPhrase("assessment_results"));
		
		// reload all text
		TextView loadingText = (TextView)findViewById(R.id.loading_text);
		loadingText.setText(applicationState.phrases.getPhrase("loading_wait"));
	}
	
	private void buildTestScreen()
	{
		// A null Test covers both a failed download and a failed parse. The dialog's only button
		// finishes the activity.
		if (test == null)
		{
			// no results could be loaded, show an error and close
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(applicationState.phrases.getPhrase("error"));				
			dialog.setMessage(applicationState.phrases.getPhrase("no_internet"));				
			dialog.setNeutralButton(applicationState.phrases.getPhrase("login_error_dismiss"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog.show();
		} else {
			TextView title = (TextView)findViewById(R.id.title);
			title.setText(test.getName());
			
			TextView resultsMessage = (TextView)findViewById(R.id.results_message);
			String message = applicationState.phrases.getPhrase("assessment_results_message");
			// replaceFirst takes a regex, so the braces are escaped. For example, "You got {1} of
			// {2}" with 7 correct and 10 graded becomes "You got 7 of 10".
			message = message.replaceFirst("\\{1\\}", ""+test.getNumberCorrect());
			message = message.replaceFirst("\\{2\\}", ""+test.getNumberGraded());
			resultsMessage.setText(message);
			
			TextView yourScoreMessage = (TextView)findViewById(R.id.your_score_message);
			yourScoreMessage.setText(applicationState.phrases.getPhrase("your_score") + ": ");
			
			TextView yourScoreValue = (TextView)findViewById(R.id.your_score_value);
			// A score below the pass mark is shown in red. With a last score of 60 and a passing
			// score of 70, the text is a red "60%". A score equal to the pass mark is shown
			// plainly.
			if (test.getLastScore() < test.getPassingScore())
			{
				yourScoreValue.setText(Html.fromHtml("<font color='#ff0000'>" + test.getLastScore() + "%</font>"));	
			} else {
				yourScoreValue.setText(Html.fromHtml(test.getLastScore() + "%"));
			}
			
			TextView passingScoreMessage = (TextView)findViewById(R.id.passing_score_message);
			passingScoreMessage.setText(applicationState.phrases.getPhrase("passing_score") + ": ");
			
			TextView passingScoreValue = (TextView)findViewById(R.id.passing_score_value);
			passingScoreValue.setText(test.getPassingScore() + "%");

			// Mode 2 shows answers with correctness markers and mode 3 shows answers with both
			// markers hidden. Higher values show answers but leave the markers as the row layout
			// defines them.
			if (test.getResultsDisplay() >= 2)
			{				
				// display answers
				LinearLayout container = (LinearLayout)findViewById(R.id.container);
				
				View legendView = getLayoutInflater().inflate(R.layout.test_results_screen_answers_legend, null);
				
				TextView correct = (TextView)legendView.findViewById(R.id.correct);
				correct.setText(applicationState.phrases.getPhrase("assessment_correct"));
				
				TextView incorrect = (TextView)legendView.findViewById(R.id.incorrect);
				incorrect.setText(applicationState.phrases.getPhrase("assessment_incorrect"));
				
				TextView nonGraded = (TextView)legendView.findViewById(R.id.non_graded);
				nonGraded.setText(applicationState.phrases.getPhrase("assessment_non_graded"));
				
				TextView answers = (TextView)legendView.findViewById(R.id.answers_title);
				answers.setText(applicationState.phrases.getPhrase("answers"));

				// Views from an earlier build are removed first, because each resume builds the
				// screen again into the same container.
				for (View old : answerViews) container.removeView(old);
				answerViews.clear();
				container.addView(legendView);
				answerViews.add(legendView);
				
				ArrayList<Question> questions = test.getQuestions(); 
				if (questions != null && questions.size() > 0)
				{
					int qCount = 1;
					for (Question q : questions)
					{
						ArrayList<String> userAnswers = new ArrayList<String>();
						// The user's answers are stored as one comma-joined string. For example,
						// "A,C" becomes ["A","C"]. An answer whose text contains a comma will not
						// match the list, but it is still caught by the substring test on the raw
						// user text.
						String[] uAnswers = q.getUserText().split(",");
						for (String s : uAnswers) userAnswers.add(s);
						
						LinearLayout view = (LinearLayout)getLayoutInflater().inflate(R.layout.test_results_screen_answer, null);
						
						TextView questionNumber = (TextView)view.findViewById(R.id.question_number);
						questionNumber.setText(qCount++ + ".");
						
						TextView questionText = (TextView)view.findViewById(R.id.question_text);
						questionText.setText(q.getText());
						
						// build answers
						int rCount = 0;
						for (Answer a : q.getAnswers())
						{
							View answerView = getLayoutInflater().inflate(R.layout.test_results_screen_answer_row, null);
							// Alternates row shading. Rows 0, 2, 4 and so on are light grey; rows
							// 1, 3 and so on are transparent.
							if (rCount++ % 2 == 0)
							{
								LinearLayout answerContainer = (LinearLayout)answerView.findViewById(R.id.answer_row_container);
								answerContainer.setBackgroundColor(Color.rgb(230, 230, 230));
							} else {
								LinearLayout answerContainer = (LinearLayout)answerView.findViewById(R.id.answer_row_container);
								answerContainer.setBackgroundColor(Color.TRANSPARENT);
							}
							
							// question type 9 shows the user's own text instead of the answer text
							if (q.getType() == 9)
							{
								TextView answerText = (TextView)answerView.findViewById(R.id.answer_text);
								answerText.setText(q.getUserText());
							} else {
								TextView answerText = (TextView)answerView.findViewById(R.id.answer_text);
								answerText.setText(a.getText());
							}

							if (test.getResultsDisplay() == 2)
							{
								// In mode 2 the right marker marks the correct answer and the left
								// marker marks the user's choice. A chosen correct answer gets a
								// tick, a chosen wrong answer gets a cross, and an unchosen answer
								// gets no marker. For type 9, the left marker on a correct answer
								// is always a tick.
								if (a.isCorrectAnswer())
								{																	
									ImageView rightIndicator = (ImageView)answerView.findViewById(R.id.answer_row_right_indicator);
									rightIndicator.setImageResource(R.drawable.correct);
									
									if (!userAnswers.contains(a.getText()) && q.getType() != 9 && !q.getUserText().contains(a.getText()))
									{
										ImageView leftIndicator = (ImageView)answerView.findViewById(R.id.answer_row_left_indicator);
										leftIndicator.setVisibility(View.INVISIBLE);
									} else {
										ImageView leftIndicator = (ImageView)answerView.findViewById(R.id.answer_row_left_indicator);
										leftIndicator.setImageResource(R.drawable.correct);
									}
								} else {
									ImageView rightIndicator = (ImageView)answerView.findViewById(R.id.answer_row_right_indicator);
									rightIndicator.setVisibility(View.INVISIBLE);
									
									if (!userAnswers.contains(a.getText()) && !q.getUserText().contains(a.getText()))
									{
										ImageView leftIndicator = (ImageView)answerView.findViewById(R.id.answer_row_left_indicator);
										leftIndicator.setVisibility(View.INVISIBLE);
									} else {
										ImageView leftIndicator = (ImageView)answerView.findViewById(R.id.answer_row_left_indicator);
										leftIndicator.setImageResource(R.drawable.incorrect);
									}
								}
							} else if (test.getResultsDisplay() == 3) {
								ImageView leftIndicator = (ImageView)answerView.findViewById(R.id.answer_row_left_indicator);
								leftIndicator.setVisibility(View.INVISIBLE);
								
								ImageView rightIndicator = (ImageView)answerView.findViewById(R.id.answer_row_right_indicator);
								rightIndicator.setVisibility(View.INVISIBLE);
							}
														
							// For an ungraded question, the left marker is made visible and given
							// the non-graded icon on every row, whatever the mode set before.
							if (!q.isGraded())
							{
								ImageView leftIndicator = (ImageView)answerView.findViewById(R.id.answer_row_left_indicator);
								leftIndicator.setVisibility(View.VISIBLE);
								ImageView rightIndicator = (ImageView)answerView.findViewById(R.id.answer_row_left_indicator);
								rightIndicator.setImageResource(R.drawable.non_graded);
							}
							
							// The bullet is checked when the answer text appears in the user's
							// list or in the raw user text, or when the question is type 9.
							if (!userAnswers.contains(a.getText()) && q.getType() != 9 && !q.getUserText().contains(a.getText()))
							{
								ImageView bullet = (ImageView)answerView.findViewById(R.id.answer_row_bullet);
								bullet.setImageResource(R.drawable.unchecked);
							} else {
								ImageView bullet = (ImageView)answerView.findViewById(R.id.answer_row_bullet);
								bullet.setImageResource(R.drawable.checked);
							}
							
							// add to question view
							view.addView(answerView);
						}
						
						container.addView(view);
						answerViews.add(view);
						
						// display remediation
						if (!q.getRemediation().equals(""))
						{
							View remView = getLayoutInflater().inflate(R.layout.test_results_screen_answer_remediation, null);
							TextView rTitle = (TextView) remView.findViewById(R.id.remediation_title);
							rTitle.setText(applicationState.phrases.getPhrase("remediation") + ": ");
							TextView rText = (TextView) remView.findViewById(R.id.remediation_text);
							rText.setText(q.getRemediation());
							container.addView(remView);
							answerViews.add(remView);
						}
					}
				}
			}
			
			// hide loading
			LinearLayout loading = (LinearLayout)findViewById(R.id.loading);
			loading.setVisibility(View.GONE);
			
			LinearLayout header = (LinearLayout)findViewById(R.id.test_results_header);
			header.setVisibility(View.VISIBLE);
		}
	}
	
	private JSONObject getTestDataFromServer() {
		// Starts at 200. downloadString is given the holder so it can report the connection
		// status, which the switch then reads.
		ValueHolder<Integer> responseStatus = new ValueHolder<Integer>(200);	
		String response =  applicationState.connector.downloadString(Request.getTestURL(applicationState, type, objectId, testId), responseStatus, 0, true);
		// display for any errors
		switch (responseStatus.getValue())
		{
		// The negative codes are connection-level failures, each with its own message. Every
		// status other than 200 shows a toast and returns null.
		case -100:
			Messenger.displayToast("no_internet", responseStatus.getValue(), applicationState);
			return null;
		case -101:
			Messenger.displayToast("connection_ssl_failed", responseStatus.getValue(), applicationState);
			return null;
		case -102:
			Messenger.displayToast("connection_timeout", responseStatus.getValue(), applicationState);
			return null;
		case 200:
			break;
		default:	
			Messenger.displayToast("connection_failed", responseStatus.getValue(), applicationState);
			return null;
		}
		
		// parse server response
		JSONObject ja = null;
		try {
			// A body that is not a JSON object, including a null body, ends up here. The method
			// shows a toast and returns null.
			ja = new JSONObject(response);
		} catch (Exception e) {
			Messenger.displayToast("cannot_convert_server_response_to_json", ErrorCode.STRING_CANNOT_CONVERT_TO_JSON, applicationState);
			return null;
		}
		
		return ja;
	}
	
	@Override
    public void onPause() {
		super.onPause();
		// onResume starts a new download
		if (resultsTask != null) resultsTask.cancel(false);
		// The active-activity slot is cleared only when the activity is really closing, not when
		// it is just being paused.
		if (isFinishing())
		{
			applicationState.resetActiveActivity(this);
		}
    }
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	   // Hands the questionsWithAnswer list to the activity instance that replaces this one after
	   // a configuration change.
	   return questionsWithAnswer;
	}
	
	@Override
	public void setTitle(CharSequence title) {
		SessionUtils.setTitle(this, title);
	}
		
	@Override
	public void onStateUpdate(int state, Bundle additionalParams) { }
	
	@Override 
	public synchronized void onValidationUpdate(int validationCode, String status) { 
		// Returns without doing anything if the application state is not yet set. Any exception
		// from validation handling is swallowed, so this callback never throws.
		if (applicationState == null) return;
		try {
			ValidationUtils.processActivityValidationRequest(this, validationCode, status, applicationState);
		} catch (Exception e) {
		}
	}
	
	@Override 
	public void onLanguageUpdate() { 
		// When the language changes, the title and loading text are updated again. Texts already
		// built from phrases in buildTestScreen are left as they are.
		if (applicationState == null) return;
		try {
			i18n();
		} catch (Exception e) {
		}
	}

	public void onThumbnailDownload(String url, int pos) {
	}
}
