/*
 * Builds each numbered dialog from a Bundle and reports clicks as button indexes. newInstance
 * copies the arguments and stores the id under "_id". When the framework asks for the dialog,
 * onCreateDialog passes that id and the arguments to createDialog. Its switch picks a helper
 * (yesNo, ok, progress, or a custom view from forumPost, rate or like). Each button listener set
 * here copies the arguments into a fresh Bundle, adds what was entered and calls report, which
 * reaches the one DialogEventListener when set. A DialogDataListener is held until onStart and is
 * given the shown dialog once.
 */
package com.garsavo.opmw.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.ValidationUtils;

import org.json.JSONObject;

/**
 * One DialogFragment for the app's numbered dialogs (ids of constants/DialogID). The arguments
 * carry the texts, "_id" the dialog. A click reports its button to the DialogEventListener:
 * 0 = positive (yes, ok, save), 1 = negative (no, cancel), 2 = neutral, with the arguments plus
 * the entered values. The DialogDataListener receives the built Dialog.
 */
public class CustomDialogFragment extends DialogFragment {
	/**
	 * One listener at most; subscribing again replaces it. Only the arguments survive the system
	 * recreating the fragment. After that, these fields start null, and clicks reach no one until
	 * a listener is set again.
	 */
	private DialogEventListener dialogEventListener;
	private DialogDataListener dialogDataListener;
	/**
	 * Used only by the WIDGET_VERSION case; when it is null, that case falls back to the parent
	 * fragment manager.
	 */
	private FragmentManager fragmentManager;

	/**
	 * Copying the Bundle keeps the caller's own one free of "_id". When both cancel keys are
	 * present, "setCancelable" wins. With neither, DialogFragment stays cancelable unless
	 * createDialog turns that off for its id.
	 */
	public static CustomDialogFragment newInstance(int id, Bundle args) {
		CustomDialogFragment fragment = new CustomDialogFragment();
		Bundle b = (args != null) ? new Bundle(args) : new Bundle();
		b.putInt("_id", id);
		fragment.setArguments(b);
		if (b.containsKey("setCancelable")) {
			fragment.setCancelable(b.getBoolean("setCancelable"));
		} else if (b.containsKey("cancelable")) {
			fragment.setCancelable(b.getBoolean("cancelable"));
		}
		return fragment;
	}

	public static CustomDialogFragment newInstance(int id, Bundle args, DialogEventListener listener) {
		CustomDialogFragment fragment = newInstance(id, args);
		fragment.subscribeToDialogEvents(listener);
		return fragment;
	}

	public static CustomDialogFragment newInstance(int id, Bundle args, DialogEventListener listener, DialogDataListener dataListener) {
		CustomDialogFragment fragment = newInstance(id, args, listener);
		fragment.subscribeToDataEvents(dataListener);
		return fragment;
	}

	/**
	 * Keeps a manager for the version prompt, for callers whose fragment is not yet attached to
	 * one.
	 */
	public static CustomDialogFragment newInstance(int id, Bundle args, FragmentManager fragmentManager) {
		CustomDialogFragment fragment = newInstance(id, args);
		fragment.fragmentManager = fragmentManager;
		return fragment;
	}

	public void subscribeToDialogEvents(DialogEventListener listener) {
		this.dialogEventListener = listener;
	}

	public void subscribeToDataEvents(DialogDataListener listener) {
		// A dialog already showing (a reused fragment) is handed over at once.
		if (listener != null && getDialog() != null && getDialog().isShowing()) {
			listener.onReceiveDialog(getDialog());
			return;
		}
		// Otherwise the listener waits for onStart; passing null clears a pending one.
		this.dialogDataListener = listener;
	}

	/**
	 * A click with no listener subscribed is dropped silently.
	 */
	private void report(int which, Bundle result) {
		if (dialogEventListener != null) {
			dialogEventListener.onButtonClicked(which, result);
		}
	}

	/**
	 * The listener ignores the framework's button constant and reports the fixed index instead. So
	 * a negative button may report 0 when a case chooses that. AlertDialog still closes itself
	 * after the click.
	 */
	private DialogInterface.OnClickListener button(final int which) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int w) {
				// A copy, so whatever the listener puts in the result never changes this
				// fragment's arguments.
				report(which, new Bundle(getArguments()));
			}
		};
	}

	/**
	 * Runs when a cancelable dialog is closed by the back key or a touch outside; other ids report
	 * nothing for it.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The single-button message reports a cancel as button 1.
		if (getArguments().getInt("_id") == DialogID.DIALOG_GENERIC_MESSAGE) {
			report(1, new Bundle(getArguments()));
		}
	}

	/**
	 * Runs on every close, so a skip-test dialog closed without any button still reports -1.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The skip-test dialog reports its closing as -1, after its button.
		if (getArguments().getInt("_id") == DialogID.DIALOG_SKIP_COMPLETED_TEST) {
			report(-1, new Bundle(getArguments()));
		}
	}

	/**
	 * The id is read back from the arguments, so a fragment rebuilt by the system builds the same
	 * dialog again.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createDialog(getArguments().getInt("_id"), getArguments());
	}

	/**
	 * The data listener gets the dialog once it is shown, after this fragment has set its own
	 * listeners, so a dismiss listener set there stays.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (dialogDataListener != null && getDialog() != null) {
			// Cleared before the call, so a later onStart (after returning from the background)
			// does not hand the dialog over a second time.
			DialogDataListener listener = dialogDataListener;
			dialogDataListener = null;
			listener.onReceiveDialog(getDialog());
		}
	}

	/**
	 * Texts come from the application's phrase table; requireActivity throws when the fragment is
	 * not attached.
	 */
	private String phrase(String key) {
		return ((ApplicationState) requireActivity().getApplication()).phrases.getPhrase(key);
	}

	private AlertDialog.Builder alert(String title, CharSequence message) {
		return new AlertDialog.Builder(requireActivity()).setTitle(title).setMessage(message);
	}

	/**
	 * yes reports 0 and no reports 1.
	 */
	private AlertDialog yesNo(String title, String message) {
		return alert(title, message).setPositiveButton(phrase("yes"), button(0)).setNegativeButton(phrase("no"), button(1)).create();
	}

	private AlertDialog ok(String title, String message) {
		return alert(title, message).setPositiveButton(phrase("ok"), button(0)).create();
	}

	/**
	 * Indeterminate shows a spinner. Otherwise a horizontal bar shows, whose progress the caller
	 * sets. A null title leaves the dialog untitled.
	 */
	private ProgressDialog progress(String title, String message, boolean indeterminate) {
		ProgressDialog dialog = new ProgressDialog(requireActivity());
		dialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(indeterminate);
		if (title != null) dialog.setTitle(title);
		dialog.setMessage(message);
		return dialog;
	}

	/**
	 * Fills two integer slots. For example, "%d of %d" with 2 and 5 gives "2 of 5", and a pattern
	 * with one %d just ignores the second number. A pattern that throws, such as %f or a null
	 * text, comes back as it was.
	 */
	private static String format(String text, int a, int b) {
		try {
			return String.format(text, a, b);
		} catch (Exception e) {
			return text;
		}
	}

	/** The positive button then leaves the dialog open; the caller removes it when done. */
	private AlertDialog keepOpen(final AlertDialog dialog, final DialogInterface.OnClickListener positive) {
		// Set in the show listener because the buttons do not exist before show. Replacing the
		// button's click listener stops AlertDialog's automatic dismiss.
		dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.setOnClickListener(v -> positive.onClick(dialog, DialogInterface.BUTTON_POSITIVE)));
		return dialog;
	}

	/**
	 * The password variation masks the typed characters. A null text leaves the field empty.
	 */
	private EditText input(LinearLayout parent, String hint, String text, boolean password) {
		EditText editText = new EditText(requireActivity());
		editText.setHint(hint);
		editText.setText(text);
		if (password) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		parent.addView(editText);
		return editText;
	}

	private LinearLayout column() {
		LinearLayout layout = new LinearLayout(requireActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp on the sides, 8 dp on top and none below. At density 2.0 that is 32, 16 and 0
		// pixels.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad / 2, pad, 0);
		return layout;
	}

	/**
	 * An id with no case falls through to return null.
	 */
	private Dialog createDialog(final int id, final Bundle args) {
		switch (id) {
			case DialogID.DIALOG_ASSIGNMENT_COMPLETE:
				return yesNo(phrase("assignment_completion_header"), phrase("assignment_completion_text"));
			case DialogID.DIALOG_DOWNLOAD_CONTENT:
				return yesNo(phrase("assignment_message_download_header"), phrase("assignment_message_download_now"));
			case DialogID.DIALOG_TAKE_TEST:
			case DialogID.DIALOG_SKILLPROFILE_DOWNLOAD:
				return yesNo(args.getString("title"), args.getString("message"));
			case DialogID.DIALOG_DECRYPTING_ASSIGNMENT:
				// No buttons are given here, so only the caller can dismiss it; this overrides any
				// cancel flag in the arguments.
				setCancelable(false);
				return progress(null, phrase("assignment_decryption_message"), true);
			case DialogID.DIALOG_OBFUSCATING_ASSIGNMENT:
				setCancelable(false);
				return progress(null, phrase("assignment_obfuscation_message"), true);
			case DialogID.DIALOG_SKIP_COMPLETED_TEST:
				// The header gets testindex and numOfTests as passed, with no +1 here.
				return yesNo(format(phrase("assignment_skip_completed_test_header"), args.getInt("testindex"), args.getInt("numOfTests")),
						phrase("assignment_skip_completed_test_text"));
			case DialogID.DIALOG_LAUNCH_NEXT_TEST:
				return yesNo(format(args.getString("title"), args.getInt("testindex"), args.getInt("numOfTests")), args.getString("message"));
			case DialogID.DIALOG_START_ASSIGNMENT_OVER:
				return yesNo(phrase("assignment_start_over_header"), phrase("assignment_start_over_text"));
			case DialogID.DIALOG_CANNOT_TAKE_TEST:
				return ok(phrase("assignment_cannot_take_test_header"), phrase("assignment_cannot_take_test_text"));
			case DialogID.ALREADY_ON_SELECTED_SERVER:
				return ok(phrase("already_on_specified_server_title"), phrase("already_on_specified_server"));
			case DialogID.SESSION_PIN:
			case DialogID.DIALOG_REGISTRATION_PASSWORD_CHANGE_PROMPT: {
				// Password prompts: 12 asks for one password, 46 for a new one twice.
				LinearLayout layout = column();
				// The PIN prompt takes its hint from "dialog_hint", the change prompt from
				// "dialog_hint2"; only the change prompt adds the repeat field.
				final EditText password = id == DialogID.SESSION_PIN ? input(layout, args.getString("dialog_hint"), "", true) : input(layout, args.getString("dialog_hint2"), "", true);
				final EditText repeat = id == DialogID.DIALOG_REGISTRATION_PASSWORD_CHANGE_PROMPT ? input(layout, args.getString("dialog_hint3"), "", true) : null;
				DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int w) {
						// Both entries are trimmed before comparing, so "abc " matches "abc". A
						// mismatch shows a toast and reports nothing.
						String entered = password.getText().toString().trim();
						if (repeat != null && !entered.equals(repeat.getText().toString().trim())) {
							Messenger.displayToast("password_invalid", (ApplicationState) requireActivity().getApplication());
							return;
						}
						Bundle result = new Bundle(args);
						result.putString("password", entered);
						report(0, result);
					}
				};
				AlertDialog dialog = alert(args.getString("dialog_title"), args.getString("dialog_message")).setView(layout)
						.setPositiveButton(args.getString("dialog_ok"), positive)
						.setNegativeButton(args.getString("dialog_cancel"), button(1)).create();
				// The activation password (46) stays open until the caller takes it away.
				return id == DialogID.DIALOG_REGISTRATION_PASSWORD_CHANGE_PROMPT ? keepOpen(dialog, positive) : dialog;
			}
			// The cancel button reports index 0, not 1, with "cancel" set true; the listener must
			// check that flag.
			case DialogID.SIGNING_IN: {
				ProgressDialog dialog = progress(null, phrase("signing_in"), true);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, phrase("cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) {
						Bundle result = new Bundle(args);
						result.putBoolean("cancel", true);
						report(0, result);
					}
				});
				return dialog;
			}
			case DialogID.DIALOG_LOADING_FILE: {
				// Any type other than "upload" gets the download texts.
				boolean upload = "upload".equals(args.getString("type"));
				boolean appUpdate = args.getBoolean("appUpdate", false);
				ProgressDialog dialog = progress(args.getString("title"),
						phrase(upload ? "file_uploading" : "assignment_message_downloading"), false);
				// With buttons, the negative one (cancel) reports 0 and the neutral one (hide, or
				// exit for a forced app update) reports 1.
				if (!args.getBoolean("hideButtons", false)) {
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, phrase(upload ? "cancel_upload" : "cancel_download"), button(0));
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, phrase(appUpdate && SessionUtils.shouldForceUpdate() ? "exit"
							: upload ? "hide_upload" : "hide_download"), button(1));
				}
				return dialog;
			}
			// The positive button resets the group id and starts the validation request before it
			// reports 0.
			case DialogID.DEVICE_UNREGISTER_CONFIRM: {
				final ApplicationState rec = (ApplicationState) requireActivity().getApplication();
				return alert(phrase("device_unregister"), phrase("device_unregister_confirm"))
						.setPositiveButton(phrase("ok"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int w) {
								SessionUtils.resetGroupId(rec);
								ValidationUtils.processActivityValidationRequest(requireActivity(), 6, "", true, rec);
								report(0, new Bundle(args));
							}
						})
						.setNegativeButton(phrase("cancel"), button(1)).create();
			}
			case DialogID.WIDGET_VERSION:
				// Not cancelable; SessionUtils builds the dialog itself.
				setCancelable(false);
				return SessionUtils.promptToUpdateToLatestAppVersion((ApplicationState) requireActivity().getApplication(),
						fragmentManager != null ? fragmentManager : getParentFragmentManager(), requireActivity(),
						args.getString("url"), args.getString("version"));
			case DialogID.PASSWORD_CHANGE_PROMPT:
				return SessionUtils.promptToChangePassword(requireActivity(), null, (ApplicationState) requireActivity().getApplication());
			case DialogID.REMOVING_FILES:
				setCancelable(false);
				return progress(phrase("clear_working_directory"), phrase("loading_wait"), true);
			case DialogID.DIALOG_COMPLETED_SKILL_PROFILE:
				return ok(phrase("skill_profile_completed_header"), phrase("skill_profile_completed_text"));
			case DialogID.DIALOG_LAUNCH_NEXT_ASSIGNMENT:
				// assignmentIndex counts from 0 and is shown plus one. Index 0 of 3 gives "1" and
				// "3".
				return yesNo(format(phrase("skill_profile_launch_next_assignment_header"), args.getInt("assignmentIndex") + 1, args.getInt("numOfAssignments")),
						phrase("skill_profile_launch_next_assignment_text"));
			case DialogID.DIALOG_SKIP_COMPLETED_ASSIGNMENT:
				return yesNo(format(phrase("skill_profile_skip_completed_assignment_header"), args.getInt("assignmentIndex") + 1, args.getInt("numOfAssignments")),
						phrase("skill_profile_skip_completed_assignment_text"));
			case DialogID.DIALOG_START_SKILL_PROFILE_OVER:
				return yesNo(phrase("skill_profile_start_over_header"), phrase("skill_profile_start_over_text"));
			case DialogID.DIALOG_CANNOT_TAKE_ASSIGNMENT:
				return ok(phrase("skill_profile_cannot_take_assignment_header"), phrase("skill_profile_cannot_take_assignment_text"));
			// A tap does not close a single-choice list, so the listener has to remove the dialog.
			// A currentServer of -1 leaves no row checked.
			case DialogID.DIALOG_SWITCH_SERVERS: {
				// Picks a server; the chosen label is returned as "item".
				final String[] servers = args.getStringArray("servers");
				return new AlertDialog.Builder(requireActivity())
						.setSingleChoiceItems(servers, args.getInt("currentServer", -1), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Bundle result = new Bundle(args);
								result.putString("item", servers[which]);
								report(0, result);
							}
						}).create();
			}
			// An "ok" argument relabels the button; an "icon" argument is a drawable resource id.
			case DialogID.DIALOG_GENERIC_MESSAGE: {
				AlertDialog.Builder builder = alert(args.getString("title"), args.getString("message"))
						.setPositiveButton(args.containsKey("ok") ? args.getString("ok") : phrase("ok"), button(0));
				if (args.containsKey("icon")) builder.setIcon(args.getInt("icon"));
				return builder.create();
			}
			case DialogID.DIALOG_LP_PROBLEM:
				return ok(phrase("learning_path"), phrase("lp_problem"));
			case DialogID.DIALOG_SKILLPROFILE_DOWNLOAD_NOT_IN_ORDER:
				return alert(phrase("assignment_message_download_header"), phrase("lp_item_download"))
						.setPositiveButton(phrase("lp_item_download_btn"), button(0))
						.setNegativeButton(phrase("lp_all_download_btn"), button(1)).create();
			// Unlike the server list, this reports the index rather than the label.
			case DialogID.DIALOG_CLICKABLE_LIST: {
				// A list (bookmarks, notes, index); the picked position is returned as "item".
				return new AlertDialog.Builder(requireActivity()).setTitle(args.getString("title"))
						.setSingleChoiceItems(args.getStringArray("items"), args.getInt("selected", -1), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Bundle result = new Bundle(args);
								result.putInt("item", which);
								report(0, result);
							}
						}).create();
			}
			case DialogID.DIALOG_EPUB_EDIT_NOTE: {
				// An EPUB note: returns "title" and "note"; button 1 asks to delete an edited note.
				View view = LayoutInflater.from(requireActivity()).inflate(R.layout.epub_note, null);
				final EditText title = (EditText) view.findViewById(R.id.user_title);
				final EditText note = (EditText) view.findViewById(R.id.user_text);
				// Editing fills in the saved title and text and uses a fixed dialog title. A new
				// note starts from "clipboard" and is titled with the "title" argument.
				boolean edit = args.getBoolean("edit", false);
				if (edit) title.setText(args.getString("title"));
				note.setText(edit ? args.getString("user_text") : args.getString("clipboard"));
				AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
						.setTitle(edit ? phrase("epub_notes") : args.getString("title")).setView(view)
						.setPositiveButton(phrase("epub_save_note"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int w) {
								Bundle result = new Bundle(args);
								result.putString("title", title.getText().toString());
								result.putString("note", note.getText().toString());
								report(0, result);
							}
						});
				if (edit) builder.setNegativeButton(phrase("epub_remove_note"), button(1));
				return builder.create();
			}
			// A "message" argument wins over the default phrase. There are no buttons, so the
			// caller closes the dialog.
			case DialogID.DIALOG_PLEASE_WAIT:
			case DialogID.SYNCING:
				return progress(args.getString("title"),
						args.containsKey("message") ? args.getString("message") : phrase(id == DialogID.SYNCING ? "syncing_item" : "please_wait"), true);
			case DialogID.DIALOG_GENERIC_CONFIRM: {
				String message = args.getString("message");
				// With "html" true, the message is shown as parsed HTML; a null message is passed
				// on as is.
				AlertDialog.Builder builder = alert(args.getString("title"),
						args.getBoolean("html", false) && message != null ? Html.fromHtml(message) : message);
				// Only labels that are present become buttons; with no "yes" and no "no", the
				// dialog has no buttons.
				if (args.containsKey("yes")) builder.setPositiveButton(args.getString("yes"), button(0));
				if (args.containsKey("no")) builder.setNegativeButton(args.getString("no"), button(1));
				return builder.create();
			}
			case DialogID.DIALOG_NEW_POST:
			case DialogID.DIALOG_EDIT_POST:
			case DialogID.DIALOG_POST_COMMENT:
			case DialogID.DIALOG_EDIT_COMMENT:
				return forumPost(id, args);
			case DialogID.DIALOG_PASSWORD_ENTRY:
			case DialogID.DIALOG_GENERIC_TEXT_INPUT:
			case DialogID.DIALOG_USERNAME_PASSWORD: {
				// Text or password entry; 39 returns "password", 40 "input_text", 49 adds a user
				// name returned as "input2_text".
				LinearLayout layout = column();
				if (args.containsKey("description")) {
					TextView description = new TextView(requireActivity());
					description.setText(args.getString("description"));
					layout.addView(description);
				}
				// The user-name field comes before the main field, and only for the
				// username-password dialog.
				final EditText user = id == DialogID.DIALOG_USERNAME_PASSWORD ? input(layout, args.getString("username_label"), "", false) : null;
				// Only the username-password dialog uses "message" as the field hint; the others
				// show it as the dialog message below. Masking applies for the password entry or
				// when "password" is true.
				final EditText text = input(layout, id == DialogID.DIALOG_USERNAME_PASSWORD ? args.getString("message") : null,
						args.getString("default_text"), id == DialogID.DIALOG_PASSWORD_ENTRY || args.getBoolean("password", false));
				AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity()).setTitle(args.getString("title")).setView(layout);
				if (id != DialogID.DIALOG_USERNAME_PASSWORD) builder.setMessage(args.getString("message"));
				// Each enable flag adds one button: 0 positive, 1 negative, 2 neutral, labelled by
				// "button0text" and so on. With only enable0 and enable2, positive reports 0 and
				// neutral reports 2.
				String[] keys = {"enable0", "enable1", "enable2"};
				DialogInterface.OnClickListener positive = null;
				for (int i = 0; i < 3; i++) {
					if (!args.getBoolean(keys[i], false)) continue;
					final int which = i;
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int w) {
							Bundle result = new Bundle(args);
							// The value goes under "password" for the password entry and under
							// "input_text" for the others.
							if (id == DialogID.DIALOG_PASSWORD_ENTRY) {
								result.putString("password", text.getText().toString());
							} else {
								result.putString("input_text", text.getText().toString());
							}
							if (user != null) result.putString("input2_text", user.getText().toString());
							report(which, result);
						}
					};
					String label = args.getString("button" + i + "text");
					// Kept for keepOpen; without enable0 this stays null, and the password entry
					// then closes normally.
					if (i == 0) positive = listener;
					if (i == 0) builder.setPositiveButton(label, listener);
					else if (i == 1) builder.setNegativeButton(label, listener);
					else builder.setNeutralButton(label, listener);
				}
				// The password entry (39) stays open until the caller takes it away.
				return id == DialogID.DIALOG_PASSWORD_ENTRY && positive != null ? keepOpen(builder.create(), positive) : builder.create();
			}
			case DialogID.DIALOG_RATE_AND_COMMENT:
				return rate(args);
			case DialogID.DIALOG_FORUM_ACKNOWLEDGE:
				// Reversed order: the positive button reports 1, and the negative one reports 0
				// with "cancel" true.
				return alert(phrase("forum_acknowledgement_title"), phrase("forum_acknowledgement"))
						.setPositiveButton(phrase("forum_acknowledgement_ok"), button(1))
						.setNegativeButton(phrase("forum_acknowledgement_cancel"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int w) {
								Bundle result = new Bundle(args);
								result.putBoolean("cancel", true);
								report(0, result);
							}
						}).create();
			case DialogID.DIALOG_EULA: {
				// The EULA text is filled in later into R.id.text.
				ScrollView scroll = new ScrollView(requireActivity());
				LinearLayout layout = column();
				TextView text = new TextView(requireActivity());
				text.setId(R.id.text);
				text.setText(phrase("loading_wait"));
				layout.addView(text);
				scroll.addView(layout);
				// Not cancelable, so only the yes and no buttons close it.
				setCancelable(false);
				return new AlertDialog.Builder(requireActivity()).setTitle(args.getString("title")).setView(scroll)
						.setPositiveButton(args.getString("yes"), button(0))
						.setNegativeButton(args.getString("no"), button(1)).create();
			}
			// The only button reports 1.
			case DialogID.DIALOG_PREREQS: {
				// The caller fills the prerequisite list (android.R.id.list).
				ListView list = new ListView(requireActivity());
				list.setId(android.R.id.list);
				return new AlertDialog.Builder(requireActivity()).setView(list)
						.setNegativeButton(phrase("ok"), button(1)).create();
			}
			case DialogID.DIALOG_LIKE:
				return like(args);
		}
		return null;
	}

	/**
	 * Forum dialogs: 35 new post, 36 edit post, 37 reply, 38 edit comment. Button 0 returns
	 * "post_json", button 2 (edits only) asks to delete.
	 */
	private Dialog forumPost(int id, final Bundle args) {
		// Shared by the four forum ids; only the instruction and title phrases change with the id.
		View view = LayoutInflater.from(requireActivity()).inflate(R.layout.forum_post, null);
		final EditText text = (EditText) view.findViewById(R.id.user_text);
		final CheckBox twitter = (CheckBox) view.findViewById(R.id.check_twitter);
		final TextView count = (TextView) view.findViewById(R.id.message_character_count);
		final String countFormat = phrase("forum_text_size");
		((TextView) view.findViewById(R.id.instructions)).setText(phrase(id == DialogID.DIALOG_NEW_POST ? "forum_new_post_text" : id == DialogID.DIALOG_EDIT_POST ? "forum_edit_post_text"
				: id == DialogID.DIALOG_POST_COMMENT ? "forum_new_comment_text" : "forum_edit_comment_text"));
		((TextView) view.findViewById(R.id.check_twitter_text_value)).setText(phrase("forum_post_share"));
		text.setText(args.getString("user_text", ""));
		twitter.setChecked(args.getBoolean("check_twitter", false));
		// The counter pattern gets the text length and 0. With "%d", a 12-character text shows
		// "12"; the counter updates after each edit.
		count.setText(format(countFormat, text.length(), 0));
		text.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int c, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int c) {}
			public void afterTextChanged(Editable s) {
				count.setText(format(countFormat, s.length(), 0));
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
				.setTitle(phrase(id == DialogID.DIALOG_NEW_POST ? "forum_post_message" : id == DialogID.DIALOG_EDIT_POST ? "forum_edit_message" : id == DialogID.DIALOG_POST_COMMENT ? "forum_post_comment" : "forum_edit_comment"))
				.setView(view)
				.setPositiveButton(phrase("post"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int w) {
						Bundle result = new Bundle(args);
						// The result is {"msg": text, "twitter": "Y" or "N"}. If building it
						// throws, the result is reported without "post_json".
						try {
							result.putString("post_json", new JSONObject().put("msg", text.getText().toString())
									.put("twitter", twitter.isChecked() ? "Y" : "N").toString());
						} catch (Exception e) {
						}
						report(0, result);
					}
				})
				.setNegativeButton(phrase("cancel"), button(1));
		// Only the two edit ids get the delete button, which reports 2.
		if (id == DialogID.DIALOG_EDIT_POST || id == DialogID.DIALOG_EDIT_COMMENT) builder.setNeutralButton(phrase("delete"), button(2));
		return builder.create();
	}

	/**
	 * Rating and comment: button 0 returns "rating", "comment" and the comment as "post_json" for
	 * the linked forum; button 2 opens that forum.
	 */
	private Dialog rate(final Bundle args) {
		View view = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_rate, null);
		final RatingBar rating = (RatingBar) view.findViewById(R.id.rating);
		final EditText comment = (EditText) view.findViewById(R.id.user_text);
		// A linked_forum_id of 0 or none hides the comment box and the forum button. A missing
		// "is_rating_allowed" counts as allowed.
		boolean forum = args.getInt("linked_forum_id", 0) != 0;
		boolean ratingAllowed = args.getBoolean("is_rating_allowed", true);
		((TextView) view.findViewById(R.id.title)).setText(phrase("rate_comment"));
		((TextView) view.findViewById(R.id.instructions)).setText(phrase("rate_comment_stars_text"));
		((TextView) view.findViewById(R.id.commentInstructions)).setText(phrase("rate_comment_instructions"));
		view.findViewById(R.id.instructions).setVisibility(ratingAllowed ? View.VISIBLE : View.GONE);
		rating.setVisibility(ratingAllowed ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.commentInstructions).setVisibility(forum ? View.VISIBLE : View.GONE);
		comment.setVisibility(forum ? View.VISIBLE : View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity()).setTitle(args.getString("title")).setView(view)
				.setPositiveButton(phrase("ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int w) {
						Bundle result = new Bundle(args);
						// The rating is taken from the bar even when the bar is hidden.
						result.putFloat("rating", rating.getRating());
						result.putString("comment", comment.getText().toString());
						try {
							// Sharing is fixed at "N" here, unlike in forumPost.
							result.putString("post_json", new JSONObject().put("msg", comment.getText().toString()).put("twitter", "N").toString());
						} catch (Exception e) {
						}
						report(0, result);
					}
				})
				.setNegativeButton(phrase("cancel"), button(1));
		if (forum) builder.setNeutralButton(phrase("forum_comment"), button(2));
		return builder.create();
	}

	/**
	 * Like: the thumb toggles; button 0 returns "thumbs_up".
	 */
	private Dialog like(final Bundle args) {
		View view = LayoutInflater.from(requireActivity()).inflate(R.layout.rating_like, null);
		final ImageButton up = (ImageButton) view.findViewById(R.id.btn_up);
		// Starts selected only when "rate" is exactly "yes".
		up.setSelected("yes".equals(args.getString("rate")));
		up.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setSelected(!v.isSelected());
			}
		});
		return new AlertDialog.Builder(requireActivity()).setTitle(args.getString("title")).setView(view)
				.setPositiveButton(phrase("ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int w) {
						Bundle result = new Bundle(args);
						// Reports the thumb state as it stands when OK is pressed.
						result.putBoolean("thumbs_up", up.isSelected());
						report(0, result);
					}
				})
				.setNegativeButton(phrase("cancel"), button(1)).create();
	}
}
