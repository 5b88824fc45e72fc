/*
 * Reads typed values out of a Gson JsonObject in two forms per type: one returns a caller-supplied
 * default when the key is absent or holds JSON null, and the other throws a RuntimeException
 * naming the key. Each lookup exists as a static method taking the object and as an instance
 * method that forwards to it with the wrapped object, so both behave the same. getMultiple merges
 * a single-value key and an array key into one list.
 */
package org.brarilio.misc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Extension for JsonObject.
 *
 */
public class JsonObjectEx {

    /**
     * Wrapped object that every instance getter reads from; it is set in the constructor and
     * returned as is by getObj.
     */
    private JsonObject obj;

    public JsonObjectEx(JsonObject obj) {
        this.obj = obj;
    }

    public JsonObject getObj() {
        return obj;
    }

    /**
     * An absent key (get returns null) and an explicit JSON null both yield def. Any other value
     * goes through getAsString, so the number 5 becomes "5".
     */
    public static String getString(JsonObject obj, String key, String def) {
        JsonElement e = obj.get(key);
        return e != null && !e.isJsonNull() ? e.getAsString() : def;
    }

    /**
     * Uses the same presence test as the default form, but a missing or null value raises a
     * RuntimeException instead of returning a fallback.
     */
    public static String getString(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        if (e != null && !e.isJsonNull()) {
            return e.getAsString();
        } else {
            throw new RuntimeException("Value does not exist: " + key);
        }
    }

    public String getString(String key, String def) {
        return getString(obj, key, def);
    }

    public String getString(String key) {
        return getString(obj, key);
    }

    /**
     * The default covers only absence or JSON null. A present value that Gson cannot read as an
     * int, such as the string "abc", still throws from getAsInt.
     */
    public static int getInt(JsonObject obj, String key, int def) {
        JsonElement e = obj.get(key);
        return e != null && !e.isJsonNull() ? e.getAsInt() : def;
    }

    public static int getInt(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        if (e != null && !e.isJsonNull()) {
            return e.getAsInt();
        } else {
            throw new RuntimeException("Value does not exist: " + key);
        }
    }

    public int getInt(String key, int def) {
        return getInt(obj, key, def);
    }

    public int getInt(String key) {
        return getInt(obj, key);
    }

    public static long getLong(JsonObject obj, String key, long def) {
        JsonElement e = obj.get(key);
        return e != null && !e.isJsonNull() ? e.getAsLong() : def;
    }

    public static long getLong(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        if (e != null && !e.isJsonNull()) {
            return e.getAsLong();
        } else {
            throw new RuntimeException("Value does not exist: " + key);
        }
    }

    public long getLong(String key, long def) {
        return getLong(obj, key, def);
    }

    public long getLong(String key) {
        return getLong(obj, key);
    }

    public static double getDouble(JsonObject obj, String key, double def) {
        JsonElement e = obj.get(key);
        return e != null && !e.isJsonNull() ? e.getAsDouble() : def;
    }

    public static double getDouble(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        if (e != null && !e.isJsonNull()) {
            return e.getAsDouble();
        } else {
            throw new RuntimeException("Value does not exist: " + key);
        }
    }

    public double getDouble(String key, double def) {
        return getDouble(obj, key, def);
    }

    public double getDouble(String key) {
        return getDouble(obj, key);
    }

    public static float getFloat(JsonObject obj, String key, float def) {
        JsonElement e = obj.get(key);
        return e != null && !e.isJsonNull() ? e.getAsFloat() : def;
    }

    public static float getFloat(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        if (e != null && !e.isJsonNull()) {
            return e.getAsFloat();
        } else {
            throw new RuntimeException("Value does not exist: " + key);
        }
    }

    public float getFloat(String key, float def) {
        return getFloat(obj, key, def);
    }

    public float getFloat(String key) {
        return getFloat(obj, key);
    }

    public static boolean getBool(JsonObject obj, String key, boolean def) {
        JsonElement e = obj.get(key);
        return e != null && !e.isJsonNull() ? e.getAsBoolean() : def;
    }

    public static boolean getBool(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        if (e != null && !e.isJsonNull()) {
            return e.getAsBoolean();
        } else {
            throw new RuntimeException("Value does not exist: " + key);
        }
    }

    public boolean getBool(String key, boolean def) {
        return getBool(obj, key, def);
    }

    public boolean getBool(String key) {
        return getBool(obj, key);
    }

    /**
     * Unlike the scalar getters, a present value that is not an array also yields def, so
     * {"k":"x"} returns def rather than a one-item list. Each element is converted with
     * getAsString into a new list.
     */
    public static List<String> getStringList(JsonObject obj, String key, List<String> def) {
        JsonElement e = obj.get(key);
        if (e != null && !e.isJsonNull() && e.isJsonArray()) {
            List<String> list = new ArrayList<>();
            for (JsonElement arrayElement : e.getAsJsonArray()) {
                list.add(arrayElement.getAsString());
            }
            return list;
        } else {
            return def;
        }
    }

    /**
     * Uses null as the not-found marker of the default form. It therefore throws both when the key
     * is missing and when the key holds a non-array such as a plain string.
     */
    public static List<String> getStringList(JsonObject obj, String key) {
        List<String> list = getStringList(obj, key, null);
        if (list == null) {
            throw new RuntimeException("Value does not exist: " + key);
        }
        return list;
    }

    public List<String> getStringList(String key, List<String> def) {
        return getStringList(obj, key, def);
    }

    public List<String> getStringList(String key) {
        return getStringList(obj, key);
    }

    /**
     * Single value first, then array items in order: {"d":"/a","ds":["/b","/c"]} with keys d and
     * ds gives [/a, /b, /c]. Missing or null keys, and a non-array keyList value, add nothing, so
     * the result is empty rather than null.
     */
    public static <T> List<T> getMultiple(JsonObject obj, String keySingle, String keyList, Function<JsonElement, T> getter) {
        ArrayList<T> list = new ArrayList<T>();

        // add single value (if present)
        JsonElement singleElem = obj.get(keySingle);
        if (singleElem != null && !singleElem.isJsonNull()) {
            list.add(getter.apply(singleElem));
        }

        // add multiple values (if present)
        JsonElement listElem = obj.get(keyList);
        if (listElem != null && !listElem.isJsonNull() && listElem.isJsonArray()) {
            for (JsonElement e : listElem.getAsJsonArray()) {
                list.add(getter.apply(e));
            }
        }

        return list;
    }

    public <T> List<T> getMultiple(String keySingle, String keyList, Function<JsonElement, T> getter) {
        return getMultiple(obj, keySingle, keyList, getter);
    }

}
