/*
 * Stand-in for the Firebase Realtime Database client, whose server can't be had here: an in-memory
 * JSON tree. It starts from the JSON file named by the system property "firebase.database.file"
 * (default stubs/data.json) and answers reads on the main thread after a short delay.
 */
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;

public class FirebaseDatabase {

    static final long ANSWER_DELAY_MS = 100;
    private static FirebaseDatabase _instance;
    private final JSONObject _root;

    private FirebaseDatabase(JSONObject root) {
        _root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (_instance == null) {
            String file = System.getProperty("firebase.database.file", "stubs/data.json");
            try {
                // Reads the whole tree from a local file instead of connecting to a project's
                // server, as the real client does.
                _instance = new FirebaseDatabase(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                // A missing or unparsable file leaves an empty tree here, so every read finds
                // nothing instead of failing.
                _instance = new FirebaseDatabase(new JSONObject());
            }
        }
        return _instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized Object read(String path) {
        Object node = _root;
        for (String name : path.split("/")) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(name) : null;
        }
        return node;
    }

    synchronized void write(String path, Object value) {
        String[] names = path.split("/");
        JSONObject parent = _root;
        try {
            for (int i = 0; i < names.length - 1; i++) {
                if (!(parent.opt(names[i]) instanceof JSONObject)) {
                    parent.put(names[i], new JSONObject());
                }
                parent = parent.getJSONObject(names[i]);
            }
            if (value instanceof Map) {
                value = new JSONObject((Map<?, ?>) value);
            } else if (value instanceof Collection) {
                value = new JSONArray((Collection<?>) value);
            }
            parent.put(names[names.length - 1], value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
