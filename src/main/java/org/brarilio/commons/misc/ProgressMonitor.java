/*
 * Routes each progress update by its Type to one of three hook methods that do nothing unless
 * overridden.
 */
package org.brarilio.commons.misc;

public class ProgressMonitor {

  public static enum Type {
    PAGE,
    STATUS,
    MESSAGE
  }

  public void handleProgressUpdate(Type what, Object value) {
    if (what == Type.PAGE) {
      // A null PAGE or STATUS value fails when unboxed; a value of the wrong type throws
      // ClassCastException.
      handlePageProgressUpdate((Integer)value);
    } else if (what == Type.STATUS) {
      handleStatusProgressUpdate((Integer)value);
    } else if (what == Type.MESSAGE) {
      handleMessageProgressUpdate((String)value);
    }
  }

  public void handlePageProgressUpdate(int page) {

  }

  public void handleStatusProgressUpdate(int status) {

  }

  public void handleMessageProgressUpdate(String message) {

  }

}
