// Stand-in for the Firestore SDK's metadata-change option (in-memory database, see FirebaseFirestore).
package com.google.firebase.firestore;

public enum MetadataChanges {
    EXCLUDE
}
