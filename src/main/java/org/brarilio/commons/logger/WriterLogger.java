/*
 * Logger that writes formatted messages to Writers supplied by the caller. Write and close
 * failures are printed to standard error instead of thrown.
 */
package org.brarilio.commons.logger;

import java.io.IOException;
import java.io.Writer;

/**
 * WriterLogger: Logger that uses writers.
 */
public class WriterLogger extends Logger {

    private Writer out;
    private Writer err;

    public WriterLogger(Writer out) {
        // Both kinds of message share one writer; close then closes it twice, and Closeable gives
        // the second close no effect.
        this(out, out);
    }

    public WriterLogger(Writer out, Writer err) {
        this.out = out;
        this.err = err;
    }

    /**
     * Closes the caller's writers as well, so a writer passed in can't be used after this.
     */
    @Override
    public void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (err != null) {
            try {
                err.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void log0(String msg) {
        // A null writer means those messages are quietly dropped.
        if (out != null) {
            try {
                out.write(msg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void logErr0(String msg) {
        if (err != null) {
            try {
                err.write(msg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
