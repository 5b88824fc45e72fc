/*
 * Drains a child process's stdout and stderr line by line, on two threads at once. run() starts a
 * helper thread for stderr, reads stdout on the calling thread, then joins the helper; start()
 * runs that same run() on a thread of its own instead. Each line goes to handleStdout or
 * handleStderr, which forward it to the configured OutputHandler or, when none is set, print it to
 * System.out or System.err. Exceptions from the handler are printed and swallowed, so one failing
 * line does not stop the draining.
 */
package org.brarilio.commons.misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.brarilio.commons.logger.OutputHandler;

/**
 * Helper class that reads stdout and stderr of a process in parallel without active loop.
 */
public class ProcessOutputReader implements OutputHandler, Runnable {

  protected Process process;

  protected String charset;

  protected OutputHandler outputHandler;

  protected Thread stdErrReader;

  protected Thread stdOutReader;

  public ProcessOutputReader(Process process) {
    this.process = process;
    // The charset comes from the file.encoding property; the charset constructors accept null,
    // which makeReader treats as the platform default.
    this.charset = System.getProperty("file.encoding");
  }

  public ProcessOutputReader(Process process, OutputHandler outputHandler) {
    this.process = process;
    this.charset = System.getProperty("file.encoding");
    this.outputHandler = outputHandler;
  }

  public ProcessOutputReader(Process process, String charset) {
    this.process = process;
    this.charset = charset;
  }

  public ProcessOutputReader(Process process, String charset, OutputHandler outputHandler) {
    this.process = process;
    this.charset = charset;
    this.outputHandler = outputHandler;
  }

  public Process getProcess() {
    return process;
  }

  public void setCharset(String name) {
    this.charset = name;
  }

  public void setOutputHandler(OutputHandler outputHandler) {
    this.outputHandler = outputHandler;
  }

  protected BufferedReader makeReader(InputStream in) throws UnsupportedEncodingException {
    // An unknown charset name throws UnsupportedEncodingException here, which run prints before
    // that stream is read at all.
    InputStreamReader ir = charset == null ? new InputStreamReader(in) :
        new InputStreamReader(in, charset);
    return new BufferedReader(ir);
  }

  @Override
  public void handleStdout(String line) {
    if (this.outputHandler != null) {
      try {
        this.outputHandler.handleStdout(line);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      System.out.println(line);
    }
  }

  protected void readStdout(InputStream in) throws IOException {
    BufferedReader r = makeReader(in);

    while (true) {
      // readLine returns null once the process closes this stream.
      String line = r.readLine();
      if (line == null) {
        break;
      } else {
        handleStdout(line);
      }
    }

    in.close();
  }

  @Override
  public void handleStderr(String line) {
    if (this.outputHandler != null) {
      try {
        this.outputHandler.handleStderr(line);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      System.err.println(line);
    }
  }

  protected void readStderr(InputStream in) throws IOException {
    BufferedReader r = makeReader(in);

    while (true) {
      String line = r.readLine();
      if (line == null) {
        break;
      } else {
        handleStderr(line);
      }
    }

    in.close();
  }

  @Override
  public void run() {
    // Stored in a field so that join() can wait for it as well.
    stdErrReader = new Thread() {
      @Override
      public void run() {
        try {
          readStderr(process.getErrorStream());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };

    stdErrReader.start();

    try {
      readStdout(process.getInputStream());
    } catch (IOException e) {
      e.printStackTrace();
    }

    try {
      // run returns only after both streams have reached end of stream.
      stdErrReader.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * End of both streams does not mean the process has exited, so this loop keeps calling waitFor,
   * ignoring interrupts, until isAlive turns false.
   */
  public void runAndWaitFor() {
    run();

    while (process.isAlive()) {
      try {
        process.waitFor();
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Synchronized with a null check, so repeated calls start only one thread.
   */
  public synchronized void start() {
    if (stdOutReader == null) {
      stdOutReader = new Thread(this);
      stdOutReader.start();
    }
  }

  /**
   * Waits for the stderr thread first, then for the thread created by start(); either one that was
   * never created is skipped.
   */
  public void join() throws InterruptedException {
    if (stdErrReader != null) {
      stdErrReader.join();
    }

    if (stdOutReader != null) {
      stdOutReader.join();
    }
  }

}
