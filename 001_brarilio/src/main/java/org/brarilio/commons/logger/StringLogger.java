package org.brarilio.commons.logger;

public class StringLogger extends Logger {

    protected StringBuilder out = new StringBuilder();
    protected StringBuilder err = new StringBuilder();

    public void clearOut() {
        out.setLength(0);
    }

    public void clearErr() {
        err.setLength(0);
    }

    public void clear() {
        clearOut();
        clearErr();
    }

    public String getOut() {
        return out.toString();
    }

    public String getErr() {
        return err.toString();
    }

    @Override
    synchronized protected void log0(String msg) {
        out.append(msg);
    }

    @Override
    synchronized protected void logErr0(String msg) {
        err.append(msg);
    }

}
