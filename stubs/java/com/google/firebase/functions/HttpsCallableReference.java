/*
 * Stand-in for the Firebase callable functions client: one function, answered from functions/<name>
 * in the stand-in database; with nothing stored there the call fails.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class HttpsCallableReference {

    private final String _name;

    HttpsCallableReference(String name) {
        _name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        final TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        // The data argument is ignored, so each call to one name gets the same stored answer; the
        // real client sends the data to the server function.
        FirebaseDatabase.getInstance().getReference("functions/" + _name).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    source.setResult(new HttpsCallableResult(dataSnapshot.getValue()));
                } else {
                    source.setException(new IllegalStateException("No answer for " + _name));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return source.getTask();
    }
}
