// Stand-in for the Firebase Auth SDK's sign-in result (see FirebaseAuth).
package com.google.firebase.auth;

public interface AuthResult {
}
