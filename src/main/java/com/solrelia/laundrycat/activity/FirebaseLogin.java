/*
 * Reads e-mail and password, rejects either one when empty, then asks Firebase Auth to sign in or
 * to create an account, depending on which button was pressed. Both buttons stay disabled while
 * the call is pending. On success it stores "password" as authProvider in the shared
 * user-preferences file, sends a verification mail for a new account, and finishes with RESULT_OK.
 * On failure it re-enables the buttons and shows a message chosen by the kind of error.
 */
package com.solrelia.laundrycat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.solrelia.laundrycat.R;

/**
 * Login screen: e-mail and password sign-in or account creation. Shows the "message" extra and
 * returns RESULT_OK with an Intent once a user is signed in; back returns RESULT_CANCELED.
 */
public class FirebaseLogin extends AppCompatActivity
{
    private static final String LOG_TAG = FirebaseLogin.class.getSimpleName();

    private TextView messageView;
    private EditText emailEntry;
    private EditText passwordEntry;
    private View     signInButton;
    private View     createAccountButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase_login);

        messageView         = findViewById(R.id.loginMessage);
        emailEntry          = findViewById(R.id.loginEmail);
        passwordEntry       = findViewById(R.id.loginPassword);
        signInButton        = findViewById(R.id.loginSignIn);
        createAccountButton = findViewById(R.id.loginCreateAccount);

        // With no "message" extra, getStringExtra returns null and showMessage hides the message
        // view.
        showMessage(getIntent().getStringExtra("message"));

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                submit(false);
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                submit(true);
            }
        });
    }

    /**
     * The e-mail is trimmed before use but the password is not, so spaces inside or around a
     * password are sent as typed. An empty e-mail is checked first, so with both fields empty only
     * the e-mail prompt appears.
     */
    private void submit(final boolean createAccount)
    {
        String email    = emailEntry.getText().toString().trim();
        String password = passwordEntry.getText().toString();

        if (email.isEmpty())
        {
            showMessage(getString(R.string.login_please_enter_your_e_mail_address));
            return;
        }

        if (password.isEmpty())
        {
            showMessage(getString(R.string.login_please_enter_your_password));
            return;
        }

        // Clears any earlier message. Disabling the buttons means a second tap can't start another
        // request while this one is pending.
        showMessage(null);
        setButtonsEnabled(false);

        FirebaseAuth     auth = FirebaseAuth.getInstance();
        Task<AuthResult> task = createAccount ? auth.createUserWithEmailAndPassword(email, password) : auth.signInWithEmailAndPassword(email, password);

        task.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task)
            {
                if (task.isSuccessful())
                {
                    Log.d(LOG_TAG, createAccount ? "account created" : "signed in");

                    // Stored in the same preferences file that UserSettingsActivity and
                    // PaymentMethodsActivity use.
                    getSharedPreferences("com.solrelia.laundrycat.userprefs", Context.MODE_PRIVATE).edit().putString("authProvider", "password").apply();

                    // A new address is unverified; the e-mail check screen offers to resend this.
                    if (createAccount)
                    {
                        // The result of the send isn't awaited; the activity finishes straight
                        // away either way.
                        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
                    }

                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                else
                {
                    setButtonsEnabled(true);

                    // A network failure is checked first, so both actions share the no-connection
                    // text. Other create failures include Firebase's own message. Other sign-in
                    // failures get a fixed text with no reason.
                    if (task.getException() instanceof FirebaseNetworkException)
                    {
                        showMessage(getString(R.string.login_no_internet_connection_please_try_again));
                    }
                    else if (createAccount)
                    {
                        showMessage(getString(R.string.login_could_not_create_the_account_, task.getException().getMessage()));
                    }
                    else
                    {
                        showMessage(getString(R.string.login_sign_in_failed_check_your_e_mail_address_and_password));
                    }
                }
            }
        });
    }

    private void setButtonsEnabled(boolean enabled)
    {
        signInButton.setEnabled(enabled);
        createAccountButton.setEnabled(enabled);
    }

    /**
     * Only null hides the view. Any other string, including an empty one, makes it visible.
     */
    private void showMessage(String message)
    {
        messageView.setText(message);
        messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);
    }
}
