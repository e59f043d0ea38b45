/*
 * Receives string payloads for data-ready and user-event notifications.
 */
package com.garsavo.opmw.containers;

public interface UserEventListener {
    void onDataReady(String data);
    void onUserEvent(String data);
}
