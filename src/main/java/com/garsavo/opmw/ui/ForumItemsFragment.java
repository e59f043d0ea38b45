/*
 * Shows one forum's posts and their comments as a flat list that is downloaded from the server a
 * page at a time. Through dialogs and a per-row context menu the user can post, edit, delete,
 * approve, reply to and attach files to entries. downloadItems fetches on a worker thread and
 * then, on the UI thread, rebuilds or extends four parallel lists (items, level, itemMessages,
 * itemIDs) that IconicAdapter renders. items and level hold one entry per post or comment, while
 * itemMessages and itemIDs may carry one extra trailing load-more row. A context-menu choice
 * records the row in currentItemClickedId and currentItemClickedParentId for the dialog callbacks,
 * and each server change reloads from the first page; download events for attachments and avatars
 * arrive through EventBus.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.DownloadFileProgressEvent;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumItemsFragment extends OnPointListFragment implements ApplicationEventListener,
        FileTransferProgressListener {
	private static final String LOG_TAG = "ForumItemsFragment";
	private static final boolean DBG = false;

	/**
	 * Sentinel id stored in itemIDs for the trailing load-more row; onListItemClick and the
	 * adapter test for it to tell that row from real entries.
	 */
	private static final int LOAD_MORE_ITEMS = -2;

	/**
	 * Request code stored in the fragment arguments when the attachment picker is opened, and
	 * matched in onActivityResult when onResume replays the result.
	 */
	private static final int ADD_ATTACHMENT = 1;

	/**
	 * Holds one list row's views and looks each one up with findViewById only on first use,
	 * caching it so a recycled row skips repeated lookups; the adapter stores an instance as the
	 * row's tag.
	 */
	public class ForumViewWrapper {
		View base;
		TextView title = null;
		TextView user = null;
		TextView date = null;
		TextView description = null;
		TextView approval = null;
		ImageView gravatar = null;
		ImageView attached = null;
		RelativeLayout background = null;
		RelativeLayout cardContainer = null;

		public ForumViewWrapper(View base) {
			this.base = base;
		}

		public TextView getApproval() {
			if (approval == null) {
				approval = (TextView) base.findViewById(R.id.approval);
			}

			return approval;
		}

		public ImageView getAttached() {
			if (attached == null) {
				attached = (ImageView) base.findViewById(R.id.attached);
			}

			return attached;
		}

		public RelativeLayout getBackground() {
			if (background == null) {
				background = (RelativeLayout) base.findViewById(R.id.background);
			}

			return background;
		}


		public RelativeLayout getCardContainer() {
			if (cardContainer == null) {
				cardContainer = (RelativeLayout) base.findViewById(R.id.card_container);
			}

			return cardContainer;
		}

		public TextView getDate() {
			if (date == null) {
				date = (TextView) base.findViewById(R.id.date);
			}

			return date;
		}

		public TextView getDescription() {
			if (description == null) {
				description = (TextView) base.findViewById(R.id.description);
				// Set once here so links inside the description text can be tapped; the cache
				// keeps it from being set again on every bind.
				description.setMovementMethod(LinkMovementMethod.getInstance());
			}

			return description;
		}

		public ImageView getGravatar() {
			if (gravatar == null) {
				// The avatar image lives under the view id type, the same id the avatar download
				// handler looks up on visible rows.
				gravatar = (ImageView) base.findViewById(R.id.type);
			}

			return gravatar;
		}

		public TextView getTitle() {
			if (title == null) {
				title = (TextView) base.findViewById(R.id.title);
			}

			return title;
		}

		public TextView getUser() {
			if (user == null) {
				user = (TextView) base.findViewById(R.id.user);
			}

			return user;
		}
	}

	/**
	 * Rebuilt on a full reload and only notified on an append; it wraps itemMessages, so it must
	 * see the same list instance that downloadItems mutates.
	 */
	IconicAdapter listContent;
	/**
	 * Application-wide state giving access to the server connector, phrases, database and file
	 * pool; set lazily in onActivityCreated or onResume, and most methods dereference it without a
	 * null check.
	 */
	private ApplicationState rec;

	/**
	 * Display text per row, parallel to itemIDs; both may end with one extra load-more entry that
	 * items and level lack.
	 */
	private ArrayList<String> itemMessages;
	private ArrayList<Integer> itemIDs;

	/**
	 * One JSON object per post or comment in display order, each given a parent field: 0 for a
	 * post, or the post's msgid for a comment. level holds 0 for a post and 1 for a comment at the
	 * same index.
	 */
	private ArrayList<JSONObject> items;
	private ArrayList<Integer> level;
	private File attachmentFile;
	private int forumId;
	private String forumName;

	private String forumDesc;
	/**
	 * Message id of the row chosen in the context menu, read by the dialog callbacks and reset to
	 * 0 after each server request completes.
	 */
	private int currentItemClickedId = 0;
	/**
	 * Parent of the chosen row, copied from its parent field: 0 for a post, the post id for a
	 * comment, or -1 if the field could not be read as JSON.
	 */
	private int currentItemClickedParentId = 0;

	private JSONObject initialJSONObjectFromGateway;

	private JSONArray itemsJSONArrayFromGateway;

	/**
	 * Total number of entries the server reports for the forum; stays -1 until downloadItems
	 * stores the first count.
	 */
	private int itemCount;

	/**
	 * Server offset of the last page loaded; pages step by 16, so it runs 0, 16, 32 and so on.
	 */
	private int offset = 0;

	private boolean mDualPane;// determines single pane vs dual pane
	// layouts

	private int hashCode;

	private Dialog mProgress;


	DownloadFile downloadFile;

	private boolean started;


	public ForumItemsFragment() {
		super();

		itemCount = -1;
		started = false;


	}

	/**
	 * Fetches one page of forum entries on a new thread and merges it into the list on the UI
	 * thread. With append false it restarts from offset 0 and replaces all lists; with append true
	 * it requests the page after the current offset and adds to the existing lists.
	 */
	private void downloadItems(final boolean append) {

		// Falls back to a full replace when nothing has been loaded yet, since appending needs the
		// lists to exist.
		final boolean replace = !append || items == null;
		// Example: after pages at 0 and 16 the offset is 16, so the next append asks for 32; a
		// replace always asks for 0.
		final int requestOffset = replace ? 0 : offset + 16;

		setCustomProgressBarIndeterminateVisibility(true);
		new Thread(new Runnable() {

			public void run() {
				try {
					ValueHolder<Integer> code = new ValueHolder<Integer>(200);

					// code starts at 200 and is overwritten by the connector with the result code,
					// which selects the branch below.
					String jsonString = rec.connector.downloadString(Request.getForumItemsURL(rec, forumId, requestOffset), code, hashCode, true);

					int resultCode = code.getValue();

					if (resultCode == ErrorCode.NO_ERROR) {

						// These fields are written here on the worker thread and read by the
						// UI-thread runnable posted afterwards.
						setInitialJSONObjectFromGateway(new JSONObject(jsonString));
						setItemCount(getInitialJSONObjectFromGateway().getInt("itemcount"));
						setItemsJSONArrayFromGateway(getInitialJSONObjectFromGateway().getJSONArray("items"));

					} else if (resultCode == ErrorCode.CONNECTION_GENERAL_NO_INTERNET) {
						// Each failure branch shows a toast, clears the loading footer and returns
						// before anything touches the lists, so the previous contents stay on
						// screen.
						Messenger.displayToast("offline_mode", rec);
						onDownloadFailed();
						return;
					} else if (resultCode == ErrorCode.CONNECTION_GENERAL_SSL_FAILED) {
						Messenger.displayToast("connection_ssl_failed", resultCode, rec);
						onDownloadFailed();
						return;
					} else if (resultCode == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT) {
						Messenger.displayToast("connection_timeout", resultCode, rec);
						onDownloadFailed();
						return;
					} else {
						Messenger.displayToast("connection_failed", resultCode, rec);
						onDownloadFailed();
						return;
					}

				} catch (JSONException e) {
					Logger.log(LOG_TAG, e);
					onDownloadFailed();
					return;
				} catch (Exception e) {
					Logger.log(LOG_TAG, e);
					onDownloadFailed();
					return;
				}

				// A fragment detached while the request ran has no activity, and the result is
				// dropped.
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {

					public void run() {
						try {

							// A replace starts fresh lists. An append first removes the trailing
							// load-more entry, whose click started this append, from itemMessages
							// and itemIDs, so the new page goes where that entry was.
							if (replace) {
								items = new ArrayList<JSONObject>();
								itemMessages = new ArrayList<String>();
								itemIDs = new ArrayList<Integer>();
								level = new ArrayList<Integer>();
							} else {
								itemMessages.remove(itemMessages.size() - 1);
								itemIDs.remove(itemIDs.size() - 1);
							}
							// offset only advances once the page has arrived, so a failed request
							// leaves the next attempt at the same page.
							offset = requestOffset;

							for (int i = 0; i < getItemsJSONArrayFromGateway().length(); i++) {
								JSONObject forumItem = getItemsJSONArrayFromGateway().getJSONObject(i);

								// Posts get parent 0 and their comments get the post's msgid,
								// which lets onContextItemSelected and showPostDialog tell a
								// comment's post from a post.
								forumItem.put("parent", 0);
								items.add(forumItem);
								itemMessages.add(forumItem.getString("msg"));
								itemIDs.add(forumItem.getInt("msgid"));

								level.add(0);
								Logger.log(LOG_TAG, "Adding item: " + forumItem.getString("msg") + " posted " + forumItem.getString("time"));
								// Comments follow their post directly with level 1, flattening the
								// thread into display order; a post with two comments fills three
								// consecutive slots.
								JSONArray CommentJSONArray = forumItem.getJSONArray("comments");

								for (int j = 0, l = CommentJSONArray.length(); j < l; j++) {
									JSONObject comment = CommentJSONArray.getJSONObject(j);

									comment.put("parent", forumItem.getString("msgid"));

									items.add(comment);
									itemMessages.add(comment.getString("msg"));
									itemIDs.add(comment.getInt("msgid"));
									level.add(1);
									Logger.log(LOG_TAG, "Adding comment to item(" + forumItem.getInt("msgid") + "): " + forumItem.getString("msg")
											+ " posted " + forumItem.getString("time"));

								}
							}

							// Adds the load-more row only when the server holds entries beyond
							// this page; with 40 entries it appears at offsets 0 and 16 (40 > 16,
							// 40 > 32) but not at 32 (40 > 48 is false).
							if (getItemCount() > (getOffset() + 16)) {
								itemMessages.add(rec.phrases.getPhrase("forum_items_load_more"));
								itemIDs.add(LOAD_MORE_ITEMS);
							}

							hideLoadingIndicator();

							// An append reuses the adapter because it already wraps itemMessages;
							// a replace made new lists, so a new adapter has to be bound to them.
							if (listContent != null && append) {
								listContent.notifyDataSetChanged();
							} else {
								listContent = new IconicAdapter(rec.getActiveActivity(), R.layout.forumitemrow, R.id.title, itemMessages);

								setListAdapter(listContent);
								getListView().setTextFilterEnabled(true);
							}

						} catch (JSONException e) {
						}
					}

				});

			}
		}).start();

	}

	/**
	 * Hides the loading footer and, on the UI thread, redraws the list as it stands.
	 */
	private void onDownloadFailed() {
		hideLoadingIndicator();
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				public void run() {
					if (listContent != null) {
						listContent.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * @return the hashCode
	 */
	private int getHashCode() {
		return hashCode;
	}

	/**
	 * @return the initialJSONObjectFromGateway
	 */
	private JSONObject getInitialJSONObjectFromGateway() {
		return initialJSONObjectFromGateway;
	}

	/**
	 * @return the itemCount
	 */
	private int getItemCount() {
		return itemCount;
	}

	/**
	 * @return the itemsJSONArrayFromGateway
	 */
	private JSONArray getItemsJSONArrayFromGateway() {
		return itemsJSONArrayFromGateway;
	}

	private void i18n() {
		getActivity().setTitle(forumName);
	}

	/**
	 * Always attaches an arguments bundle, since onActivityCreated and onContextItemSelected read
	 * and write getArguments() without a null check.
	 */
	public static ForumItemsFragment newInstance(Bundle args) {
		ForumItemsFragment f = new ForumItemsFragment();

		if (args != null) {
			f.setArguments(args);
		} else {
			f.setArguments(new Bundle());
		}

		return f;
	}

	/**
	 * Refresh the current data
	 */
	private void refresh() {
		downloadItems(false);
	}

	/**
	 * @param initialJSONObjectFromGateway
	 *            the initialJSONObjectFromGateway to set
	 */
	private void setInitialJSONObjectFromGateway(JSONObject initialJSONObjectFromGateway) {
		this.initialJSONObjectFromGateway = initialJSONObjectFromGateway;
	}


	/**
	 * @param itemCount
	 *            the itemCount to set
	 */
	private void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	/**
	 * @param itemsJSONArrayFromGateway
	 *            the itemsJSONArrayFromGateway to set
	 */
	private void setItemsJSONArrayFromGateway(JSONArray itemsJSONArrayFromGateway) {
		this.itemsJSONArrayFromGateway = itemsJSONArrayFromGateway;
	}

	/**
	 * Shows or hides the loading footer from any thread by posting to the UI thread; if the
	 * activity is already gone, the resulting exception is caught and nothing happens.
	 */
	private void setCustomProgressBarIndeterminateVisibility(final boolean visible) {
		try {
			getActivity().runOnUiThread(new Runnable() {

				public void run() {
					LinearLayout loadingFooter = (LinearLayout) getView().findViewById(R.id.loading);
					if (loadingFooter != null) {
						loadingFooter.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				}
			});

		} catch (Exception e) {

		}
	}

	/**
	 * Asks for confirmation, then sends the delete request for currentItemClickedId on a worker
	 * thread under a busy dialog. Afterwards, on the UI thread, it reloads the list and clears the
	 * chosen id.
	 */
	private void showConfirmDeleteDialog() {
		Bundle args = new Bundle();
		args.putString("title", rec.phrases.getPhrase("delete"));
		args.putString("message", rec.phrases.getPhrase("confirm_delete"));
		args.putString("yes", rec.phrases.getPhrase("yes"));
		args.putString("no", rec.phrases.getPhrase("no"));

		CustomDialogFragment cdf = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, args, new DialogEventListener() {

			@Override
			public void onButtonClicked(int button, Bundle args) {
				// Only button 0 confirms; any other button sends no request.
				switch (button) {
					case 0:
						ForumItemsFragment.this.showBusyDialog();

						new Thread(new Runnable() {

							public void run() {
								rec.connector.sendRequest(Request.getForumDeleteItemURL(rec, forumId, currentItemClickedId), hashCode);

								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										dismissDialogById(DialogID.DIALOG_PLEASE_WAIT);
										refreshFragment();
										resetCurrentItemClickedId();
									}
								});
							}
						}).start();

						break;
				}// switch
			}// onButtonClicked
		});

		// The dialog object is handed back through this listener and kept in mProgress, where the
		// progress event handler may update it.
		cdf.subscribeToDataEvents(new DialogDataListener() {
			@Override
			public void onReceiveDialog(Dialog d) {
				setProgressDialog(d);
			}
		});

		cdf.show(getFragmentManager(), "dialog34");
	}

	/**
	 * Same confirm-then-request flow as the delete dialog, but it removes the attachment of
	 * currentItemClickedId.
	 */
	private void showConfirmRemoveDialog() {
		Bundle args = new Bundle();
		args.putString("title", rec.phrases.getPhrase("remove_attachment"));
		args.putString("message", rec.phrases.getPhrase("confirm_remove"));
		args.putString("yes", rec.phrases.getPhrase("yes"));
		args.putString("no", rec.phrases.getPhrase("no"));

		CustomDialogFragment cdf = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, args, new DialogEventListener() {

			@Override
			public void onButtonClicked(int button, Bundle args) {
				switch (button) {
					case 0:
						ForumItemsFragment.this.showBusyDialog();

						new Thread(new Runnable() {

							public void run() {
								rec.connector.sendRequest(Request.getForumRemoveFileURL(rec, currentItemClickedId), hashCode);

								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										dismissDialogById(DialogID.DIALOG_PLEASE_WAIT);
										refreshFragment();
										resetCurrentItemClickedId();
									}
								});
							}
						}).start();

						break;
				}// switch
			}// onButtonClicked
		});

		cdf.subscribeToDataEvents(new DialogDataListener() {
			@Override
			public void onReceiveDialog(Dialog d) {
				setProgressDialog(d);
			}
		});

		cdf.show(getFragmentManager(), "dialog34");
	}

	/**
	 * Shows the file-download dialog unless one tagged dialog15 already exists; its button 0
	 * cancels the file pool's current download. Sizes of -1, as viewAttachment passes before the
	 * size is known, leave the progress bar unset.
	 */
	private void showDownloadingAttachmentDialog(final int fileSize, final int fileProgress) {

		Fragment frag = getFragmentManager().findFragmentByTag("dialog15");
		if (frag != null) {
			return;
		}

		CustomDialogFragment cdf = CustomDialogFragment.newInstance(DialogID.DIALOG_LOADING_FILE, null, new DialogEventListener() {

			@Override
			public void onButtonClicked(int button, Bundle args) {
				switch (button) {
					case 0:
						if (rec.filePool != null) {
							rec.filePool.cancelCurrentDownload();
						}
						break;
				}// switch
			}// onButtonClicked
		});

		cdf.subscribeToDataEvents(new DialogDataListener() {
			@Override
			public void onReceiveDialog(Dialog d) {
				setProgressDialog(d);

				if (fileSize > -1 && fileProgress > -1) {
					((ProgressDialog) getProgressDialog()).setMax(fileSize);
					((ProgressDialog) getProgressDialog()).setProgress(fileProgress);
				}
			}

		});

		cdf.show(getFragmentManager(), "dialog15");
	}

	/**
	 * Shows a please-wait dialog; when reloadItemsWhenDismissed is true, dismissing it reloads the
	 * list from the first page.
	 */
	private void showIndeterminateDialog(final boolean reloadItemsWhenDismissed) {

		Bundle args = new Bundle();
		args.putString("title", rec.phrases.getPhrase("forum_posting_message"));
		args.putString("message", rec.phrases.getPhrase("please_wait"));

		CustomDialogFragment cdf = CustomDialogFragment.newInstance(DialogID.DIALOG_PLEASE_WAIT, args, null, new DialogDataListener() {

			@Override
			public void onReceiveDialog(Dialog d) {
				if (reloadItemsWhenDismissed) {
					d.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							reloadItems();
							dialog.dismiss();
						}
					});
				}
			}
		});

		cdf.show(getActivity().getSupportFragmentManager(), "dialog33");
	}

	/**
	 * Confirm-then-request flow that sends an approval for currentItemClickedId;
	 * onCreateContextMenu offers it only to managers on entries whose approved field is N.
	 */
	private void showManageApprovalDialog() {
		Bundle args = new Bundle();
		args.putString("title", rec.phrases.getPhrase("manage_approval"));
		args.putString("message", rec.phrases.getPhrase("manage_approval_text"));
		args.putString("yes", rec.phrases.getPhrase("yes"));
		args.putString("no", rec.phrases.getPhrase("no"));

		CustomDialogFragment cdf = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, args, new DialogEventListener() {

			@Override
			public void onButtonClicked(int button, Bundle args) {
				switch (button) {
					case 0:
						showBusyDialog();

						new Thread(new Runnable() {

							public void run() {
								rec.connector.sendRequest(Request.getForumApproveURL(rec, currentItemClickedId), hashCode);
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										dismissDialogById(DialogID.DIALOG_PLEASE_WAIT);
										refreshFragment();
										resetCurrentItemClickedId();
									}
								});

							}

						}).start();

						break;
				}// switch
			}// onButtonClicked
		});

		cdf.subscribeToDataEvents(new DialogDataListener() {
			@Override
			public void onReceiveDialog(Dialog d) {
				setProgressDialog(d);
			}
		});

		cdf.show(getFragmentManager(), "dialog34");
	}

	/**
	 * Shows the compose dialog for a new post, an edit or a comment, chosen by id. On button 0 it
	 * sends the dialog's post_json to the matching URL on a worker thread, then reloads and clears
	 * the chosen id. Button 2 opens the delete confirmation.
	 */
	private void showPostDialog(final int id, Bundle args) {

		CustomDialogFragment cdf = CustomDialogFragment.newInstance(id, args, new DialogEventListener() {

			@Override
			public void onButtonClicked(int button, final Bundle args) {
				switch (button) {
					case 0:

						new Thread(new Runnable() {

							public void run() {
								if (id == DialogID.DIALOG_NEW_POST) {
									rec.connector.sendUpdateRequest(Request.getForumPostItemURL(rec, forumId), args.getString("post_json"), hashCode);
								} else if (id == DialogID.DIALOG_EDIT_POST) {
									rec.connector.sendUpdateRequest(Request.getForumUpdateItemURL(rec, forumId, currentItemClickedId), args.getString("post_json"),
											hashCode);
								} else if (id == DialogID.DIALOG_POST_COMMENT) {
									try {
										// Every row has a parent field after a download, so a
										// comment replies to its post and a post to itself.
										// Example: comment 57 under post 12 has parent 12, so the
										// reply goes to 12; post 12 has parent 0, so it falls back
										// to 12.
										JSONObject parentItem = items.get(itemIDs.indexOf(currentItemClickedId));
										int parentId = parentItem.has("parent") && currentItemClickedParentId != 0 ? currentItemClickedParentId
												: currentItemClickedId;

										rec.connector.sendUpdateRequest(Request.getForumPostCommentURL(rec, forumId, parentId), args.getString("post_json"),
												hashCode);
									} catch (Exception e) {
									}
								} else if (id == DialogID.DIALOG_EDIT_COMMENT) {
									// An edited comment is addressed by its post id together with
									// its own id.
									rec.connector.sendUpdateRequest(Request.getForumUpdateCommentURL(rec, forumId, currentItemClickedParentId, currentItemClickedId),
											args.getString("post_json"), hashCode);
								}

								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										dismissDialogById(DialogID.DIALOG_PLEASE_WAIT);
										refreshFragment();
										resetCurrentItemClickedId();
									}
								});

							}

						}).start();

						break;
					case 1:

						break;
					case 2:

						confirmDelete();
						break;
				}// switch
			}// onButtonClicked
		});

		cdf.subscribeToDataEvents(new DialogDataListener() {
			@Override
			public void onReceiveDialog(Dialog d) {
				setProgressDialog(d);
			}
		});

		cdf.show(getFragmentManager(), "dialog" + id);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			if (rec == null) {
				rec = ((ApplicationState) getActivity().getApplication());
				rec.setActiveFragment(this);
			}

			View vLeftPane = getActivity().findViewById(R.id.leftpane);

			mDualPane = vLeftPane != null && vLeftPane.getVisibility() == View.VISIBLE;

			Bundle extras = getArguments();

			forumName = extras.getString("com.garsavo.opmw.forum");
			forumDesc = extras.getString("com.garsavo.opmw.forumdesc");

			// The id arrives as a long and is narrowed to int; a missing id gives -1, which shows
			// an error toast and pops this fragment.
			forumId = (int) extras.getLong("com.garsavo.opmw.id", -1);


			((TextView) getView().findViewById(R.id.quick_return_title)).setText(forumName);

			if (forumDesc != null && forumDesc.length() > 0) {
				((TextView) getView().findViewById(R.id.quick_return_description)).setText(Html.fromHtml(forumDesc));
				getView().findViewById(R.id.quick_return_description).setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.quick_return_description).setVisibility(View.GONE);
			}


			((TextView) getView().findViewById(R.id.reply)).setText(rec.phrases.getPhrase("reply"));
			getView().findViewById(R.id.reply_container).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openNewPostDialog();
				}
			});

			if (forumId == -1) {
				Messenger.displayToast("unforseen_error", rec);
				getFragmentManager().popBackStack();
			} else {
				// Registers the list so long presses build the menu in onCreateContextMenu.
				registerForContextMenu(getView().findViewById(android.R.id.list));

				// A forum_acknowledgement phrase that is empty or equal to its own key counts as
				// none, and items load at once.
				if (rec.phrases.getPhrase("forum_acknowledgement").equals("") || rec.phrases.getPhrase("forum_acknowledgement").equals("forum_acknowledgement")) {
					downloadItems(false);
				} else {
					// A stored time of 0 means not yet acknowledged; the reset_bookmark menu item
					// writes 0 so the dialog shows again.
					long lastViewTime = rec.db.getLongUserPreference(PrefsUtils.getUserId(rec), "user_last_acknowledged_forum_message", 0L);

					if (lastViewTime == 0) {
						showDialogForumAcknowledgement();
					} else {
						downloadItems(false);
					}
				}
			}

			setHasOptionsMenu(true);
		} catch (Exception e) {

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ADD_ATTACHMENT) {
			if (data != null && data.hasExtra("com.garsavo.opmw.fileId")) {

				Thread m = new Thread(new Runnable() {

					public void run() {
						rec.connector.sendRequest(
								Request.getForumAttachFileURL(rec, data.getIntExtra("com.garsavo.opmw.message", -1),
										data.getIntExtra("com.garsavo.opmw.fileId", -1)), hashCode);
						Activity activity = getActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {

								public void run() {
									reloadItems();
								}
							});
						}
					}

				});
				m.start();

			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		currentItemClickedId = itemIDs.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		try {
			// org.json's getInt accepts the comment's parent stored as a numeric string, so both
			// posts and comments yield an int here.
			currentItemClickedParentId = items.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position).getInt("parent");
		} catch (NumberFormatException e) {
			Logger.log(LOG_TAG, e);
		} catch (JSONException e) {
			currentItemClickedParentId = -1;
			Logger.log(LOG_TAG, e);
		}

		if (item.getTitle().equals(rec.phrases.getPhrase("edit"))) {
			int level = this.level.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);

			try {
				// Posts open the edit-post dialog and comments the edit-comment dialog, both
				// prefilled with the text, its length and whether twitter is Y.
				if (level == 0) {
					Bundle args = new Bundle();
					args.putString("user_text", items.get(itemIDs.indexOf(currentItemClickedId)).getString("msg"));
					args.putInt("forum_text_size", items.get(itemIDs.indexOf(currentItemClickedId)).getString("msg").length());
					args.putBoolean("check_twitter", items.get(itemIDs.indexOf(currentItemClickedId)).getString("twitter").equals("Y"));
					showPostDialog(DialogID.DIALOG_EDIT_POST, args);
				} else {
					Bundle args = new Bundle();
					args.putString("user_text", items.get(itemIDs.indexOf(currentItemClickedId)).getString("msg"));
					args.putInt("forum_text_size", items.get(itemIDs.indexOf(currentItemClickedId)).getString("msg").length());
					args.putBoolean("check_twitter", items.get(itemIDs.indexOf(currentItemClickedId)).getString("twitter").equals("Y"));
					showPostDialog(DialogID.DIALOG_EDIT_COMMENT, args);
				}
			} catch (Exception e) {
			}

		}

		if (item.getTitle().equals(rec.phrases.getPhrase("reply"))) {
			showPostDialog(DialogID.DIALOG_POST_COMMENT, null);
		} else if (item.getTitle().equals(rec.phrases.getPhrase("delete"))) {
			showConfirmDeleteDialog();
		} else if (item.getTitle().equals(rec.phrases.getPhrase("view_attachment"))) {
			viewAttachment(currentItemClickedId);
		} else if (item.getTitle().equals(rec.phrases.getPhrase("add_attachment"))) {
			// Stores the request code in the arguments so onResume can replay the picker's result
			// once this fragment returns from the back stack.
			getArguments().putInt("requestCode", ADD_ATTACHMENT);

			Bundle args = new Bundle();
			args.putString("com.garsavo.opmw.from", "forum");
			args.putInt("com.garsavo.opmw.message", itemIDs.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position));

			getFragmentManager().beginTransaction().replace(R.id.details, RecordedMediaFragment.newInstance(args), "recordedmedia")
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
		} else if (item.getTitle().equals(rec.phrases.getPhrase("remove_attachment"))) {
			showConfirmRemoveDialog();
		} else if (item.getTitle().equals(rec.phrases.getPhrase("manage_approval"))) {
			showManageApprovalDialog();
		} else {
			Logger.log(LOG_TAG, "TODO: Implement " + item.getTitle());
		}

		// Returning false lets Android keep dispatching the selection to other handlers.
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		menu.setHeaderTitle(rec.phrases.getPhrase("forum_options_menu"));

		getActivity().setTheme(R.style.DarkText);

		try {
			if (items.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position).getString("edit").equals("Y")) {
				menu.add(rec.phrases.getPhrase("edit"));
				menu.add(rec.phrases.getPhrase("delete"));
				if (level.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position) == 0) {
					if (items.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position).getInt("fileid") != 0) {
						menu.add(rec.phrases.getPhrase("remove_attachment"));
					} else {
						menu.add(rec.phrases.getPhrase("add_attachment"));
					}
				}
			}

			if (items.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position).getInt("fileid") != 0) {
				menu.add(rec.phrases.getPhrase("view_attachment"));
			}

			menu.add(rec.phrases.getPhrase("reply"));

			// The mgr flag comes from the top-level response of the latest download, not from the
			// row.
			if (initialJSONObjectFromGateway.has("mgr") && initialJSONObjectFromGateway.getString("mgr").equals("Y")) {
				if (items.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position).has("approved")
						&& items.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position).getString("approved").equals("N")) {
					menu.add(rec.phrases.getPhrase("manage_approval"));
				}
			}
		} catch (JSONException e) {
			Logger.log(LOG_TAG, e);
		} catch (Exception e) {
			Logger.log(LOG_TAG, e);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.forum_menu, menu);

		menu.findItem(R.id.new_post).setTitle(rec.phrases.getPhrase("new_post"));
		menu.findItem(R.id.refresh).setTitle(rec.phrases.getPhrase("refresh"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		started = false;
		// the list with the quick-return bar (title, description, reply) under it
		return inflater.inflate(R.layout.fragment_quick_return, container, false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void onFileDownloadHandler(ApplicationDownloadEvent event) {
		int state = event.getAction();
		DownloadFile downloadFile = event.getDownloadFile();

		// These two strings match the ones viewAttachment gives its DownloadFile, so only
		// attachment downloads started there pass.
		if (downloadFile.getItemType().equals("forum_attachment")
				&& downloadFile.getType().equals("forumfile")) {
			if (state == 3) {
				showAttachment(downloadFile.getFile(), FileUtils.getFileExtension(downloadFile.getFile().getName(), false));
			} else if (state == 2) {
				Messenger.displayToast("file_download_failed", rec);
			} else if (state == 4) {
				Messenger.displayToast("file_download_permanently_failed", rec);
			}

			// States 6 and 0 leave the download dialog open; every other state dismisses it.
			if (state != 6 && state != 0) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissDialogById(DialogID.DIALOG_LOADING_FILE);
					}

				});
			}
		} else if (downloadFile.getItemType().equals("forum_avatar")) {
			if (state == 3) {

				// Find our current view and its position to make sure we're in
				// the correct position.
				int itemClickPosition = Integer.parseInt(downloadFile.getTag());

				View view = getListView().getChildAt(itemClickPosition - getListView().getFirstVisiblePosition());

				if (view != null) {

					BitmapDrawable avatar = null;

					ImageView gravatarIcon = (ImageView) view.findViewById(R.id.type);

					if (gravatarIcon != null) {
						avatar = new BitmapDrawable(downloadFile.getFile().getAbsolutePath());

						gravatarIcon.setImageDrawable(avatar);
					}
				}
			}
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFileDownloadProgressHandler(final DownloadFileProgressEvent progressEvent) {
		int progress = progressEvent.getProgress();
		int state = progressEvent.getState();
		DownloadFile df = progressEvent.getDownloadFile();
		if (mProgress != null) {
			if (mProgress instanceof ProgressDialog) {

				if (df != null) {
					((ProgressDialog) mProgress).setMax((int) df.getFileSize());

				}

				((ProgressDialog) mProgress).setMessage(rec.phrases.getPhrase("assignment_message_downloading"));
				((ProgressDialog) mProgress).setProgress(progress);
			}
		}
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		int firstVisiblePosition = ((ListView) getView().findViewById(android.R.id.list)).getFirstVisiblePosition();

		try {
			if (itemIDs.get(position) == LOAD_MORE_ITEMS) {
				ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress_bar);
				progress.setVisibility(View.VISIBLE);
				downloadItems(true);
			} else {
				getActivity().openContextMenu(v);
			}

		} catch (NumberFormatException e) {

			Logger.log(LOG_TAG, e);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.new_post) {
			showPostDialog(DialogID.DIALOG_NEW_POST, null);
		} else if (item.getItemId() == R.id.reset_bookmark) {
			rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_last_acknowledged_forum_message", 0);
		} else if (item.getItemId() == R.id.refresh) {
			FileUtils.clearGravatars();
			refresh();
		}

		return true;
	}

	@Override
	public synchronized void onPause() {
		super.onPause();

		EventBus.getDefault().unregister(this);

		if (rec.filePool != null) {
			rec.filePool.removeCurrentActivity(getActivity());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (rec == null) {
			rec = ((ApplicationState) getActivity().getApplication());
			rec.setActiveFragment(this);
		}

		// Checked first, since EventBus throws when the same subscriber registers twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// Replays a result left by the picker fragment, where the activity holds the result code
		// and intent. The request code is then zeroed and the code set to RESULT_CANCELED so the
		// same result is not handled twice.
		if (isVisible()) {
			Bundle args = getArguments();
			if (args != null && args.containsKey("requestCode")) {
				onActivityResult(args.getInt("requestCode"), ((ResultsInterface) getActivity()).getResultCode(), ((ResultsInterface) getActivity()).getResultIntent());
				args.putInt("requestCode", 0);
				((ResultsInterface) getActivity()).setResultCode(Activity.RESULT_CANCELED);
			}
		}

		try {
			if (ActivityHelper.isHoneycomb()) {
				ActionBar aBar = ((OnPointFragmentActivity) getActivity()).getSupportActionBar();

				if (aBar != null) {
					aBar.show();
				}
			}
		} catch (Exception e) {
		}

		i18n();
	}

	@Override
	public void onLanguageUpdate() {

	}

	@Override
	public void onStateUpdate(int state, Bundle args) {

	}

	@Override
	public synchronized void onValidationUpdate(int state, String errorMessage) {
		if (rec == null) {
			return;
		}

		try {
			ValidationUtils.processActivityValidationRequest(getActivity(), state, errorMessage, rec);
		} catch (Exception e) {

		}
	}

	/**
	 * Opens a downloaded attachment by its extension. Videos go to PlayMediaScreen with the file
	 * path; every other kind goes to an ACTION_VIEW intent with a content-provider URI built from
	 * the path and the MIME type for the extension.
	 */
	public void showAttachment(File attachment, String extension) {
		String filePath = attachment.getAbsolutePath();
		Intent viewIntent = null;
		String category = TypeUtils.getNuggetType(extension);
		String mimeType = TypeUtils.getMimeType(extension);

		if (category.equals("video")) {
			viewIntent = new Intent(getActivity(), PlayMediaScreen.class);
			viewIntent.putExtra("com.garsavo.opmw.filename", filePath);

		} else if (category.equals("audio")) {

			viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setDataAndType(Uri.parse(Path.CONTENT_PROVIDER_PREFIX + "/" + filePath), mimeType);

		} else if (category.equals("image")) {

			viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setDataAndType(Uri.parse(Path.CONTENT_PROVIDER_PREFIX + "/" + filePath), mimeType);

		} else {

			viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setDataAndType(Uri.parse(Path.CONTENT_PROVIDER_PREFIX + "/" + filePath), mimeType);
		}

		startActivity(viewIntent);

	}

	protected void confirmDelete() {
		showConfirmDeleteDialog();
	}

	/**
	 * Looks up a dialog by the tag dialog followed by its id, the form showPostDialog uses, and
	 * removes it if shown.
	 */
	private void dismissDialogById(int id) {

		Fragment dialog = getFragmentManager().findFragmentByTag("dialog" + id);
		if (dialog != null) {
			getFragmentManager().beginTransaction().remove(dialog).commit();
		}
	}

	/**
	 * Removes the acknowledgement dialog, which is shown under the tag dialog44.
	 */
	public void dismissForumAcknowledgement() {

		Fragment dialog = getFragmentManager().findFragmentByTag("dialog44");
		if (dialog != null) {
			getFragmentManager().beginTransaction().remove(dialog).commit();
		}
	}

	/**
	 * @return the currentItemClickedId
	 */
	private int getCurrentItemClickedId() {
		return currentItemClickedId;
	}

	/**
	 * @return the currentItemClickedParentId
	 */
	private int getCurrentItemClickedParentId() {
		return currentItemClickedParentId;
	}

	public int getForumId() {
		return forumId;
	}

	/**
	 * These return the live lists that the adapter shows, and each is null until the first
	 * download succeeds.
	 */
	public ArrayList getItemIDs() {
		return itemIDs;
	}

	public ArrayList getItemMessages() {
		return itemMessages;
	}

	public ArrayList<JSONObject> getItems() {
		return items;
	}

	private ArrayList<Integer> getLevel() {
		return level;
	}

	private Dialog getProgressDialog() {
		return mProgress;
	}

	private int getOffset() {
		return offset;
	}

	private ApplicationState getApplicationState() {
		return rec;
	}

	protected void hideLoadingIndicator() {
		setCustomProgressBarIndeterminateVisibility(false);
	}

	protected void openNewPostDialog() {
		showPostDialog(DialogID.DIALOG_NEW_POST, null);
	}

	/**
	 * Reloads from the first page; the dialog callbacks call this after each server request.
	 */
	protected void refreshFragment() {
		refresh();
	}

	public void reloadItems() {
		downloadItems(false);
	}

	public void resetCurrentItemClickedId() {
		currentItemClickedId = 0;
	}

	private void setProgressDialog(Dialog d) {
		mProgress = d;
	}

	private void showBusyDialog() {
		showIndeterminateDialog(true);
	}

	/**
	 * Shows the acknowledgement dialog. Button 1 stores the current time as the acknowledgement
	 * and loads the items; button 0 with cancel true leaves the forum by popping the back stack.
	 */
	public void showDialogForumAcknowledgement() {
		try {
			CustomDialogFragment cdf = CustomDialogFragment.newInstance(DialogID.DIALOG_FORUM_ACKNOWLEDGE, null);

			cdf.subscribeToDialogEvents(new DialogEventListener() {

				@Override
				public void onButtonClicked(int button, Bundle args) {
					if (button == 0) {
						if (args.containsKey("cancel") && args.getBoolean("cancel")) {
							getFragmentManager().popBackStack();
						}
					} else if (button == 1) {
						getApplicationState().db.setUserPreference(PrefsUtils.getUserId(getApplicationState()), "user_last_acknowledged_forum_message", System.currentTimeMillis());
						reloadItems();
					}
				}
			});

			cdf.show(getFragmentManager(), "dialog44");
		} catch (Exception e) {

		}

	}

	/**
	 * Shows the progress dialog first, then queues the attachment of the row in
	 * currentItemClickedId with the file pool through the transfer service. The result arrives in
	 * onFileDownloadHandler.
	 */
	public void viewAttachment(int itemID) {
		showDownloadingAttachmentDialog(-1, -1);
		try {
			JSONObject item = items.get(itemIDs.indexOf(currentItemClickedId));

			int fileId = item.getInt("fileid");

			// The name is built from the server's fileid and filetype; fileid 12 with filetype pdf
			// gives attachment12.pdf in the content directory.
			attachmentFile = new File(Path.CONTENT_DIRECTORY + "/attachment" + fileId + "." + item.getString("filetype"));
			// A filetype holding separators such as ../ would place the file elsewhere, so any
			// path resolving outside the content directory is refused before the download starts.
			if (!isInContentDirectory(attachmentFile)) {
				throw new IOException("Attachment path outside content directory: " + attachmentFile.getPath());
			}
			long fileSize = item.getLong("filesize");
			downloadFile = new DownloadFile(fileId, "forumfile", "forum_attachment", attachmentFile, fileSize);

			rec.useTransferService(new Runnable() {
				@Override
				public void run() {
					rec.filePool.addDownload(downloadFile, true);
				}
			});

		} catch (JSONException e) {
			Logger.log(LOG_TAG, e);
		} catch (Exception e) {
			Logger.log(LOG_TAG, e);
		}
	}

	/**
	 * Compares canonical parents, so . and .. segments and symbolic links are resolved first. A
	 * file counts as inside only when its parent is exactly the content directory, not a subfolder
	 * of it.
	 */
	private static boolean isInContentDirectory(File file) throws IOException {
		// The parent of a name inside the content directory is the canonical content directory
		// itself.
		File base = new File(Path.CONTENT_DIRECTORY + "/attachment").getCanonicalFile().getParentFile();
		File parent = file.getCanonicalFile().getParentFile();
		return base != null && base.equals(parent);
	}

	/**
	 * Renders itemMessages rows. Posts and comments share one layout with a different indent and
	 * border, and the trailing load-more row gets its own layout.
	 */
	public class IconicAdapter extends ArrayAdapter<String> {
		Activity context;
		List<String> objects;

		public IconicAdapter(Activity context, int resource, int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
			this.objects = objects;

			this.context = context;

		}

		@Override
		public int getCount() {
			// Counts itemMessages, which includes the load-more row, so it can exceed items by
			// one.
			return objects.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			ForumViewWrapper wrapper = null;

			// Only rows tagged with a wrapper are reused; the load-more layout carries no tag, so
			// it is never recycled into an entry row.
			if (row != null && row.getTag() instanceof ForumViewWrapper) {
				wrapper = (ForumViewWrapper) row.getTag();
			} else {

				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.forumitemrow, null);
				wrapper = new ForumViewWrapper(row);
				row.setTag(wrapper);
			}

			try {

				// The load-more row is a separate layout showing only its text.
				if (itemIDs.size() > position && itemIDs.get(position) == LOAD_MORE_ITEMS) {
					row = context.getLayoutInflater().inflate(R.layout.forummorerow, null);

					TextView loadMoreText = (TextView) row.findViewById(R.id.moreitems);
					loadMoreText.setText(itemMessages.get(position));
				} else {

					// Level 0 posts get narrow padding and no border; comments get a left border
					// and 20 padding on the left to indent them under their post.
					if (level != null && level.size() > position && level.get(position) == 0) {
						wrapper.getBackground().setPadding(6, 0, 6, 2);
						wrapper.getCardContainer().setBackground(null);
					} else {
						wrapper.getCardContainer().setBackgroundResource(R.drawable.left_border);
						wrapper.getBackground().setPadding(20, 0, 6, 2);
					}

				}

				// False for the load-more row, which sits at index items.size(), so entry fields
				// are filled only for real entries.
				if (items.size() > position) {
					wrapper.getTitle().setText(new SpannableString(Html.fromHtml(itemMessages.get(position))));
					wrapper.getDate().setText(TimeUtils.formatReadableDateTime(items.get(position).getString("time"), false, rec));

					if (items.get(position).has("approved") && items.get(position).getString("approved").equals("N")) {
						wrapper.getApproval().setText(rec.phrases.getPhrase("pending"));
					} else {
						wrapper.getApproval().setText(rec.phrases.getPhrase(""));
					}
					wrapper.getDescription().setVisibility(View.GONE);
					wrapper.getUser().setText(items.get(position).getString("user"));
					// Rows the user cannot edit get a transparent background.
					if (!items.get(position).getString("edit").equals("Y")) {
						wrapper.getBackground().setBackgroundColor(Color.TRANSPARENT);
					}

					wrapper.getAttached().setVisibility(items.get(position).getInt("fileid") != 0 ? View.VISIBLE : View.GONE);

					// Gravatars
					File avatar = FileUtils.getUserGravatar(rec, position, items.get(position).getInt("userid"), items.get(position).getString("picfile"),
							items.get(position).has("picfilesize") ? items.get(position).getInt("picfilesize") : -1, false);

					// A missing or empty avatar file has length 0 and shows the default avatar; a
					// later avatar download event may replace it on the visible row.
					if (avatar != null && avatar.length() > 0) {

						BitmapDrawable area = new BitmapDrawable(avatar.getAbsolutePath());

						wrapper.getGravatar().setImageDrawable(area);
					} else {
						wrapper.getGravatar().setImageResource(R.drawable.g_avatar);
					}
				}
			} catch (Exception e) {
			}

			return (row);
		}
	}
}
