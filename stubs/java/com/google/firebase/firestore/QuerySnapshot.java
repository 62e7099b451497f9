// Stand-in for the Firestore SDK's query result (in-memory database, see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;
    private final SnapshotMetadata metadata;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, SnapshotMetadata metadata) {
        this.documents = documents;
        this.metadata = metadata;
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }

    public int size() {
        return documents.size();
    }

    /**
     * Always empty, unlike the SDK, which lists each document added, modified or removed.
     */
    public List<DocumentChange> getDocumentChanges() {
        return Collections.emptyList();
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
