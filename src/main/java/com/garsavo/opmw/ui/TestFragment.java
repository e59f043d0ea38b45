/*
 * Shows a test's detail screen and runs the test as a chain of per-question dialogs.
 * onActivityCreated reads the object id, type and test id from the arguments and loads the
 * assignment and test through applicationState.db. It fills the status views, then
 * createAllDialogs builds one TestDialog per question plus a final completion dialog into the
 * shared dialogs list. Moving between dialogs goes through the hosting
 * FullScreenFragmentActivity's onShowDialog/onDismissDialog, which call back here to show or
 * remove a TestDialogFragment tagged "dialog" plus its index after a short timer delay. Answers
 * collect in questionsWithAnswer, survive recreation through saved state, and are submitted by the
 * completion dialog's OK button.
 */
package com.garsavo.opmw.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.containers.TestResponseListener;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.MenuUtils;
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
 * This class represents the details fragment view for a test.
 */
public class TestFragment extends OnPointFragment implements ApplicationEventListener,TestResponseListener{

	private static final String LOG_TAG = "TestFragment";
	/**
	 * Milliseconds that onShowDialog and onDismissDialog wait on a Timer thread before showing or
	 * removing a dialog fragment.
	 */
	private static final int DIALOG_WAIT_DELAY = 250;
	private static final boolean DBG = false;
	private ApplicationState applicationState;
	/**
	 * Set in onActivityCreated from "com.garsavo.opmw.id", with -1 when the key holds no int.
	 */
	private int objectId;
	/**
	 * Assignment type read from "com.garsavo.opmw.type"; the value "testset" makes the completion
	 * step update a test set instead of an assignment.
	 */
	private String type;
	private int testId;
	/**
	 * Copied from the assignment in initializeTest; the start button refuses to begin while it is
	 * 6, unless the assignment type is "testset".
	 */
	private int status=0;
	/**
	 * Set to true by the completion dialog's OK button and cleared by onStateUpdate once it opens
	 * the results screen, so results open at most once per submission.
	 */
	private boolean launchResults=false;
	private Test test;
	private Assignment assignment;
	/**
	 * One Question copy per question, holding only the user's chosen answers; saved and restored
	 * under the "answers" key and passed to Updater on submission.
	 */
	private ArrayList<Question> questionsWithAnswer=new ArrayList<Question>();
	/**
	 * Host activity cached for the navigation buttons, which cast it to FullScreenFragmentActivity
	 * to move between dialogs.
	 */
	private FragmentActivity activity;
	/**
	 * user_text field of the dialog whose scan button was pressed last; onActivityResult writes
	 * the scanned content into it.
	 */
	private TextView activeTextView;
	private boolean verboseMode;
	/**
	 * True when the activity's leftpane view exists and is visible.
	 */
	private boolean mDualPane;
	private int temp=0;
	TimeUtils timeUtils;



	/**
	 * Question dialogs in build order, followed by the completion dialog as the last entry;
	 * TestDialogFragment.newInstance receives the whole list plus an index.
	 */
	private ArrayList<Dialog> dialogs=new ArrayList<Dialog>();

	/**
	 * Builds every dialog for the loaded test; test and applicationState must already be set. For
	 * each question index it fetches the full question, turns its answers into display strings,
	 * adds a blank answer holder to questionsWithAnswer if none exists yet, and picks a layout and
	 * listeners by question type. Question types that match no case get neither a dialog nor a
	 * holder.
	 */
	private void createAllDialogs()
	{
		//now let create other dialog boxes filled in with the questions/answers data
		Question currentQuestion=null;
		for (int i=0; i<test.getNumOfQuestions(); i++)
		{
			// The test stores only question ids, so each full question, with its answers, is read
			// from the database by index.
			currentQuestion=applicationState.db.getQuestion(test.getQuestionIdByIndex(i));
			int countAnswers=currentQuestion.getNumOfAnswers();
			int selectedIndex=-1;
			String[] answers=new String[countAnswers];
			for (int j=0; j<countAnswers; j++)
			{
				answers[j]=currentQuestion.getAnswer(j).getText();
				// Restored state may already hold an answer for this index; selectedIndex becomes
				// the position whose text equals that stored answer's first entry, or stays -1.
				if ((questionsWithAnswer.size()>i) && !questionsWithAnswer.get(i).getAnswers().isEmpty()
						&& (answers[j].equals(questionsWithAnswer.get(i).getAnswers().get(0).getText())))
					selectedIndex=j;
			}
			TestDialog alert =null;
			// Final copy so the anonymous listeners below can capture the current question; the
			// loop variable i is passed through the WithValue helper classes instead.
			final Question question=currentQuestion;
			switch(currentQuestion.getType())
			{
				// Types 1, 2 and 7 share a single-choice list layout.
				case 1:
				case 2:
				case 7:
					//Single selection from a list
					alert =new TestDialog(getActivity());
					LayoutInflater inflater=alert.getLayoutInflater();
					View view=inflater.inflate(R.layout.answer_type_2_and_4, null);
					TextView questionTextView=(TextView) view.findViewById(R.id.question_type_2_text);
					questionTextView.setText(Html.fromHtml(currentQuestion.getText()));
					ListView answersList=(ListView) view.findViewById(R.id.answer_type_2_list);
					ArrayAdapter<String> adapter =new ArrayAdapter<String>(this.getActivity(),
							R.layout.simple_list_item_single_choice_custom,android.R.id.text1,answers);
					answersList.setAdapter(adapter);
					answersList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					// A tap replaces the stored answers with a one-element list holding the tapped
					// answer, so this type never keeps more than one choice.
					answersList.setOnItemClickListener(new OnItemClickListenerWithValue<Integer>(i){
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)  {  
							ArrayList<Answer> thisAnswers=new ArrayList<Answer>();
							thisAnswers.add(new Answer(question.getAnswer(arg2).getId(),false,
									question.getAnswer(arg2).getText(),question.getAnswer(arg2).getCommentText(),0,true));
							questionsWithAnswer.get(position).setAnswers(thisAnswers);
						}
					});
					// Passes the restored answer's position to the list.
					if (selectedIndex>-1)
						answersList.setSelection(selectedIndex);
					// Adds the empty holder only when no entry exists at this index, so answers
					// restored from saved state are kept instead of duplicated.
					if (questionsWithAnswer.size()<=i)
						questionsWithAnswer.add(new Question(question.getId(),question.getType(),question.getText(),
								question.getAssetId(),question.getRemediation(),question.getRemediationWrong(),
								question.getCommentTag(),new ArrayList<Answer>(),question.getParams()));
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setTitle(String.format(applicationState.phrases.getPhrase("test_question_header"),i+1));
					alert.setCancelable(false);
					// Next dismisses this dialog and shows index value+1; since the completion
					// dialog is appended last, Next on the last question leads to it.
					alert.setButton2(applicationState.phrases.getPhrase("test_question_next"),
							new ClickListenerWithValue<Integer>(i){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//transfer to the next dialog
							if (dialogs.size()>=value+1)
							{
								((FullScreenFragmentActivity)activity).onDismissDialog(value);
								((FullScreenFragmentActivity)activity).onShowDialog(value+1);
							}
						}
					});
					// Back does nothing on the first dialog, because value 0 has no predecessor.
					alert.setButton(applicationState.phrases.getPhrase("test_question_back"),
							new ClickListenerWithValue<Integer>(i){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//transfer to the previous dialog
							if (value>0)
							{
								((FullScreenFragmentActivity)activity).onDismissDialog(value);
								((FullScreenFragmentActivity)activity).onShowDialog(value-1);
							}        			
						}
					});
					alert.setView(view);
					dialogs.add(alert);
					break;		    		

				// Types 8 and 3 take free text, with a scan button to fill the field.
				case 8:
				case 3:
					//Text
					alert =new TestDialog(getActivity());
					final View viewQR=alert.getLayoutInflater().inflate(R.layout.answer_type_8, null);
					TextView questionTextViewQR=(TextView) viewQR.findViewById(R.id.question_text);
					questionTextViewQR.setText(Html.fromHtml(currentQuestion.getText()));
					// When SessionUtils.isKindleFire() returns true the scan button is hidden;
					// otherwise it starts a barcode scan.
					if (SessionUtils.isKindleFire())
						((Button) viewQR.findViewById(R.id.qrBtn)).setVisibility(View.GONE);			
					else
						((Button) viewQR.findViewById(R.id.qrBtn)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								View parentView=null;
								// Records this dialog's user_text view as the target, so the scan
								// result later lands in the dialog that asked for it.
								if ((parentView=v.getRootView())!=null)
								{
									TextView  userText = (TextView) parentView.findViewById(R.id.user_text);
									activeTextView=userText;
								}
								IntentIntegrator scanIntegrator = new IntentIntegrator(applicationState.getActiveActivity());
								// Stores the request code in the arguments so onResume can replay
								// the scan result from the host activity when the fragment comes
								// back.
								TestFragment.this.getArguments().putInt("requestCode",0xC0DE);
								scanIntegrator.initiateScan();
							}
						});
					if (questionsWithAnswer.size()<=i)
						questionsWithAnswer.add(new Question(question.getId(),question.getType(),question.getText(),
								question.getAssetId(),question.getRemediation(),question.getRemediationWrong(),
								question.getCommentTag(),new ArrayList<Answer>(),question.getParams()));
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setTitle(String.format(applicationState.phrases.getPhrase("test_question_header"),i+1));
					alert.setView(viewQR);
					alert.setCancelable(false);
					// The typed text is saved only when Next is pressed; Back leaves the stored
					// answer unchanged. Free text has no predefined answer, so its id is 0.
					alert.setButton2(applicationState.phrases.getPhrase("test_question_next"),
							new ClickListenerWithValue<Integer>(i){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//register the answer first
							ArrayList<Answer> thisAnswers=new ArrayList<Answer>();
							// Concatenating with "" turns the TextView's CharSequence into a
							// String.
							thisAnswers.add(new Answer(0,false,(""+(((TextView)dialogs.get(value).findViewById(R.id.user_text)).getText())),"",0,true));
							questionsWithAnswer.get(value).setAnswers(thisAnswers);
							//transfer to the next dialog
							if (dialogs.size()>=value+1)
							{
								((FullScreenFragmentActivity)activity).onDismissDialog(value);
								((FullScreenFragmentActivity)activity).onShowDialog(value+1);
							}
						}
					});
					alert.setButton(applicationState.phrases.getPhrase("test_question_back"),
							new ClickListenerWithValue<Integer>(i){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//transfer to the previous dialog
							if (value>0)
							{
								((FullScreenFragmentActivity)activity).onDismissDialog(value);
								((FullScreenFragmentActivity)activity).onShowDialog(value-1);
							}        			
						}
					});
					dialogs.add(alert);
					break;		    		
				// Type 4 keeps several choices at once, toggled on each tap.
				case 4:
					//Multiple selection from a scrollable list
					alert =new TestDialog(getActivity());
					inflater=alert.getLayoutInflater();
					view=inflater.inflate(R.layout.answer_type_4, null);
					questionTextView=(TextView) view.findViewById(R.id.question_type_4_text);
					questionTextView.setText(Html.fromHtml(currentQuestion.getText()));
					answersList=(ListView) view.findViewById(R.id.answer_type_4_list);
					adapter=new ArrayAdapter<String>(this.getActivity(),R.layout.simple_list_item_multiple_choice_custom,android.R.id.text1,answers);
					answersList.setAdapter(adapter);
					answersList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					answersList.setOnItemClickListener(new OnItemClickListenerWithValue<Integer>(i){
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)  {  
							// Reuses the list already stored for this question, so earlier choices
							// stay when another one is toggled.
							ArrayList<Answer> thisAnswers=questionsWithAnswer.get(position).getAnswers();
							if (thisAnswers==null)
								thisAnswers=new ArrayList<Answer>();//cover the case where we must initiate the thisAnswers list

							CheckedTextView c = (CheckedTextView) arg1.findViewById(android.R.id.text1);
							// The view's checked state after the tap decides the action: unchecked
							// removes the stored answer with the same id, checked appends it.
							// Tapping the same answer twice adds and then removes it.
							if (!c.isChecked())
							{
								//delete the selected item
								for (int i=0; i<thisAnswers.size(); i++)
									if (thisAnswers.get(i).getId()==question.getAnswer(arg2).getId())
									{
										thisAnswers.remove(i);	
										break;
									}
							}
							else
								thisAnswers.add(new Answer(question.getAnswer(arg2).getId(),false,
										question.getAnswer(arg2).getText(),"",0,true));
							questionsWithAnswer.get(position).setAnswers(thisAnswers);
						}
					});	
					if (questionsWithAnswer.size()<=i)
						questionsWithAnswer.add(new Question(question.getId(),question.getType(),question.getText(),
								question.getAssetId(),question.getRemediation(),question.getRemediationWrong(),
								question.getCommentTag(),new ArrayList<Answer>(),question.getParams()));
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setTitle(String.format(applicationState.phrases.getPhrase("test_question_header"),i+1));
					alert.setIcon(android.R.drawable.ic_dialog_info);
					alert.setView(view);
					alert.setCancelable(false);
					alert.setButton2(applicationState.phrases.getPhrase("test_question_next"),
							new ClickListenerWithValue<Integer>(i){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//transfer to the next dialog
							if (dialogs.size()>=value+1)
							{
								((FullScreenFragmentActivity)activity).onDismissDialog(value);
								((FullScreenFragmentActivity)activity).onShowDialog(value+1);
							}
						}
					});        		
					alert.setButton(applicationState.phrases.getPhrase("test_question_back"),
							new ClickListenerWithValue<Integer>(i){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//transfer to the previous dialog
							if (value>0)
							{
								((FullScreenFragmentActivity)activity).onDismissDialog(value);
								((FullScreenFragmentActivity)activity).onShowDialog(value-1);
							}        			
						}
					});
					dialogs.add(alert);
					break;           
				// Type 5 stores one date answer taken from a DatePicker.
				case 5:
					//Date
					alert =new TestDialog(getActivity());
					final View viewDate=alert.getLayoutInflater().inflate(R.layout.answer_type_5, null);
					TextView questionTextViewDate=(TextView) viewDate.findViewById(R.id.question_type_5_text);
					questionTextViewDate.setText(Html.fromHtml(currentQuestion.getText()));
					final DatePicker datePicker=(DatePicker) viewDate.findViewById(R.id.answer_type_5_date);
					if (questionsWithAnswer.size()<=i)
						questionsWithAnswer.add(new Question(question.getId(),question.getType(),question.getText(),
								question.getAssetId(),question.getRemediation(),question.getRemediationWrong(),
								question.getCommentTag(),new ArrayList<Answer>(),question.getParams()));	    					
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setTitle(String.format(applicationState.phrases.getPhrase("test_question_header"),i+1));
					alert.setIcon(android.R.drawable.ic_dialog_info);
					alert.setView(viewDate);
					alert.setCancelable(false);
					alert.setButton2(applicationState.phrases.getPhrase("test_question_next"),new ClickListenerWithValue<Integer>(i){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//register the answer first
							String answer=datePicker.getYear()+"-"+(datePicker.getMonth()+1)+"-"+datePicker.getDayOfMonth();
							ArrayList<Answer> thisAnswers=new ArrayList<Answer>();
							// Uses the id of the question's first answer, so a date question must
							// define at least one answer.
							thisAnswers.add(new Answer(question.getAnswer(0).getId(),false,answer,"",0,true));
							questionsWithAnswer.get(value).setAnswers(thisAnswers);
							//transfer to the next dialog
							if (dialogs.size()>=value+1)
							{
								((FullScreenFragmentActivity)activity).onDismissDialog(value);
								((FullScreenFragmentActivity)activity).onShowDialog(value+1);
							}
						}
					});
					alert.setButton(applicationState.phrases.getPhrase("test_question_back"),
							new ClickListenerWithValue<Integer>(i){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//transfer to the previous dialog
							if (value>0)
							{
								((FullScreenFragmentActivity)activity).onDismissDialog(value);
								((FullScreenFragmentActivity)activity).onShowDialog(value-1);
							}        			
						}
					});
					dialogs.add(alert);
					break;              
				// Type 6 shows every answer in a multiple-choice list.
				case 6:
					//Multiple selection from an expanded list
					alert=new TestDialog(getActivity());
					final ArrayList<String> selectedItems = new ArrayList<String>();
					inflater=alert.getLayoutInflater();
					view=inflater.inflate(R.layout.answer_type_2_and_4, null);
					questionTextView=(TextView) view.findViewById(R.id.question_type_2_text);
					questionTextView.setText(Html.fromHtml(currentQuestion.getText()));
					answersList=(ListView) view.findViewById(R.id.answer_type_2_list);
					adapter=new ArrayAdapter<String>(this.getActivity(),android.R.layout.simple_list_item_multiple_choice,android.R.id.text1,answers);
					answersList.setAdapter(adapter);
					answersList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					answersList.setOnItemClickListener(new OnItemClickListenerWithValue<Integer>(i){

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)  {  
							String selectedItemText = (String) arg0.getItemAtPosition(arg2);
							if (selectedItems.indexOf(selectedItemText)!=-1)
								selectedItems.add(selectedItemText);
							else 
								selectedItems.remove(selectedItemText);

							// The stored answers are toggled by text: a stored answer whose text
							// matches the tapped item is removed, otherwise the tapped answer is
							// appended. The loop breaks right after removing, before iteration
							// continues.
							boolean found=false;
							for (Answer answer:questionsWithAnswer.get(position).getAnswers())
								if (answer.getText().equals((String) arg0.getItemAtPosition(arg2)))
								{
									questionsWithAnswer.get(position).getAnswers().remove(answer);
									found=true;
									break;
								}
							if (!found)
							{
								ArrayList<Answer> thisAnswers=questionsWithAnswer.get(position).getAnswers();
								thisAnswers.add(new Answer(question.getAnswer(arg2).getId(),false,question.getAnswer(arg2).getText(),"",0,true));
								questionsWithAnswer.get(position).setAnswers(thisAnswers);	
							}

						}
					});		
					if (questionsWithAnswer.size()<=i)
						questionsWithAnswer.add(new Question(question.getId(),question.getType(),question.getText(),
								question.getAssetId(),question.getRemediation(),question.getRemediationWrong(),
								question.getCommentTag(),new ArrayList<Answer>(),question.getParams()));
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setTitle(String.format(applicationState.phrases.getPhrase("test_question_header"),i+1));
					alert.setIcon(android.R.drawable.ic_dialog_info);
					alert.setView(view);
					alert.setCancelable(false);
					alert.setButton2(applicationState.phrases.getPhrase("test_question_next"),
							new ClickListenerWithValue<Integer>(i){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//transfer to the next dialog
							if (dialogs.size()>=value+1)
							{
								((FullScreenFragmentActivity)activity).onDismissDialog(value);
								((FullScreenFragmentActivity)activity).onShowDialog(value+1);
							}
						}
					});
					alert.setButton(applicationState.phrases.getPhrase("test_question_back"),
							new ClickListenerWithValue<Integer>(i){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//transfer to the previous dialog
							if (value>0)
							{
								((FullScreenFragmentActivity)activity).onDismissDialog(value);
								((FullScreenFragmentActivity)activity).onShowDialog(value-1);
							}        			
						}
					});
					dialogs.add(alert);
					break;

				// Type 9 works like types 8 and 3 but inflates the answer_type_9 layout.
				case 9:
					//Text
					alert=new TestDialog(getActivity());
					final View viewQR2=alert.getLayoutInflater().inflate(R.layout.answer_type_9, null);
					TextView questionTextViewQR2=(TextView) viewQR2.findViewById(R.id.question_text);
					questionTextViewQR2.setText(Html.fromHtml(currentQuestion.getText()));

					if (SessionUtils.isKindleFire())
						((Button) viewQR2.findViewById(R.id.qrBtn)).setVisibility(View.GONE);			
					else
						((Button) viewQR2.findViewById(R.id.qrBtn)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								View parentView=null;
								if ((parentView=v.getRootView())!=null)
								{
									TextView  userText = (TextView) parentView.findViewById(R.id.user_text);
									activeTextView=userText;
								}
								IntentIntegrator scanIntegrator = new IntentIntegrator(applicationState.getActiveActivity());
								// Same replay mechanism as the type 8/3 scan button.
								TestFragment.this.getArguments().putInt("requestCode",0xC0DE);
								scanIntegrator.initiateScan();
							}
						});

					if (questionsWithAnswer.size()<=i)
						questionsWithAnswer.add(new Question(question.getId(),question.getType(),question.getText(),
								question.getAssetId(),question.getRemediation(),question.getRemediationWrong(),
								question.getCommentTag(),new ArrayList<Answer>(),question.getParams()));

					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setTitle(String.format(applicationState.phrases.getPhrase("test_question_header"),i+1));
					alert.setView(viewQR2);
					alert.setCancelable(false);
					alert.setButton2(applicationState.phrases.getPhrase("test_question_next"),
							new ClickListenerWithValue<Integer>(i){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//register the answer first
							ArrayList<Answer> thisAnswers=new ArrayList<Answer>();
							// Reads this dialog's own user_text at Next time, with answer id 0 as
							// for the other free-text types.
							thisAnswers.add(new Answer(0,false,(""+(((TextView)dialogs.get(value).findViewById(R.id.user_text)).getText())),"",0,true));
							questionsWithAnswer.get(value).setAnswers(thisAnswers);
							//transfer to the next dialog
							if (dialogs.size()>=value+1)
							{
								((FullScreenFragmentActivity)activity).onDismissDialog(value);
								((FullScreenFragmentActivity)activity).onShowDialog(value+1);
							}
						}
					});
					alert.setButton(applicationState.phrases.getPhrase("test_question_back"),
							new ClickListenerWithValue<Integer>(i){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//transfer to the previous dialog
							if (value>0)
							{
								((FullScreenFragmentActivity)activity).onDismissDialog(value);
								((FullScreenFragmentActivity)activity).onShowDialog(value-1);
							}        			
						}
					});
					dialogs.add(alert);
					break;


			}//end of switch

		}//end of for loop creating dialogs

		//lastly, create the completion dialog box
		TestDialog alert =new TestDialog(getActivity());
		alert.setTitle("Feedback".equals(this.test.getTestType())?applicationState.phrases.getPhrase("feedback_complete_header"):applicationState.phrases.getPhrase("test_complete_header"));
		String message=Connector.hasInternetConnection(applicationState.getActiveActivity())?"Feedback".equals(this.test.getTestType())?
				applicationState.phrases.getPhrase("feedback_submitted"):applicationState.phrases.getPhrase("assessment_submitted"):"Feedback".equals(this.test.getTestType())?
						applicationState.phrases.getPhrase("feedback_results_offline"):applicationState.phrases.getPhrase("assessment_results_offline");
						alert.setMessage(message);
						alert.setCancelable(false);
						// OK records the end time, hands the answers to Updater, and marks the
						// test locally with status 8 and one more attempt. launchResults is also
						// set so the next sync completion opens the results.
						alert.setButton2(applicationState.phrases.getPhrase("ok"), new DialogInterface.OnClickListener()
			{
							public void onClick(DialogInterface dialog, int which) 
							{
								TestFragment.this.timeUtils.recordEndTime();
								Updater.updateTestResult(test, assignment.getId(), assignment.getAssignmentType(), questionsWithAnswer, applicationState);
								launchResults=true;
								test.setStatus(8);
								test.setNumOfAttempts(test.getNumOfAttempts()+1);
								// Only when the assignment status is 4 does it check every test in
								// the assignment. Each must have status 2, 8 or 3; the first other
								// status stops the loop and leaves the assignment status alone.
								if (assignment.getStatus()==4)
								{
									//make sure we need to update only if this is the last test in the assignment
									int countTests=assignment.getNumOfTests();
									boolean updateAssignmentStatus=true;
									for (int i=0; i<countTests; i++)
									{
										Test thisTest=applicationState.db.getUserTest(PrefsUtils.getUserId(applicationState),assignment.getTestByIndex(i),assignment.getAssignmentType(),assignment.getId());
										if ((thisTest.getStatus()==2) ||
												(thisTest.getStatus()==8) || (thisTest.getStatus()==3))
											continue;
										else {
											updateAssignmentStatus=false;
											break;
										}
									}
									if (updateAssignmentStatus)
									{
										// Test sets and other assignment types use different
										// Updater calls; the assignment path sets status 8.
										if (type.equals("testset"))
										{
											Updater.updateTestSetStatus(assignment.getId(),applicationState);
										}
										else
										{
											Updater.updateAssignmentStatus(assignment.getId(),assignment.getAssignmentType(),8,true,applicationState);
										}
									}
								}
								// Starts a sync if updates are pending, then switches the screen's
								// status icon to the completed image.
								SyncUtils.syncWhenUpdatesExist(applicationState);
								((ImageView) TestFragment.this.getView().findViewById(R.id.assignmentStatusIcon)).setImageResource(R.drawable.provcompleted);

							}
			});
			dialogs.add(alert);
	}


	/**
	 * Returns the live answer list itself, so the caller sees and changes the same entries this
	 * fragment submits.
	 */
	@Override
	public ArrayList<Question> getCurrentUserQuestions() {
		return questionsWithAnswer;
	}

	/*
     * Bundle passed here should contain the following keys:
     * "com.garsavo.opmw.type" -- the LCMS DB type of requested resource, like assignment etc
     * "com.garsavo.opmw.id" -- the LCMS identifier for the requested object
     */
	public static TestFragment newInstance(Bundle argsList) {
		// Arguments are attached only when a bundle is given; onActivityCreated also requires
		// "com.garsavo.opmw.testid".
		TestFragment detailsFragment = new TestFragment();

		if (argsList!=null)
			detailsFragment.setArguments(argsList);

		return detailsFragment;
	}

	/**
	 * Runs on the UI thread because onDismissDialog calls it from a Timer thread. It removes the
	 * fragment tagged "dialog" plus the number if one is present, and any exception during the
	 * transaction is swallowed.
	 */
	private void removeDialog(final int dialogNumber)
	{

		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{

				try{
					Fragment ft=getFragmentManager().findFragmentByTag("dialog"+dialogNumber);
					if (ft!=null)
					{
						getFragmentManager().beginTransaction().remove(ft).commit();
					}
				}
				catch(Exception e)
				{
				}

			}
		});		
	
	}

	/**
	 * Called from a Timer thread, so the fragment is created on the UI thread. It does nothing if
	 * the activity is finishing. The tag "dialog" plus the number is what removeDialog looks up
	 * later.
	 */
	private void showDialog(final int dialogNumber)
	{
		activity=getActivity();
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				//check to make sure the activity is still running
				if (getActivity().isFinishing())
					return;
				Bundle args=new Bundle();
				args.putBoolean("setCancelable", false);//make sure the dialog is not cancelable if tapped outside of the dialog area
				TestDialogFragment newFragment = TestDialogFragment.newInstance(dialogNumber,dialogs,args);
				newFragment.show(getFragmentManager(), "dialog"+dialogNumber);
			}
		});
	}


	/**
	 * Timer task carrying one value into its anonymous subclass, since anonymous classes can only
	 * capture effectively final locals.
	 */
	public abstract class CustomTimerTask<E> extends TimerTask
	{
		E value;
		public CustomTimerTask(E value)
		{
			this.value=value;
		}
	}

	/**
	 * Runnable carrying one value for an anonymous subclass.
	 */
	public abstract class CustomRunnable<E> implements Runnable
	{
		E value;
		public CustomRunnable(E value)
		{
			this.value=value;
		}
	}

	/**
	 * Dialog button listener that carries a value; the question dialogs pass their index so Next
	 * and Back know where they are.
	 */
	public abstract class ClickListenerWithValue<E> implements DialogInterface.OnClickListener {
		E value;
		public ClickListenerWithValue(E value)
		{
			this.value=value;
		}
	}

	/**
	 * List item listener that carries the question index, used as position to find that question's
	 * entry in questionsWithAnswer.
	 */
	public abstract class OnItemClickListenerWithValue<E> implements AdapterView.OnItemClickListener {
		E position;
		public OnItemClickListenerWithValue(E position) {
			this.position=position;
		}
	}

	/**
	 * AlertDialog's constructors are protected, so this subclass exposes one taking a Context so
	 * dialogs can be built directly.
	 */
	public class TestDialog extends AlertDialog
	{
		public TestDialog(Context context)
		{
			super(context);
		}
	}

	/**
	 * Returns the light background style when Build.MODEL equals the one model string it checks,
	 * and 0 otherwise.
	 */
	private int determineStyle()
	{
		if ("Kindle Fire".equals(Build.MODEL))
			return R.style.lightBackgroundStyle;
		return 0;
	}


	/**
	 * Loads the assignment and test for the current user and copies the assignment status. A
	 * missing test shows an error toast and pops the back stack; otherwise the detail views are
	 * refreshed.
	 */
	private void initializeTest(int objectId,String type,int testId)
	{
		assignment=applicationState.db.getUserAssignment(PrefsUtils.getUserId(applicationState),objectId,type);
		test=applicationState.db.getUserTest(PrefsUtils.getUserId(applicationState),testId,type,objectId);
		status=assignment.getStatus();

		if (test==null)
		{
			Messenger.displayToast("generic_error_item_not_retrieved",ErrorCode.GENERAL_ITEM_NOT_RETRIEVED,applicationState);
			TestFragment.this.getFragmentManager().popBackStack();
		}
		else
			updateTestStatus();

	}

	public void onThumbnailDownload(String actualLocation, int sizeType) {}

	/**
	 * Sync progress: code 0 shows the loading overlay and code 1 hides it and reloads the test
	 * from the database. Updates that arrive while the fragment is not visible are dropped.
	 */
	@Override
	public void onStateUpdate(int updateCode, Bundle b) {
		if (!isVisible())
			return;//ignore state updates for fragments that are not visible on the screen at the time they receive them

		if (updateCode==0)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					((LinearLayout) TestFragment.this.getView().findViewById(R.id.loading)).setVisibility(View.VISIBLE);	
				}
			});	
		}
		else if (updateCode==1)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					((LinearLayout) TestFragment.this.getView().findViewById(R.id.loading)).setVisibility(View.GONE);	
				}
			});
			//re-initialize the test
			initializeTest(objectId,type,testId);

		}

		//only launch the results provisionally completed if this is the test taking action
		if (updateCode==1 && launchResults && !SyncUtils.isGatewayObsolete(applicationState,"4.0.18") && Connector.hasInternetConnection(applicationState.getActiveActivity()) && test!=null && (test.getResultsDisplay()>0))
		{
			// Cleared before opening, so later code-1 updates do not open the results again.
			launchResults=false;
			Bundle details=new Bundle();
			details.putString("com.garsavo.opmw.type", type);
			details.putInt("com.garsavo.opmw.objectid", objectId);
			details.putInt("com.garsavo.opmw.testid", testId);
			// Passes the skill profile id through, with -1 when the arguments lack it.
			details.putInt("com.garsavo.opmw.skillprofileid",getArguments().containsKey("com.garsavo.opmw.skillprofileid")?
					getArguments().getInt("com.garsavo.opmw.skillprofileid"):-1);			
			Fragment test = TestResultsFragment.newInstance(details);
			// Adds the results fragment to the details container on the back stack, so Back
			// returns to this screen.
			getFragmentManager().beginTransaction().add(R.id.details,test,"dialog").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
		}	
	}

	/**
	 * Synchronized so validation updates are processed one at a time. Calls before
	 * applicationState is set return early, and exceptions from processing are ignored.
	 */
	@Override
	public synchronized void onValidationUpdate(int validationCode, String data) {
		if (applicationState==null)
			return;
		try {
			ValidationUtils.processActivityValidationRequest(this.getActivity(),validationCode,data,applicationState);
		} catch (Exception e) {
			//Do nothing for now
		}
	}

	/**
	 * Sets up state from the arguments, builds the dialogs and wires the start button.
	 * applicationState is fetched here and again in onResume, whichever runs first, and this
	 * fragment is registered as the active one.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View detailsFrame = getActivity().findViewById(R.id.leftpane);
		mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
		if (applicationState==null)
		{
			applicationState=(ApplicationState)this.getActivity().getApplication();
			applicationState.setActiveFragment(this);
		}

		Bundle bundle=this.getArguments();
		// All three keys must be present; otherwise an error toast is shown and the fragment
		// leaves the back stack.
		if (!bundle.containsKey("com.garsavo.opmw.id")||!bundle.containsKey("com.garsavo.opmw.type")||!bundle.containsKey("com.garsavo.opmw.testid"))
		{
			Messenger.displayToast("generic_error_item_not_retrieved",ErrorCode.GENERAL_ITEM_NOT_RETRIEVED,applicationState);
			TestFragment.this.getFragmentManager().popBackStack();
		}
		else
		{
			objectId=bundle.getInt("com.garsavo.opmw.id", -1);
			type=bundle.getString("com.garsavo.opmw.type");
			testId=bundle.getInt("com.garsavo.opmw.testid",0);
			// Created before the start button is wired, since the button and onResume both record
			// times on it.
			this.timeUtils=new TimeUtils(applicationState,objectId,type,testId);	

			activity=this.getActivity();


			initializeTest(objectId,type,testId);
			// A null test means initializeTest already showed the error and popped the fragment.
			if (test==null)
				return;//initializeTest already showed the error and left


			// The dialogs are built after the views are filled, since they read the loaded test
			// and any answers restored in onCreateView.
			createAllDialogs();


			setHasOptionsMenu(true);

			((Button) getView().findViewById(R.id.test_button_start_test)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					// Status 6 blocks starting unless the assignment type is "testset".
					if (TestFragment.this.status==6 
							&& !(assignment.getAssignmentType().equals("testset")) )
					{
						Messenger.displayToast("test_not_allowed",applicationState);
						return;
					}
					// A retake limit applies only when it is positive: with a limit of 2, two
					// recorded attempts still start, and three are refused.
					if (test.getTestRetakes()>0)
					{
						int maxAttempts=test.getTestRetakes();
						int attemptsSoFar=test.getNumOfAttempts();
						if (attemptsSoFar>maxAttempts)
						{
							Messenger.displayToast("test_max_attempts",applicationState);
							return;
						}
					}
					((FullScreenFragmentActivity)activity).onShowDialog(0);	
					timeUtils.recordStartTime();

				}
			});
		}//end of else responsible for the case where we get some data for the requested details page 

	}//end of onActivityCreated()

	/**
	 * Update the status images on the test screen to accurately represent the currrent status of the test status
	 */
	private void updateTestStatus()
	{
		((TextView) getView().findViewById(R.id.type_value)).setText(""+test.getTestType());
		((TextView) getView().findViewById(R.id.title)).setText(test.getName());
		((TextView) getView().findViewById(R.id.testdescription_value)).setText(Html.fromHtml(test.getDesc()));
		// The score value is only set for tests; i18n hides the score row for feedback.
		if ("Test".equals(test.getTestType()))
			((TextView) getView().findViewById(R.id.test_score_value)).setText(""+test.getLastScore());
		((TextView) getView().findViewById(R.id.times_taken_value)).setText(""+test.getNumOfAttempts());	

		// Maps the test status to an icon: 6, 4, 8 and 3 each have their own image, and 2 and 1
		// share g_passed. Any other status leaves the image unchanged.
		ImageView statusImage=(ImageView) getView().findViewById(R.id.assignmentStatusIcon);
		statusImage.setVisibility(View.VISIBLE);
		if (test.getStatus()==6)
			statusImage.setImageResource(R.drawable.g_not_attempted);
		else if (test.getStatus()==4)
			statusImage.setImageResource(R.drawable.g_incomplete);
		else if (test.getStatus()==8)
			statusImage.setImageResource(R.drawable.g_provisionally_complete);
		else if (test.getStatus()==2)
			statusImage.setImageResource(R.drawable.g_passed);
		else if (test.getStatus()==1)
			statusImage.setImageResource(R.drawable.g_passed);
		else if (test.getStatus()==3)
			statusImage.setImageResource(R.drawable.g_failed);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	/**
	 * The menu adds skill profile entries when needed, passing -1 when no skill profile id was
	 * given.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		int skillProfileID=getArguments().containsKey("com.garsavo.opmw.skillprofileid")
				?getArguments().getInt("com.garsavo.opmw.skillprofileid")
						:-1;
				MenuUtils.displaySkillProfileMenuIfNeeded(applicationState, menu, skillProfileID, objectId, type);
	}

	/**
	 * Gives the screen a white background when it sits in the details container. Answers saved
	 * earlier are restored here, before onActivityCreated builds the dialogs that preselect from
	 * them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View detailsFrame=inflater.inflate(R.layout.test_screen_shell, container, false);
		if (this.getId() == R.id.details)
		{
			((ScrollView) detailsFrame.findViewById(R.id.parent)).setBackgroundResource(R.drawable.onpoint_white);	
		}
		if (savedInstanceState != null && savedInstanceState.containsKey("answers")) {
			questionsWithAnswer=savedInstanceState.getParcelableArrayList("answers");
		}
		return detailsFrame;
	}

	/**
	 * Unregisters from the host activity so it stops delivering test responses to a destroyed
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		((FullScreenFragmentActivity)getActivity()).removeTestResponseListener(this);
	}

	/**
	 * Removal waits DIALOG_WAIT_DELAY milliseconds on a new Timer, and removeDialog then switches
	 * to the UI thread.
	 */
	@Override
	public void onDismissDialog(final int dialogNumber)
	{
		Timer t = new Timer();
		t.schedule(new CustomTimerTask<Integer>(dialogNumber){
			public void run()
			{
				removeDialog(dialogNumber);
			}
		}, DIALOG_WAIT_DELAY);   	
	}   	

	/**
	 * Registers for test responses, matching the removal in onPause, and refreshes the cached
	 * activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (applicationState==null)
		{
			applicationState=(ApplicationState)this.getActivity().getApplication();
			applicationState.setActiveFragment(this);
		}
		activity=this.getActivity();
		((FullScreenFragmentActivity)getActivity()).addTestResponseListener(this);

		// If any dialog is still showing when the fragment resumes, for example after returning
		// from the scanner, the start time is recorded again.
		for (Dialog d:dialogs)
		{
			if (d.isShowing())
			{
				timeUtils.recordStartTime();
				break;
			}
		}

		Bundle arguments=this.getArguments();
		// Replays a result the host activity stored while this fragment was paused. requestCode
		// and the host's result code are then reset to 0 so the same result is not handled twice.
		if (arguments.containsKey("requestCode"))
		{
			this.onActivityResult(arguments.getInt("requestCode"),((FullScreenFragmentActivity)this.getActivity()).getResultCode(),((FullScreenFragmentActivity)this.getActivity()).getResultIntent());
			arguments.putInt("requestCode", 0);
			((FullScreenFragmentActivity)this.getActivity()).setResultCode(0);
		}
		// The page text is refreshed on every resume.
		i18n();

	}

	@Override
	public void onPause() {
		super.onPause();
		((FullScreenFragmentActivity)getActivity()).removeTestResponseListener(this);

	}

	/**
	 * Hands every menu item to MenuUtils and always reports it as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID=item.getItemId();
		int skillProfileID=getArguments().containsKey("com.garsavo.opmw.skillprofileid")
				?getArguments().getInt("com.garsavo.opmw.skillprofileid")
						:-1;
				MenuUtils.handleSkillProfileMenuAction(applicationState, item, itemID, skillProfileID, objectId, type, this);
				return true;
	}



	/**
	 * Saves the answers so onCreateView can restore them after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("answers",questionsWithAnswer);
		super.onSaveInstanceState(outState);
	}


	/**
	 * Showing waits DIALOG_WAIT_DELAY milliseconds on a new Timer, and showDialog then switches to
	 * the UI thread.
	 */
	@Override
	public void onShowDialog(final int dialogNumber)
	{
		Timer t = new Timer();
		t.schedule(new CustomTimerTask<Integer>(dialogNumber){
			public void run()
			{
				showDialog(dialogNumber);
			}
		}, DIALOG_WAIT_DELAY);
	}




	/**
	 * Re-runs translation when the language changes, ignoring calls before setup and any exception
	 * thrown while relabelling.
	 */
	@Override
	public void onLanguageUpdate() {
		if (applicationState==null) return;
		try
		{
			i18n();
		}
		catch(Exception e)
		{
			//do nothing
		}

	}
	/**
	 * Translate text on the page
	 */
	private void i18n()
	{
		//Translate any strings on the page here
		if ("Test".equals(test.getTestType()))
			getActivity().setTitle(applicationState.phrases.getPhrase("test_header"));
		else 
			getActivity().setTitle(applicationState.phrases.getPhrase("feedback_header"));
		((TextView) getView().findViewById(R.id.loading_text)).setText(applicationState.phrases.getPhrase("sync_service_notification_running"));

		((TextView) getView().findViewById(R.id.type)).setText(applicationState.phrases.getPhrase("type"));
		// Feedback has no score, so its label and value are hidden rather than translated.
		if ("Test".equals(test.getTestType()))
			((TextView) getView().findViewById(R.id.score)).setText(applicationState.phrases.getPhrase("score"));
		else//don't show score for feedbacks
		{
			((TextView) getView().findViewById(R.id.score)).setVisibility(View.GONE);
			((TextView) getView().findViewById(R.id.test_score_value)).setVisibility(View.GONE);
		}

		((TextView) getView().findViewById(R.id.times_taken)).setText(applicationState.phrases.getPhrase("test_timestaken")+": ");	
		// The start button's wording depends on whether this is a test or feedback.
		if ("Test".equals(test.getTestType()))
			((TextView) getView().findViewById(R.id.test_button_start_test)).setText(applicationState.phrases.getPhrase("test_button_start_test"));
		else
			((TextView) getView().findViewById(R.id.test_button_start_test)).setText(applicationState.phrases.getPhrase("feedback_button_start_test"));

		((ImageView) this.getView().findViewById(R.id.assignmentDownloadStatusIcon)).setVisibility(View.VISIBLE);
		((ImageView) this.getView().findViewById(R.id.assignmentDownloadStatusIcon)).setImageResource(R.drawable.g_synced_g);		

	}


	/**
	 * Parses the result with ZXing's IntentIntegrator, which yields null when the result is not a
	 * scan. A scan's contents are written into the text field of the dialog that started it, on
	 * the UI thread.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		//retrieve scan result
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);


		//we have a result
		if (scanningResult != null) {
			//get the scanned content
			final String scanContent = scanningResult.getContents();
			if (activeTextView!=null)
			{
				applicationState.getActiveActivity().runOnUiThread(new Runnable() {
					public void run() {
						TestFragment.this.activeTextView.setText(scanContent);
					}
				});
			}
		}
	}

}
