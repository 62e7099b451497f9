// Stand-in for the Firestore SDK's settings (in-memory database, see FirebaseFirestore): kept, no effect.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {
    public static final long CACHE_SIZE_UNLIMITED = -1;

    public static class Builder {
        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        public Builder setCacheSizeBytes(long bytes) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
