package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the JavaScript side (not part of React Native): each event a view sends is printed
 * as one line and kept, so a run or a test can read what JS received.
 */
public class JavaScriptEventLog implements RCTEventEmitter {
    public static class Event {
        public final int targetTag;
        public final String name;
        public final WritableMap map;

        Event(int targetTag, String name, WritableMap map) {
            this.targetTag = targetTag;
            this.name = name;
            this.map = map;
        }

        @Override
        public String toString() {
            return "JS <- " + targetTag + " " + name + " " + map;
        }
    }

    private final List<Event> mEvents = new ArrayList<>();

    @Override
    public void receiveEvent(int targetTag, String eventName, WritableMap event) {
        Event received = new Event(targetTag, eventName, event);
        System.out.println(received);
        synchronized (mEvents) {
            mEvents.add(received);
        }
    }

    public List<Event> getEvents() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }
}
