/*
 * Stand-in for com.android.vending.licensing.ValidationException (the License Verification Library,
 * which no registry serves): thrown when obfuscated data does not decode under this key.
 */
package com.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String s) {
        super(s);
    }
}
