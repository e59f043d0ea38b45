/*
 * Declares no methods, so it is an empty marker interface.
 */
package com.garsavo.opmw.connection;

public interface FileTransferProgressListener
{
}
