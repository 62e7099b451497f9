// Stand-in for the Firestore SDK's snapshot listener interface (in-memory database, see FirebaseFirestore).
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
