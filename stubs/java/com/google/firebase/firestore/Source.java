// Stand-in for the Firestore SDK's read source (in-memory database, see FirebaseFirestore).
package com.google.firebase.firestore;

public enum Source {
    SERVER,
    CACHE
}
