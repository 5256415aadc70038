/*
 * Lookups read the caller-supplied values map directly, and recordAccess notifies the registered
 * listener only when a key holds a TestVariant. Attribute maps are created lazily for each scope,
 * and every getter returns a copy. All tracking calls go through trackWithProperties. That method
 * builds an event map, stores it under a unique millisecond key, and queues the same map on the
 * event flusher, so events are both kept locally and reported on the next flush.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

// The in-memory store: the allotted tests and variables by key, the attributes and the tracked events.
public class ExperimentStore {

    /**
     * These keys appear in every event map; a caller property that uses one of them is
     * overwritten.
     */
    static final String EVENT_NAME = "name";
    static final String EVENT_TYPE = "type";
    static final String EVENT_VALUE = "value";

    private final String userId;
    /**
     * The map is held by reference, not copied, so entries the caller adds later are visible to
     * lookup.
     */
    private final Map<String, StoredValue> values;
    private final Flusher eventFlusher;
    /**
     * Maps for each scope are created lazily by scopeAttributes; a scope that is absent here reads
     * as empty.
     */
    private final Map<AttributeScope, Map<String, Object>> attributes = new EnumMap<AttributeScope, Map<String, Object>>(AttributeScope.class);
    /**
     * Keyed by timestamp in milliseconds, with the key moved forward on a clash, so each event
     * keeps its own entry and iterates in key order.
     */
    private final TreeMap<Long, Map<String, Object>> eventsByTime = new TreeMap<Long, Map<String, Object>>();
    /**
     * Null until it is set; with no listener, recordAccess does nothing.
     */
    private Apptimize.OnExperimentRunListener listener;

    public ExperimentStore(String userId, Map<String, StoredValue> values, Flusher eventFlusher) {
        this.userId = userId;
        this.values = values;
        this.eventFlusher = eventFlusher;
    }

    /**
     * Returns null for an unknown key and never notifies the listener; only recordAccess does
     * that.
     */
    public StoredValue lookup(String key) {
        return values.get(key);
    }

    public void recordAccess(String key) {
        StoredValue value = values.get(key);
        // Plain variables and missing keys are ignored; only test variants reach the listener.
        if (value instanceof TestVariant && listener != null) {
            listener.onExperimentRun((TestVariant) value);
        }
    }

    public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
        this.listener = listener;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Rebuilt on every call from the stored variants and keyed by test name. If two keys hold
     * variants of the same test, the iteration order of the values map decides which one is kept.
     */
    public Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> testInfos = new HashMap<String, ApptimizeTestInfo>();
        for (StoredValue value : values.values()) {
            if (value instanceof TestVariant) {
                TestVariant variant = (TestVariant) value;
                testInfos.put(variant.getTestName(), variant);
            }
        }
        return testInfos;
    }

    public void setAttribute(String name, Object value) {
        setAttributeFor(AttributeScope.USER, name, value);
    }

    public void setAttributeFor(AttributeScope scope, String name, Object value) {
        // Overwrites any earlier value under the same name in this scope; other scopes are
        // untouched.
        scopeAttributes(scope).put(name, value);
    }

    public void setAttributesFor(AttributeScope scope, Map<String, Object> map) {
        scopeAttributes(scope).putAll(map);
    }

    public void resetAttributes(AttributeScope scope) {
        // Drops the whole map; the next access recreates an empty one through scopeAttributes.
        attributes.remove(scope);
    }

    public Map<String, Object> getAttributes(AttributeScope scope) {
        // Returns a copy, so callers can't change the stored attributes through the returned map.
        return new HashMap<String, Object>(scopeAttributes(scope));
    }

    private Map<String, Object> scopeAttributes(AttributeScope scope) {
        Map<String, Object> scoped = attributes.get(scope);
        if (scoped == null) {
            scoped = new HashMap<String, Object>();
            attributes.put(scope, scoped);
        }
        return scoped;
    }

    public void trackEvent(String name) {
        trackWithProperties(name, EventType.EVENT, null);
    }

    public void trackNumber(String name, double value) {
        trackNumber(name, EventType.TRACKED_NUMBER, value);
    }

    public void recordNumber(String name, double value) {
        trackNumber(name, EventType.RECORDED_NUMBER, value);
    }

    /**
     * Puts the number under the value key; the double is boxed, so a recorded 4 reads back as 4.0.
     */
    private void trackNumber(String name, EventType type, double value) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(EVENT_VALUE, value);
        trackWithProperties(name, type, properties);
    }

    public void trackWithProperties(String name, EventType category, Map<String, Object> properties) {
        Map<String, Object> event = new HashMap<String, Object>();
        // Null properties, as passed by trackEvent, give an event that holds only a name and a
        // type.
        if (properties != null) {
            event.putAll(properties);
        }
        // Name and type are put after the properties, so they always replace properties with the
        // same keys.
        event.put(EVENT_NAME, name);
        event.put(EVENT_TYPE, category);
        long time = System.currentTimeMillis();
        // Moves forward one millisecond at a time until the key is free. Three events at
        // millisecond 1000 get keys 1000, 1001 and 1002, so none overwrites another.
        while (eventsByTime.containsKey(time)) {
            time++;
        }
        eventsByTime.put(time, event);
        // The same map object is both kept here and queued, so the flushed record and the stored
        // event are one instance.
        eventFlusher.getQueue().add(event);
    }

    public Map<Long, Map<String, Object>> getEventsByTime() {
        // A shallow copy: the TreeMap is new, but the event maps inside it are shared.
        return new TreeMap<Long, Map<String, Object>>(eventsByTime);
    }
}
