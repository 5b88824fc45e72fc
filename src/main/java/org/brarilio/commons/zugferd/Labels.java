package org.brarilio.commons.zugferd;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts of the rendered invoice by key, to replace the default (German) labels.
 */
public class Labels {
    private Map<String, String> labels = new HashMap<>();

    /**
     * A key that is missing or mapped to null gives defaultValue, so put(key, null) restores the
     * default.
     */
    public String get(String key, String defaultValue) {
        String value = labels.get(key);
        return value != null ? value : defaultValue;
    }

    public void put(String key, String value) {
        labels.put(key, value);
    }
}
