/*
 * Declares callbacks for application events, along with the integer codes that senders pass as
 * messageType or state. State updates arrive with a Bundle of parameters, language changes carry
 * no data, and validation results carry a request code and a section name.
 */
package com.garsavo.opmw.connection;

import android.os.Bundle;

public interface ApplicationEventListener {
    public static final int STATE_UPDATE_STARTED = 0;
    public static final int STATE_UPDATE_COMPLETED = 1;
    public static final int STATE_UPDATE_STATUS = 2;
    public static final int STATE_UPDATE_SOCKET_MESSAGE = 3;
        
    public void onStateUpdate(int messageType, Bundle params);
    
    public void onLanguageUpdate();
    
    
    /**
     * The assignment download codes and the file transfer codes below both use the values 0 to 7
     * in the same order, so the number alone does not show which set it came from; only the
     * calling context separates them.
     */
    public static final int ASSIGNMENT_FILE_DOWNLOAD_STARTED = 0;
    public static final int ASSIGNMENT_FILE_DOWNLOAD_PAUSED = 1;
    public static final int ASSIGNMENT_FILE_DOWNLOAD_FAILED = 2;
    public static final int ASSIGNMENT_FILE_DOWNLOAD_COMPLETED = 3;
    public static final int ASSIGNMENT_FILE_DOWNLOAD_PERMANENTLY_FAILED = 4;
    public static final int ASSIGNMENT_FILE_DOWNLOAD_CANCELED = 5;
    public static final int ASSIGNMENT_FILE_DOWNLOAD_ADDED = 6;
    public static final int ASSIGNMENT_FILE_DOWNLOAD_RESUMED = 7;
    
    public static final int FILE_TRANSFER_STARTED = 0;
    public static final int FILE_TRANSFER_PAUSED = 1;
    public static final int FILE_TRANSFER_FAILED = 2;
    public static final int FILE_TRANSFER_COMPLETED = 3;
    public static final int FILE_TRANSFER_PERMANENTLY_FAILED = 4;
    public static final int FILE_TRANSFER_CANCELED = 5;
    public static final int FILE_TRANSFER_ADDED = 6;
    public static final int FILE_TRANSFER_RESUMED = 7;
    
    public void onValidationUpdate(int request, String section);
}
