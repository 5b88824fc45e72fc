/*
 * Logger that collects formatted messages in memory, with normal and error output in separate
 * buffers to read later.
 */
package org.brarilio.commons.logger;

public class StringLogger extends Logger {

    protected StringBuilder out = new StringBuilder();
    protected StringBuilder err = new StringBuilder();

    public synchronized void clearOut() {
        out.setLength(0);
    }

    public synchronized void clearErr() {
        err.setLength(0);
    }

    public synchronized void clear() {
        // Both clears run under one lock, so no message can land between them.
        clearOut();
        clearErr();
    }

    public synchronized String getOut() {
        // Returns a snapshot; later messages don't change the string it returns.
        return out.toString();
    }

    public synchronized String getErr() {
        return err.toString();
    }

    @Override
    synchronized protected void log0(String msg) {
        out.append(msg);
    }

    @Override
    synchronized protected void logErr0(String msg) {
        err.append(msg);
    }

}
