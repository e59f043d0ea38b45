/*
 * Checked exception for parse failures carrying a message, a status code and a second code and
 * message pair, vCode and vMessage. The two-argument constructor leaves that pair at 0 and an
 * empty string. Neither constructor passes the message to Exception, so getMessage is overridden
 * to return this class's own field.
 */
package com.garsavo.opmw.containers;

public class OnPointParseException extends Exception {

    private String message;
    private int statusCode;
    private int vCode = 0;
    private String vMessage = "";

    public OnPointParseException(String message, int statusCode, int vCode, String vMessage) {
        this.setMessage(message);
        this.setStatusCode(statusCode);
        this.vCode = vCode;
        this.vMessage = vMessage;
    }
    @Override
    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getvCode() {
        return vCode;
    }

    public String getvMessage() {
        return vMessage;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setvCode(int vCode) {
        this.vCode = vCode;
    }

    public void setvMessage(String vMessage) {
        this.vMessage = vMessage;
    }

    public OnPointParseException(String message, int statusCode){
        this.setMessage(message);
        this.setStatusCode(statusCode);
    }
}
