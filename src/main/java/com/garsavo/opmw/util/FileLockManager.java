/*
 * Holds exclusive locks on files for as long as this object keeps them. addFileLock opens each new
 * path read-write and tries a non-blocking lock. On success it keeps the path, channel and lock at
 * the same index in three parallel lists. The channel is kept open because closing it would
 * release its lock. Both methods synchronize on the instance, so the lists stay in step across
 * threads.
 */
package com.garsavo.opmw.util;

import com.garsavo.opmw.ApplicationState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;

public class FileLockManager {

  ApplicationState rec;

  ArrayList<String> fileNames;

  ArrayList<FileLock> fileLocks;

  ArrayList<FileChannel> fileChannels;

  public FileLockManager(ApplicationState rec) {
    super();
    fileNames = new ArrayList<String>();
    fileLocks = new ArrayList<FileLock>();
    fileChannels = new ArrayList<FileChannel>();
    this.rec = rec;
  }

  public synchronized void acquireAllLocks() {
  }

  public synchronized void addFileLock(String filePath) {
    // A path already in the list is skipped, so calling twice with one path opens only one
    // channel.
    if (fileNames.contains(filePath))
      return;
    try {
      File file = new File(filePath);
      // Mode "rw" creates the file if it does not exist.
      FileChannel c = new RandomAccessFile(file, "rw").getChannel();
      FileLock l = null;
      try {
        // tryLock returns null at once instead of waiting when another process holds the lock.
        l = c.tryLock();
      } catch (Exception e) {

      }
      if (l != null) {
        fileNames.add(filePath);
        fileChannels.add(c);
        fileLocks.add(l);
      } else {
        try {
          // When no lock was obtained, the channel is closed so the file handle is not left open.
          c.close();
        } catch (IOException ex) {
        }
      }
    } catch (Exception ex) {
    }
  }

}
