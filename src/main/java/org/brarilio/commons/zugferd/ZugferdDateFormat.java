/*
 * Renders a Date as a DateTimeString element under the udt or qdt prefix, carrying the constant's
 * format code as an attribute and the date in the constant's pattern.
 */
package org.brarilio.commons.zugferd;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formats of the ZUGFeRD XML, as udt: or qdt: DateTimeString elements.
 */
public enum ZugferdDateFormat {
    DATE("102", "yyyyMMdd");

    private final String formatCode;
    private final String pattern;

    ZugferdDateFormat(String formatCode, String pattern) {
        this.formatCode = formatCode;
        this.pattern = pattern;
    }

    private String format(String prefix, Date date) {
        // A new SimpleDateFormat is built per call because that class is not thread safe. The
        // JVM's default time zone decides the day, written as eight digits for year, month and
        // day.
        return "<" + prefix + ":DateTimeString format=\"" + formatCode + "\">"
                + new SimpleDateFormat(pattern).format(date) + "</" + prefix + ":DateTimeString>";
    }

    public String udtFormat(Date date) {
        return format("udt", date);
    }

    public String qdtFormat(Date date) {
        return format("qdt", date);
    }
}
