// Stand-in for the Firestore SDK's document reference (in-memory database, see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get(Source source) {
        return FirebaseFirestore.getDocument(path, source);
    }

    /** Replaces the document with a map's entries or a bean's properties. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        Map<String, Object> fields = data instanceof Map ? (Map<String, Object>) data : Values.beanToMap(data);
        return FirebaseFirestore.write(new FirebaseFirestore.Write(path, new LinkedHashMap<>(fields), true));
    }

    /** Changes fields given as (dotted path, value) pairs; the document must exist. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return FirebaseFirestore.write(new FirebaseFirestore.Write(path, pairs(field, value, moreFieldsAndValues), false));
    }

    static Map<String, Object> pairs(String field, Object value, Object... more) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(field, value);
        for (int i = 0; i + 1 < more.length; i += 2) {
            fields.put((String) more[i], more[i + 1]);
        }
        return fields;
    }
}
