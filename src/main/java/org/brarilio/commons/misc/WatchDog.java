package org.brarilio.commons.misc;

import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.StreamLogger;

/**
 * Implements a watch-dog that can execute a callback if a certain timeout is reached. If periodic is
 * enabled watch-dog is re-started automatically until stop() is called explicitly.
 */
public class WatchDog {

  /**
   * Time out handler.
   */
  @FunctionalInterface
  public interface TimeoutHandler {
    /**
     * Called if watch-dog timed out.
     *
     * @param watchDog Watch-dog instance
     */
    void handleWatchDogTimeout(WatchDog watchDog);
  }

  /**
   * Basic states.
   */
  public static final int STATE_ACTIVE = 0;
  public static final int STATE_SUSPENDED = 1;
  public static final int STATE_STOPPED = 2;

  /**
   * Temporary states.
   */
  public static final int STATE_RESETTING = 3;
  public static final int STATE_STOPPING = 4;
  public static final int STATE_SUSPENDING = 5;
  public static final int STATE_STARTING = 6;

  protected TimeoutHandler timeoutHandler;

  /**
   * Read at the start of each wait, so a new value takes effect after the next reset, period or
   * state change.
   */
  protected long timeout;

  protected long startTime;

  protected boolean periodic;

  // the dog itself: the synchronized methods and the watch-dog thread (which calls them from
  // handleTimeout) must not hold two monitors in opposite order
  protected Object lock = this;

  protected WatchDogThread wdtThread;

  protected Logger logger = new StreamLogger();

  /**
   * The thread holds lock for its whole life and releases it only inside wait. A state change is
   * delivered as an interrupt: the caller sets state, interrupts, and waits for the notify from
   * handleInterrupted.
   */
  private class WatchDogThread extends Thread {
    int state = STATE_STOPPED;

    @Override
    public void run() {
      synchronized (lock) {
        // Wakes start(), which is waiting on lock, once this thread owns the monitor.
        lock.notify();

        while (true) {
          try {
            while (true) {
              // While suspended, it waits with no time limit until an interrupt. A normal return
              // means the timeout elapsed.
              lock.wait(state == STATE_SUSPENDED ? 0 : timeout);

              try {
                // The handler runs with lock held, so it can call the synchronized methods
                // reentrantly from this thread.
                handleTimeout();
              } catch (Exception e) {
                e.printStackTrace();
              }

              // A non-periodic dog stops by reusing the interrupt path with STOPPING, which ends
              // in STOPPED and leaves the loop.
              if (!periodic) {
                state = STATE_STOPPING;

                throw new InterruptedException();
              }

              // Catches a state change requested during handleTimeout on this same thread, where
              // doStateChange did not wait.
              if (interrupted()) {
                throw new InterruptedException();
              }
            }
          } catch (InterruptedException e) {
            // After RESETTING or STARTING, the inner loop starts a fresh full timeout wait; this
            // is how reset() restarts the timer.
            handleInterrupted();

            if (state == STATE_STOPPED) {
              break;
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        wdtThread = null;
      }
    }

    /**
     * Maps each temporary state to its basic state and wakes the caller blocked in doStateChange.
     */
    private void handleInterrupted() {
      if (state == WatchDog.STATE_RESETTING) {
        state = WatchDog.STATE_ACTIVE;
      } else if (state == WatchDog.STATE_SUSPENDING) {
        state = WatchDog.STATE_SUSPENDED;
      } else if (state == WatchDog.STATE_STARTING) {
        state = WatchDog.STATE_ACTIVE;
      } else if (state == WatchDog.STATE_STOPPING) {
        state = WatchDog.STATE_STOPPED;
        // Cleared here as well as after the loop, so a woken stop() caller already sees getState()
        // return STOPPED.
        wdtThread = null;
      } else {
        throw new IllegalStateException();
      }

      lock.notify();
    }
  }

  /**
   * Initializes watch-dog without a timeout handler. Subclasses override handleTimeout().
   *
   * @param timeout  Timeout in milliseconds (positive)
   * @param periodic Set to true if handler should be called repeatedly
   */
  public WatchDog(long timeout, boolean periodic) {
    if (timeout <= 0) {
      throw new IllegalArgumentException();
    }

    this.timeout = timeout;
    this.periodic = periodic;
  }

  /**
   * Initializes watch-dog.
   *
   * @param timeout        Timeout in milliseconds (positive)
   * @param periodic       Set to true if handler should be called repeatedly
   * @param timeoutHandler Timeout handler, never null
   */
  public WatchDog(long timeout, boolean periodic, TimeoutHandler timeoutHandler) {
    if (timeoutHandler == null || timeout <= 0) {
      throw new IllegalArgumentException();
    }

    this.timeout = timeout;
    this.timeoutHandler = timeoutHandler;
    this.periodic = periodic;
  }

  /**
   * Executed if a timeout occurs. Calls the timeout handler by default.
   */
  protected void handleTimeout() {
    if (this.timeoutHandler != null) {
      this.timeoutHandler.handleWatchDogTimeout(this);
    }
  }

  /**
   * Executes state changes to certain state.
   *
   * @param state New state
   */
  protected void doStateChange(int state) {
    synchronized (lock) {
      wdtThread.state = state;
      wdtThread.interrupt();

      if (Thread.currentThread() != wdtThread) {
        try {
          lock.wait();
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Starts watch-dog timer.
   */
  public synchronized void start() {
    synchronized (lock) {
      // A suspended dog resumes through STARTING and gets a fresh startTime. An active dog or one
      // in transition throws.
      if (wdtThread != null && wdtThread.state == STATE_SUSPENDED) {
        startTime = System.currentTimeMillis();

        doStateChange(STATE_STARTING);
      } else if (wdtThread != null) {
        throw new IllegalStateException();
      } else {
        startTime = System.currentTimeMillis();

        wdtThread = new WatchDogThread();
        wdtThread.state = STATE_ACTIVE;
        wdtThread.start();

        try {
          // Returns once the new thread has taken the monitor and sent its first notify.
          lock.wait();
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Stops watch-dog timer. This method may be called if not running.
   */
  public synchronized void stop() {
    // Stopping is allowed only from ACTIVE or SUSPENDED; a stopped or never-started dog returns
    // quietly.
    synchronized (lock) {
      if (wdtThread == null) {
        return;
      }

      if (wdtThread.state == STATE_STOPPED) {
        return;
      } else if (wdtThread.state != STATE_ACTIVE && wdtThread.state != STATE_SUSPENDED) {
        throw new IllegalStateException();
      }

      doStateChange(STATE_STOPPING);
    }
  }

  /**
   * Resets watch-dog timer.
   */
  public synchronized void reset() {
    synchronized (lock) {
      if (wdtThread != null && wdtThread.state == STATE_ACTIVE) {
        doStateChange(STATE_RESETTING);
      } else {
        throw new IllegalStateException();
      }
    }
  }

  /**
   * Resets watch-dog with a different timeout.
   *
   * @param timeout New timeout for watch-dog.
   */
  public synchronized void reset(long timeout) {
    // The timeout is set before the reset so the restarted wait already uses it.
    setTimeout(timeout);
    reset();
  }

  /**
   * Suspends watch-dog timer. No events will be fired and no reset is necessary. Watch-dog must be
   * active when calling this method.
   */
  public synchronized void suspend() {
    synchronized (lock) {
      if (wdtThread != null && wdtThread.state == STATE_ACTIVE) {
        doStateChange(STATE_SUSPENDING);
      } else if (wdtThread == null || wdtThread.state != STATE_SUSPENDED) {
        throw new IllegalStateException();
      }
    }
  }

  /**
   * Sets or resets periodic property of watch-dog.
   *
   * @param periodic Set to true if handler should be called repeatedly
   */
  public synchronized void setPeriodic(boolean periodic) {
    this.periodic = periodic;
  }

  /**
   * Enables periodic property of watch-dog and sets new timeout.
   *
   * @param timeout Timeout in milliseconds (positive)
   */
  public synchronized void setPeriodic(long timeout) {
    this.periodic = true;
    this.timeout = timeout;
  }

  /**
   * Sets a new timeout handler for this dog.
   *
   * @param timeoutHandler Timeout handler, never null
   */
  public synchronized void setTimeoutHandler(TimeoutHandler timeoutHandler) {
    this.timeoutHandler = timeoutHandler;
  }

  /**
   * Sets a new timeout for this dog.
   *
   * @param timeout Timeout in milliseconds (positive)
   */
  public synchronized void setTimeout(long timeout) {
    if (timeout <= 0) {
      throw new IllegalArgumentException();
    }

    this.timeout = timeout;
  }

  /**
   * Returns the current state of this watch-dog.
   */
  public int getState() {
    synchronized (lock) {
      return (wdtThread == null ? STATE_STOPPED : wdtThread.state);
    }
  }

  /**
   * Returns true if this dog is active.
   *
   * @return boolean
   */
  public boolean isActive() {
    return getState() == STATE_ACTIVE;
  }

  /**
   * Returns true if this dog is suspended.
   *
   * @return boolean
   */
  public boolean isSuspended() {
    return getState() == STATE_SUSPENDED;
  }

  /**
   * Returns true if this dog is stopped.
   *
   * @return boolean
   */
  public boolean isStopped() {
    return getState() == STATE_STOPPED;
  }

  /**
   * Returns the start time of this watch dog.
   * @return Time in milliseconds.
   */
  public synchronized long getStartTime() {
    return startTime;
  }

  /**
   * Returns true if this dog has exceeded a given deadline.
   *
   * @param deadline Deadline in milliseconds.
   * @return True if timed out.
   */
  public synchronized boolean isTimedOut(long deadline) {
    // A startTime of 0 means the dog was never started, so it is never timed out. For example,
    // startTime 1000, now 6000 and deadline 4000 gives true.
    if (startTime > 0) {
      return (System.currentTimeMillis() - startTime) > deadline;
    } else {
      return false;
    }
  }

  /**
   * Sets a custom logger.
   *
   * @param logger Logger to use
   */
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

}
