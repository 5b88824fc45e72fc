package org.brarilio.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Command line arguments of an application.
 * An argument -name=value, or -name alone for true, is a named argument.
 * Every other argument is a positional one, it has no name.
 */
public class AppArgs {

    private List<Element> elements = new ArrayList<>();

    public AppArgs(String[] args) {
        for (String arg : args) {
            // "-" alone is positional. "-a=" gives name a with an empty value.
            if (arg.startsWith("-") && arg.length() > 1) {
                String kv = arg.substring(1);
                int pos = kv.indexOf("=");
                // pos 0 means the text starts with "=". Then the whole text, "=x" for "-=x",
                // becomes a name with value true.
                if (pos <= 0) {
                    elements.add(new Element(kv, "true"));
                } else {
                    elements.add(new Element(kv.substring(0, pos), kv.substring(pos + 1)));
                }
            } else {
                elements.add(new Element(null, arg));
            }
        }
    }

    /**
     * Returns all arguments with the given name, in order. The name null gives the positional arguments.
     */
    public List<Element> getAll(String name) {
        List<Element> list = new ArrayList<>();
        for (Element e : elements) {
            if (name == null ? e.name == null : name.equals(e.name)) {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * Returns the last argument with the given name, or an element without a value if there is none.
     */
    public Element get(String name) {
        List<Element> list = getAll(name);
        // Taking the last entry makes a later -name=value override an earlier one. The placeholder
        // keeps callers free of null checks.
        return list.isEmpty() ? new Element(name, null) : list.get(list.size() - 1);
    }

    public static class Element {

        private String name;
        private String value;
        private Object defaultValue;

        public Element(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public Element setDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public String getValue() {
            return getValue(defaultValue != null ? defaultValue.toString() : null);
        }

        public String getValue(String def) {
            return value != null ? value : def;
        }

        public int getValueInt(int def) {
            // Ignores defaultValue. A value that isn't an integer throws NumberFormatException.
            return value != null ? Integer.parseInt(value.trim()) : def;
        }

        public double getValueDouble() {
            // Falls back to defaultValue. With neither value nor default set, trim() throws
            // NullPointerException.
            return Double.parseDouble(getValue().trim());
        }

        public boolean getValueBool() {
            // Only "true", in any case, gives true. Any other text gives false.
            return Boolean.parseBoolean(getValue().trim());
        }
    }
}
