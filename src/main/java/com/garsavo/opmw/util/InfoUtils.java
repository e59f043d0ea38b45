/*
 * Static helpers that report device and app facts: whether external storage is mounted and its
 * free and total size, the size of the app's work directory, OS and hardware strings, the user's
 * language preference, the version name and code, and an inverted hex colour. The storage methods
 * return -1 when external storage is not mounted. Other lookups fall back to "?", 0 or black when
 * they fail. No state is kept between calls.
 */
package com.garsavo.opmw.util;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.Path;

import java.io.File;

public class InfoUtils {

  private static final String LOG_TAG = "InfoUtils";

  private static final boolean DBG = false;

  public static boolean canInstallNonMarketApps(ApplicationState state) {
    boolean canInstall = false;
    try {
      // Reads the secure setting INSTALL_NON_MARKET_APPS; 1 means allowed, and a missing setting
      // leaves the result false.
      if (Settings.Secure.getInt(state.context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1) {
        canInstall = true;
      }
    } catch (SettingNotFoundException e) {
    }
    return canInstall;
  }

  public static boolean hasSDCard() {
    boolean hasSDCard = false;
    String state = Environment.getExternalStorageState();
    // Only MEDIA_MOUNTED counts, so storage mounted read-only counts as absent.
    if (state.equals(Environment.MEDIA_MOUNTED))
      hasSDCard = true;
    return hasSDCard;
  }

  /**
   * @return the amount of available storage
   */
  @SuppressWarnings("deprecation")
  public static long getAvailableStorage() {
    if (hasSDCard()) {
      File path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long availableBlocks = stat.getAvailableBlocks();
      // Bytes are block size times block count, for example 4096 * 1000 = 4,096,000; the product
      // is computed in long.
      return blockSize * availableBlocks;
    } else
      return -1;
  }

  /**
   * @return the total storage
   */
  @SuppressWarnings("deprecation")
  public static long getTotalStorage() {
    if (hasSDCard()) {
      File path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long totalBlocks = stat.getBlockCount();
      return blockSize * totalBlocks;
    } else
      return -1;
  }

  /**
   * @return the amount of storage used by the app's work directory
   */
  public static long getStorageByOnPoint() {
    // -1 means storage is not mounted, the folder is missing or an error occurred, which is
    // distinct from 0 for an empty folder.
    long onPointStorage = -1;
    try {
      if (hasSDCard()) {
        String workDirectory = Path.WORK_DIRECTORY;
        File workFolder = new File(workDirectory);
        if (workFolder.exists() && workFolder.isDirectory()) {
          onPointStorage = getDirSize(workFolder);
        }
      }
    } catch (Exception ex) {
    }
    return onPointStorage;
  }

  /**
   * @param dir
   * @return the size of the given directory in bytes
   */
  public static long getDirSize(File dir) {
    // Sums file lengths recursively; directories add nothing themselves, and a listFiles result of
    // null adds 0.
    long size = 0;
    if (dir.isFile()) {
      size = dir.length();
    } else {
      File[] subFiles = dir.listFiles();
      if (subFiles == null) {
        return size;
      }

      for (File file : subFiles) {
        if (file.isFile()) {
          size += file.length();
        } else
          size += getDirSize(file);
      }

    }
    return size;
  }

  /**
   * Method to get the current os version
   *
   * @return the release version, prefixed for development builds
   */
  @SuppressLint("NewApi")
  public static String getSDKName() {
    int sdkVersion = Build.VERSION.SDK_INT;
    String versionName = Build.VERSION.RELEASE;
    // 10000 is Build.VERSION_CODES.CUR_DEVELOPMENT, so development builds get a prefix on the
    // release string.
    if (sdkVersion == 10000) {
      versionName = "Current Development/" + versionName;
    }
    return versionName;
  }

  public static String getManufacturer() {
    return Build.MANUFACTURER;
  }

  public static String getCPUType() {
    return Build.CPU_ABI;
  }

  public static String getModel() {
    return Build.MODEL;
  }

  public static String getSelectedLanguage(ApplicationState s) {
    try {
      // Reads the stored language code for the current user, with "defen" as the default; any
      // failure gives "?".
      return s.db.getStringUserPreference(PrefsUtils.getUserId(s), "user_pref_language_code", "defen");
    } catch (Exception e) {
      return "?";
    }
  }

  public static String getVersionNumber(ApplicationState state) {
    return getVersionNumber(state, true);
  }

  public static String getVersionNumber(ApplicationState s, boolean removeBuildNumber) {
    String versionNumber = "?";
    try {
      versionNumber = s.context.getPackageManager().getPackageInfo(s.context.getPackageName(), 0).versionName;
      if (removeBuildNumber) {
        String[] tokens = versionNumber.split("\\.");
        if (tokens.length > 3) {
          versionNumber = versionNumber.substring(0, versionNumber.lastIndexOf('.'));
        }
      }
    } catch (NameNotFoundException ex) {
    }
    return versionNumber;
  }

  public static int getVersionCode(ApplicationState s) {
    int versionCode = 0;
    try {
      // 0 is returned if the package info cannot be found.
      versionCode = s.context.getPackageManager().getPackageInfo(s.context.getPackageName(), 0).versionCode;
    } catch (NameNotFoundException ex) {
    }
    return versionCode;
  }

  /**
   * Inverts each RGB channel of a "#RRGGBB" string; input shorter than six characters or
   * unparsable hex gives "#000000".
   */
  public static String getComplemntaryColor(String startingColor) {
    String complementaryColor = "#000000";
    try {
      // verify color
      if (startingColor.length() < 6) {
        throw new Exception("Unknown starting color: " + startingColor);
      }
      // The first character is dropped as the '#' prefix before parsing the rest as hex.
      int intColor = Integer.parseInt(startingColor.substring(1), 16);
      // extract each color component
      int mask = 0xFF;
      int r = (intColor >>> 16) & mask;
      int g = (intColor >>> 8) & mask;
      int b = (intColor >>> 0) & mask;
      // subtract each color from 255
      r = (255 - r);
      g = (255 - g);
      b = (255 - b);
      // join the inverted colors back together
      intColor = (r << 16) | (g << 8) | (b << 0);
      // Worked example: "#1A2B3C" gives channels 0x1A, 0x2B, 0x3C, inverted to 0xE5, 0xD4, 0xC3,
      // and formatted zero-padded in lowercase as "#e5d4c3".
      complementaryColor = String.format("#%06x", intColor);
      if (complementaryColor.length() < 6) {
        throw new Exception("Unknown complementary color: " + complementaryColor);
      }
    } catch (Exception exc) {
    }

    return complementaryColor;
  }
}
