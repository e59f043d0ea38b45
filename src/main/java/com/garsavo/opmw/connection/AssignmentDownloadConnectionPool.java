/*
 * Runs assignment file downloads one at a time, taking work from a high-priority queue before a
 * low-priority queue and starting each download on its own thread. Callers add, prioritize, pause,
 * resume or cancel work through the public methods. The running AssignmentDownload reports back
 * through the listener callbacks, and most of them clear the current download and call
 * downloadNext to start the next one. Queuing and starting are gated by
 * DownloadWindow.isDownloadPermitted, with a flag that selects the high- or low-priority window.
 * The queues and the current-download field are changed only inside synchronized methods. Most
 * state changes are posted on the default EventBus, but prioritize and remove notices go straight
 * to the active activity.
 */
package com.garsavo.opmw.connection;

import android.app.Activity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Course;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.ScormCourse;

import java.util.ArrayList;
import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;

public class AssignmentDownloadConnectionPool implements AssignmentDownloadStatusListener {

	private static final boolean DBG = false;

	private static final String LOG_TAG =
																			"AssignmentDownloadConnectionPool";
	/**
	 * Asked for the download window on every add and start, and told to end its transaction token
	 * and idle the service once both queues are empty.
	 */
	ApplicationState applicationState;
	/**
	 * The one download that is running or paused, or null when the pool is idle. It is set to a
	 * download only in downloadNext and is cleared by the callbacks, or by
	 * addHighPriorityAssignment when it displaces the download.
	 */
	AssignmentDownload currentAssignmentDownload;
	/**
	 * Drained first by downloadNext. New and promoted high-priority entries are pushed at the
	 * head, so the latest request runs next.
	 */
	public LinkedList<AssignmentDownload> highPriorityQueue;
	/**
	 * Drained only when the high queue is empty. Retries of failed or interrupted low-priority
	 * downloads go to the tail.
	 */
	public LinkedList<AssignmentDownload> lowPriorityQueue;
	/**
	 * Set when addHighPriorityAssignment displaces a download, and cleared by every callback that
	 * can follow. While it is set, a high-priority download that fails or is interrupted lets the
	 * newly requested item start before it is put back at the head.
	 */
	boolean pendingAssignmentDownloadRequest = false;

	public AssignmentDownloadConnectionPool(
																	ApplicationState applicationState) {
		this.applicationState = applicationState;

		highPriorityQueue = new LinkedList<AssignmentDownload>();
		lowPriorityQueue = new LinkedList<AssignmentDownload>();
	}

	/**
	 * Queues at the tail of the low queue; see the two-argument form.
	 */
	private synchronized boolean addLowPriorityAssignment(
																												Assignment assignment) {
		return addLowPriorityAssignment(assignment, false);
	}

	/**
	 * Queues or moves one assignment at priority 0 and starts the pool if it is idle. Returns
	 * false when the low-priority window is closed or an exception escapes, and true otherwise,
	 * including when the assignment is already the current download. An entry already in the low
	 * queue is recreated at the head or tail as onTop asks, so a repeated call moves it rather
	 * than duplicating it. If the assignment is also in the high queue, no low entry is kept.
	 */
	private synchronized boolean addLowPriorityAssignment(
																												Assignment assignment,
																												boolean onTop) {

		try {
			if (DownloadWindow.isDownloadPermitted(
																							applicationState, false)) {
				// Matching runs against a fresh copy. The copy is null for unsupported types, and
				// the low-queue lookup then reports -1.
				Assignment testAssignment =
																	copyAssignmentObject(assignment);

				if (currentAssignmentDownload != null) {
					if ((testAssignment != null)
							&& (currentAssignmentDownload.matches(
																										testAssignment))) {
						return true;
					}
				}

				int lpayIndex =
												getLowPriorityAssignmentDownloadIndex(
																														testAssignment);
				if (lpayIndex == -1) {
					int hpayIndex =
													getHighPriorityAssignmentDownloadIndex(
																																testAssignment);
					if (hpayIndex == -1) {
						// The download wraps the caller's assignment, not the copy, and starts at
						// priority 0.
						AssignmentDownload adl =
																			new AssignmentDownload(
																															applicationState,
																															this,
																															assignment,
																															0);
						if (onTop) {
							lowPriorityQueue.addFirst(adl);
						} else {
							lowPriorityQueue.addLast(adl);
						}

						fileDownloadAdded(adl);
					}
				} else {
					// The old entry is discarded and a new AssignmentDownload takes the position
					// onTop asks for, which posts the added event again.
					lowPriorityQueue.remove(lpayIndex);

					int hpayIndex =
													getHighPriorityAssignmentDownloadIndex(
																																testAssignment);
					if (hpayIndex == -1) {
						AssignmentDownload adl =
																			new AssignmentDownload(
																															applicationState,
																															this,
																															assignment,
																															0);
						if (onTop) {
							lowPriorityQueue.addFirst(adl);
						} else {
							lowPriorityQueue.addLast(adl);
						}

						fileDownloadAdded(adl);
					}
				}

				// Only an idle pool is started here. A running or paused current download keeps
				// its place, and the new entry waits.
				if (currentAssignmentDownload == null) {
					downloadNext();
				}

				return true;
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Builds a new object of the same concrete type from the assignment's getters, for use as a
	 * match key and as the base of the file_locker extra entry. Returns null when the type string
	 * is not nugget, course or scorm, or when isTypeSupported is false. It also returns null when
	 * a getter, cast or constructor throws, because the exception is swallowed, and this covers a
	 * null argument.
	 */
	private synchronized Assignment copyAssignmentObject(
																											Assignment assignment) {

		Assignment testAssignment = null;
		try {
			if (assignment.getAssignmentType()
							.equals("nugget")
					&& assignment.isTypeSupported()) {

				Nugget o = ((Nugget) assignment);

				testAssignment =
												new Nugget(
																		o.getLocalUserId(),
																		o.getId(),
																		o.getName(),
																		o.getDescription(),
																		o.getDuration(),
																		o.getStatus(),
																		o.isApproved(),
																		o.getType(),
																		o.getFilename(),
																		o.getHash(),
																		o.isOptional(),
																		o.getFilesize(),
																		o.getImage(),
																		o.getImage_size(),
																		o.getPoints(),
																		o.getGameScoreType(),
																		o.getMetatags(),
																		o.getDisplayTags(),
																		o.isRatingAllowed(),
																		o.getRating(),
																		o.getUserRating(),
																		o.getLinkedForumId(),
																		o.getAttestId(),
																		o.getAttestMsg(),
																		o.isWifionly(),
																		o.getDueDate(),
																		o.getAltFileName(),
																		o.getAltHash(),
																		o.getAltCalculatedHash(),
																		o.getAltFileSize(),
																		o.getAltLockerId(),
																		o.isFavorite(),
																		o.getFavoriteDate(),
																		o.getLanguage(),
																		o.getDurationSeconds(),
																		o.isRequiredTime(),
																		o.getNotes(),
																		o.getTestIds(),
																		o.getTestInfo(),
																		o.getAssignedDate(),
																		o.getCompletedDate(),
																		o.getAvailEnd(),
																		o.getAccessEnds(),
																		o.isRecommended(),
																		o.getRecommendedById(),
																		o.getRecommendedByName(),
																		o.getRecommendedDate(),
																		o.getForeignSource(),
																		o.getMimeType(),
																		o.isEquivalentCompletion(),
																		o.getUserLike(),
																		o.getLikes(),
																		o.getMobileBrowser(),
																		o.getExtSurvey()
														);		
			} else if (assignment.getAssignmentType()
													.equals("course")
					&& assignment.isTypeSupported()) {

				Course o = ((Course) assignment);

				testAssignment =
												new Course(
																	o.getLocalUserId(),
																	o.getId(),
																	o.getName(),
																	o.getDescription(),
																	o.getDuration(),
																	o.getStatus(),
																	o.isApproved(),
																	o.getHash(),
																	o.isOptional(),
																	o.getFilesize(),
																	o.getImage(),
																	o.getImage_size(),
																	o.getPoints(),
																	o.getGameScoreType(),
																	o.getMetatags(),
																	o.getDisplayTags(),
																	o.isRatingAllowed(),
																	o.getRating(),
																	o.getUserRating(),
																	o.getLinkedForumId(),
																	o.getAttestId(),
																	o.getAttestMsg(),
																	o.isWifionly(),
																	o.getDueDate(),
																	o.getCourseType(),
																	o.getXapiLaunchUrl(),
																	o.isFavorite(),
																	o.getFavoriteDate(),
																	o.getLanguage(),
																	o.getDurationSeconds(),
																	o.isRequiredTime(),
																	o.getNotes(),
																	o.getTestIds(),
																	o.getTestInfo(),
																	o.getAssignedDate(),
																	o.getCompletedDate(),
																	o.getAvailEnd(),
																	o.getAccessEnds(),
																	o.isRecommended(),
																	o.getRecommendedById(),
																	o.getRecommendedByName(),
																	o.getRecommendedDate(),
																	o.getForeignSource(),
																	o.isEquivalentCompletion(),
																	o.getUserLike(),
																	o.getCmi5Json(),
																	o.getCmi5Html(),
																	o.getLikes(),
																	o.getMobileBrowser(),
																	o.getExtSurvey()
													);

			} else if (assignment.getAssignmentType()
													.equals("scorm")
					&& assignment.isTypeSupported()) {

				ScormCourse o = ((ScormCourse) assignment);

				testAssignment =
												new ScormCourse(
																					o.getLocalUserId(),
																					o.getId(),
																					o.getName(),
																					o.getDescription(),
																					o.getDuration(),
																					o.getStatus(),
																					o.isApproved(),
																					o.getHash(),
																					o.isOptional(),
																					o.getFilesize(),
																					o.getImage(),
																					o.getImage_size(),
																					o.getPoints(),
																					o.getGameScoreType(),
																					o.getMetatags(),
																					o.getDisplayTags(),
																					o.isRatingAllowed(),
																					o.getRating(),
																					o.getUserRating(),
																					o.getLinkedForumId(),
																					o.getAttestId(),
																					o.getAttestMsg(),
																					o.getScormVersion(),
																					o.getUserName(),
																					o.getCustId(),
																					o.getUserId(),
																					o.getScormCourseId(),
																					o.isScormFinishClose(),
																					o.isWifionly(),
																					o.getDueDate(),
																					o.isFavorite(),
																					o.getFavoriteDate(),
																					o.getLanguage(),
																					o.getDurationSeconds(),
																					o.isRequiredTime(),
																					o.getNotes(),
																					null,
																					o.getTestIds(),
																					o.getTestInfo(),
																					o.getAssignedDate(),
																					o.getCompletedDate(),
																					o.getAvailEnd(),
																					o.getAccessEnds(),
																					o.isRecommended(),
																					o.getRecommendedById(),
																					o.getRecommendedByName(),
																					o.getRecommendedDate(),
																					o.getForeignSource(),
																					o.isEquivalentCompletion(),
																					o.getUserLike(),
																					o.getLikes(),
																					o.getMobileBrowser(),
																					o.getExtSurvey()
													);

			}
		} catch (Exception e) {
		}

		return testAssignment;
	}

	/**
	 * Starts the next queued download if its window allows. The head is polled into
	 * currentAssignmentDownload, a started event is posted, and the download runs on a new thread.
	 * When both queues are empty, the transaction token is ended and the service is asked to stop
	 * if everything is idle. The field is overwritten without a check, so callers clear it first.
	 */
	private synchronized void downloadNext() {

		if (!highPriorityQueue.isEmpty()) {
			// Each branch checks the window for its own priority. While the high queue holds any
			// entry, a closed high window stops the pool, even if low entries could run; current
			// then stays null until a later call.
			if (DownloadWindow.isDownloadPermitted(
																							applicationState, true)) {
				currentAssignmentDownload = highPriorityQueue.poll();

				Assignment assignment =
																currentAssignmentDownload.getAssignment();

				fileDownloadStarted(assignment.getAssignmentType(),
													assignment.getId());
				(new Thread(currentAssignmentDownload)).start();
			} else {
				return;
			}
		} else if (!lowPriorityQueue.isEmpty()) {
			if (DownloadWindow.isDownloadPermitted(
																							applicationState,
																							false)) {
				currentAssignmentDownload = lowPriorityQueue.poll();

				Assignment assignment =
																currentAssignmentDownload.getAssignment();

				fileDownloadStarted(assignment.getAssignmentType(),
													assignment.getId());
				(new Thread(currentAssignmentDownload)).start();
			} else {
				return;
			}
		} else {
			applicationState.endTransactionToken();
			applicationState.endServiceIfAllIdle();
		}

		logState();
	}

	/**
	 * Unlike the other notices, this one carries the whole AssignmentDownload rather than a type
	 * and an id.
	 */
	private void fileDownloadAdded(AssignmentDownload ad) {
		EventBus.getDefault().post(new FileDownloadAddedEvent(ad));
	}

	/**
	 * Like the other type-and-id helpers, this posts an AssignmentFileDownloadEvent with its
	 * ApplicationEventListener code. It takes no lock of its own and is called from inside the
	 * pool's synchronized methods.
	 */
	private void fileDownloadCanceled(String assignmentType,
																		int assignmentId) {
		EventBus.getDefault()
						.post(new AssignmentFileDownloadEvent(
																										ApplicationEventListener.ASSIGNMENT_FILE_DOWNLOAD_CANCELED,
																										assignmentType,
																										assignmentId));
	}

	private void fileDownloadCompleted(String assignmentType,
																			int assignmentId) {
		EventBus.getDefault()
						.post(new AssignmentFileDownloadEvent(
																										ApplicationEventListener.ASSIGNMENT_FILE_DOWNLOAD_COMPLETED,
																										assignmentType,
																										assignmentId));
	}

	private void fileDownloadFailed(String assignmentType,
																	int assignmentId) {
		EventBus.getDefault()
						.post(new AssignmentFileDownloadEvent(
																										ApplicationEventListener.ASSIGNMENT_FILE_DOWNLOAD_FAILED,
																										assignmentType,
																										assignmentId));
	}

	private void fileDownloadPaused(String assignmentType,
																	int assignmentId) {
		EventBus.getDefault()
						.post(new AssignmentFileDownloadEvent(
																										ApplicationEventListener.ASSIGNMENT_FILE_DOWNLOAD_PAUSED,
																										assignmentType,
																										assignmentId));
	}

	private void fileDownloadPermanentlyFailed(
																							String assignmentType,
																							int assignmentId) {
		EventBus.getDefault()
						.post(new AssignmentFileDownloadEvent(
																										ApplicationEventListener.ASSIGNMENT_FILE_DOWNLOAD_PERMANENTLY_FAILED,
																										assignmentType,
																										assignmentId));
	}

	/**
	 * Delivered only when the active activity implements AssignmentDownloadProgressListener,
	 * because this notice does not go through EventBus; otherwise it is dropped. The listener runs
	 * later on the UI thread, outside the pool's lock.
	 */
	private void fileDownloadPrioritized(final AssignmentDownload ad) {

		final Activity activeActivity = applicationState.getActiveActivity();

		if (activeActivity != null) {
			if (activeActivity instanceof AssignmentDownloadProgressListener) {
				activeActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((AssignmentDownloadProgressListener) activeActivity)
								.onAssignmentFileDownloadPrioritized(ad);
					}
				});

			}
		}
	}

	/**
	 * Delivered the same way as fileDownloadPrioritized, for an entry taken out of a queue before
	 * it ran.
	 */
	private void fileDownloadRemoved(final AssignmentDownload ad) {

		final Activity activeActivity = applicationState.getActiveActivity();

		if (activeActivity != null) {
			if (activeActivity instanceof AssignmentDownloadProgressListener) {
				activeActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((AssignmentDownloadProgressListener) activeActivity)
								.onAssignmentFileDownloadRemoved(ad);
					}
				});

			}
		}
	}

	private void fileDownloadResumed(String assignmentType,
																		int assignmentId) {
		EventBus.getDefault()
						.post(new AssignmentFileDownloadEvent(
																										ApplicationEventListener.ASSIGNMENT_FILE_DOWNLOAD_RESUMED,
																										assignmentType,
																										assignmentId));
	}

	private void fileDownloadStarted(String assignmentType,
																		int assignmentId) {
		EventBus.getDefault()
						.post(new AssignmentFileDownloadEvent(
																										ApplicationEventListener.ASSIGNMENT_FILE_DOWNLOAD_STARTED,
																										assignmentType,
																										assignmentId));
	}

	/**
	 * Returns the index of the first high-queue entry whose matches accepts the assignment, or -1
	 * if none does.
	 */
	private synchronized int getHighPriorityAssignmentDownloadIndex(
																																	Assignment assignment) {

		AssignmentDownload ad = null;
		int elements = highPriorityQueue.size();
		int retval = -1;

		for (int i = 0; i < elements; i++) {
			ad = highPriorityQueue.get(i);

			if (ad.matches(assignment)) {
				retval = i;
				break;
			}
		}

		return retval;
	}

	private synchronized int getLowPriorityAssignmentDownloadIndex(
																																	Assignment assignment) {

		// A null key, as copyAssignmentObject returns for unsupported types, is never found.
		if (assignment == null) {
			return -1;
		}

		AssignmentDownload ad = null;
		int elements = lowPriorityQueue.size();
		int retval = -1;

		for (int i = 0; i < elements; i++) {
			ad = lowPriorityQueue.get(i);

			if (ad.matches(assignment)) {
				retval = i;
				break;
			}
		}

		return retval;
	}

	private synchronized void logState() {

	}

	/**
	 * Static and unsynchronized: it only posts a DownloadProgressEvent, so download threads can
	 * call it without the pool's lock.
	 */
	public static void updateDownloadProgress(int progress,
																						String assignmentType, int assignmentId,
																						int state) {
		EventBus.getDefault()
						.post(new DownloadProgressEvent(progress,
																							assignmentType,
																							assignmentId,
																							state));
	}

	/**
	 * Each item is pushed at the head in turn, so the list ends up reversed at the front of the
	 * queue: [A, B, C] gives C, B, A ahead of older entries. This loop is not synchronized, so
	 * other calls can run between items. It also skips the isTypeSupported check and the
	 * file_locker extra that addLowPriorityAssignments applies.
	 */
	public void addAssignmentsToTopOfLowPriorityQueue(
																										ArrayList<Assignment> assignmentList) {
		int assignmentListSize =
														assignmentList != null ? assignmentList.size()
																		: 0;

		for (int i = 0; i < assignmentListSize; i++) {
			addLowPriorityAssignment(assignmentList.get(i), true);
		}
	}

	/**
	 * Puts an assignment at the head of the high queue and makes it the next download, displacing
	 * the current one if needed. Returns false only when the high-priority window is closed. If
	 * the assignment is already the current download, it is only relabelled priority 1, with a
	 * prioritized notice the first time, and nothing restarts.
	 */
	public synchronized boolean addHighPriorityAssignment(
																												Assignment assignment) {
		if (DownloadWindow.isDownloadPermitted(
																						applicationState, true)) {

			Assignment testAssignment =
																copyAssignmentObject(assignment);

			if (currentAssignmentDownload != null) {
				if (currentAssignmentDownload.matches(
																									testAssignment)) {
					if (currentAssignmentDownload.getPriority() == 0) {
						fileDownloadPrioritized(
																		currentAssignmentDownload);
						currentAssignmentDownload.setPriority(
																								1);
					}

					return true;
				}
			}

			// The search order is the low queue, then the high queue, then a new entry. Each path
			// ends with the entry at the head of the high queue at priority 1.
			int lpayIndex =
												getLowPriorityAssignmentDownloadIndex(
																														testAssignment);
			if (lpayIndex > -1) {
				AssignmentDownload adl =
																lowPriorityQueue.remove(lpayIndex);

				fileDownloadPrioritized(adl);
				highPriorityQueue.addFirst(adl);
				adl.setPriority(1);
			} else {
				int hpayIndex =
													getHighPriorityAssignmentDownloadIndex(
																																testAssignment);
				if (hpayIndex > -1) {
					AssignmentDownload adl =
																	highPriorityQueue.remove(hpayIndex);

					fileDownloadPrioritized(adl);
					highPriorityQueue.addFirst(adl);
					adl.setPriority(1);
				} else {
					AssignmentDownload adl =
																	new AssignmentDownload(
																													applicationState,
																													this,
																													assignment,
																													1);
					highPriorityQueue.addFirst(adl);
				}
			}

			// A PDF with an alternate locker file also queues that file
			if (testAssignment != null
					&& testAssignment.getAssignmentType()
														.equals("nugget")
					&& ((Nugget) testAssignment).getType()
																			.equals("pdf")
					&& ((Nugget) testAssignment).getAltLockerId() != 0) {
				// The copy keeps the nugget's fields but has type file_locker, and it goes to the
				// tail of the high queue. If copying yields null, setType throws and the catch
				// skips only this extra entry.
				try {
					Nugget o = (Nugget) copyAssignmentObject(testAssignment);
					o.setType("file_locker");
					AssignmentDownload adl =
																	new AssignmentDownload(
																													applicationState,
																													this,
																													o,
																													1);
					highPriorityQueue.addLast(adl);
				} catch (Exception e) {
				}
			}

			// The displaced download is detached from currentAssignmentDownload so that
			// downloadNext can start the new head. The pending flag marks the switch until a
			// callback clears it.
			AssignmentDownload tmpAssignmentDownload =
																								currentAssignmentDownload;

			if (tmpAssignmentDownload != null) {
				pendingAssignmentDownloadRequest = true;

				currentAssignmentDownload = null;

				// A paused download is put back here rather than by a callback. At priority 1 it
				// is re-added after downloadNext has started the new request, because adding it at
				// the head first would make downloadNext poll it instead; it then runs right after
				// the new request. At priority 0 it goes to the tail of the low queue.
				if (tmpAssignmentDownload.isPaused()) {
					if (tmpAssignmentDownload.getPriority() == 1) {
						pendingAssignmentDownloadRequest = false;
						downloadNext();

						tmpAssignmentDownload.unpause();
						highPriorityQueue.addFirst(tmpAssignmentDownload);

					} else {

						tmpAssignmentDownload.unpause();
						lowPriorityQueue.addLast(tmpAssignmentDownload);

						pendingAssignmentDownloadRequest = false;
						downloadNext();
					}

				} else {

					// A running download is interrupted. onDownloadInterrupted then puts it back
					// by its priority and starts the new head.
					tmpAssignmentDownload.interrupt();

				}

			} else {
				downloadNext();
			}

			return true;
		}

		return false;
	}

	/**
	 * Queues every supported assignment at the tail of the low queue, in list order, and treats a
	 * null list as empty. The boolean results are ignored, so a closed window drops the whole
	 * batch without any signal.
	 */
	public synchronized void addLowPriorityAssignments(
																										ArrayList<Assignment> assignmentList) {

		int assignmentListSize =
														assignmentList != null ? assignmentList.size()
																		: 0;

		for (int i = 0; i < assignmentListSize; i++) {
			if (assignmentList.get(i).isTypeSupported()) {

				// A PDF with an alternate locker file also queues that file
				if (assignmentList.get(i)
												.getAssignmentType()
												.equals("nugget")
						&& assignmentList.get(i) instanceof Nugget
						&& ((Nugget) assignmentList.get(i)).getType()
																							.equals("pdf")
						&& ((Nugget) assignmentList.get(i)).getAltLockerId() != 0) {
					// The file_locker copy is queued just before the PDF itself. A failed copy
					// only skips the extra entry.
					try {
						Nugget o = (Nugget) copyAssignmentObject(
																										assignmentList.get(
																																				i));
						o.setType("file_locker");
						addLowPriorityAssignment(o);
					} catch (Exception e) {
					}
				}

				addLowPriorityAssignment(assignmentList.get(i));
			}
		}
	}

	/**
	 * The queues are emptied first because a paused current download goes straight through
	 * onDownloadCanceled, which calls downloadNext. With empty queues that call ends the
	 * transaction; otherwise it would start another item.
	 */
	public synchronized void cancelAllAssignmentDownloads() {

		lowPriorityQueue.clear();
		highPriorityQueue.clear();
		cancelCurrentAssignmentDownload();
	}

	/**
	 * Returns true whenever there is a current download. A running one is only told to cancel, and
	 * currentAssignmentDownload stays set until a callback clears it.
	 */
	public synchronized boolean cancelCurrentAssignmentDownload() {

		if (currentAssignmentDownload != null) {
			if (currentAssignmentDownload.isPaused()) {
				// A paused download is reported as canceled directly
				onDownloadCanceled(currentAssignmentDownload);
			} else {
				currentAssignmentDownload.cancel();
			}

			return true;
		}

		return false;
	}

	/**
	 * Removes the first match from the queue chosen by priority (1 for high, any other value for
	 * low) and sends a removed notice. The current download and the other queue are not searched,
	 * so a wrong priority returns false.
	 */
	public synchronized boolean cancelNonCurrentAssignmentDownload(
																												Assignment assignment,
																												int priority) {
		if (priority == 1) {
			int hpayIndex =
												getHighPriorityAssignmentDownloadIndex(
																														assignment);
			if (hpayIndex >= 0) {
				AssignmentDownload ad = highPriorityQueue.remove(hpayIndex);
				fileDownloadRemoved(ad);
				return true;
			}
		} else {
			int lpayIndex =
												getLowPriorityAssignmentDownloadIndex(
																														assignment);
			if (lpayIndex >= 0) {
				AssignmentDownload ad = lowPriorityQueue.remove(lpayIndex);
				fileDownloadRemoved(ad);
				return true;
			}
		}

		return false;
	}

	/**
	 * A match with the current download is stopped through cancel, without the paused path of
	 * cancelCurrentAssignmentDownload. Otherwise the first match in the high queue, or else in the
	 * low queue, is removed with a removed notice. At most one queued entry is removed per item,
	 * and a null list throws.
	 */
	public synchronized void cancelSpecificAssignmentDownloads(
																											ArrayList<Assignment> list) {

		int listSize = list.size();

		for (int i = 0; i < listSize; i++) {
			Assignment assignment = list.get(i);

			if (isDownloading(assignment)) {
				currentAssignmentDownload.cancel();
			} else {
				int left = 0;
				left =
								getHighPriorityAssignmentDownloadIndex(
																										assignment);
				if (left >= 0) {
					fileDownloadRemoved(
																	highPriorityQueue.remove(left));

				} else {
					left =
									getLowPriorityAssignmentDownloadIndex(
																											assignment);
					if (left >= 0) {
						fileDownloadRemoved(
																		lowPriorityQueue.remove(left));

					}
				}
			}
		}
	}

	/**
	 * Builds a new list in run order: a priority-1 current download, the high queue, a priority-0
	 * current download, then the low queue. Example: current L1 at priority 0, high [H1] and low
	 * [L2] give H1, L1, L2. The list is new but holds the same AssignmentDownload objects.
	 */
	public synchronized ArrayList<AssignmentDownload> getAllAssignmentDownloads() {

		int hpqSize = highPriorityQueue.size();
		int lpqSize = lowPriorityQueue.size();

		ArrayList<AssignmentDownload> all =
																new ArrayList<AssignmentDownload>();
		boolean downloadingHighPriority = false;
		if (currentAssignmentDownload != null) {
			downloadingHighPriority =
													(currentAssignmentDownload.getPriority() == 1);
		}

		if (downloadingHighPriority) {
			all.add(currentAssignmentDownload);
		}

		for (int i = 0; i < hpqSize; i++) {
			all.add(highPriorityQueue.get(i));
		}

		if (currentAssignmentDownload != null
				&& !downloadingHighPriority) {
			all.add(currentAssignmentDownload);
		}

		for (int i = 0; i < lpqSize; i++) {
			all.add(lowPriorityQueue.get(i));
		}

		return all;
	}

	/**
	 * The current download is counted once, in the bucket that matches its priority.
	 */
	public synchronized int getNumOfAllAssignmentDownloads() {

		int numOfHighPriorityAssignmentDownloads =
																							getNumOfHighPriorityAssignmentDownloads();
		int numOfLowPriorityAssignmentDownloads =
																						getNumOfLowPriorityAssignmentDownloads();

		return (numOfHighPriorityAssignmentDownloads + numOfLowPriorityAssignmentDownloads);
	}

	public synchronized int getNumOfHighPriorityAssignmentDownloads() {
		int numOfHighPriorityAssignmentDownloads =
																							highPriorityQueue.size();

		if (currentAssignmentDownload != null) {
			if (currentAssignmentDownload.getPriority() == 1) {
				++numOfHighPriorityAssignmentDownloads;
			}
		}

		return numOfHighPriorityAssignmentDownloads;
	}

	public synchronized int getNumOfLowPriorityAssignmentDownloads() {
		int numOfLowPriorityAssignmentDownloads =
																						lowPriorityQueue.size();

		if (currentAssignmentDownload != null) {
			if (currentAssignmentDownload.getPriority() == 0) {
				++numOfLowPriorityAssignmentDownloads;
			}
		}

		return numOfLowPriorityAssignmentDownloads;
	}

	public synchronized boolean isCurrentDownloadPaused() {

		if (currentAssignmentDownload != null) {
			return currentAssignmentDownload.isPaused();
		}

		return false;
	}

	/**
	 * matches is called with the caller's object directly, without the copy the add methods use.
	 */
	public synchronized boolean isDownloading(Assignment assignment) {

		if (currentAssignmentDownload == null) {
			return false;
		}

		return currentAssignmentDownload.matches(assignment);
	}

	/**
	 * Reads the flag without taking the pool's lock.
	 */
	public boolean isPendingAssignmentDownloadRequest() {
		return pendingAssignmentDownloadRequest;
	}

	/**
	 * Checks both queues but not the current download; isDownloading covers that.
	 */
	public synchronized boolean isQueued(Assignment assignment) {
		int lpqSize = lowPriorityQueue.size();

		for (int i = 0; i < lpqSize; i++) {
			if (lowPriorityQueue.get(i).matches(assignment)) {
				return true;
			}
		}

		int hpqSize = highPriorityQueue.size();

		for (int i = 0; i < hpqSize; i++) {
			if (highPriorityQueue.get(i).matches(assignment)) {
				return true;
			}
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garsavo.opmw.connection.AssignmentDownloadStatusListener#
	 * onDownloadCanceled(com.garsavo.opmw.connection.AssignmentDownload)
	 */
	@Override
	public synchronized void onDownloadCanceled(
																							AssignmentDownload download) {

		// The reported assignment comes from the current download, not the parameter, so this must
		// run while currentAssignmentDownload is set, as it is on the paused path of
		// cancelCurrentAssignmentDownload. The canceled download is not put back in a queue.
		Assignment assignment =
														currentAssignmentDownload.getAssignment();

		currentAssignmentDownload = null;
		fileDownloadCanceled(assignment.getAssignmentType(),
													assignment.getId());

		pendingAssignmentDownloadRequest = false;
		downloadNext();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garsavo.opmw.connection.AssignmentDownloadStatusListener#
	 * onDownloadCompleted(com.garsavo.opmw.connection.AssignmentDownload)
	 */
	@Override
	public synchronized void onDownloadCompleted(
																								AssignmentDownload download) {

		// A null current download is tolerated (no completion is reported then), and downloadNext
		// is still called.
		pendingAssignmentDownloadRequest = false;

		// The field is cleared before the event is posted and before downloadNext runs, so
		// downloadNext sees an idle pool.
		if (currentAssignmentDownload != null) {
			Assignment assignment =
															currentAssignmentDownload.getAssignment();

			currentAssignmentDownload = null;
			fileDownloadCompleted(assignment.getAssignmentType(),
														assignment.getId());
		}

		downloadNext();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garsavo.opmw.connection.AssignmentDownloadStatusListener#
	 * onDownloadFailed(com.garsavo.opmw.connection.AssignmentDownload)
	 */
	@Override
	public synchronized void onDownloadFailed(
																						AssignmentDownload download) {

		// A failed download is retried while getDownloadCount is below 5. A count of 4 posts a
		// failed event and puts it back; a count of 5 posts a permanently-failed event and drops
		// it. The assignment comes from the parameter, not from the current download.
		Assignment assignment =
														download.getAssignment();

		currentAssignmentDownload = null;

		if (download.getPriority() == 1) {
			// A pending request means a new item sits at the high head. downloadNext starts that
			// item first, and only then is the failed download put back at the head, so it runs
			// right after.
			if (pendingAssignmentDownloadRequest) {
				pendingAssignmentDownloadRequest = false;
				downloadNext();

				if (download.getDownloadCount() < 5) {
					fileDownloadFailed(
																	assignment.getAssignmentType(),
																	assignment.getId());
					highPriorityQueue.addFirst(download);
				} else {
					fileDownloadPermanentlyFailed(
																				assignment
																											.getAssignmentType(),
																				assignment.getId());
				}
			} else {
				// With no pending request, the retry goes back to the head before downloadNext, so
				// the same download is tried again at once.
				if (download.getDownloadCount() < 5) {
					fileDownloadFailed(
																	assignment.getAssignmentType(),
																	assignment.getId());
					highPriorityQueue.addFirst(download);
				} else {
					fileDownloadPermanentlyFailed(
																				assignment
																											.getAssignmentType(),
																				assignment.getId());
				}

				pendingAssignmentDownloadRequest = false;
				downloadNext();
			}
		} else {
			// A low-priority retry goes to the tail, behind every other low entry.
			if (download.getDownloadCount() < 5) {
				fileDownloadFailed(
																assignment.getAssignmentType(),
																assignment.getId());
				lowPriorityQueue.addLast(download);
			} else {
				fileDownloadPermanentlyFailed(
																			assignment
																										.getAssignmentType(),
																			assignment.getId());
			}

			pendingAssignmentDownloadRequest = false;
			downloadNext();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garsavo.opmw.connection.AssignmentDownloadStatusListener#
	 * onDownloadInterrupted(com.garsavo.opmw.connection.AssignmentDownload)
	 */
	@Override
	public synchronized void onDownloadInterrupted(
																									AssignmentDownload download) {

		// Interrupted downloads are always put back, with no retry limit.
		currentAssignmentDownload = null;

		if (download.getPriority() == 1) {
			// Calling downloadNext before addFirst lets the request that caused the interrupt run
			// first. On the other branch, the interrupted download restarts at once.
			if (pendingAssignmentDownloadRequest) {
				pendingAssignmentDownloadRequest = false;
				downloadNext();

				highPriorityQueue.addFirst(download);
			} else {
				highPriorityQueue.addFirst(download);
				pendingAssignmentDownloadRequest = false;
				downloadNext();

			}
		} else {
			lowPriorityQueue.addLast(download);
			pendingAssignmentDownloadRequest = false;
			downloadNext();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garsavo.opmw.connection.AssignmentDownloadStatusListener#
	 * onDownloadPaused(com.garsavo.opmw.connection.AssignmentDownload)
	 */
	@Override
	public synchronized void onDownloadPaused(
																						AssignmentDownload download) {

		// The current download is kept, so addLowPriorityAssignment will not start another while
		// it is paused. Only addHighPriorityAssignment, a cancel or a restart moves the pool on.
		Assignment assignment = download.getAssignment();

		fileDownloadPaused(assignment.getAssignmentType(),
												assignment.getId());
		pendingAssignmentDownloadRequest = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garsavo.opmw.connection.AssignmentDownloadStatusListener#
	 * onDownloadPermanentlyFailed
	 * (com.garsavo.opmw.connection.AssignmentDownload)
	 */
	@Override
	public synchronized void onDownloadPermanentlyFailed(
																										AssignmentDownload download) {

		// Unlike onDownloadFailed, no retry count is checked: the download is dropped and the next
		// one starts.
		Assignment assignment =
														download.getAssignment();

		currentAssignmentDownload = null;
		fileDownloadPermanentlyFailed(
																	assignment.getAssignmentType(),
																	assignment.getId());

		pendingAssignmentDownloadRequest = false;
		downloadNext();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garsavo.opmw.connection.AssignmentDownloadStatusListener#
	 * onDownloadResumed(com.garsavo.opmw.connection.AssignmentDownload)
	 */
	@Override
	public synchronized void onDownloadResumed(
																						AssignmentDownload download) {

		// Only posts the event and clears the pending flag; the current download and the queues
		// are unchanged.
		Assignment assignment = download.getAssignment();

		fileDownloadResumed(assignment.getAssignmentType(),
												assignment.getId());
		pendingAssignmentDownloadRequest = false;
	}

	/**
	 * Returns true whenever a current download exists, whether or not it was already paused.
	 */
	public synchronized boolean pauseCurrentAssignmentDownload() {

		if (currentAssignmentDownload != null) {
			currentAssignmentDownload.pause();
			return true;
		}

		return false;
	}

	/**
	 * Returns false unless the current download reports isPaused, so a download that is not paused
	 * is not started on a second thread here.
	 */
	public synchronized boolean resumeCurrentAssignmentDownload() {

		if (currentAssignmentDownload != null
				&& currentAssignmentDownload.isPaused()) {
			// Run the current download again on a new thread
			(new Thread(currentAssignmentDownload)).start();
			return true;
		}

		return false;
	}
}
