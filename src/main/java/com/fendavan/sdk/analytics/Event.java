package com.fendavan.sdk.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Event {

    public String name;
    /**
     * LinkedHashMap keeps properties in the order they were set.
     */
    public Map<String, Object> properties = new LinkedHashMap<>();

    public Event(String name) {
        this.name = name;
    }

    public Event(String name, Map<String, Object> properties) {
        this.name = name;
        // The given map is used as is, so later set calls write into it, and keys in it are not
        // checked against the 256-character limit.
        this.properties = properties;
    }

    /**
     * Save property _key with value _value.
     * @param _key the name of property.
     * @param _value the value of property.
     * @return this object, for fluent interface.
     */
    public Event set(String _key, Object _value) {
        // length of key must be less than or equal to 256 characters
        if (_key != null && _key.length() <= 256) {
            // Null keys and keys longer than 256 characters are dropped without notice, and the
            // event is still returned.
            properties.put(_key, _value);
        }
        return this;
    }

    /**
     * Returns property object by key
     * @param _key the name of property.
     * @return the value of property, or null if not set.
     */
    public Object get(String _key) {
        return properties.get(_key);
    }
}
