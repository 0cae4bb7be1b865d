/*
 * Stand-in for the Firebase Realtime Database client: a read of a path, optionally of the children
 * whose given child equals a value. The answer comes on the main thread after a short delay.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Query {

    final FirebaseDatabase _database;
    final String _path;
    private final String _orderByChild;
    private final String _equalTo;

    Query(FirebaseDatabase database, String path, String orderByChild, String equalTo) {
        _database = database;
        _path = path;
        _orderByChild = orderByChild;
        _equalTo = equalTo;
    }

    public Query orderByChild(String child) {
        return new Query(_database, _path, child, _equalTo);
    }

    public Query equalTo(String value) {
        return new Query(_database, _path, _orderByChild, value);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        // The answer always comes on the main looper after a fixed delay, and onCancelled is never
        // called, unlike the real client.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(key(), select()));
            }
        }, FirebaseDatabase.ANSWER_DELAY_MS);
    }

    /** The last name of the path. */
    String key() {
        return _path.substring(_path.lastIndexOf('/') + 1);
    }

    private Object select() {
        Object value = _database.read(_path);
        if (_orderByChild == null || !(value instanceof JSONObject)) {
            return value;
        }
        JSONObject matches = new JSONObject();
        try {
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject child = ((JSONObject) value).optJSONObject(key);
                // Values are compared as text here, so a child number 5 matches the string "5",
                // while the real client compares by type.
                if (child != null && child.has(_orderByChild) && child.get(_orderByChild).toString().equals(_equalTo)) {
                    matches.put(key, child);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return matches.length() > 0 ? matches : null;
    }
}
