// Stand-in for the Firebase Storage SDK's reference: gs://<bucket>/<path> maps to the local file
// <dir>/<path>, dir = system property standin.storage.dir (default stubs/data/storage).
// Stand-in only: getLocalFile().
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    /** Stand-in only: the local file holding this object's bytes. */
    public File getLocalFile() {
        return new File(System.getProperty("standin.storage.dir", "stubs/data/storage"), path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}
