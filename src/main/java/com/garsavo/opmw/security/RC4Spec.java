/*
 * Declares the file and directory operations an encryption backend offers, each taking flags for
 * printing output, fire-and-forget and removing the source. Callers pick an implementation and
 * pass the password string.
 */
package com.garsavo.opmw.security;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Interface used to standardize RC4 encryption schemes
 */
public interface RC4Spec
{
  /**
   * Only this method declares the checked IOException and GeneralSecurityException, so callers
   * using the interface must handle them.
   */
  public boolean encryptFile( String sourceFile, String outPut, String password,
    boolean printIO, boolean fireAndForget, boolean removesource ) throws IOException,
    GeneralSecurityException;
  public void encryptDirectory( String sourceDirectory, String outDirectory,
    boolean printIO, boolean fireAndForget, boolean removesource, String password );

  public boolean removeFile( String sourceFile, int numOfPasses, boolean printIO, boolean fireAndForget );

  public boolean decryptFile( String sourceFile, String outPut, String password,
    boolean printIO, boolean fireAndForget, boolean removesource );
  public void decryptDirectory( String sourceDirectory, String outDirectory, 
    boolean printIO, boolean fireAndForget, boolean removesource,
    String password );
}
