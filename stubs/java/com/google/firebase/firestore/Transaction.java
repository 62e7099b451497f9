// Stand-in for the Firestore SDK's transaction (in-memory database, see FirebaseFirestore): reads see
// the current documents, updates are collected and applied together when the function returns.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Transaction {
    public interface Function<T> {
        T apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return FirebaseFirestore.readDocument(documentRef.path);
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        writes.add(new FirebaseFirestore.Write(documentRef.path, DocumentReference.pairs(field, value, moreFieldsAndValues), false));
        return this;
    }

    public Transaction update(DocumentReference documentRef, Map<String, Object> data) {
        writes.add(new FirebaseFirestore.Write(documentRef.path, new LinkedHashMap<>(data), false));
        return this;
    }
}
