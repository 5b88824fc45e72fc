/*
 * Sends each output line to several handlers and keeps a failure in one handler from stopping the
 * others.
 */
package org.brarilio.commons.logger;

import java.util.ArrayList;

/*
CompoundOutputHandler: A handler that encapsulates multiple handlers.
Each captured line is processed by every handler (in definition order).
*/
public class CompoundOutputHandler implements OutputHandler {

    protected ArrayList<OutputHandler> handlers = new ArrayList<>();

    public CompoundOutputHandler() {
    }

    /**
     * Null arguments are skipped, so callers can pass optional handlers straight in.
     */
    public CompoundOutputHandler(OutputHandler... handlers) {
        for (var handler: handlers) {
            if (handler != null) {
                this.handlers.add(handler);
            }
        }

    }

    public void add(OutputHandler handler) {
        handlers.add(handler);
    }

    public void handleStdout(String line) {
        for (var handler: handlers) {
            // A handler's exception is printed and the loop goes on, so later handlers still
            // receive the line.
            try {
                handler.handleStdout(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void handleStderr(String line) {
        for (var handler: handlers) {
            try {
                handler.handleStderr(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
