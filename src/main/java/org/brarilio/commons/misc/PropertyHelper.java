package org.brarilio.commons.misc;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Helper Java property thing.
 */
public class PropertyHelper {

  /**
   * Dumps properties to a String.
   *
   * @param props The properties to dump.
   * @return String.
   * @throws RuntimeException Internal error (will not occur).
   */
  public static String propertiesToString(Properties props) {
    StringWriter w = new StringWriter();

    try {
      // Properties.store writes comment lines (the empty comment and a timestamp) ahead of the
      // entries. load ignores them when reading back.
      props.store(w, "");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return w.toString();
  }

  /**
   * Converts a String to Properties.
   *
   * @param str String
   * @return Properties
   */
  public static Properties stringToProperties(String str) {
    StringReader r = new StringReader(str);
    Properties props = new Properties();

    try {
      props.load(r);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return props;
  }

  /**
   * Returns a property as integer.
   *
   * @param props        Properties
   * @param key          Key in properties
   * @param defaultValue Default value if property not found
   * @return integer
   */
  public static int getPropertyInt(Properties props, String key, int defaultValue) {
    String value = props.getProperty(key);

    if (value == null) {
      return defaultValue;
    }

    try {
      // Unlike StrVar.toInt, there is no hex or octal decoding. Surrounding whitespace gives
      // defaultValue.
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Returns a property as boolean flag.
   *
   * @param props      Properties
   * @param key        Key in properties
   * @param defaultVal Default value if property not found
   * @return boolean
   */
  public static boolean getPropertyBool(Properties props, String key, boolean defaultVal) {
    String value = props.getProperty(key);

    if (value == null) {
      return defaultVal;
    }

    // Only "true", in any case, gives true. This is stricter than StrVar.parseBool, where "yes" or
    // "1" count as true.
    return Boolean.parseBoolean(value);
  }

  /**
   * Transforms keys of a Properties using optional prefix and suffix.
   *
   * @param props  Original Properties.
   * @param prefix Optional prefix for each key.
   * @param suffix Optional suffix for each key.
   * @return The new Properties.
   */
  public static Properties transformKeys(Properties props, String prefix, String suffix) {
    Properties newProps = new Properties();

    // keySet() holds only this object's own entries, so any defaults chain is not copied into the
    // result.
    for (Object o : props.keySet()) {
      String key = (String)o;
      String newKey = key;

      if (prefix != null) {
        newKey = prefix + newKey;
      }

      if (suffix != null) {
        newKey = newKey + suffix;
      }

      newProps.setProperty(newKey, props.getProperty(key));
    }

    return newProps;
  }

  /**
   * Filters only those properties that start with the given prefix and renames the prefix to
   * <code>newPrefix</code>.
   *
   * @param props     The original properties.
   * @param prefix    Old prefix to filter.
   * @param newPrefix New prefix to translate to.
   * @return Properties with target keys.
   */
  public static Properties filterProps(Properties props, String prefix, String newPrefix) {
    Properties newProps = new Properties();

    for (Object o : props.keySet()) {
      String key = (String)o;

      if (!key.startsWith(prefix)) {
        continue;
      }

      // With prefix "db." and newPrefix "pool.", "db.url" becomes "pool.url". A key equal to the
      // prefix maps to newPrefix alone.
      String newKey = newPrefix + key.substring(prefix.length());

      newProps.setProperty(newKey, props.getProperty(key));
    }

    return newProps;
  }

}
