package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's WritableNativeArray: it holds what is pushed on it, where the real
 * one hands it to the bridge. toString writes it as JSON.
 */
public class WritableNativeArray implements WritableArray {
    private final List<Object> mValues = new ArrayList<>();

    @Override public int size() { return mValues.size(); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) mValues.get(index); }

    @Override public void pushBoolean(boolean value) { mValues.add(value); }
    @Override public void pushDouble(double value) { mValues.add(value); }
    /**
     * Keeps an Integer, where React Native's native array reads numbers back as doubles.
     */
    @Override public void pushInt(int value) { mValues.add(value); }
    @Override public void pushString(String value) { mValues.add(value); }
    @Override public void pushArray(WritableArray array) { mValues.add(array); }
    @Override public void pushMap(WritableMap map) { mValues.add(map); }

    @Override
    public String toString() {
        StringBuilder json = new StringBuilder("[");
        for (Object value : mValues) {
            if (json.length() > 1) json.append(',');
            json.append(toJson(value));
        }
        return json.append(']').toString();
    }

    static String toJson(Object value) {
        return value instanceof String ? quote((String) value) : String.valueOf(value);
    }

    static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
