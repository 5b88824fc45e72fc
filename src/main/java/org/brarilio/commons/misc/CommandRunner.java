package org.brarilio.commons.misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.StreamLogger;
import org.brarilio.commons.process.ProcessKiller;
import org.brarilio.commons.process.ProcessOutputLineHandler;
import org.brarilio.commons.process.ProcessOutputReader;

/**
 * Launches a given command with a configurable timeout. If the timeout is reached, the command is
 * killed using {@link ProcessKiller}. Uses a {@link WatchDog} internally.
 */
public class CommandRunner {

	private String[] cmd;
	private long timeout;
	private ProcessOutputLineHandler outputHandler;
	/**
	 * By default, command lines, durations and process output go to stdout and stderr.
	 */
	private Logger logger = new StreamLogger();
	private int exitCode;
	private String charset;
	private boolean timedOut;

	private HashMap<String,String> envVars = new HashMap<String, String>();

	/**
	 * Initializes the command runner with the given command.
	 *
	 * @param cmd The command to execute.
	 */
	public CommandRunner(String cmd) {
		// The single string is split into arguments by Cmdline.parse, not passed to a shell.
		this.cmd = Cmdline.parse(cmd);
	}

	/**
	 * Initializes the command runner with the given command.
	 *
	 * @param cmd The command (and argument) to execute..
	 */
	public CommandRunner(String[] cmd) {
		this.cmd = cmd;
	}

	/**
	 * Initializes the command runner with the given command.
	 *
	 * @param cmdList The list of command (and argument) to execute..
	 */
	public CommandRunner(List<String> cmdList) {
		this.cmd = cmdList.toArray(new String[cmdList.size()]);
	}

	/**
	 * Sets the charset used to transfer strings between this application and
	 * the external process. 
	 * 
	 * @param charset The charset to configure.
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Returns the exit code of the command. {@link #run()} must be excuted before.
	 *
	 * @return The exit code of the command.
	 */
	public int getExitCode() {
		return exitCode;
	}

	/**
	 * Returns true, if a timeout was detected and the command was killed.
	 * @return True, if the command timed out.
	 */
	public boolean isTimedOut() {
		return timedOut;
	}

	/**
	 * Configures an output handler to listen on certain output lines written by
	 * the command.
	 *
	 * @param outputHandler The output handler to set.
	 */
	public void setOutputHandler(ProcessOutputLineHandler outputHandler) {
		this.outputHandler = outputHandler;
	}

	/**
	 * Configures a logger used for logging timeouts and command outputs.
	 *
	 * @param logger The logger to configure.
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Sets the timeout in milliseconds after which the command is killed
	 * using a time watchdog.
	 *
	 * @param timeout The timeout in milliseconds.
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Sets an environment variable key/value pair for the to-be-launched
	 * process.
	 * @param key The key.
	 * @param val The value.
	 */
	public void putEnv(String key, String val) {
		envVars.put(key, val);
	}

	/**
	 * Sets a number of environment variable key/value pair for the to-be-launched
	 * process.
	 * @param envVars A map of key/value pairs to set as environment variables.
	 */
	public void putEnv(Map<String,String> envVars) {
		this.envVars.putAll(envVars);
	}

	/**
	 * Helper function to convert milliseconds to human-readable format
	 * (days, hours, minutes, seconds).
	 * @param millis The milliseconds to convert.
	 * @return Human-readable string.
	 */
	public static String formatDuration( long millis ) {
		// Whole units are shown down to seconds, and any leftover milliseconds are dropped.
		// Milliseconds appear only when the total is under one second. Examples: 1500 gives "1s",
		// 61000 gives "1m 1s", 90061000 gives "1d 1h 1m 1s", and 250 gives "250ms".
		StringBuilder out = new StringBuilder();
		long time = millis / 1000;
		if ( time >= 3600 * 24 ) {
			int days = (int) (time / (3600 * 24));
			out.append(String.format("%dd ", days));
			time -= days * 3600 * 24;
		}
		if ( time >= 3600 ) {
			int hours = (int) (time / 3600);
			out.append(String.format("%dh ", hours));
			time -= hours * 3600;
		}
		if ( time >= 60 ) {
			int minutes = (int) (time / 60);
			out.append(String.format("%dm ", minutes));
			time -= minutes * 60;
		}
		if ( time > 0 ) {
			int seconds = (int) time;
			out.append(String.format("%ds ", seconds));
			time -= seconds;
		}
		if ( millis < 1000 ) {
			out.append(String.format("%dms ", millis));
		}
		String res = out.toString().trim();
		if ( res.isEmpty() ) {
			return "0s";
		}
		return res;
	}

	/**
	 * Runs the command using the parameters set by this interface.
	 *
	 * @throws IOException If the process cannot be started.
	 */
	public void run() throws IOException {

		final String cmdline = Cmdline.join(cmd);
		// The default timeout of 0 means no watchdog, and the process may run indefinitely. The
		// logged seconds are truncated.
		final long secs = this.timeout / 1000L;
		logger.log("Running cmd with timeout of "+secs+" secs: "+cmdline);

		// build process
		ProcessBuilder pb = new ProcessBuilder(cmd);

		// set env vars
		if ( envVars.size() > 0 ) {
			// These entries are added on top of the inherited environment and replace variables of
			// the same name.
			pb.environment().putAll(envVars);
		}

		// start process
		final long start = System.currentTimeMillis();
		final Process process = pb.start();

		// set up timeout watchdog for command
		WatchDog wdg = null;
		if ( timeout > 0 ) {
			// On timeout, the process is killed, and the watchdog is switched to repeat every 10
			// s. If the process survives, the kill sequence runs again, and killCounter counts the
			// attempts.
			wdg = new WatchDog(timeout, false, new WatchDog.TimeoutHandler() {
				public int killCounter = 0;
				@Override
				public void handleWatchDogTimeout(WatchDog wdg) {
					if ( logger != null ) {
						long secs = (System.currentTimeMillis() - wdg.getStartTime()) / 1000;
						long pid = process.pid();
						String msgf = "Killing command: Secs=%d; Pid=%d; Cnt=%d; Args='%s'";
						logger.logWarn(String.format(msgf, secs, pid, killCounter, cmdline));
					}
					timedOut = true;
					killCounter++;
					wdg.setPeriodic(10000L);
					ProcessKiller killer = new ProcessKiller(process);
					if ( logger != null ) {
						killer.setLogger(logger);
					}
					killer.killSequence();
				}
			});
			wdg.setLogger(logger);
			wdg.start();
		}

		// read output stream line by line and forward it to the handler or logger
		ProcessOutputReader por = new ProcessOutputReader(process, charset);
		por.setOutputHandler(outputHandler);
		if ( outputHandler == null && logger != null ) {
			por.setOutputHandler(logger);
		}
		// This blocks until output has been consumed and the process ends. The watchdog keeps
		// running during this wait, which is what lets it kill a hung process.
		por.runAndWaitFor();

		// stop command timeout thread
		if ( wdg != null ) {
			wdg.stop();
		}

		// store exit code
		this.exitCode = process.exitValue();

		// log execution time
		long duration = System.currentTimeMillis() - start;
		logger.log("Execution time of "+formatDuration(duration)+" for cmd "+cmdline);

	}

	/**
	 * Merges two string-arrays to a new array.
	 * @param first The first array.
	 * @param second The second array.
	 * @return A new array holding the elements of both arrays.
	 */
	public static String[] concat(String[] first, String[] second) {
		// The elements of first come before those of second, for example an executable and its
		// base arguments followed by call-specific arguments.
		List<String> both = new ArrayList<String>(first.length + second.length);
		Collections.addAll(both, first);
		Collections.addAll(both, second);
		return both.toArray(new String[both.size()]);
	}

}
