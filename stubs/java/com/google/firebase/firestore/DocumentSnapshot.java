// Stand-in for the Firestore SDK's document snapshot (in-memory database, see FirebaseFirestore):
// holds its own copy of the fields, and hands out further copies.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data == null ? null : Values.copyMap(data);
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data == null ? null : Values.copyMap(data);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Values.toBean(Values.copyMap(data), valueType);
    }

    public String getString(String field) {
        return (String) Values.get(data, field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) Values.get(data, field);
    }
}
