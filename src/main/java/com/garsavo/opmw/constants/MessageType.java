package com.garsavo.opmw.constants;

//Message type constants, so they are not hard coded elsewhere.
public class MessageType {
    /**
     * Lowercase values; string comparisons against them are exact.
     */
    public static final String NOTIFICATION = "notification";
    public static final String ANNOUNCEMENT = "announcement";

}
