/*
 * Shows one question of a test and records what the user enters as that question's answers,
 * working inside a RobustTestActivity that stores answers by question index. onActivityCreated
 * reads the test and question ids from the arguments, loads both through rec.db, builds the choice
 * labels and fetches any stored answers, then buildTestScreenElements picks a builder by question
 * type, adds the comment footer and attaches the bottom buttons. Every input listener follows the
 * same cycle: delete the old answers from the activity, rebuild the shared answers list, then call
 * setAnswer. A barcode scan started from a text question comes back through onActivityResult or
 * onResume and writes into activeTextView, whose text watcher records it.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.MenuUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Fragment that builds a question screen at runtime inside R.id.container and listens for
 * application events as the active fragment.
 */
public class RobustTestFragment extends OnPointFragment implements ApplicationEventListener {
	/**
	 * Debugging support
	 */
	private static final String LOG_TAG = "RobustTestFragment";
	private static final boolean DBG = false;
	/**
	 * Application State
	 */
	private ApplicationState rec;
	/**
	 * Argument variables
	 */
	private TextView activeTextView;
	/**
	 * Read from the arguments in onActivityCreated; questionIndex is the key this fragment uses
	 * for every getAnswer, setAnswer and deleteAnswers call on the activity.
	 */
	private int testId, itemId, questionIndex;
	private String type;
	/**
	 * Variable that stores the test from storage
	 */
	private Test test;
	/**
	 * Variable that stores the question from storage
	 */
	private Question question = null;
	/**
	 * User's answers
	 */
	private ArrayList<Answer> answers = null;
	/**
	 * One display string per answer of the question, in the same order as question.getAnswer(i);
	 * it backs the list adapters for the choice types.
	 */
	private String[] answerChoices = null;
	/**
	 * Set to this in onActivityCreated and handed to setLayoutAnim_slidedownfromtop, which reads
	 * the fragment's view to find the container.
	 */
	private Fragment fragment;

	/**
	 * Makes sure an arguments bundle exists, because the scan buttons, onResume and the menu
	 * methods call getArguments() without a null check.
	 */
	public RobustTestFragment() {
		if (getArguments() == null) {
			setArguments(new Bundle());
		}
	}

	/**
	 * The first argument names the view the comment box attaches to, either the answer ListView or
	 * the inner container, and the second is the anchor used for the RelativeLayout.BELOW rule.
	 */
	@SuppressWarnings("rawtypes")
	private void addCommentFooter(int questionListId, int questionHeaderId) {
		RelativeLayout.LayoutParams commentLayoutParams = null;

		ViewGroup answerTypeContainer = (ViewGroup) getView().findViewById(
				R.id.container).findViewById(questionListId);

		RelativeLayout commentRelativeLayout = new RelativeLayout(getContext());
		// RelativeLayout params are set here so the cast at the BELOW branch below holds.
		commentRelativeLayout
				.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));

		TextView commentTagTextView = new TextView(getContext());
		commentTagTextView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		commentTagTextView.setText(question.getCommentTag());
		commentRelativeLayout.addView(commentTagTextView);

		final EditText commentText = new EditText(getContext());
		commentText.setWidth(600);
		commentText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		commentText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		commentText.setMinLines(1);
		commentText.setMaxLines(5);
		// Every answer in the list carries the same comment text (the watcher writes it to all of
		// them), so the first one is enough to prefill the box.
		if (answers.size() > 0) {
			commentText.setText(answers.get(0).getCommentText());
		}
		commentRelativeLayout.addView(commentText);

		// On each edit the stored answer text is kept and only the comment changes; if nothing has
		// been answered yet, a placeholder answer with id 0 and no points is created to hold the
		// comment.
		commentText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				ArrayList<Answer> tempList = ((RobustTestActivity) getActivity())
						.getAnswer(questionIndex);
				String tempString = "";
				if (tempList != null && tempList.size() > 0) {
					tempString = tempList.get(0).getText();
				}

				((RobustTestActivity) getActivity()).deleteAnswers(
						questionIndex, answers);
				// When answers exist, the new comment is copied onto each of them so that removing
				// any one later does not lose it.
				if (answers.size() > 0) {
					Iterator iterator = answers.iterator();
					while (iterator.hasNext()) {

						Answer answerObject = (Answer) iterator.next();
						answerObject.setCommentText(commentText.getText()
								.toString().trim());
					}
				} else {
					answers.add(new Answer(0, false, tempString, commentText
							.getText().toString().trim(), 0, true));
				}
				((RobustTestActivity) getActivity()).setAnswer(questionIndex,
						answers);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// An empty comment tag means the box is built but never attached, so no comment can be
		// typed for this question.
		if (question.getCommentTag().equals("")) {
			// no comment tag, nothing to add
		} else if (answerTypeContainer instanceof ListView) {
			ListView tempListView = ((ListView) answerTypeContainer);
			tempListView.addFooterView(commentRelativeLayout);
		} else {
			// Add the relative layout
			commentLayoutParams = (RelativeLayout.LayoutParams) commentRelativeLayout
					.getLayoutParams();
			commentLayoutParams
					.addRule(RelativeLayout.BELOW, questionHeaderId);
			commentRelativeLayout.setLayoutParams(commentLayoutParams);

			answerTypeContainer.addView(commentRelativeLayout);
		}
	}

	/**
	 * Padding values are in pixels: 5 on the left and right, none on top and 65 on the bottom.
	 */
	private void addPaddingToView(View view) {
		view.setPadding(5, 0, 5, 65);
	}

	/**
	 * Build information where the question contents are based on the
	 * question_type
	 */
	private void buildTestScreenElements() {
		// These defaults are the list ids used by types 1, 2, 4, 6 and 7; any type number not
		// listed in the switch runs no builder and keeps these ids.
		int questionViewId;
		int questionBelowView;
		
		try {
			questionViewId = R.id.answer_type_2_list_container;
			questionBelowView = R.id.answer_type_2_list;

			// Types 1, 2 and 7 build a single-choice list, 4 a multiple-choice list, 3 free text,
			// 8 numeric text, 9 an essay, 6 reuses the multiple-choice list and 5 a date picker.
			switch (question.getType()) {
			case 1:
			case 2:
			case 7:
				questionViewId = R.id.answer_type_2_list_container;
				multipleChoiceSingleAnswer();
				break;
			case 4:
				questionViewId = R.id.answer_type_2_list_container;
				multipleChoiceMultipleAnswer();
				break;
			case 3:
				questionViewId = R.id.scrollview_container;
				questionBelowView = R.id.inner_container;
				fillInTheBlank(false);
				break;
			case 8:
				questionViewId = R.id.scrollview_container;
				questionBelowView = R.id.inner_container;
				fillInTheBlank(true);
				break;
			case 9:
				questionViewId = R.id.scrollview_container;
				questionBelowView = R.id.inner_container;
				essayResponse();
				break;
			case 6:
				questionViewId = R.id.answer_type_2_list_container;
				dragToTheCorrectOrder();
				break;
			case 5:
				questionViewId = R.id.scrollview_container;
				questionBelowView = R.id.inner_container;
				dateTimePicker();
				break;
			}

			
			// Must run after the builder, because it looks up the view that the builder has just
			// inflated into the container.
			addCommentFooter(questionBelowView, questionViewId);

			ViewGroup bottomButtons = (ViewGroup) getView().findViewById(
					R.id.container);
			View footer = getLayoutInflater().inflate(
					R.layout.robust_bottom_buttons, bottomButtons, false);

			Button button1 = (Button) footer.findViewById(R.id.button1);

			// Back starts enabled only when this is not the first question and the activity allows
			// going back; setPreviousNextButtonActions may later disable it again.
			if (questionIndex != 0
					&& ((RobustTestActivity) getActivity()).canUserGoBack()) {
				button1.setEnabled(true);
			} else {
				button1.setEnabled(false);
			}

			Button button2 = (Button) footer.findViewById(R.id.button2);

			// The test's presentation mode picks the button behaviour: "Mentored" and "Flashcard"
			// both show a check button first, while any other value goes straight to back and
			// next.
			if (test.getQuestionPresentation().equals("Mentored")) {
				setFlashcardButtonActions(button1, button2, bottomButtons, true);
			} else if (test.getQuestionPresentation().equals("Flashcard")) {
				setFlashcardButtonActions(button1, button2, bottomButtons,
						false);
			} else {
				setPreviousNextButtonActions(button1, button2);
			}

			bottomButtons.addView(footer);

			// For the list types the list container is anchored above the bottom buttons so the
			// last choices stay visible over the footer.
			if (question.getType() == 1
					|| question.getType() == 2
					|| question.getType() == 7
					|| question.getType() == 4) {
				ViewGroup answerTypeContainer = (ViewGroup) getView()
						.findViewById(R.id.answer_type_2_list_container);
				if (answerTypeContainer != null) {
					RelativeLayout.LayoutParams answerListLayoutParams = (RelativeLayout.LayoutParams) answerTypeContainer
							.getLayoutParams();
					answerListLayoutParams.addRule(
							RelativeLayout.ABOVE, R.id.bottom_buttons);
					answerTypeContainer
							.setLayoutParams(answerListLayoutParams);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the date question: an optional image, the HTML question text and a DatePicker whose
	 * changes are stored as a year-month-day string.
	 */
	private void dateTimePicker() {
		final ViewGroup answerTypeContainer = (ViewGroup) getView()
				.findViewById(R.id.container);
		View answerTypeLayoutXML = getLayoutInflater().inflate(
				R.layout.answer_type_5, answerTypeContainer, false);

		final ImageView imageView = (ImageView) answerTypeLayoutXML
				.findViewById(R.id.question_type_5_image);

		// Asset id 0 means the question has no image; any other id maps to the file "a" plus the
		// id in the content directory.
		int id = question.getAssetId();
		if (id != 0) {
			final File file = new File(Path.CONTENT_DIRECTORY + "/a"
					+ id);
			// A missing or zero-length file is queued for download, and the image is set from the
			// UI thread once the download callback runs.
			if (file.exists() && file.length() != 0) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(new BitmapDrawable(file
						.getAbsolutePath()));
			} else {
				Downloader.addTestAssetDownload(rec, id, new Runnable() {
					public void run() {
						Activity activity = getActivity();
						// The download can finish after the fragment has been detached, in which
						// case there is no activity to post the image update to.
						if (activity == null) {
							return;
						}
						activity.runOnUiThread(new Runnable() {
							public void run() {
								try {
									imageView.setVisibility(View.VISIBLE);
									imageView.setImageDrawable(new BitmapDrawable(
											file.getAbsolutePath()));
								} catch (Exception e) {
								}
							}
						});
					}
				});
			}
		} else {
			imageView.setVisibility(View.GONE);
		}

		TextView questionTextView = (TextView) answerTypeLayoutXML
				.findViewById(R.id.question_type_5_text);
		questionTextView.setText(Html.fromHtml(question.getText()));

		final DatePicker answerDatePicker = (DatePicker) answerTypeLayoutXML
				.findViewById(R.id.answer_type_5_date);
		final Calendar calendar = Calendar.getInstance();
		// A stored answer is parsed as year-month-day split on '-'; the month is lowered by one
		// because Calendar months start at 0, so a stored 03 becomes index 2. If the numbers
		// cannot be parsed, the picker starts at today.
		if (answers.size() > 0) {
			try {
				String[] parts = answers.get(0).getText()
						.split("-");
				int year = Integer.parseInt(parts[0]);
				int month = Integer.parseInt(parts[1]) - 1;
				int day = Integer.parseInt(parts[2]);
				calendar.set(year, month, day);
			} catch (NumberFormatException nfe) {
			}
		}
		answerDatePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
				new DatePicker.OnDateChangedListener() {
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The comment text of the stored answer is carried over so that changing
						// the date does not drop a comment the user has already typed.
						ArrayList<Answer> tempList = ((RobustTestActivity) getActivity())
								.getAnswer(questionIndex);
						String tempString = "";
						if (tempList != null && tempList.size() > 0) {
							tempString = tempList.get(0)
									.getCommentText();
						}

						((RobustTestActivity) getActivity())
								.deleteAnswers(questionIndex, answers);
						answers.clear();
						// Month and day are padded to two digits: monthOfYear 2 and dayOfMonth 5
						// give "year-03-05", the same shape the parser above reads back.
						answers.add(new Answer(
								0,
								false,
								""
										+ year
										+ "-"
										+ ((monthOfYear + 1) < 10 ? "0"
												: "")
										+ (monthOfYear + 1)
										+ "-"
										+ (dayOfMonth < 10 ? "0" : "")
										+ dayOfMonth, tempString,
								0, true));
						((RobustTestActivity) getActivity())
								.setAnswer(questionIndex, answers);
					}
				});

		// Removes whatever the container held before, so only this question's layout remains in
		// it.
		answerTypeContainer.removeAllViewsInLayout();

		addPaddingToView(answerTypeLayoutXML);

		answerTypeContainer.addView(answerTypeLayoutXML);
	}

	/**
	 * To use this function, reuse the method that creates a list
	 */
	private void dragToTheCorrectOrder() {
		multipleChoiceMultipleAnswer();
	}

	/**
	 * Essay response
	 */
	private void essayResponse() {
		// Builds the essay question: an optional image, the HTML question text and a text field
		// whose trimmed text becomes the single answer.
		final ViewGroup answerTypeContainer = (ViewGroup) getView()
				.findViewById(R.id.container);
		View answerTypeLayoutXML = getLayoutInflater().inflate(
				R.layout.answer_type_9, answerTypeContainer, false);

		final ImageView imageView = (ImageView) answerTypeLayoutXML
				.findViewById(R.id.question_image);

		int id = question.getAssetId();

		if (id != 0) {
			final File file = new File(Path.CONTENT_DIRECTORY + "/a"
					+ id);
			if (file.exists() && file.length() != 0) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(new BitmapDrawable(file
						.getAbsolutePath()));
			} else {
				Downloader.addTestAssetDownload(rec, id, new Runnable() {
					public void run() {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									imageView.setVisibility(View.VISIBLE);
									imageView.setImageDrawable(new BitmapDrawable(
											file.getAbsolutePath()));
								} catch (Exception e) {
								}
							}
						});
					}
				});
			}
		} else {
			imageView.setVisibility(View.GONE);
		}

		TextView questionTextView = (TextView) answerTypeLayoutXML
				.findViewById(R.id.question_text);
		questionTextView.setText(Html.fromHtml(question.getText()));

		final EditText userText = (EditText) answerTypeLayoutXML
				.findViewById(R.id.user_text);

		// Each edit replaces all stored answers with one answer holding the trimmed text and the
		// comment carried over from the stored first answer.
		userText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				ArrayList<Answer> tempList = ((RobustTestActivity) getActivity())
						.getAnswer(questionIndex);
				String tempString = "";
				if (tempList != null && tempList.size() > 0) {
					tempString = tempList.get(0).getCommentText();
				}

				((RobustTestActivity) getActivity()).deleteAnswers(
						questionIndex, answers);
				answers.clear();

				answers.add(new Answer(0, false, userText
						.getText().toString().trim(), tempString, 0,
						true));

				((RobustTestActivity) getActivity()).setAnswer(
						questionIndex, answers);
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// On devices that SessionUtils flags the scan button is hidden; elsewhere a click
		// remembers the text field and starts a barcode scan.
		if (SessionUtils.isKindleFire()) {
			((Button) answerTypeLayoutXML.findViewById(R.id.qrBtn))
					.setVisibility(View.GONE);
		} else {
			((Button) answerTypeLayoutXML.findViewById(R.id.qrBtn))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							final View v = view.getRootView();

							if (null != v) {
								// The scan result arrives later in onActivityResult, which writes
								// it into this remembered field and so fires its text watcher.
								activeTextView = (TextView) v
										.findViewById(R.id.user_text);
							}

							IntentIntegrator integrator = new IntentIntegrator(
									rec.getActiveActivity());
							// Stored in the arguments so that onResume can replay the scan result
							// from the activity if onActivityResult did not run on this fragment.
							getArguments().putInt("requestCode",
									IntentIntegrator.REQUEST_CODE);
							integrator.initiateScan();
						}
					});
		}

		answerTypeContainer.removeAllViewsInLayout();

		addPaddingToView(answerTypeLayoutXML);

		answerTypeContainer.addView(answerTypeLayoutXML);

		// The watcher is already attached, so setting the stored text here fires it once and
		// writes the same answer back to the activity; with no stored answer, get(0) throws and
		// the field stays empty.
		try {
			userText.setText(answers.get(0).getText());
		} catch (Exception e) {
		}
	}

	/**
	 * Fill in the blank
	 */
	private void fillInTheBlank(boolean numericEntry) {
		// Same flow as the essay builder but with the answer_type_8 layout; numericEntry switches
		// the field to decimal number input for type 8.
		final ViewGroup answerTypeContainer = (ViewGroup) getView()
				.findViewById(R.id.container);
		View answerTypeLayoutXML = getLayoutInflater().inflate(
				R.layout.answer_type_8, answerTypeContainer, false);
		final ImageView imageView = (ImageView) answerTypeLayoutXML
				.findViewById(R.id.question_image);

		int id = question.getAssetId();

		if (id != 0) {
			final File file = new File(Path.CONTENT_DIRECTORY + "/a"
					+ id);
			if (file.exists() && file.length() != 0) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(new BitmapDrawable(file
						.getAbsolutePath()));
			} else {
				Downloader.addTestAssetDownload(rec, id, new Runnable() {
					public void run() {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									imageView.setVisibility(View.VISIBLE);
									imageView.setImageDrawable(new BitmapDrawable(
											file.getAbsolutePath()));
								} catch (Exception e) {
								}
							}
						});
					}
				});
			}
		} else {
			imageView.setVisibility(View.GONE);
		}

		TextView questionTextView = (TextView) answerTypeLayoutXML
				.findViewById(R.id.question_text);
		questionTextView.setText(Html.fromHtml(question.getText()));

		final EditText userText = (EditText) answerTypeLayoutXML
				.findViewById(R.id.user_text);
		if (numericEntry) {
			// The flags allow digits and a decimal point only; the value is still stored as the
			// trimmed text.
			userText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		userText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				ArrayList<Answer> tempList = ((RobustTestActivity) getActivity())
						.getAnswer(questionIndex);
				String tempString = "";
				if (tempList != null && tempList.size() > 0) {
					tempString = tempList.get(0).getCommentText();
				}

				((RobustTestActivity) getActivity()).deleteAnswers(
						questionIndex, answers);
				answers.clear();
				answers.add(new Answer(0, false, userText
						.getText().toString().trim(), tempString, 0,
						true));

				((RobustTestActivity) getActivity()).setAnswer(
						questionIndex, answers);
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		if (SessionUtils.isKindleFire()) {
			((Button) answerTypeLayoutXML.findViewById(R.id.qrBtn))
					.setVisibility(View.GONE);
		} else {
			((Button) answerTypeLayoutXML.findViewById(R.id.qrBtn))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							final View v = view.getRootView();

							if (null != v) {
								activeTextView = (TextView) v
										.findViewById(R.id.user_text);
							}

							IntentIntegrator integrator = new IntentIntegrator(
									rec.getActiveActivity());
							getArguments().putInt("requestCode",
									IntentIntegrator.REQUEST_CODE);
							integrator.initiateScan();
						}
					});
		}

		answerTypeContainer.removeAllViewsInLayout();

		// add page padding
		addPaddingToView(answerTypeLayoutXML);

		answerTypeContainer.addView(answerTypeLayoutXML);

		try {
			// Prefills from the stored answer, which fires the watcher once; it throws and is
			// ignored when there is no stored answer.
			userText.setText(answers.get(0).getText());
		} catch (Exception e) {
		}
	}

	/**
	 * Setup the resources for this fragment
	 */
	private void i18n() {
		// Applies the test name as the activity title and the localized loading text; failures,
		// such as running before the view or test exist, are ignored.
		try {
			getActivity().setTitle(test.getName());

			TextView loading_text = (TextView) getView().findViewById(
					R.id.loading_text);
			if (null != loading_text) {
				loading_text.setText(rec.phrases.getPhrase("loading_wait"));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a checkable list with the question as a non-selectable header; each tap adds or
	 * removes one answer, and stored answers are checked again on rebuild.
	 */
	private void multipleChoiceMultipleAnswer() {
		final ViewGroup answerTypeContainer = (ViewGroup) getView()
				.findViewById(R.id.container);
		View answerTypeLayoutXML = getLayoutInflater().inflate(
				R.layout.answer_type_2_and_4_list, answerTypeContainer, false);
		ListView answerTypeList = (ListView) answerTypeLayoutXML
				.findViewById(R.id.answer_type_2_list);

		View answerTypeQuestionHeader = getLayoutInflater().inflate(
				R.layout.answer_type_2_and_4_header, answerTypeContainer,
				false);
		final ImageView imageView = (ImageView) answerTypeQuestionHeader
				.findViewById(R.id.question_type_2_image);

		int id = question.getAssetId();

		if (id != 0) {
			final File file = new File(Path.CONTENT_DIRECTORY + "/a"
					+ id);
			if (file.exists() && file.length() != 0) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(new BitmapDrawable(file
						.getAbsolutePath()));
			} else {
				Downloader.addTestAssetDownload(rec, id, new Runnable() {
					public void run() {
						try {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									try {
										imageView
												.setVisibility(View.VISIBLE);
										imageView
												.setImageDrawable(new BitmapDrawable(
														file.getAbsolutePath()));
									} catch (Exception e) {
									}
								}
							});
						} catch (Exception e) {
						}
					}
				});
			}
		} else {
			imageView.setVisibility(View.GONE);
		}

		TextView questionTextView = (TextView) answerTypeQuestionHeader
				.findViewById(R.id.question_type_2_text);
		questionTextView.setText(Html.fromHtml(question.getText()));

		// This lookup returns the same ListView as answerTypeList, since findViewById also matches
		// the view it is called on.
		final ListView answerTypeList2 = (ListView) answerTypeList
				.findViewById(R.id.answer_type_2_list);

		// Because the header takes list position 0, every choice position is one higher than its
		// answer index.
		answerTypeList.addHeaderView(answerTypeQuestionHeader, null, false);

		answerTypeList2
				.setAdapter(new ArrayAdapter(
						getActivity(),
						R.layout.simple_list_item_multiple_choice_custom,
						android.R.id.text1, answerChoices));
		answerTypeList2.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		answerTypeList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's checked state at click time is compared with SessionUtils'
				// platform-version check: when the two match the tap counts as a new selection,
				// otherwise as a deselection.
				CheckedTextView ctv = (CheckedTextView) view
						.findViewById(android.R.id.text1);

				// Tapping the second choice gives position 2, so offsetPosition 1 selects
				// question.getAnswer(1).
				final int offsetPosition = position - 1;

				if (ctv.isChecked() == SessionUtils.isJellyBeanAndAbove()) {
				} else {
					// Deselection removes the stored answer with the tapped answer's id from the
					// local list and deletes it from the activity, then saves what remains.
					for (int i = 0; i < answers.size(); i++) {
						if (answers.get(i).getId() == question.getAnswer(
								offsetPosition).getId()) {

							ArrayList<Answer> tempAnswer = new ArrayList<Answer>();
							tempAnswer.add(answers.remove(i));

							((RobustTestActivity) getActivity())
									.deleteAnswers(questionIndex,
											tempAnswer);
						}
					}

					((RobustTestActivity) getActivity()).setAnswer(
							questionIndex, answers);
					return;
				}

				// A selection copies id, correctness, text, comment and points from the question's
				// answer into a new Answer and saves the whole list.
				answers.add(new Answer(question
						.getAnswer(offsetPosition).getId(), question
						.getAnswer(offsetPosition).isCorrectAnswer(),
						question.getAnswer(offsetPosition).getText(),
						question.getAnswer(offsetPosition)
								.getCommentText(), question.getAnswer(
								offsetPosition).getPoints(),
						true));

				((RobustTestActivity) getActivity()).setAnswer(questionIndex,
						answers);
			}
		});

		answerTypeContainer.removeAllViewsInLayout();

		// add page padding
		addPaddingToView(answerTypeLayoutXML);

		answerTypeContainer.addView(answerTypeLayoutXML);

		// if the user has previously answered in this session then we pre-set
		// the selections
		if (question.getAnswers().size() > 0) {
			// Matches stored answers to choices by id and checks row i + 1 to allow for the
			// header.
			for (int i = 0; i < question.getAnswers().size(); i++) {
				for (Answer answerObj : answers) {
					if (question.getAnswer(i).getId() == answerObj.getId()) {
						// we add one because of the question header (id=0)
						answerTypeList2.setItemChecked(i + 1, true);
					}
				}
			}
		}
	}

	/**
	 * Builds the single-choice list; each tap replaces all stored answers with the one choice
	 * tapped.
	 */
	private void multipleChoiceSingleAnswer() {
		final ViewGroup answerTypeContainer = (ViewGroup) getView()
				.findViewById(R.id.container);
		View answerTypeLayoutXML = getLayoutInflater().inflate(
				R.layout.answer_type_2_and_4_list, answerTypeContainer, false);
		ListView answerTypeList = (ListView) answerTypeLayoutXML
				.findViewById(R.id.answer_type_2_list);

		// add header for one or more selection answer formats
		View answerTypeQuestionHeader = getLayoutInflater().inflate(
				R.layout.answer_type_2_and_4_header, answerTypeContainer,
				false);
		final ImageView imageView = (ImageView) answerTypeQuestionHeader
				.findViewById(R.id.question_type_2_image);

		int id = question.getAssetId();

		if (id != 0) {
			final File file = new File(Path.CONTENT_DIRECTORY + "/a"
					+ id);
			if (file.exists() && file.length() != 0) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(new BitmapDrawable(file
						.getAbsolutePath()));
			} else {
				Downloader.addTestAssetDownload(rec, id, new Runnable() {
					public void run() {
						try {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									try {
										imageView
												.setVisibility(View.VISIBLE);
										imageView
												.setImageDrawable(new BitmapDrawable(
														file.getAbsolutePath()));
									} catch (Exception e) {
									}
								}
							});
						} catch (Exception e) {
						}
					}
				});
			}
		} else {
			imageView.setVisibility(View.GONE);
		}

		TextView questionTextView = (TextView) answerTypeQuestionHeader
				.findViewById(R.id.question_type_2_text);
		questionTextView.setText(Html.fromHtml(question.getText()));

		final ListView answerTypeList2 = (ListView) answerTypeList
				.findViewById(R.id.answer_type_2_list);

		answerTypeList.addHeaderView(answerTypeQuestionHeader, null, false);

		answerTypeList2
				.setAdapter(new ArrayAdapter(getActivity(),
						R.layout.simple_list_item_single_choice_custom,
						android.R.id.text1, answerChoices));
		answerTypeList2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		answerTypeList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((RobustTestActivity) getActivity()).deleteAnswers(
						questionIndex, answers);
				answers.clear();
				// The header sits at position 0, so the tapped position minus one is the answer
				// index.
				final int offsetPosition = position - 1;
				answers.add(new Answer(question
						.getAnswer(offsetPosition).getId(), question
						.getAnswer(offsetPosition).isCorrectAnswer(),
						question.getAnswer(offsetPosition).getText(),
						question.getAnswer(offsetPosition)
								.getCommentText(), question.getAnswer(
								offsetPosition).getPoints(),
						true));
				((RobustTestActivity) getActivity()).setAnswer(questionIndex,
						answers);
			}
		});

		answerTypeContainer.removeAllViewsInLayout();

		// add page padding
		addPaddingToView(answerTypeList);

		answerTypeContainer.addView(answerTypeLayoutXML);

		// if the user has previously answered in this session then we pre-set
		// the selections
		if (question.getAnswers().size() > 0) {
			// Rechecks the row whose answer id matches a stored answer, using i + 1 for the header
			// offset.
			for (int i = 0; i < question.getAnswers().size(); i++) {
				for (Answer answerObj : answers) {
					if (question.getAnswer(i).getId() == answerObj.getId()) {
						// we add one because of the question header (id=0)
						answerTypeList2.setItemChecked(i + 1, true);
					}
				}
			}
		}
	}

	/**
	 * A null bundle is replaced with an empty one, so later containsKey and putInt calls have a
	 * bundle to work on.
	 */
	public static RobustTestFragment newInstance(Bundle args) {
		RobustTestFragment rtf = new RobustTestFragment();
		if (args != null) {
			rtf.setArguments(args);
		} else {
			rtf.setArguments(new Bundle());
		}
		return rtf;
	}

	@Override
	public void onStateUpdate(int state, Bundle data) {
	}

	public void onThumbnailDownload(String resource, int id) {
	}

	/**
	 * Ignored until rec has been set in onActivityCreated or onResume; otherwise the message goes
	 * to ValidationUtils for the hosting activity.
	 */
	@Override
	public synchronized void onValidationUpdate(int type, String message) {
		if (null == rec) {
			return;
		}

		try {
			ValidationUtils.processActivityValidationRequest(getActivity(),
					type, message, rec);
		} catch (Exception e) {
		}
	}

	/**
	 * Turns the footer into a single check button; a click shows remediation text for the current
	 * answer and then either moves to back and next or, in mentored mode with a wrong answer,
	 * stays on the check button.
	 */
	private void setFlashcardButtonActions(final Button button1,
			final Button button2, final ViewGroup l, final boolean mentoredMode) {
		button1.setVisibility(View.GONE);

		button2.setVisibility(View.VISIBLE);

		button2.setText(rec.phrases.getPhrase("answer_check"));

		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// require the user to answer a question before marking it as correct
					if (((null == answers || 0 == answers.size()) &&
					        (test.doesRequireAnswers() || test.getTestType().equals("Mentored")))) {
						Messenger.displayToast("answer_required",
								RobustTestFragment.this.rec);
					} else {
						// Outside mentored mode the direct children of the container are disabled;
						// setEnabled does not pass down to their own children.
						if (!mentoredMode) {
							// disable all answers

							ViewGroup l = (ViewGroup) getActivity()
									.findViewById(R.id.container);

							for (int i = 0; i < l.getChildCount(); i++) {
								l.getChildAt(i).setEnabled(false);
							}
						}

						ViewGroup remediation = (ViewGroup) getLayoutInflater(
								RobustTestFragment.this.getArguments())
								.inflate(R.layout.robust_remediation, null);

						// The answer is graded by the activity: correct gets a light green panel,
						// wrong a light red one, both with black text.
						if (((RobustTestActivity) getActivity())
								.isUserCorrectForQuestion(questionIndex)) {
							((ViewGroup) remediation.findViewById(R.id.bg))
									.setBackgroundColor(Color.rgb(202, 245,
											202));
							((TextView) remediation.findViewById(R.id.text))
									.setTextColor(Color.rgb(0, 0, 0));
						} else {
							((ViewGroup) remediation.findViewById(R.id.bg))
									.setBackgroundColor(Color.rgb(245, 207,
											202));
							((TextView) remediation.findViewById(R.id.text))
									.setTextColor(Color.rgb(0, 0, 0));
						}

						((TextView) remediation.findViewById(R.id.text))
								.setText(Html
										.fromHtml(((RobustTestActivity) getActivity())
												.isUserCorrectForQuestion(questionIndex) ? question
												.getRemediation().length() > 0 ? question
												.getRemediation()
												: rec.phrases
														.getPhrase("remediation_correct")
												: question.getRemediationWrong()
														.length() > 0 ? question
														.getRemediationWrong()
														: rec.phrases
																.getPhrase("remediation_incorrect")));

						setLayoutAnim_slidedownfromtop(remediation,
								getActivity(), fragment);

						l.addView(remediation);

						// In mentored mode a correct answer, or any type 9 question, unlocks back
						// and next; a wrong answer keeps the check button so the user can try
						// again.
						if (mentoredMode) {
							// display open book message if user is wrong and
							// there is no remediation text
							if ((((RobustTestActivity) getActivity())
									.isUserCorrectForQuestion(questionIndex) || ((Question) test
									.getQuestions().get(questionIndex))
									.getType() == 9)) {
								setPreviousNextButtonActions(button1, button2);
							} else {
								// With no wrong-answer remediation text, a generic dialog shows
								// the open-book message instead.
								if (question.getRemediationWrong().length() <= 0) {
									Bundle args = new Bundle();
									args.putString(
											"message",
											rec.phrases.getPhrase("open_book_incorrect"));
									args.putString("ok",
											rec.phrases.getPhrase("ok"));

									CustomDialogFragment customDialog = CustomDialogFragment
											.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args);

									customDialog.show(
											getFragmentManager(),
											"dialog28");
								}

								button2.setText(rec.phrases
										.getPhrase("answer_check"));
							}
						} else {
							// Replaces the check listener, so the next tap on button2 moves to the
							// next question.
							setPreviousNextButtonActions(button1, button2);
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Fades the panel in over 100 ms while sliding it from 1 pixel above into place over 500 ms,
	 * then runs the same animations on the fragment's container; the fragment must already have a
	 * view.
	 */
	public static void setLayoutAnim_slidedownfromtop(ViewGroup panel,
			Activity activity, Fragment fragment) {
		AnimatorSet set = new AnimatorSet();

		set.playTogether(ObjectAnimator.ofFloat(panel, "alpha", 0, 1)
				.setDuration(100),
				ObjectAnimator.ofFloat(panel, "translationY", -1, 0)
						.setDuration(500));

		set.start();

		ViewGroup l = (ViewGroup) fragment.getView()
				.findViewById(R.id.container);

		set.playTogether(ObjectAnimator.ofFloat(l, "alpha", 0, 1).setDuration(
				100), ObjectAnimator.ofFloat(l, "translationY", -1, 0)
				.setDuration(500));

		set.start();
	}

	/**
	 * Sets up back and next: back gets a click handler only when the activity allows going back,
	 * and next always calls the activity's nextQuestion.
	 */
	private void setPreviousNextButtonActions(final Button button1,
			final Button button2) {
		button1.setVisibility(View.VISIBLE);
		button1.setText(rec.phrases.getPhrase("test_question_back"));
		if (((RobustTestActivity) getActivity()).canUserGoBack()) {
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((RobustTestActivity) getActivity()).previousQuestion();
				}
			});
		} else {
			button1.setEnabled(false);
		}

		button2.setVisibility(View.VISIBLE);
		// The finish label appears when the index equals the activity's count minus 2; with a
		// count of 6, question index 4 shows finish.
		if (questionIndex == ((RobustTestActivity) getActivity()).getCount() - 2) {
			button2.setText(rec.phrases.getPhrase("test_question_finish"));
		} else {
			button2.setText(rec.phrases.getPhrase("test_question_next"));
		}

		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((RobustTestActivity) getActivity()).nextQuestion();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept for the static animation helper, which needs the fragment to reach its view.
		fragment = this;

		// Registers this fragment as the active one so application events such as validation and
		// language updates reach it.
		if (null == rec) {
			rec = (ApplicationState) getActivity().getApplication();

			rec.setActiveFragment(this);
		}

		try {
			// When the gateway check fails or throws, the method returns before any question is
			// loaded, so the screen stays empty.
			if (SyncUtils.isGatewayObsolete(rec, "4.0.13")) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		BaseBundle args = getArguments();

		// Both the question index and the test id must be present; without them a toast is shown
		// and the fragment removes itself and pops the back stack.
		if (args.containsKey("com.garsavo.opmw.questionindex")
				&& args.containsKey("com.garsavo.opmw.testid")) {
			type = args.getString("com.garsavo.opmw.type");
			itemId = args.getInt("com.garsavo.opmw.objectid", 0);
			testId = args.getInt("com.garsavo.opmw.testid", 0);
			questionIndex = args.getInt("com.garsavo.opmw.questionindex", 0);

			test = rec.db.getUserTest(PrefsUtils.getUserId(rec), testId, type,
					itemId, true);
			question = rec.db.getQuestion(test.getQuestionIdByIndex(
					questionIndex));

			// For types 2 and 4 choices are lettered from 'A': three answers become "A. text", "B.
			// text" and "C. text"; other types show the answer text alone.
			int currentAnswerChoice = "A".charAt(0);
			answerChoices = new String[question.getNumOfAnswers()];
			for (int i = 0; i < question.getNumOfAnswers(); i++) {
				if (question.getType() == 2
						|| question.getType() == 4) {
					answerChoices[i] = ""
							+ String.valueOf((char) currentAnswerChoice)
							+ ". " + question.getAnswer(i).getText();
					currentAnswerChoice++;
				} else {
					answerChoices[i] = question.getAnswer(i).getText();
				}
			}

			// A null result means nothing is stored yet, so an empty list is used and only reaches
			// the activity on the first answer; otherwise the list is set back under the same
			// index.
			answers = ((RobustTestActivity) getActivity()).getAnswer(questionIndex);

			if (answers == null) {
				answers = new ArrayList<Answer>();
			} else {
				((RobustTestActivity) getActivity()).setAnswer(questionIndex,
						answers);
			}

			// Called last because it needs question, answers and answerChoices to be set and the
			// view to exist.
			buildTestScreenElements();
		} else {
			Messenger.displayToast("generic_error_item_not_retrieved",
					-3, rec);

			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(this).commit();
			fm.popBackStack();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// parseActivityResult returns a result only for the scan request code, so other results
		// and replays with code 0 do nothing here.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, intent);

		if ((null != scanResult) && (null != activeTextView)) {
			final IntentResult scanResultF = scanResult;
			// Setting the text fires the remembered field's watcher, which stores the scanned
			// value as the answer.
			rec.getActiveActivity().runOnUiThread(new Runnable() {
				public void run() {
					activeTextView.setText(scanResultF.getContents());
				}
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// -1 is passed when the arguments carry no skill profile id.
		int skillProfileId = -1;
		BaseBundle args = getArguments();
		if (args.containsKey("com.garsavo.opmw.skillprofileid")) {
			skillProfileId = args.getInt("com.garsavo.opmw.skillprofileid");
		}
		MenuUtils.displaySkillProfileMenuIfNeeded(rec, menu, skillProfileId,
				testId, "test");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.robust_test_screen, null);

		// When hosted in the R.id.details slot, the container gets the onpoint_white background
		// drawable.
		if (getId() == R.id.details) {
			((LinearLayout) view.findViewById(R.id.container))
					.setBackgroundResource(R.drawable.onpoint_white);
		}

		return view;
	}

	@Override
	public void onLanguageUpdate() {
		// Does nothing until rec has been set.
		if (null != rec) {
			try {
				i18n();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int skillProfileId = -1;
		BaseBundle args = getArguments();
		if (args.containsKey("com.garsavo.opmw.skillprofileid")) {
			skillProfileId = args.getInt("com.garsavo.opmw.skillprofileid");
		}
		// Returns true for every item, so no other handler sees the menu selection.
		MenuUtils.handleSkillProfileMenuAction(rec, item, item.getItemId(),
				skillProfileId, testId, "test", this);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			if (null == rec) {
				rec = (ApplicationState) getActivity().getApplication();

				rec.setActiveFragment(this);
			}

			i18n();

			BaseBundle args = getArguments();
			// Replays a scan result held by the activity, using the result code from
			// ResultsInterface and the intent from FullScreenFragmentActivity; the request code
			// and the activity's result code are reset to 0 afterwards so the scan is not
			// replayed.
			if (args.containsKey("requestCode")) {
				onActivityResult(args.getInt("requestCode"),
						((ResultsInterface) getActivity()).getResultCode(),
						((FullScreenFragmentActivity) getActivity())
								.getResultIntent());
				args.putInt("requestCode", 0);
				((ResultsInterface) getActivity()).setResultCode(0);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the current answer list under "answers" before the superclass saves its own state.
		outState.putParcelableArrayList("answers", answers);

		super.onSaveInstanceState(outState);
	}
}
