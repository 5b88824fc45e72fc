package org.brarilio.commons.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.brarilio.commons.misc.StringHelper;
import org.brarilio.commons.process.ProcessOutputLineHandler;

/**
 * Simple logger interface to print log events from multiple segments of the
 * software.
 */
public abstract class Logger implements ProcessOutputLineHandler {

	/**
	 * Format of date used for log lines.
	 */
	protected SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");


	/**
	 * If set to true, then logs are discarded silently.
	 */
	protected boolean silent = false;


	/**
	 * Configures the logger to log or not log anything.
	 *
	 * @param silent True, if nothing should be logged.
	 */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/**
	 * Implements the close method of the underlying implementation of a logger.
	 */
	public void close() {
		
	}
	
	/**
	 * Format the given string into the default log format.
	 * 
	 * @param msg The string to format.
	 * @param level The optional level label added after the thread name.
	 * @return A formatted string.
	 */
	protected String format(String msg, String level) {
		msg = msg.trim();
		String threadName = Thread.currentThread().getName();
		String date;
		// SimpleDateFormat is not thread-safe, so the shared instance is locked while formatting.
		synchronized (format) {
			date = format.format(new Date(System.currentTimeMillis()));
		}
		// A single line gives "<date> <thread> WARN: msg\n". A message "a\nb" gives "<date>
		// <thread> WARN:\n\ta\n\tb\n". Trimming first keeps trailing newlines from producing empty
		// indented lines.
		String levelExtra = (level != null && ! level.isEmpty()) ? " " + level : "";
		StringBuilder str = new StringBuilder();
		str.append(date).append(" ").append(threadName).append(levelExtra).append(":");

		// indent multi-line messages
		if ( msg.indexOf('\n') >= 0 ) {
			msg = msg.replace("\n", "\n\t");
			str.append("\n\t").append(msg).append('\n');
		}
		else {
			str.append(' ').append(msg).append('\n');
		}

		return str.toString();
	}
	
	
	/**
	 * Format the given string into the default log format (non-warning and
	 * non-error message).
	 * 
	 * @param msg The string to format.
	 * @return A formatted string.
	 */
	protected String format(String msg) {
		return format(msg, null);
	}
	
	/**
	 * The trace includes causes and spans multiple lines, so it takes the indented multi-line
	 * format.
	 */
	public static String makeStackTraceLogString(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Used internally to send an already-formated message to the underlying
	 * logger.
	 * 
	 * @param msg The formatted message.
	 */
	protected abstract void log0(String msg);
	
	/**
	 * Logs the given string.
	 * 
	 * @param msg The message to log.
	 */
	public void log(String msg) {
		// The silent flag suppresses only log and logWarn. logErr never checks it, so errors are
		// always written.
		if ( ! silent ) {
			log0(format(msg));
		}
	}


	/**
	 * Logs the given messages.
	 *
	 * @param values The message(s) to log.
	 */
	public void log(Object... values) {
		// Varargs values are joined with single spaces. A single String argument resolves to
		// log(String) instead.
		log(StringHelper.join(values, " "));
	}


	/**
	 * Logs the given throwable/exception as a message.
	 *
	 * @param ex The throwable/exception to log.
	 */
	public void log(Throwable ex) {
		log(makeStackTraceLogString(ex));
	}

	/**
	 * Used internally to send an already-formated message to the underlying
	 * logger.
	 * 
	 * @param msg The formatted message.
	 */
	protected void logWarn0(String msg) {
		// By default, warnings share the normal output channel. Subclasses override this to
		// separate them.
		log0(msg);
	}

	/**
	 * Logs a warning message.
	 * 
	 * @param msg The message to log.
	 */
	public void logWarn(String msg) {
		if ( ! silent ) {
			logWarn0(format(msg, "WARN"));
		}
	}


	/**
	 * Logs the warning message as given by the list of objects.
	 *
	 * @param values The warning message to log.
	 */
	public void logWarn(Object... values) {
		logWarn(StringHelper.join(values, " "));
	}


	/**
	 * Logs the given warning/exception.
	 *
	 * @param ex The exception that should be logged as waring.
	 */
	public void logWarn(Throwable ex) {
		logWarn(makeStackTraceLogString(ex));
	}
	
	/**
	 * Used internally to send an already-formated message to the underlying
	 * logger.
	 * 
	 * @param msg The formatted message.
	 */
	protected abstract void logErr0(String msg);

	/**
	 * Logs an error message.
	 * 
	 * @param msg The message to log.
	 */
	public void logErr(String msg) {
		String fmsg = format(msg, "ERR");
		logErr0(fmsg);
	}


	/**
	 * Logs the error message as given by the list of objects.
	 *
	 * @param values The error message to log.
	 */
	public void logErr(Object... values) {
		logErr(StringHelper.join(values, " "));
	}


	/**
	 * Logs the given error/exception.
	 *
	 * @param ex The exception that should be logged as error.
	 */
	public void logErr(Throwable ex) {
		logErr(makeStackTraceLogString(ex));
	}


	@Override
	public void handleStdout(String line) {
		log(line);
	}

	@Override
	public void handleStderr(String line) {
		logErr(line);
	}


}
