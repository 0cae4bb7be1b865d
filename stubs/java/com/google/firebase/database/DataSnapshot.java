/*
 * Stand-in for the Firebase Realtime Database client: the value of one node as it was read.
 */
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String _key;
    private final Object _value;

    DataSnapshot(String key, Object value) {
        _key = key;
        _value = value;
    }

    public String getKey() {
        return _key;
    }

    public boolean exists() {
        return _value != null;
    }

    public DataSnapshot child(String name) {
        return new DataSnapshot(name, _value instanceof JSONObject ? ((JSONObject) _value).opt(name) : null);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (_value instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) _value).keys(); keys.hasNext(); ) {
                children.add(child(keys.next()));
            }
        }
        return children;
    }

    /** Leaves as stored; a branch as a Map, an array as a List, as the real client gives them. */
    public Object getValue() {
        return toJava(_value);
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toJava(((JSONArray) value).opt(i)));
            }
            return list;
        }
        // Leaf numbers come back as the JSON parser made them, such as Integer, while the real
        // client gives Long for whole numbers and Double otherwise.
        return value;
    }
}
