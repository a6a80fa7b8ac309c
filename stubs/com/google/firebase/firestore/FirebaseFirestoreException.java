// Stand-in for Cloud Firestore's FirebaseFirestoreException: the failure of a stand-in write.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    FirebaseFirestoreException(String message) {
        super(message);
    }
}
