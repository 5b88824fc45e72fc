/*
 * Splits a shell-like command string into arguments and builds such strings back from arguments.
 * parse handles single quotes, double quotes and backslash-escaped quotes. join puts quotes around
 * each argument that contains whitespace, quotes, backslashes or redirection characters, and
 * escapes only the quote character inside.
 */
package org.brarilio.commons.misc;

import java.util.ArrayList;
import java.util.List;

public class Cmdline {

    public static String[] parse(String cmdline) {
        ArrayList<String> list = new ArrayList<>();
        char[] chars = cmdline.toCharArray();
        StringBuilder sb = new StringBuilder();
        int i;
        // Holds the quote character currently open, or 0 outside quotes.
        char qch = 0;
        for (i = 0; i < chars.length; ++i) {
            switch (chars[i]) {
                // A matching quote closes the quoted part and an opening quote is dropped. A quote
                // character therefore only reaches the argument when it sits inside the other
                // kind: "it's here" becomes it's here.
                case '\'', '"' -> {
                    if (qch == chars[i]) {
                        qch = 0;
                        continue;
                    }
                    if (qch != 0) {   // inside other quote
                        sb.append(chars[i]);
                        continue;
                    }
                    qch = chars[i];
                }
                case '\\' -> {
                    if (i + 1 < chars.length) {
                        // Inside quotes, a backslash before the open quote character yields just
                        // that quote, so 'a\'b' gives a'b. Every other backslash, including one
                        // outside quotes, is kept as it is.
                        if (qch != 0) {
                            if (chars[i + 1] == qch) {
                                sb.append(qch);
                                ++i;
                                continue;
                            }
                            sb.append('\\');
                        } else {
                            sb.append('\\');
                        }
                    } else {
                        sb.append('\\');
                    }
                }
                // Unquoted whitespace ends the argument. Empty buffers are not added, so runs of
                // spaces and an empty pair of quotes produce no argument.
                case ' ', '\n', '\r', '\t', '\f' -> {
                    if (qch != 0) {
                        sb.append(chars[i]);
                        continue;
                    }
                    if (sb.length() > 0) {
                        list.add(sb.toString());
                        sb.setLength(0);
                    }
                }
                default -> sb.append(chars[i]);
            }
        }
        // An unclosed quote is not an error: the rest of the input, spaces included, becomes the
        // last argument.
        if (sb.length() > 0) {
            list.add(sb.toString());
        }
        return list.toArray(new String[list.size()]);
    }

    public static boolean quotesRequired(String str) {
        // Whitespace, the backslash, both quote kinds and the redirection characters all force
        // quoting; an empty string does not.
        String special = " \r\n\t\f\\'\"<>|";
        for (int i = 0; i < special.length(); ++i) {
            if (str.indexOf(special.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static String quote(String str, char c) {
        // Only c gets a backslash, and existing backslashes are left alone. For a"b with a double
        // quote as c, the result is "a\"b", which parse turns back into a"b.
        if (str.indexOf(c) >= 0) {
            str = str.replace("" + c, "\\" + c);
        }
        return c + str + c;
    }

    public static String quote(String str) {
        return quote(str, '"');
    }

    public static String quote(String str, boolean onlyIfRequired) {
        if (onlyIfRequired && !quotesRequired(str)) {
            return str;
        }
        return quote(str);
    }

    public static String escapeSingleQuotes(String str) {
        str = str.replace("'", "\\'");
        return str;
    }

    public static String escapeDoubleQuotes(String str) {
        str = str.replace("\"", "\\\"");
        return str;
    }

    public static String escapeQuotes(String str) {
        // The order doesn't matter, since each step adds a backslash only before its own quote
        // character.
        str = escapeSingleQuotes(str);
        str = escapeDoubleQuotes(str);
        return str;
    }

    public static String escapeBackslashes(String str) {
        str = str.replace("\\", "\\\\");
        return str;
    }

    public static String join(String... args) {
        return join(false, args);
    }

    public static String join(boolean forceQuotes, String... args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // forceQuotes is flipped into onlyIfRequired, so by default a plain argument like ls
            // stays bare and my dir is wrapped in double quotes.
            arg = quote(arg, !forceQuotes);
            sb.append(arg);
        }
        return sb.toString();
    }

    public static String join(List<String> args) {
        return join(false, args);
    }

    public static String join(boolean forceQuotes, List<String> args) {
        String[] argx = new String[args.size()];
        argx = args.toArray(argx);
        return join(forceQuotes, argx);
    }

}
