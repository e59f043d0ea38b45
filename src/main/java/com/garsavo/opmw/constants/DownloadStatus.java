/*
 * Download progress as 0, 1 and 2, increasing as a download advances.
 */
package com.garsavo.opmw.constants;

public class DownloadStatus {
    public static final int NOT_STARTED = 0;
    public static final int IN_PROGRESS = 1;
    public static final int COMPLETED = 2;
}
