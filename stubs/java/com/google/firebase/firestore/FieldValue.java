// Stand-in for the Firestore SDK's write sentinels (in-memory database, see FirebaseFirestore):
// a server timestamp is stored as a java.util.Date; arrayUnion appends the elements not yet in the array.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class FieldValue {
    abstract Object apply(Object oldValue);

    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object apply(Object oldValue) {
                return new Date();
            }
        };
    }

    public static FieldValue arrayUnion(final Object... elements) {
        return new FieldValue() {
            @Override
            Object apply(Object oldValue) {
                List<Object> result = oldValue instanceof List ? new ArrayList<>((List<?>) oldValue) : new ArrayList<>();
                for (Object element : elements) {
                    Object stored = Values.store(element, null);
                    if (!result.contains(stored)) {
                        result.add(stored);
                    }
                }
                return result;
            }
        };
    }
}
