// Stand-in for the Firebase Auth SDK's signed-in user (see FirebaseAuth). The e-mail-verified flag is
// a cached copy of the account's, refreshed by reload(), as in the real SDK.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private static final String LOG_TAG = FirebaseUser.class.getSimpleName();

    private final FirebaseAuth.Account account;
    private boolean emailVerified;
    private String idToken;

    FirebaseUser(FirebaseAuth.Account account) {
        this.account = account;
        this.emailVerified = account.emailVerified;
        this.idToken = FirebaseAuth.newToken(account.uid);
    }

    public String getUid() {
        return account.uid;
    }

    public String getEmail() {
        return account.email;
    }

    public String getDisplayName() {
        return account.displayName;
    }

    public String getPhoneNumber() {
        return account.phoneNumber;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> reload() {
        if (FirebaseAuth.isOffline()) {
            return Tasks.forException(FirebaseAuth.networkException());
        }
        emailVerified = account.emailVerified;
        return Tasks.forResult(null);
    }

    /**
     * Without forceRefresh the cached token is returned however old, whereas Firebase Auth
     * refreshes an expired one.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh) {
            if (FirebaseAuth.isOffline()) {
                return Tasks.forException(FirebaseAuth.networkException());
            }
            idToken = FirebaseAuth.newToken(account.uid);
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }

    public Task<Void> sendEmailVerification() {
        if (FirebaseAuth.isOffline()) {
            return Tasks.forException(FirebaseAuth.networkException());
        }
        // Only logs; Firebase Auth actually sends the e-mail.
        Log.d(LOG_TAG, "Verification e-mail sent to " + account.email);
        return Tasks.forResult(null);
    }
}
