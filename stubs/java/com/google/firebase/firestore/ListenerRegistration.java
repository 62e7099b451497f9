// Stand-in for the Firestore SDK's listener handle (in-memory database, see FirebaseFirestore).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
