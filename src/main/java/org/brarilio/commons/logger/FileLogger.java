/*
 * Logger that writes formatted messages to files through FileWriter. Normal and error output go to
 * separate files or share one writer; close releases them.
 */
package org.brarilio.commons.logger;

import java.io.FileWriter;
import java.io.IOException;

public class FileLogger extends Logger {

    FileWriter out = null;
    FileWriter err = null;

    public FileLogger(String outFile) throws IOException {
        this(outFile, outFile);
    }

    /**
     * new FileWriter truncates an existing file. When errFile is null or the same string as
     * outFile, err shares out's writer, so both kinds of message go into one file without two
     * writers overwriting each other.
     */
    public FileLogger(String outFile, String errFile) throws IOException {
        out = new FileWriter(outFile);
        if (errFile == null || outFile.equals(errFile)) {
            err = out;
        } else {
            try {
                err = new FileWriter(errFile);
            } catch (IOException e) {
                // Closes the writer already opened for out before rethrowing, so a failed
                // constructor leaves no file open.
                out.close();
                throw e;
            }
        }
    }

    @Override
    public void close() {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (err != null) {
            try {
                // When err shares out's writer, this second close has no effect, as Closeable
                // specifies for a stream that is already closed.
                err.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    synchronized protected void log0(String msg) {
        if (out != null) {
            try {
                out.write(msg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    synchronized protected void logErr0(String msg) {
        if (err != null) {
            try {
                err.write(msg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
