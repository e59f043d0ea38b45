/*
 * Integer stages of a file transfer, from FAILED at -1 and IDLE at 0 through preparing,
 * transferring, hashing, decompressing and encrypting, up to FINISHED at 10.
 */
package com.garsavo.opmw.constants;

public class FileTransferState {
    public static final int FAILED = -1;
    public static final int IDLE = 0;
    public static final int PREPARING = 1;
    public static final int DOWNLOADING = 2;
    public static final int DOWNLOADED = 3;
    public static final int UPLOADING = 2;
    public static final int UPLOADED = 5;
    public static final int HASHING = 4;
    public static final int HASHED = 5;
    public static final int DECOMPRESSING = 6;
    public static final int DECOMPRESSED = 7;
    /**
     * Encryption comes after decompression here, at 8 and 9, just before FINISHED.
     */
    public static final int ENCRYPTING = 8;
    public static final int ENCRYPTED = 9;
    public static final int FINISHED = 10;
}
