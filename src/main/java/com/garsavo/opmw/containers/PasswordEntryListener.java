package com.garsavo.opmw.containers;

/**
 * Interface for objects that need to know what gets entered into input field
 */
public interface PasswordEntryListener {

    /**
     * Called with the text entered into the input field.
     */
    public void onPasswordEntry(String pass);

}
