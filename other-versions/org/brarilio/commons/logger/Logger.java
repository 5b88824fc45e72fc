package org.brarilio.commons.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.brarilio.commons.misc.StringHelper;

/**
 * Generic logging class
 */
public abstract class Logger implements OutputHandler {

    /**
     * Shared by all threads; format() locks on it because SimpleDateFormat is not thread-safe.
     */
    protected SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    protected boolean silent = false;

    /**
     * Method to silence this logger. Activities to be logged
     * with the silent processor will not be written.
     *
     * @param silent If true, silences this logger. If false
     *               logging will occur with this logger.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /*
    Default implementation assumes that the "log0" methods
    don't need to close any streams
     */
    public void close() {
    }

    /**
     * Formats log message
     *
     * @param msg   The log message
     * @param level The level of the log message
     * @return The formatted log message as a String
     */
    protected String format(String msg, String level) {
        // Leading and trailing whitespace, including newlines, is removed first, so "abc\n" is
        // still treated as a single-line message.
        msg = msg.trim();
        String threadName = Thread.currentThread().getName();
        String date;
        // Without this lock, concurrent calls on the shared SimpleDateFormat can produce garbled
        // dates or throw.
        synchronized (format) {
            date = format.format(new Date(System.currentTimeMillis()));
        }
        String levelExtra = (level == null || level.isEmpty()) ? "" : " " + level;
        /*
        Multi-line messages start on a new line and are indented
         */
        StringBuilder str = new StringBuilder();
        str.append(date).append(" ").append(threadName).append(levelExtra).append(":");
        if (msg.indexOf('\n') >= 0) {
            // Every continuation line is indented too, e.g. "a\nb" with level WARN becomes "<date>
            // <thread> WARN:\n\ta\n\tb\n".
            msg = msg.replace("\n", "\n\t");
            str.append("\n\t").append(msg).append('\n');
        } else {
            str.append(' ').append(msg).append('\n');
        }
        return str.toString();
    }

    /**
     * Formats log message without a level
     *
     * @param msg The message to format
     * @return The formatted message as a String
     */
    protected String format(String msg) {
        return format(msg, null);
    }

    /**
     * Formats stack trace log in user-friendly format
     *
     * @param e Throwable to log stack trace
     * @return The stack trace as a String
     */
    public static String makeStackTraceLogString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Receives a fully formatted message that already ends with a newline.
     */
    protected abstract void log0(String msg);

    /**
     * Logs a regular log message
     *
     * @param msg The message as a String
     */
    public void log(String msg) {
        if (silent) return;
        log0(format(msg));
    }

    /**
     * Logs a regular log message based on a list of objects
     *
     * @param values The log message objects as an Object[]
     */
    public void log(Object... values) {
        log(StringHelper.join(values, " "));
    }

    /**
     * Logs a stack trace
     *
     * @param ex Throwable to log its stack trace
     */
    public void log(Throwable ex) {
        log(makeStackTraceLogString(ex));
    }

    /*
    Logs a regular log message as a warning. This version
    already has been formatted
     */
    protected void logWarn0(String msg) {
        // Warnings go to the regular output unless a subclass overrides this; the message is
        // already formatted.
        log0(msg);
    }

    /**
     * Logs a regular log message as a warning
     *
     * @param msg The message as a String
     */
    public void logWarn(String msg) {
        if (silent) return;
        msg = format(msg, "WARN");
        logWarn0(msg);
    }

    /**
     * Logs a warning log message based on a list of objects
     *
     * @param values The log message objects as an Object[]
     */
    public void logWarn(Object... values) {
        logWarn(StringHelper.join(values, " "));
    }

    /**
     * Logs a Throwable stack trace as a warning
     *
     * @param ex Throwable whose stack trace is to be logged
     */
    public void logWarn(Throwable ex) {
        logWarn(makeStackTraceLogString(ex));
    }

    /*
    Writes an already formatted error message
     */
    protected abstract void logErr0(String msg);

    /**
     * Logs a regular error message
     *
     * @param msg The log message as a String
     */
    public void logErr(String msg) {
        // Unlike log and logWarn, this path has no silent check, so errors are written even on a
        // silenced logger.
        msg = format(msg, "ERR");
        logErr0(msg);
    }

    /**
     * Logs an error log message based on a list of objects
     *
     * @param values The log message objects as an Object[]
     */
    public void logErr(Object... values) {
        logErr(StringHelper.join(values, " "));
    }

    /**
     * Logs a Throwable stack trace as an error
     *
     * @param ex Throwable whose stack trace is to be logged
     */
    public void logErr(Throwable ex) {
        logErr(makeStackTraceLogString(ex));
    }

    /*
    Internal method to handle stdout from real-time operations
     */
    public void handleStdout(String line) {
        // Standard output lines are logged at the normal level and are dropped while silent.
        log(line);
    }

    /*
    Internal method to handle stderr from real-time operations
     */
    public void handleStderr(String line) {
        // Standard error lines are logged as errors, so they appear even while silent.
        logErr(line);
    }

}
