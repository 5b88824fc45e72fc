/*
 * Runs an external command, given as one string, an array or a list, and collects its output and
 * exit code. run starts the process with any extra environment variables and sends its output
 * lines to the output handler, or to the logger if there is none. When the timeout is positive,
 * run also starts a watchdog whose handler ends the process through ProcessKiller. Call the
 * setters before run; exitCode and timedOut only mean something after run returns.
 */
package org.brarilio.commons.misc;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.OutputHandler;
import org.brarilio.commons.logger.StreamLogger;

public class CommandRunner {

    private String[] cmd;
    /**
     * Only a value above 0 starts the watchdog; the start message shows it in whole seconds, so
     * 1500 is logged as 1.
     */
    private long timeout;   // milliseconds
    private OutputHandler outputHandler;
    private Logger logger = new StreamLogger();
    /**
     * Set from process.exitValue() at the end of run; it stays 0 until then.
     */
    private int exitCode;
    /**
     * Passed unchanged to ProcessOutputReader; it stays null unless setCharset is called.
     */
    private String charset;
    private boolean timedOut; // has process timed out?
    /**
     * Laid over the inherited environment in run; putting the same key twice keeps the last value.
     */
    private HashMap<String, String> envVars = new HashMap<>();

    public CommandRunner(String cmd) {
        // Splits on unquoted whitespace as Cmdline.parse does, so ls 'my dir' becomes the two
        // arguments ls and my dir.
        this.cmd = Cmdline.parse(cmd);
    }

    public CommandRunner(String[] cmd) {
        this.cmd = cmd;
    }

    public CommandRunner(List<String> cmdList) {
        cmd = cmdList.toArray(new String[cmdList.size()]);
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public int getExitCode() {
        return exitCode;
    }

    /**
     * Check if process has timed out
     *
     * @return True if process killed, false otherwise
     */
    public boolean isTimedOut() {
        return timedOut;
    }

    public void setOutputHandler(OutputHandler outputHandler) {
        this.outputHandler = outputHandler;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void putEnv(String key, String val) {
        envVars.put(key, val);
    }

    public void putEnv(Map<String, String> envVars) {
        this.envVars.putAll(envVars);
    }

    public static String formatDuration(long millis) {
        StringBuilder out = new StringBuilder();
        // Integer division drops the milliseconds once millis reaches 1000: 90061000 gives 90061
        // seconds, which becomes 1 day, then 3661 gives 1 hour, 61 gives 1 minute and 1 second,
        // printed as 1d 1h 1m 1s.
        long time = millis / 1000; // number of seconds
        if (time >= 3600 * 24) {
            int days = (int) (time / (3600 * 24));
            out.append(String.format("%dd ", days));
            time -= days * 3600 * 24;
        }
        if (time >= 3600) {
            int hours = (int) (time / 3600);
            out.append(String.format("%dh ", hours));
            time -= hours * 3600;
        }
        if (time >= 60) {
            int minutes = (int) (time / 60);
            out.append(String.format("%dm ", minutes));
            time -= minutes * 60;
        }
        if (time > 0) {
            int seconds = (int) (time);
            out.append(String.format("%ds ", seconds));
            time -= seconds;
        }
        // Milliseconds appear only below one second: 250 gives 250ms, while 1250 gives just 1s.
        if (millis < 1000) {
            out.append(String.format("%dms ", millis));
        }
        String res = out.toString().trim();
        if (res.isEmpty()) {
            return "0s";
        } else {
            return res;
        }
    }

    /**
     * Run command
     *
     * @throws IOException I/O Error (e.g. program not found)
     */
    public void run() throws IOException {
        // Re-quoted only for the log messages; the process itself receives cmd unchanged.
        var cmdline = Cmdline.join(cmd);
        var secs = timeout / 1000;
        logger.log("Running cmd with timeout of " + secs + " secs: " + cmdline);

        ProcessBuilder pb = new ProcessBuilder(cmd);

        // ProcessBuilder starts from a copy of this JVM's environment, so these entries add to or
        // replace inherited variables.
        if (envVars.size() > 0) {
            pb.environment().putAll(envVars);
        }

        // Taken before start, so the logged duration includes launching the process.
        long start = System.currentTimeMillis();
        Process process = pb.start();

        var wdg = (WatchDog)null;

        if (timeout > 0) {
            wdg = new WatchDog(timeout, false, new WatchDog.TimeoutHandler() {

                // Logged before it is incremented, so the first warning shows Cnt=0.
                public int killCounter = 0;

                @Override
                public void handleWatchDogTimeout(WatchDog wdg) {
                    if (logger != null) {
                        var secs = (System.currentTimeMillis() - wdg.getStartTime()) / 1000;
                        var pid = process.pid();
                        var msgf = "Killing command: Secs=%d; Pid=%d; Cnt=%d; Args='%s'";
                        logger.logWarn(String.format(msgf, secs, pid, killCounter, cmdline));
                    }
                    // Set before killing, so isTimedOut reports true after run returns, whatever
                    // killSequence manages to do.
                    timedOut = true;
                    killCounter++;
                    wdg.setPeriodic(10000);
                    ProcessKiller killer = new ProcessKiller(process);
                    if (logger != null) {
                        killer.setLogger(logger);
                    }
                    killer.killSequence();
                }
            });
            wdg.setLogger(logger);
            wdg.start();
        }

        var por = new ProcessOutputReader(process, charset);
        por.setOutputHandler(outputHandler);
        // A Logger is itself an OutputHandler, so without an explicit handler, stdout lines go
        // through log and stderr lines through logErr.
        if (outputHandler == null && logger != null) {
            por.setOutputHandler(logger);
        }
        por.runAndWaitFor();

        // The watchdog stays active for the whole time runAndWaitFor takes.
        if (wdg != null) {
            wdg.stop();
        }

        // exitValue throws IllegalThreadStateException while the process is still running, so this
        // relies on runAndWaitFor having waited for it to end.
        exitCode = process.exitValue();

        /*
        Log the execution time of this command
         */
        var duration = System.currentTimeMillis() - start;
        logger.log("Execution time of " + formatDuration(duration) + " for cmd " + cmdline);
    }

}
