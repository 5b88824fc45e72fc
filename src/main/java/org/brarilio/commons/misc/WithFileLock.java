/*
 * Runs the subclass's doLocked() while holding an exclusive lock on the whole file, which is
 * opened read-write and created if absent. run() waits for the lock, then releases and closes
 * everything and stamps the modification time.
 */
package org.brarilio.commons.misc;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Performs code with a locked file.
 */
public abstract class WithFileLock {

  protected File file;

  protected RandomAccessFile raFile;

  protected FileChannel fileChannel;

  protected FileLock lock;

  public WithFileLock(File file) {
    this.file = file;
  }

  public abstract void doLocked();

  public void run() throws IOException {
    try {
      raFile = new RandomAccessFile(file, "rw");
      fileChannel = raFile.getChannel();

      while (true) {
        try {
          // lock() blocks while another process holds the file, but throws
          // OverlappingFileLockException when this JVM already holds an overlapping lock, so that
          // case is polled every 500 ms.
          lock = fileChannel.lock();

          break;
        } catch (OverlappingFileLockException e) {
          // wait a bit

          try {
            Thread.sleep(500);
          } catch (InterruptedException e1) {
            // Restores the interrupt flag before reporting the interrupt as an I/O failure.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
          }
        }
      }

      try {
        doLocked();
      } finally {
        lock.release();
      }
    } finally {
      // Runs in finally, so the modification time is updated even when locking or doLocked fails.
      file.setLastModified(System.currentTimeMillis());

      if (lock != null) {
        lock.close();
      }

      if (fileChannel != null) {
        fileChannel.close();
      }

      if (raFile != null) {
        raFile.close();
      }
    }
  }

}
