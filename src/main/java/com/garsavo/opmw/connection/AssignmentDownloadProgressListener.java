/*
 * Receives download progress by assignment type and id, and notice when a download is prioritized
 * or removed.
 */
package com.garsavo.opmw.connection;

public interface AssignmentDownloadProgressListener {
	public void onAssignmentFileDownloadProgress(int progress, String assignmentType, int assignmentId, int state);
	public void onAssignmentFileDownloadPrioritized(AssignmentDownload download);
	public void onAssignmentFileDownloadRemoved(AssignmentDownload download);
}
