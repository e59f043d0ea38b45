/*
 * Callbacks named after each outcome FileTransfer.run() reports to its connection pool: canceled,
 * completed, failed, interrupted, paused, permanently failed and resumed.
 */
package com.garsavo.opmw.connection;

public interface FileTransferStatusListener
{
    void onTransferCanceled(FileTransfer transfer);
    void onTransferCompleted(FileTransfer transfer);
    void onTransferFailed(FileTransfer transfer);
    void onTransferInterrupted(FileTransfer transfer);
    void onTransferPaused(FileTransfer transfer);
    void onTransferPermanentlyFailed(FileTransfer transfer);
    void onTransferResumed(FileTransfer transfer);
}
