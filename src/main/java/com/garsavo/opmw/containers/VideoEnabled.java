/*
 * Declares a getter and setter for a VideoEnabledWebChromeClient.
 */
package com.garsavo.opmw.containers;

public interface VideoEnabled {

    /**
     * Interface fields are implicitly static and final, so this constant stays null and is
     * separate from the getter and setter.
     */
    VideoEnabledWebChromeClient webChromeClient = null;

    VideoEnabledWebChromeClient getWebChromeClient();

    void setWebChromeClient(VideoEnabledWebChromeClient client);
}
