package com.garsavo.opmw.constants;

/**
 * Lowercase scheme names for HTTP and HTTPS, written without a "://" separator.
 */
public class TransferProtocol {
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
}
