// Stand-in for com.google.firebase.database.ValueEventListener: a small working replacement, not
// Google's code.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
