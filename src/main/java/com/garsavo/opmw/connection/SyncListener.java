/*
 * Listener for sync status changes, with codes for start, end and intermediate status.
 */
package com.garsavo.opmw.connection;

import android.os.Bundle;

public interface SyncListener
{
    static final int SYNC_START = 0;
    static final int SYNC_END = 1;
    static final int SYNC_STATUS = 2;

    void onSyncStatusChanged(String[] anAuthList, Bundle anExtras, int aSyncStatus);
}
