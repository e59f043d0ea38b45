/*
 * One Runnable type serves two jobs: delivering an activity result to MyFilesFragment, or handing
 * a slice of a byte array to WebSocketImpl.d. The two int fields are reused, holding the request
 * and result codes for the first job and a start offset and length for the second.
 */
package com.garsavo.opmw.ui;

import android.content.Intent;

import com.koushikdutta.async.http.WebSocketImpl;

// Delivers MyFilesFragment activity results, or passes a byte range to WebSocketImpl
public final class WebSocketRunnable implements Runnable {
    public final int second;
    public final int first;
    public final Object payload;
    public final Object target;
    public final int action;

    /**
     * The caller's code picks the handler: 0 goes to deliverRecordResult and 1 to
     * deliverSelectionResult. The fragment is kept in payload and the Intent in target.
     */
    public WebSocketRunnable(Intent intent, int requestCode, int resultCode, MyFilesFragment fragment, int action) {
        this.action = action;
        this.target = intent;
        this.first = requestCode;
        this.second = resultCode;
        this.payload = fragment;
    }

    /**
     * Fixes code 2 and stores the array with its range unchanged; for example, start 4 and length
     * 10 cover indices 4 to 13.
     */
    public WebSocketRunnable(WebSocketImpl impl, byte[] data, int start, int length) {
        this.action = 2;
        this.target = impl;
        this.payload = data;
        this.first = start;
        this.second = length;
    }

    @Override
    public final void run() {
        // Codes 0 and 1 pass the Intent, request code, result code and fragment in that order.
        switch (this.action) {
            case 0: {
                int resultCode = this.second;
                MyFilesFragment fragment = (MyFilesFragment) this.payload;
                MyFilesFragment.deliverRecordResult((Intent) this.target, this.first, resultCode, fragment);
                return;
            }
            case 1: {
                int resultCode = this.second;
                MyFilesFragment fragment = (MyFilesFragment) this.payload;
                MyFilesFragment.deliverSelectionResult((Intent) this.target, this.first, resultCode, fragment);
                return;
            }
            default: {
                int start = this.first;
                int length = this.second;
                WebSocketImpl.d((WebSocketImpl) this.target, (byte[]) this.payload, start, length);
            }
        }
    }
}
