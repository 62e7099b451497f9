// Stand-in for the Firebase Auth SDK's error type (see FirebaseAuth): a readable message.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
