/*
 * Passes each output line to every registered handler in the order they were added. If one handler
 * throws, its stack trace is printed and the remaining handlers still get the line.
 */
package org.brarilio.commons.process;

import java.util.ArrayList;

public class CompoundProcessOutputLineHandler implements ProcessOutputLineHandler {

    protected ArrayList<ProcessOutputLineHandler> handlers = new ArrayList<>();

    public CompoundProcessOutputLineHandler() {
    }

    public CompoundProcessOutputLineHandler(ProcessOutputLineHandler... handlers) {
        // Nulls are skipped here, but add does not check for null.
        for (ProcessOutputLineHandler handler : handlers) {
            if (handler != null) {
                this.handlers.add(handler);
            }
        }
    }

    public void add(ProcessOutputLineHandler handler) {
        handlers.add(handler);
    }

    @Override
    public void handleStdout(String line) {
        for (ProcessOutputLineHandler handler : handlers) {
            try {
                handler.handleStdout(line);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void handleStderr(String line) {
        for (ProcessOutputLineHandler handler : handlers) {
            try {
                handler.handleStderr(line);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

}
