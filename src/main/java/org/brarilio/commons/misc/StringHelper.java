/*
 * String helpers: joins values with a separator, and parses separated integers into an int array,
 * an empty one for null input.
 */
package org.brarilio.commons.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringHelper {

    public static String join(Object[] values, String separator) {
        return join(Arrays.asList(values), separator);
    }

    public static String join(List<Object> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Parses a list of integers like "3,5,8" or "3 5 8".
     */
    public static int[] parseIntList(String str) {
        List<Integer> list = new ArrayList<>();
        if (str != null) {
            // Any run of commas, semicolons or whitespace splits; a leading one leaves an empty
            // first part, skipped below, so " 3, 5;8" gives [3, 5, 8].
            for (String part : str.split("[,;\\s]+")) {
                if (!part.isEmpty()) {
                    // A part that is not an int throws NumberFormatException.
                    list.add(Integer.parseInt(part));
                }
            }
        }
        return list.stream().mapToInt(Integer::intValue).toArray();
    }
}
