/*
 * Logger that prints formatted messages to print streams, which are System.out and System.err
 * unless others are given.
 */
package org.brarilio.commons.logger;

import java.io.PrintStream;

public class StreamLogger extends Logger {

    private PrintStream out;
    private PrintStream err;

    public StreamLogger() {
        out = System.out;
        err = System.err;
    }

    public StreamLogger(PrintStream out) {
        // Sends both normal and error messages to one stream.
        this(out, out);
    }

    public StreamLogger(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }


    @Override
    protected void log0(String msg) {
        if (out != null) {
            out.print(msg);
        }
    }

    @Override
    protected void logErr0(String msg) {
        // With no error stream, error messages go to the normal stream instead of being dropped.
        if (err == null) {
            log0(msg);
            return;
        }
        err.print(msg);
    }

    @Override
    public void close() {
        // the process's own streams stay open
        if (out != null && out != System.out && out != System.err) {
            out.close();
        }
        if (err != null && err != System.out && err != System.err) {
            err.close();
        }
    }
}
