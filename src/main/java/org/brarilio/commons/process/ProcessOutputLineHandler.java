/*
 * Receives process output one line at a time, per stream.
 */
package org.brarilio.commons.process;

public interface ProcessOutputLineHandler {

    void handleStdout(String line);
    void handleStderr(String line);
}
