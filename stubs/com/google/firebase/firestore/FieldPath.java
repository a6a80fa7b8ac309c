// Stand-in for Cloud Firestore's FieldPath: only the document id path is used.
package com.google.firebase.firestore;

public final class FieldPath {
    static final String DOCUMENT_ID = "__name__";

    final String name;

    private FieldPath(String name) {
        this.name = name;
    }

    public static FieldPath documentId() {
        return new FieldPath(DOCUMENT_ID);
    }
}
