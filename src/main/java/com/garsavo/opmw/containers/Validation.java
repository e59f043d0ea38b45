/*
 * Holds the ten values given to its constructor: status, code, vmsg, a password length, two
 * password flags, userId, custId, serverId and sso_url. Every field has a plain getter and setter
 * that store or return the value unchecked, so nulls and any int pass through.
 */
package com.garsavo.opmw.containers;

public class Validation {
    private boolean complexPassword;
    private int code;
    private int custId;
    private int passwordLength;
    private String serverId;
    private String sso_url;
    private int status;
    private boolean strongPassword;
    private int userId;
    private String vmsg;

    /**
     * Argument order differs from field order, and strongPassword comes right before
     * complexPassword, so swapping those two adjacent booleans still compiles but reverses both
     * requirements.
     */
    public Validation(int status, int code, String vmsg, int passwordLength, boolean strongPassword, boolean complexPassword, int userId, int custId, String serverId, String sso_url) {
        this.status = status;
        this.code = code;
        this.vmsg = vmsg;
        this.passwordLength = passwordLength;
        this.strongPassword = strongPassword;
        this.complexPassword = complexPassword;
        this.userId = userId;
        this.custId = custId;
        this.serverId = serverId;
        this.sso_url = sso_url;
    }

    public int getCode() {
        return this.code;
    }

    public int getCustId() {
        return this.custId;
    }

    public int getPasswordLength() {
        return this.passwordLength;
    }

    public String getServerId() {
        return this.serverId;
    }

    /**
     * Returns sso_url as stored; it is null if the constructor or setter received null.
     */
    public String getSso_url() {
        return this.sso_url;
    }

    public int getStatus() {
        return this.status;
    }

    public int getUserId() {
        return this.userId;
    }

    /**
     * getVMsg and setVMsg capitalize the M, while the field is vmsg.
     */
    public String getVMsg() {
        return this.vmsg;
    }

    /**
     * Reads complexPassword, the field written by setComplexPassword; the 'requires' getters and
     * 'set' setters use different name stems.
     */
    public boolean requiresComplexPassword() {
        return this.complexPassword;
    }

    public boolean requiresStrongPassword() {
        return this.strongPassword;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setComplexPassword(boolean complexPassword) {
        this.complexPassword = complexPassword;
    }

    public void setCustId(int custId) {
        this.custId = custId;
    }

    public void setPasswordLength(int passwordLength) {
        this.passwordLength = passwordLength;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setSso_url(String sso_url) {
        this.sso_url = sso_url;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStrongPassword(boolean strongPassword) {
        this.strongPassword = strongPassword;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setVMsg(String vmsg) {
        this.vmsg = vmsg;
    }
}
