// Stand-in for the Firestore SDK's snapshot metadata (in-memory database, see FirebaseFirestore).
package com.google.firebase.firestore;

public class SnapshotMetadata {
    private final boolean fromCache;
    private final boolean pendingWrites;

    SnapshotMetadata(boolean fromCache, boolean pendingWrites) {
        this.fromCache = fromCache;
        this.pendingWrites = pendingWrites;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public boolean hasPendingWrites() {
        return pendingWrites;
    }
}
