// Stand-in for Cloud Firestore's MetadataChanges: accepted; the in-memory database has no metadata-only changes.
package com.google.firebase.firestore;

public enum MetadataChanges { EXCLUDE, INCLUDE }
