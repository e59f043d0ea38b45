/*
 * Outcome callbacks that AssignmentDownload.run calls on its pool, passing itself so its state can
 * be read; a run that continues a partial transfer calls onDownloadResumed before its result.
 */
package com.garsavo.opmw.connection;

/**
 * AssignmentDownload Status Listener Interface
 */
public interface AssignmentDownloadStatusListener {
	public void onDownloadCompleted(AssignmentDownload download);
	
	public void onDownloadFailed(AssignmentDownload download);

	public void onDownloadPermanentlyFailed(AssignmentDownload download);

	public void onDownloadCanceled(AssignmentDownload download);

	public void onDownloadInterrupted(AssignmentDownload download);

	public void onDownloadPaused(AssignmentDownload download);

	public void onDownloadResumed(AssignmentDownload download);
}
