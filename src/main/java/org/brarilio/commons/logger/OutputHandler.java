/*
 * Callback that receives output one line at a time, split into stdout and stderr.
 */
package org.brarilio.commons.logger;

public interface OutputHandler {

    public void handleStdout(String line);
    public void handleStderr(String line);

}
