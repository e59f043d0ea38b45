package com.garsavo.opmw.security;

import com.garsavo.opmw.Settings;

/**
 * This class is used to encrypt, decrypt, and delete files encrypted using the
 * RC4 encryption scheme
 */
public class RC4 implements RC4Spec
{

  @SuppressWarnings("unused")
  private static final String LOG_TAG = RC4.class.getSimpleName();
  @SuppressWarnings("unused")
  private static final boolean DBG = Settings.DBG && false;

  private int bufferSize;
  
  /**
   * @param bufferSize buffer size in bytes used by the native calls
   */
  public RC4(int bufferSize)
  {
	  this.bufferSize = bufferSize;
  }

  /**
   * RC4 Encryption using the configured buffer size
   * @param sourceFile String of the source file to process on
   * @param outPut File path for where the result object is to be placed
   * @param password The RC4 password in String form; its hash is used as the key
   * @return True if the file was successfully encrypted. False if encryption of the file failed.
   */
  @Override
  public boolean encryptFile( String sourceFile, String outPut, String password, boolean printIO, boolean fireAndForget, boolean removesource )
  {
    String sKey = Hash.getHash( password );
    initialize( sKey, sKey.length() );
    return ( encryptFile( sourceFile, outPut, bufferSize, printIO, fireAndForget, removesource ) == 0 ) ? true : false;
  }

  /**
   * RC4 Encryption using an indicated buffersize
   * @param sourceFile String of the source file to process on
   * @param outPut File path for where the result object is to be placed
   * @param buffersize The buffersize in bytes.
   * @return 0 if the file was successfully encrypted.
   */
  private native int encryptFile( String sourceFile, String outPut,
    int buffersize, boolean printIO, boolean fireAndForget, boolean removesource );

  @Override
  public void encryptDirectory( String sourceDirectory, String outDirectory,
    boolean printIO, boolean fireAndForget, boolean removesource, String password )
  {
    String sKey = Hash.getHash( password );
    encryptDirectory( sourceDirectory, outDirectory, bufferSize, printIO, fireAndForget, removesource,
      sKey, sKey.length() );
  }
  
  /**
   * Encrypts all files at a directory
   * 
   * @param sourceDirectory
   *          String directory
   * @param outDirectory
   *          String for output directory
   * @param bufferSize
   *          of buffer
   * @param sKey
   *          Key to encrypt with
   */
  private native void encryptDirectory( String sourceDirectory,
    String outDirectory, int bufferSize, boolean printIO, boolean fireAndForget, boolean removesource, String sKey,
    int sKeyLength );

  /**
   * RC4 Decryption using the configured buffer size
   * @param sourceFile String of the source file to process on
   * @param outPut File path for where the result object is to be placed
   * @param password The RC4 password in String form
   * @return True if the file was successfully decrypted. False if decryption of the file failed.
   */
  @Override
  public boolean decryptFile( String sourceFile, String outPut, String password, boolean printIO, boolean fireAndForget, boolean removesource )
  {
    return encryptFile( sourceFile, outPut, password, printIO, fireAndForget, removesource );
  }

  /**
   * RC4 Decryption of all files at a directory
   * @param sourceDirectory Directory of the encrypted source files
   * @param outDirectory where the decrypted files are to be placed
   * @param password The RC4 password in String form
   */
  @Override
  public void decryptDirectory( String sourceDirectory, String outDirectory, boolean printIO, boolean fireAndForget, boolean removesource,
    String password )
  {
    encryptDirectory( sourceDirectory, outDirectory, printIO, fireAndForget, removesource, password );
  }

  @Override
  public boolean removeFile( String sourceFile, int numOfPasses, boolean printIO, boolean fireAndForget )
  {
    return ( removeFile( sourceFile, numOfPasses, bufferSize, printIO, fireAndForget ) == 0 ) ? true : false;
  }

  private native int removeFile( String sourceFile, int numOfPasses, int bufferSize, boolean printIO, boolean fireAndForget );

  private native void initialize( String password, int passwdLength );

  static {
    System.loadLibrary( "file-encryption" );
  }
}
