/*
 * Downloads one assignment's file as a Runnable and reports each outcome to its connection pool
 * through the status callbacks. The constructor sorts the assignment by its type strings. run then
 * checks whether a fetch is needed, consults a stored badness value for low priority work, and
 * asks rec.connector to fetch the file starting from transferState. pause and cancel only set
 * flags and clear the connector's task lock keyed by hashCode; when the fetch returns
 * FILE_DOWNLOAD_INTERRUPTED, run reads those flags to choose the callback.
 */
package com.garsavo.opmw.connection;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.AssignmentWithType;
import com.garsavo.opmw.containers.Course;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.ScormCourse;
import com.garsavo.opmw.util.FileUtils;

public class AssignmentDownload implements Runnable {
	private static final String LOG_TAG = "AssignmentDownload";

	private static final boolean DBG = false;

	/**
	 * Only PRIORITY_LOW downloads go through the badness check in run; high priority ones skip it.
	 */
	public static final int PRIORITY_LOW = 0, PRIORITY_HIGH = 1;

	private ApplicationState rec;
	private AssignmentDownloadConnectionPool connectionPool;

	private Assignment assignment;
	private int assignmentId, priority;
	/**
	 * The object's hash plus the assignment id; it is the key for this download's task lock and
	 * transfer state in rec.connector.
	 */
	private int hashCode;
	private String assignmentType;
	/**
	 * The constructor's else-if chain sets at most one of these; none is set for "testset" or an
	 * unrecognised type.
	 */
	private boolean isNugget, isEPub, isHTML5, isCourse, isScormCourse;
	private int downloadedBytes;
	private boolean isRunning, downloadCompleted, downloadCanceled, downloadPaused;
	/**
	 * transferState is passed to the connector on each fetch, and only a nonzero value makes run
	 * report onDownloadResumed. downloadCount counts failed attempts and is also the index base
	 * for failureStatuses.
	 */
	private int downloadCount, transferState;
	private int[] failureStatuses;

	public AssignmentDownload(ApplicationState rec, AssignmentDownloadConnectionPool connectionPool, Assignment assignment, int priority) {
		isNugget = isEPub = isHTML5 = isCourse = isScormCourse = false;
		this.downloadedBytes = 0;
		this.isRunning = false;
		this.downloadCompleted = false;
		this.downloadCount = 0;
		this.downloadCanceled = false;
		this.downloadPaused = false;
		try {
			// This class does not override hashCode, so the inherited Object hash is used. A null
			// assignment throws here, and the empty catch leaves rec, the pool and the type fields
			// unset.
			hashCode = hashCode() + assignment.getId(); // extra-unique hash code...
			this.rec = rec;
			this.connectionPool = connectionPool;
			this.assignment = assignment;
			this.assignmentId = assignment.getId();
			this.assignmentType = assignment.getAssignmentType();
			this.transferState = 0;
			this.priority = priority;
			failureStatuses = new int[5];

			// Example: a "nugget" whose subtype is "file_locker" sets isNugget and "epub" sets
			// isEPub. A "testset" sets no type flag and is marked completed at once, so run
			// reports completion without fetching.
			if (this.assignmentType.equals("nugget") && (!((AssignmentWithType) assignment).getType().equals("epub"))
					&& (!((AssignmentWithType) assignment).getType().equals("html5")))
				isNugget = true;
			else if (this.assignmentType.equals("nugget") && ((AssignmentWithType) assignment).getType().equals("epub"))
				isEPub = true;
			else if (this.assignmentType.equals("nugget") && ((AssignmentWithType) assignment).getType().equals("html5"))
				isHTML5 = true;
			else if (this.assignmentType.equals("course"))
				isCourse = true;
			else if (this.assignmentType.equals("scorm"))
				isScormCourse = true;
			else if (this.assignmentType.equals("testset"))
				downloadCompleted = true;
		} catch (Exception e) {
		}
	}

	/**
	 * After a successful regular fetch, stores the assignment's hash as its calculated hash.
	 */
	private void updateHash() {
		rec.db.updateAssignmentCalculatedHash(assignmentId, assignmentType, assignment.getHash());
	}
	
	/**
	 * File-locker variant that stores the nugget's alternate hash; if the assignment is not a
	 * Nugget, the cast throws and nothing is stored.
	 */
	private void updateLockerHash() {
	    try{
	        Nugget nugget = (Nugget)assignment;
	        rec.db.updateLockerCalculatedHash(assignmentId, assignmentType,  nugget.getAltHash());
	    }catch(Exception e){
	    }
	}

	/**
	 * The flag is set before the lock is cleared, so run takes the cancel branch rather than the
	 * pause or plain interrupt branch when the fetch returns interrupted.
	 */
	public void cancel() {
		downloadCanceled = true;
		interrupt();
	}

	public Assignment getAssignment() {
		return assignment;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public int getDownloadedBytes() {
		return downloadedBytes;
	}

	public int[] getFailureStatuses() {
		return failureStatuses;
	}

	public int getPriority() {
		return priority;
	}

	public int getTransferState() {
		return transferState;
	}

	/**
	 * Clears this download's task lock, which run sets to true before each fetch.
	 */
	public void interrupt() {
		rec.connector.putTaskLock(hashCode, false);
	}

	public boolean isDownloadCompleted() {
		return downloadCompleted;
	}

	public boolean isPaused() {
		return downloadPaused;
	}

	/**
	 * Both the id and the type string must match; a null argument never matches.
	 */
	public boolean matches(Assignment assignment) {
		return assignment != null && assignment.getId() == assignmentId && assignment.getAssignmentType().equals(assignmentType);
	}

	/**
	 * Only the first call clears the lock; further calls while paused do nothing until unpause or
	 * a new run resets the flag.
	 */
	public void pause() {
		if (!downloadPaused) {
			downloadPaused = true;
			interrupt();
		}
	}

	public synchronized void run() {
		// Runs one at a time: the pool restarts a failed download from inside its callback, and
		// that run waits for this one to end. A call after cancel starts no download; the pool is
		// told canceled instead.
		if (!isRunning && !downloadCanceled) {
            Thread currentThread = Thread.currentThread();
            String tName = "AssignDwnld-" + assignmentType + "-" + assignmentId;
            // The thread name, for example "AssignDwnld-course-42", is left in place after run
            // returns.
            currentThread.setName(tName);
			try {
				isRunning = true;
				rec.connector.putTaskLock(hashCode, true);
				// Clears an earlier pause so that a later interruption of this run is not reported
				// as a pause.
				downloadPaused = false;
				// When FileUtils reports that no download is needed, the download counts as
				// complete at the full file size and no fetch is made.
				if (!FileUtils.needToDownloadAssignmentFile(assignment, rec)) {
					downloadedBytes = assignment.getFilesize();
					downloadCompleted = true;
				}

				if (downloadCompleted) {
					connectionPool.onDownloadCompleted(this);
					transferState = 0;
					isRunning = false;
					return;
				}

				//See if this is an assignment we need to worry about badness for, if it is not high prio. Only low prio is below
				int badness = 0;
				if (priority == PRIORITY_LOW) {
					badness = rec.db.getAssignmentBadness(assignmentId, assignmentType);
				}
				// Example: a stored badness of 0, 24 or 48 allows a try, while 1 or 25 reports a
				// permanent failure without a fetch and writes the badness again.
				if (priority == PRIORITY_LOW && ((badness % 24) != 0)) {
					// assignment is "bad"
					rec.db.updateAssignmentBadness(assignmentId, assignmentType, false);
					downloadCount++;
					connectionPool.onDownloadPermanentlyFailed(this);
					transferState = 0;
					downloadedBytes = 0;
				}
				else {
					// good to try
					if (transferState != 0) {
						connectionPool.onDownloadResumed(this);
					}

					// start/resume download...
					int responseCode;
					// File-locker nuggets are fetched from their own URL, and on success they
					// store the alternate hash instead of the regular one.
					if ((isNugget && ((AssignmentWithType)assignment).getType().equals("file_locker"))) {
						responseCode = rec.connector.downloadAssignmentFile(Request.getFileLockerDownloadURL(rec), assignment, transferState, hashCode);
					} else {
					    responseCode = rec.connector.downloadAssignmentFile(Request.getFileDownloadURL(rec), assignment, transferState, hashCode);
					}
					// process download results
					if (responseCode == 200) {
						// On success the stored hash and badness are updated before the pool is
						// told, and transferState goes back to 0 for any later run.
						downloadCompleted = true;
						downloadedBytes = assignment.getFilesize();

						if ((isNugget && ((AssignmentWithType)assignment).getType().equals("file_locker"))) {
						    updateLockerHash();
						}else {
						    updateHash();
						}			
						rec.db.updateAssignmentBadness(assignmentId, assignmentType, true);
						connectionPool.onDownloadCompleted(this);
						transferState = 0;
					}
					else if (responseCode == ErrorCode.FILE_DOWNLOAD_INTERRUPTED) {
						int latestTransferState = rec.connector.getTransferState(hashCode);
						// Keeps the larger of the connector's value and the local one, so a
						// smaller reported value never moves the resume point backward.
						transferState = (latestTransferState > transferState ? latestTransferState : transferState);
						// Cancel is checked before pause. The flag is reset afterwards, so a later
						// run of this object is not refused.
						if (downloadCanceled) {
							FileUtils.secureAssignmentFileCancellation(assignment, rec);
							downloadedBytes = 0;
							downloadCanceled = false;
							connectionPool.onDownloadCanceled(this);
						}
						else if (downloadPaused) {
							// Pause keeps transferState for the next run and reloads
							// downloadedBytes from the file length that FileUtils reports for this
							// type.
							connectionPool.onDownloadPaused(this);
							if (isNugget) {
								downloadedBytes = FileUtils.getNuggetFileLength((Nugget)assignment, rec);
                            }
							else if (isEPub) {
								downloadedBytes = FileUtils.getEPubFileLength((Nugget)assignment, rec);
                            }
							else if (isCourse) {
								downloadedBytes = FileUtils.getCourseZipFileLength(rec, (Course)assignment);
                            }
							else if (isScormCourse) {
								downloadedBytes = FileUtils.getScormCourseZipFileLength(rec, (ScormCourse)assignment);
                            }
						}
						else {
							// Interruptions that are neither a pause nor a cancel are reported as
							// interrupted, and a negative length from FileUtils is clamped to 0.
							connectionPool.onDownloadInterrupted(this);
							if (isNugget) {
								downloadedBytes = FileUtils.getNuggetFileLength((Nugget)assignment, rec);
                            }
							else if (isEPub) {
								downloadedBytes = FileUtils.getEPubFileLength((Nugget)assignment, rec);
                            }
							else if (isCourse) {
								downloadedBytes = FileUtils.getCourseZipFileLength(rec, (Course)assignment);
                            }
							else if (isScormCourse) {
								downloadedBytes = FileUtils.getScormCourseZipFileLength(rec, (ScormCourse)assignment);
                            }
							if (downloadedBytes < 0) {
								downloadedBytes = 0;
							}
						}
					}
					else if(responseCode == ErrorCode.CONNECTION_GENERAL_SSL_FAILED) {
						downloadCount++;
						FileUtils.secureAssignmentFileCancellation(assignment, rec);
						connectionPool.onDownloadPermanentlyFailed(this);
						transferState = 0;
						downloadedBytes = 0;
					}
					else if(responseCode == ErrorCode.FILE_DOWNLOAD_WAS_EMPTY){
						downloadCount++;
						FileUtils.secureAssignmentFileCancellation(assignment, rec);
						connectionPool.onDownloadPermanentlyFailed(this);
						transferState = 0;
						downloadedBytes = 0;
					}
					else if (responseCode == ErrorCode.FILE_DOWNLOAD_PARENT_DIRECTORY_MISSING || responseCode == ErrorCode.FILE_DOWNLOAD_CANNOT_SAVE_FILE) {
						downloadCount++; 
						FileUtils.secureAssignmentFileCancellation(assignment, rec);
						connectionPool.onDownloadPermanentlyFailed(this);
						transferState = 0;
						downloadedBytes = 0;
					}
					else if (responseCode == ErrorCode.FILE_DOWNLOAD_COULD_NOT_WRITE_TO_SD_CARD) {
						downloadCount++; 
						FileUtils.secureAssignmentFileCancellation(assignment, rec);
						connectionPool.onDownloadPermanentlyFailed(this);
						transferState = 0;
						downloadedBytes = 0;
					}
					else if (responseCode == ErrorCode.FILE_DOWNLOAD_CANNOT_ENCRYPT_FILES || responseCode == ErrorCode.ASSIGNMENT_DOWNLOAD_CANNOT_ENCRYPT_NUGGET) {
						downloadCount++;
						FileUtils.secureAssignmentFileCancellation(assignment, rec);
						connectionPool.onDownloadFailed(this);
						transferState = 0;
						downloadedBytes = 0;
					}
					else {
						downloadCount++;
						FileUtils.secureAssignmentFileCancellation(assignment, rec);
						connectionPool.onDownloadFailed(this);
						transferState = 0;
						downloadedBytes = 0;
					}

					// on failure, record the status and update the assignment's badness
					if (responseCode != 200 && responseCode != ErrorCode.FILE_DOWNLOAD_INTERRUPTED) {
						// record this attempt's failure status
						failureStatuses[downloadCount-1] = responseCode;

						// a first failure with one of these codes marks the assignment as bad
						if (downloadCount == 1 && (responseCode == ErrorCode.CONNECTION_GENERAL_SSL_FAILED || responseCode == ErrorCode.FILE_DOWNLOAD_PARENT_DIRECTORY_MISSING
								|| responseCode == ErrorCode.FILE_DOWNLOAD_CANNOT_SAVE_FILE || responseCode == ErrorCode.FILE_DOWNLOAD_COULD_NOT_WRITE_TO_SD_CARD)) {
							rec.db.updateAssignmentBadness(assignmentId, assignmentType, false);
						}
						else if (downloadCount == 5 && (responseCode == ErrorCode.FILE_DOWNLOAD_FILE_NOT_SAVED || responseCode == ErrorCode.FILE_DOWNLOAD_CORRUPTED_FILE
								|| responseCode == ErrorCode.ASSIGNMENT_DOWNLOAD_INVALID_HASH)) {
							// All five recorded codes must equal this one. For example, five
							// ASSIGNMENT_DOWNLOAD_INVALID_HASH results mark the assignment bad,
							// but four of them plus one FILE_DOWNLOAD_CORRUPTED_FILE do not.
							boolean allResponsesMatch = true;
							for (int i = 0; i < 5; i++) {
								if (failureStatuses[i] != responseCode) {
									allResponsesMatch = false;
									break;
								}
							}
							if (allResponsesMatch) {
								rec.db.updateAssignmentBadness(assignmentId, assignmentType, false);
							}
						}
					}

					// Reached after every fetch attempt, including interruptions; it clears the
					// connector's state for this hash, while the local transferState keeps the
					// resume point.
					rec.connector.resetTransferState(hashCode);
				}
			}
			catch (Exception e) {
			}
			// Also reached after any exception, because the empty catch falls through; without
			// this, a later call would be treated as overlapping a running one.
			isRunning = false;
		}
		else {
			// A call that still finds isRunning set reports a resume instead of starting a second
			// fetch; otherwise the download was canceled before it began.
			if (isRunning) {
				connectionPool.onDownloadResumed(this);
			}
			else {
				connectionPool.onDownloadCanceled(this);
			}
		}
	}

	/**
	 * Replaces the whole array. run writes slot downloadCount-1 and reads slots 0 to 4, so a
	 * replacement needs at least five slots.
	 */
	public void setFailureStatuses(int[] statuses) {
		failureStatuses = statuses;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Clears only the flag; the lock stays as interrupt left it until the next run sets it again.
	 */
	public void unpause() {
		downloadPaused = false;
	}
}
