/*
 * Stand-in for the Firebase Realtime Database client: the reason a read was cancelled. The
 * in-memory tree never cancels one.
 */
package com.google.firebase.database;

public class DatabaseError {
}
