/*
 * Wraps six DeviceStatusFragment steps, from showing the clear-directory dialog to the clean-up
 * and reset tasks, as Runnables so each can be posted or run later with the fragment captured.
 */
package com.garsavo.opmw.ui;

// showClearWorkingDirectoryDialog, dismissRemovingFilesDialogTask, cleanAssignmentFilesTask, cleanWorkDirectoryTask, resetScormJavascriptTask, eraseXapiPendingUpdatesTask
public final class DeviceStatusRunnable implements Runnable {
    public final DeviceStatusFragment fragment;
    /**
     * Final, so one instance always runs the same step.
     */
    public final int action;

    public DeviceStatusRunnable(DeviceStatusFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Codes 0 to 4 map to the first five handlers in the order listed; 5 or any other value
        // runs eraseXapiPendingUpdatesTask.
        switch (this.action) {
            case 0:
                DeviceStatusFragment.showClearWorkingDirectoryDialog(this.fragment);
                return;
            case 1:
                DeviceStatusFragment.dismissRemovingFilesDialogTask(this.fragment);
                return;
            case 2:
                DeviceStatusFragment.cleanAssignmentFilesTask(this.fragment);
                return;
            case 3:
                DeviceStatusFragment.cleanWorkDirectoryTask(this.fragment);
                return;
            case 4:
                DeviceStatusFragment.resetScormJavascriptTask(this.fragment);
                return;
            default:
                DeviceStatusFragment.eraseXapiPendingUpdatesTask(this.fragment);
        }
    }
}
