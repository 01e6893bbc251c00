package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for React Native's WritableNativeMap: it holds what is put in it, in order, where the
 * real one hands it to the bridge. toString writes it as JSON.
 */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    @Override public boolean hasKey(String name) { return mValues.containsKey(name); }
    /**
     * A missing key gives null or a NullPointerException here; React Native throws
     * NoSuchKeyException.
     */
    @Override public boolean getBoolean(String name) { return (Boolean) mValues.get(name); }
    @Override public double getDouble(String name) { return ((Number) mValues.get(name)).doubleValue(); }
    // Numbers cross the bridge as doubles, so an int key also reads back a double's whole part.
    @Override public int getInt(String name) { return ((Number) mValues.get(name)).intValue(); }
    @Override public String getString(String name) { return (String) mValues.get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) mValues.get(name); }

    @Override public void putBoolean(String key, boolean value) { mValues.put(key, value); }
    @Override public void putDouble(String key, double value) { mValues.put(key, value); }
    @Override public void putInt(String key, int value) { mValues.put(key, value); }
    @Override public void putString(String key, String value) { mValues.put(key, value); }
    @Override public void putArray(String key, WritableArray value) { mValues.put(key, value); }
    @Override public void putMap(String key, WritableMap value) { mValues.put(key, value); }

    @Override
    public String toString() {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append(WritableNativeArray.quote(entry.getKey())).append(':')
                    .append(WritableNativeArray.toJson(entry.getValue()));
        }
        return json.append('}').toString();
    }
}
