/*
 * Stand-in for the Firebase Realtime Database client: the receiver of a read's answer.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
