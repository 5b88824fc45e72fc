/*
 * Logger that drops everything; messages are still formatted before they reach these empty
 * methods.
 */
package org.brarilio.commons.logger;

public class NullLogger extends Logger {

    @Override
    protected void log0(String msg) {
    }

    @Override
    protected void logErr0(String msg) {
    }

}
