/*
 * Holds one mutable string and converts it to int, long, double, boolean, int arrays or
 * millisecond durations, giving back a caller-supplied default instead of throwing. Each converter
 * first checks isEmpty, so null and "" both yield the default, then parses and catches any
 * exception to fall back. Boolean and duration parsing are also available as static helpers.
 */
package org.brarilio.commons.misc;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Wrapper for a string that provides safe conversion to primitive types outside of exceptions.
 * Typical use is parsing command lines and property lists.
 */
public class StrVar {
  /**
   * May be null; isNull and isEmpty tell null apart from "".
   */
  private String value;

  public StrVar() {
    this(null);
  }

  public StrVar(String value) {
    this.value = value;
  }

  public boolean isNull() {
    return get() == null;
  }

  public boolean isEmpty() {
    String v = get();

    return v == null || v.isEmpty();
  }

  public void set(String value) {
    this.value = value;
  }

  public String get() {
    return value;
  }

  /**
   * Returns the default for "" as well as for null.
   */
  public String get(String defaultVal) {
    if (isEmpty()) {
      return defaultVal;
    } else {
      return get();
    }
  }

  public int toInt(int defaultValue) {
    if (isEmpty()) {
      return defaultValue;
    }

    try {
      String value = get();

      // decode accepts a sign and 0x, # or leading-zero octal prefixes, so "0x1F" gives 31 and
      // "010" gives 8; surrounding whitespace fails and yields the default.
      return Integer.decode(value);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public int[] toIntList(int[] defaultValue) {
    if (isEmpty()) {
      return defaultValue;
    }

    try {
      String value = get();
      ArrayList<Integer> list = new ArrayList<>();

      // Splits on comma, semicolon, colon and space, so "1, 2;0x10" gives [1, 2, 16]; one bad
      // token discards the whole list and returns the default.
      StringTokenizer tokenizer = new StringTokenizer(value, ",;: ");

      while (tokenizer.hasMoreTokens()) {
        String str = tokenizer.nextToken().trim();

        if (str.length() > 0) {
          list.add(Integer.decode(str));
        }
      }

      // A string of only separators gives an empty array, not the default.
      return list.stream().mapToInt(Integer::intValue).toArray();
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public long toLong(long defaultValue) {
    if (isEmpty()) {
      return defaultValue;
    }

    try {
      String value = get();

      return Long.decode(value);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public double toDouble(double defaultValue) {
    if (isEmpty()) {
      return defaultValue;
    }

    try {
      String value = get();

      return Double.parseDouble(value);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public boolean toBool(boolean defaultValue) {
    if (isEmpty()) {
      return defaultValue;
    }

    String value = get();

    // A whitespace-only string passes isEmpty but is trimmed to empty inside parseBool, so it
    // still returns the default.
    return parseBool(value, defaultValue);
  }

  public static boolean parseBool(String str, boolean defaultValue) {
    if (str == null || str.isEmpty()) {
      return defaultValue;
    }

    str = str.trim();

    if (str.isEmpty()) {
      return defaultValue;
    }

    str = str.toLowerCase();

    // Anything other than these three words after trimming and lowercasing counts as true, so
    // "off" gives true.
    if (str.equals("false") || str.equals("0") || str.equals("no")) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Parses duration with optional suffix (in milliseconds):
   * <p>
   *   <ul>
   *     <li>d days</li>
   *     <li>h hours</li>
   *     <li>m minutes</li>
   *     <li>s seconds</li>
   *     <li>milliseconds</li>
   *   </ul>
   * </p>
   *
   * @param defaultValue Default value in milliseconds.
   * @return The parsed value as long
   */
  public long toDuration(long defaultValue) {
    if (isEmpty()) {
      return defaultValue;
    }

    String value = get();

    return parseDuration(value, defaultValue);
  }

  public static long parseDuration(String str, long defaultValue) {
    try {
      // The last character selects the unit; a null or empty string throws here and yields the
      // default. "1500" gives 1500, "90s" gives 90000, "2h" gives 7200000; the suffix is
      // case-sensitive, and "5w" gives the default.
      char suffix = str.charAt(str.length() - 1);

      if (suffix >= '0' && suffix <= '9') {
        return Long.parseLong(str);
      }

      long val = Long.parseLong(str.substring(0, str.length() - 1));

      switch (suffix) {
        case 'd':
          return val * (60 * 60 * 24 * 1000);
        case 'h':
          return val * (60 * 60 * 1000);
        case 'm':
          return val * (60 * 1000);
        case 's':
          return val * 1000;
        default:
          return defaultValue;
      }
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public String toString() {
    // Concatenation turns a null value into the text "null".
    return "" + get();
  }
}
