package org.brarilio.commons.misc;

import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.NullLogger;
import org.brarilio.commons.logger.StreamLogger;

/**
 * This class helps to terminate a process along with all its childprocesses.
 */
public class ProcessKiller {

    /**
     * The default logger writes each kill step. setLogger(null) swaps in a NullLogger, so logger
     * is never null.
     */
    private Logger logger = new StreamLogger();
    private ProcessHandle processHandle;
    /**
     * Each escalation step in killSequence waits up to this long. With 10000 ms and three steps,
     * the worst case is about 30 s plus the per-process waits inside killAll.
     */
    private int killSequenceWaitTime = 10000;   // msec's for sequence
    private int killAllWaitTime = 1000;         // msec's for each process

    /**
     * Creates a processhandle from a regular Process object
     *
     * @param process The target Process to be processed by this class
     */
    public ProcessKiller(Process process) {
        processHandle = process.toHandle();
    }

    /**
     * Creates a ProcessKiller from a ProcessHandle object
     *
     * @param processHandle The handle of the process to be killed
     */
    public ProcessKiller(ProcessHandle processHandle) {
        this.processHandle = processHandle;
    }

    /**
     * Getter for the ProcessHandle object
     *
     * @return The ProcessHandle object the class is to kill
     */
    public ProcessHandle getProcessHandle() {
        return processHandle;
    }

    /**
     * Getter for the logger object
     *
     * @return The Logger object
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Setter for the logger object
     *
     * @param logger The logger object to use
     */
    public void setLogger(Logger logger) {
        if (logger == null) {
            logger = new NullLogger();
        }
        this.logger = logger;
    }

    /**
     * Getter for killSequenceWaitTime
     *
     * @return The wait time between killing operations (milliseconds if positive, 0 or negative means no limit)
     */
    public int getKillSequenceWaitTime() {
        return killSequenceWaitTime;
    }

    /**
     * Setter for killSequenceWaitTime
     *
     * @param killSequenceWaitTime The new killSequenceWaitTime
     *                             (milliseconds if positive, 0 or negative means no limit)
     */
    public void setKillSequenceWaitTime(int killSequenceWaitTime) {
        this.killSequenceWaitTime = killSequenceWaitTime;
    }

    /**
     * Getter for killAllWaitTime
     *
     * @return The wait time for each process
     */
    public int getKillAllWaitTime() {
        return killAllWaitTime;
    }

    /**
     * Setter for killAllWaitTime
     *
     * @param killAllWaitTime The new wait time for each process; 0 or negative means no limit
     */
    public void setKillAllWaitTime(int killAllWaitTime) {
        this.killAllWaitTime = killAllWaitTime;
    }

    /**
     * Blocks and returns as soon as processHandle has been killed or the timeout has been reached.
     *
     * @param processHandle Process to wait for
     * @param timeout       Timeout in milliseconds; 0 or negative waits without limit
     * @return True on success, false on timeout
     */
    public static boolean waitForKilled(ProcessHandle processHandle, long timeout) {
        // Polls liveness every 100 ms. Waiting on the handle's monitor serves only as a sleep. A
        // timeout of 0 or less polls until the process is gone.
        var start = System.currentTimeMillis();
        while (processHandle.isAlive() && (timeout <= 0 || System.currentTimeMillis() - start <= timeout)) {
            synchronized (processHandle) {
                try {
                    processHandle.wait(100);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag for the caller and returns the current liveness
                    // instead of throwing.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return !processHandle.isAlive();
    }

    /**
     * Kill a process and all its children (and child's children).
     *
     * @param processHandle The processHandle object to be killed
     * @param force         Determines how process is killed
     * @return Success
     */
    public boolean killAll(ProcessHandle processHandle, boolean force) {

        // An already dead process counts as killed, so repeated passes over the same tree stay
        // harmless.
        if (!processHandle.isAlive()) {
            return true; // double kill...
        }

        // Children go first, depth-first. Once this process is gone, its children can no longer be
        // reached through its children(). A failure on one child is printed so siblings and this
        // process are still handled; child results are ignored.
        processHandle.children().forEach(childProcessHandle -> {
            try {
                killAll(childProcessHandle, force);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        var pid = processHandle.pid();

        logger.log(String.format("Killing process %d, force=%b", pid, force));
        if (force) {
            processHandle.destroyForcibly();
        } else {
            processHandle.destroy();
        }

        // killAllWaitTime applies to each process separately. A tree of 5 processes can take up to
        // 5 × 1000 ms per pass.
        waitForKilled(processHandle, killAllWaitTime);
        if (processHandle.isAlive()) {
            logger.log(String.format("Process %d still alive!", pid));
        } else {
            logger.log(String.format("Process %d destroyed", pid));
        }
        return !processHandle.isAlive();
    }

    /**
     * Terminates a process, escalating from a plain destroy to forcibly killing it and all its children.
     *
     * @return Success
     */
    public boolean killSequence() {

        // The pid is read once so every log line can name it even after the process has exited.
        var pid = processHandle.pid();

        // Escalation order: destroy only the root, then a normal destroy of the whole tree, then a
        // forced destroy of the tree. Each step runs only if the root is still alive.
        if (processHandle.isAlive()) {
            logger.log(String.format("Killing process %d", pid));
            processHandle.destroy();
            waitForKilled(processHandle, killSequenceWaitTime);
        }

        if (processHandle.isAlive()) {
            logger.log(String.format("Process %d still alive, killing all", pid));
            killAll(processHandle, false);
            waitForKilled(processHandle, killSequenceWaitTime);
        }

        if (processHandle.isAlive()) {
            logger.log(String.format("Process %d still alive, killing all forcibly", pid));
            killAll(processHandle, true);
            waitForKilled(processHandle, killSequenceWaitTime);
        }

        if (processHandle.isAlive()) {
            logger.log(String.format("Unable to kill process %d", pid));
        }

        return !processHandle.isAlive();
    }
}
