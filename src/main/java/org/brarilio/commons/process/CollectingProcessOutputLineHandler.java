/*
 * Collects a process's output lines in memory, with stdout and stderr kept in separate lists in
 * arrival order, and on request hands either list to StringHelper.join with a newline separator.
 */
package org.brarilio.commons.process;

import java.util.ArrayList;
import java.util.List;

import org.brarilio.commons.misc.StringHelper;

public class CollectingProcessOutputLineHandler implements ProcessOutputLineHandler {

    private List<String> stdOutLines = new ArrayList<>();
    private List<String> stdErrLines = new ArrayList<>();

    @Override
    public void handleStdout(String line) {
        stdOutLines.add(line);
    }

    @Override
    public void handleStderr(String line) {
        stdErrLines.add(line);
    }

    /**
     * Returns the live list, so lines added later show up in it and callers can change it.
     */
    public List<String> getStdOutLines() {
        return stdOutLines;
    }

    public List<String> getStdErrLines() {
        return stdErrLines;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public String getStdOut() {
        // The double cast only widens the static element type for StringHelper.join; the elements
        // are still Strings.
        List<Object> lines = (List<Object>) (List) stdOutLines;
        return StringHelper.join(lines, "\n");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public String getStdErr() {
        List<Object> lines = (List<Object>) (List) stdErrLines;
        return StringHelper.join(lines, "\n");
    }

}
