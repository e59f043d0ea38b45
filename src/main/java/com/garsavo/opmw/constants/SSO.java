/*
 * Two distinct int codes: 1 for OP_SSO and 2 for OPEN_ID.
 */
package com.garsavo.opmw.constants;

public class SSO {
    public static final int OP_SSO = 1;
    public static final int OPEN_ID = 2;
}
