// Stand-in for the Firebase Auth SDK: e-mail + password accounts held in memory (loaded from the run's
// data by standin.CloudData), a current user, and random id tokens that other stand-ins can check.
// Stand-in only: addAccount, setEmailVerified, setOffline, uidForToken, reset.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static FirebaseUser currentUser;
    private static boolean offline;

    static class Account {
        final String uid;
        final String email;
        final String password;
        final String displayName;
        final String phoneNumber;
        volatile boolean emailVerified;

        Account(String uid, String email, String password, String displayName, String phoneNumber, boolean emailVerified) {
            this.uid = uid;
            this.email = email;
            this.password = password;
            this.displayName = displayName;
            this.phoneNumber = phoneNumber;
            this.emailVerified = emailVerified;
        }
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        synchronized (FirebaseAuth.class) {
            return currentUser;
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (FirebaseAuth.class) {
            if (offline) {
                return Tasks.forException(networkException());
            }
            Account account = accounts.get(email.trim().toLowerCase(Locale.ROOT));
            if (account == null) {
                return Tasks.forException(new FirebaseAuthException(
                        "There is no user record corresponding to this identifier. The user may have been deleted."));
            }
            if (!account.password.equals(password)) {
                return Tasks.forException(new FirebaseAuthException(
                        "The password is invalid or the user does not have a password."));
            }
            return Tasks.forResult(signIn(account));
        }
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (FirebaseAuth.class) {
            if (offline) {
                return Tasks.forException(networkException());
            }
            String key = email.trim().toLowerCase(Locale.ROOT);
            if (accounts.containsKey(key)) {
                return Tasks.forException(new FirebaseAuthException(
                        "The email address is already in use by another account."));
            }
            Account account = new Account(UUID.randomUUID().toString().replace("-", ""), email.trim(), password, null, null, false);
            accounts.put(key, account);
            return Tasks.forResult(signIn(account));
        }
    }

    public void signOut() {
        synchronized (FirebaseAuth.class) {
            currentUser = null;
        }
    }

    private static AuthResult signIn(Account account) {
        currentUser = new FirebaseUser(account);
        return new AuthResult() {};
    }

    static synchronized String newToken(String uid) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, uid);
        return token;
    }

    static synchronized boolean isOffline() {
        return offline;
    }

    static FirebaseNetworkException networkException() {
        return new FirebaseNetworkException("A network error (such as timeout, interrupted connection or unreachable host) has occurred.");
    }

    /** Stand-in only: adds (or replaces) an account. */
    public static synchronized void addAccount(String uid, String email, String password, String displayName,
                                               String phoneNumber, boolean emailVerified) {
        accounts.put(email.toLowerCase(Locale.ROOT), new Account(uid, email, password, displayName, phoneNumber, emailVerified));
    }

    /** Stand-in only: marks an account verified (or not); a signed-in user sees it after reload(). */
    public static synchronized void setEmailVerified(String email, boolean verified) {
        accounts.get(email.toLowerCase(Locale.ROOT)).emailVerified = verified;
    }

    /** Stand-in only: while offline, sign-in, reload, token refresh and verification e-mails fail with FirebaseNetworkException. */
    public static synchronized void setOffline(boolean value) {
        offline = value;
    }

    /** Stand-in only: the uid an id token was issued to, or null. */
    public static synchronized String uidForToken(String token) {
        return tokens.get(token);
    }

    /** Stand-in only: forgets all accounts, tokens and the current user, and goes online. */
    public static synchronized void reset() {
        accounts.clear();
        tokens.clear();
        currentUser = null;
        offline = false;
    }
}
