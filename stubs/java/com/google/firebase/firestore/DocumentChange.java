// Stand-in for the Firestore SDK's document change entry (in-memory database, see FirebaseFirestore).
package com.google.firebase.firestore;

public class DocumentChange {
    public enum Type { ADDED, MODIFIED }

    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }
}
