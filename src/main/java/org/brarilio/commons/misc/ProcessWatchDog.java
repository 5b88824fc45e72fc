package org.brarilio.commons.misc;

/**
 * Watch-dog that uses a process killer to terminate a timed out process.
 */
public class ProcessWatchDog extends WatchDog {

  protected Process process;

  protected int killCounter;

  public ProcessWatchDog(Process process, long timeout) {
    super(timeout, false);
    this.process = process;
  }

  @Override
  protected void handleTimeout() {
    // A process that has already ended needs no kill, so the watch stops.
    if (!process.isAlive()) {
      stop();
      return;
    }

    killCounter++;

    ProcessKiller killer = new ProcessKiller(process);
    killer.setLogger(logger);

    if (killer.killSequence()) {
      stop();
    } else {
      // The kill sequence failed, so it is retried every 5000 ms until it succeeds or the process
      // ends.
      setPeriodic(5000L);
    }
  }

}
