/*
 * Serves as both a dialog button listener and a Play services Task completion listener. Its two
 * untyped fields mean different things depending on which callback fires.
 */
package com.garsavo.opmw.ui;

import android.os.Bundle;

import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.DialogEventListener;

import java.util.ArrayList;

// onSubmitConfirmed, onSyncPromptResult are DialogEventListeners ; addGeofencesOnComplete is a Task OnCompleteListener
public final class DialogAndTaskListener implements DialogEventListener, OnCompleteListener {
    public final Object target;
    public final Object data;
    public final int action;

    /**
     * For dialog use, target is the fragment and data its payload; for the geofence task, target
     * holds the GeofencingRequest and data the OnPointFragmentActivity.
     */
    public DialogAndTaskListener(Object target, Object data, int action) {
        this.action = action;
        this.target = target;
        this.data = data;
    }

    @Override
    public void onButtonClicked(int buttonIndex, Bundle extras) {
        // Code 0 casts to ActivityFragment and an Activity; any other code casts to
        // ShortcutFragment and an ArrayList.
        switch (this.action) {
            case 0:
                ActivityFragment.onSubmitConfirmed((ActivityFragment) this.target, (Activity) this.data, buttonIndex, extras);
                return;
            default:
                ShortcutFragment.onSyncPromptResult((ShortcutFragment) this.target, (ArrayList) this.data, buttonIndex, extras);
        }
    }

    @Override
    public void onComplete(Task task) {
        OnPointFragmentActivity.addGeofencesOnComplete((GeofencingRequest) this.target, (OnPointFragmentActivity) this.data, task);
    }
}
