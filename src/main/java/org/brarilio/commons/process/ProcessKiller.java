/*
 * Ends a process in escalating steps and logs each one. killSequence first asks the process alone
 * to end. It then walks its descendants and ends children before their parents, and last repeats
 * that walk forcibly, polling for exit with a timeout after each step. Set the wait times before
 * calling. setLogger replaces null with a NullLogger.
 */
package org.brarilio.commons.process;

import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.NullLogger;
import org.brarilio.commons.logger.StreamLogger;

public class ProcessKiller {

    private Logger logger = new StreamLogger();

    private ProcessHandle processHandle;

    /** Timeout in ms to wait after each step of the kill sequence */
    private int killSequenceWaitTime = 10000;

    /** Timeout in ms after single destroy/kill call */
    private int killAllWaitTime = 1000;

    public ProcessKiller(Process process) {
        this.processHandle = process.toHandle();
    }

    public ProcessKiller(ProcessHandle processHandle) {
        this.processHandle = processHandle;
    }

    public ProcessHandle getProcessHandle() {
        return processHandle;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        if (logger == null) {
            logger = new NullLogger();
        }
        this.logger = logger;
    }

    public int getKillSequenceWaitTime() {
        return killSequenceWaitTime;
    }

    public void setKillSequenceWaitTime(int killSequenceWaitTime) {
        this.killSequenceWaitTime = killSequenceWaitTime;
    }

    public int getKillAllWaitTime() {
        return killAllWaitTime;
    }

    public void setKillAllWaitTime(int killAllWaitTime) {
        this.killAllWaitTime = killAllWaitTime;
    }

    /**
     * Polls isAlive about every 100 ms by waiting on the handle's monitor. A timeout of zero or
     * less means no limit. An interrupt restores the thread's flag and ends the wait early, so the
     * result can be false while the process still runs.
     */
    public static boolean waitForKilled(ProcessHandle processHandle, long timeout) {
        long start = System.currentTimeMillis();
        while (processHandle.isAlive() && (timeout <= 0 || System.currentTimeMillis() - start <= timeout)) {
            synchronized (processHandle) {
                try {
                    processHandle.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return !processHandle.isAlive();
    }

    public boolean killAll(ProcessHandle processHandle, boolean force) {
        if (!processHandle.isAlive()) {
            return true;
        }
        // Descendants are ended depth first, before their parent. A failure on one child is
        // printed and the walk goes on.
        processHandle.children().forEach(childProcessHandle -> {
            try {
                killAll(childProcessHandle, force);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
        long pid = processHandle.pid();
        logger.log(String.format("Killing process %d, force=%b", pid, force));
        if (force) {
            processHandle.destroyForcibly();
        } else {
            processHandle.destroy();
        }
        // Waits up to killAllWaitTime for each process, so five live processes in a tree can take
        // about five seconds at the default 1000 ms.
        waitForKilled(processHandle, killAllWaitTime);
        if (processHandle.isAlive()) {
            logger.log(String.format("Process %d still alive!", pid));
        } else {
            logger.log(String.format("Process %d destroyed", pid));
        }
        return !processHandle.isAlive();
    }

    public boolean killSequence() {
        long pid = processHandle.pid();
        if (processHandle.isAlive()) {
            logger.log(String.format("Killing process %d", pid));
            // This first step ends only this process, not its children.
            processHandle.destroy();
            waitForKilled(processHandle, killSequenceWaitTime);
        }
        if (processHandle.isAlive()) {
            logger.log(String.format("Process %d still alive, killing all", pid));
            // At the defaults each step waits up to 10000 ms, so a process that never exits keeps
            // this method busy for more than 30 seconds.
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
