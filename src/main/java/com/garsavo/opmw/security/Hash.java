package com.garsavo.opmw.security;

import com.garsavo.opmw.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class is used to generate a hash of any object
 */
public class Hash
{
  @SuppressWarnings("unused")
  private static final String LOG_TAG = Hash.class.getSimpleName();
  @SuppressWarnings("unused")
  private static final boolean DBG = Settings.DBG && false;

  /**
   * Used to generate a hash from any object
   * @param obj the object to hash
   * @return A 128 character hex SHA-512 hash, or an empty string on failure
   */
  public static String getHash( Object obj )
  {
    MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance( "SHA-512" );
    } catch ( NoSuchAlgorithmException ex ) {
      return "";
    }

    // Serialize the object
    ObjectOutputStream objStream = null;
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

    try {
      objStream = new ObjectOutputStream( byteStream );

      objStream.writeObject( obj );
    } catch ( IOException IOEx ) {
      return "";
    }

    // Hash the serialized bytes
    try {
      digest.update( byteStream.toByteArray() );
    } catch ( NullPointerException nPEx ) {
      return "";

    }
    byte[] byteData = digest.digest();

    StringBuffer hexEncodedString = new StringBuffer();
    for( int i = 0; i < byteData.length; i++ ) {
      String hex = Integer.toHexString( 0xff & byteData[i] );
      if( hex.length() < 2 ) {
        hex = "0" + hex;
      }
      hexEncodedString.append( hex );
    }
    return hexEncodedString.toString();
  }
}
