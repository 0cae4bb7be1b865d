/*
 * Stand-in for the Firebase Realtime Database client: a reference to one path of the in-memory tree.
 */
package com.google.firebase.database;

import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference extends Query {

    private static final AtomicLong _pushCount = new AtomicLong();

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null);
    }

    public String getKey() {
        return key();
    }

    /** A child under a new key that sorts after the earlier ones. */
    public DatabaseReference push() {
        String key = String.format("-%013d%06d", System.currentTimeMillis(), _pushCount.incrementAndGet());
        return new DatabaseReference(_database, _path + "/" + key);
    }

    /** Strings and numbers are stored as leaves, maps and lists as JSON; null removes the node. */
    public void setValue(Object value) {
        _database.write(_path, value);
    }
}
