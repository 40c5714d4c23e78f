// Stand-in for React Native's ReadableMap: a string-keyed map of values coming from JS.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableMap {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    public String getString(String name) {
        return (String) values.get(name);
    }

    /**
     * A missing key throws NullPointerException here; React Native throws NoSuchKeyException.
     */
    public double getDouble(String name) {
        return ((Number) values.get(name)).doubleValue();
    }

    public boolean getBoolean(String name) {
        return (Boolean) values.get(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
