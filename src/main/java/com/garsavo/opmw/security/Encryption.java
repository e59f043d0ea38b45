/*
 * Obscures credential and other strings by character substitution followed by Base64. Each
 * character is found in key1 and replaced by the character at the same index in key2;
 * decryptString Base64-decodes first and then applies the reverse lookup. encryptCredentials first
 * builds a labelled field string from the user, password and device id. It adds mtn, esn and group
 * id only when the customer preferences read from the application's database call for them.
 */
package com.garsavo.opmw.security;

import com.garsavo.opmw.Settings;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.util.PrefsUtils;

public class Encryption
{
  private static final String LOG_TAG = Encryption.class
    .getSimpleName();
  private static final boolean DBG = Settings.DBG && false;

  /**
   * Both keys need equal length and distinct characters so index lookups map one-to-one both ways.
   * A character missing from the lookup key gives indexOf -1, and charAt then throws.
   */
  private static final String key1 = "Sh6l:GLMZjp1.Fki5D8dQaB2tAqP@H9-KO0ueEryzxUIcn_4fs3bNYX;w7v|WComgV RTJ*({~/<%\\}$=`&!)[#>,+]^";
  private static final String key2 = "J-so1M8LKO3_DWj t:awGnVX0CIx|94Bmr7H6;ESle.NckFp@APTvzZgUyYbuRhdiq5f2Q&~^(}#*,[+%{=!/<`)$\\>]";

  public static String encryptCredentials(ApplicationState state, String user, String password, String deviceId, String mtn, String esn) {
    String DD = createUK(state, user, password, deviceId, mtn, esn);

    int length = DD.length();

    StringBuilder sb = new StringBuilder(64);

    for (int i = 0; i < length; i++) {
      int fromChar = key1.indexOf(DD.charAt(i));

      sb.append(key2.charAt(fromChar));
    }

    String returnVal = null;
    try {
      returnVal = Base64.encodeBytes(sb.toString().getBytes());
    } catch (Exception ex) {
    }

    return returnVal;
  }

  /**
   * Example: user a, password b, device c, both required flags false and group 7 give
   * u:a|p:b|d:c|g:7. A group id of 0 or a failed lookup adds no g segment.
   */
  private static String createUK(ApplicationState state, String user, String password, String deviceId, String mtn, String esn) {
    StringBuilder sb = new StringBuilder();

    sb.append("u:").append(user).append("|p:").append(password).append("|d:").append(deviceId);


    DB db = state.db;
    if (db != null) {
      if (db.getBooleanCustomerPreference(PrefsUtils.getCustId(state), "cust_pref_mtn_required", false)) {

        sb.append("|m:").append(mtn);
      }

      if (state.db.getBooleanCustomerPreference(PrefsUtils.getCustId(state), "cust_pref_esn_required", false)) {
        sb.append("|e:").append(esn);
      }
    }

    try {
      if (state.db != null) {
        int groupId = state.db.getIntCustomerPreference(PrefsUtils.getCustId(state), "cust_pref_current_group_id", 0);
        if (groupId != 0) {
          sb.append("|g:").append(groupId);
        }
      }
    } catch (Exception e) {
    }


    return sb.toString();
  }



  public static String decryptString( String num )
  {
    StringBuilder sb = new StringBuilder( 64 );
    try {
      // Any exception here, including one from an unmapped character, leaves only the characters
      // converted so far in the result.
      String s1 = new String( Base64.decode( num ) );
      for( int i = 0; i < s1.length(); i++ ) {
        int fromChar = key2.indexOf( s1.charAt( i ) );
        sb.append( key1.charAt( fromChar ) );
      }
    } catch ( Exception e ) {

    }
    return sb.toString();
  }

  public static String encryptString( String num )
  {
    int length = num.length();
    StringBuilder sb = new StringBuilder( 64 );
    for( int i = 0; i < length; i++ ) {
      int fromChar = key1.indexOf( num.charAt( i ) );
      sb.append( key2.charAt( fromChar ) );
    }
    try {
      num = Base64.encodeBytes( sb.toString().getBytes() );
      return num;
    } catch ( Exception e ) {
    }

    return null;
  }
}
