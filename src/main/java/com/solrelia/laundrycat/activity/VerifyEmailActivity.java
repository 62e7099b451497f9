/*
 * Puts the signed-in user's e-mail address into the sent-notice text. Resend calls
 * sendEmailVerification on that user and shows whether it succeeded. Done returns RESULT_OK with
 * an empty Intent and checks nothing itself.
 */
package com.solrelia.laundrycat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrelia.laundrycat.R;

/**
 * E-mail check: says a verification e-mail was sent and can send it again. "I have verified"
 * returns RESULT_OK (sign-in then reloads the user and checks); back returns RESULT_CANCELED.
 */
public class VerifyEmailActivity extends AppCompatActivity
{
    private static final String LOG_TAG = VerifyEmailActivity.class.getSimpleName();

    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);

        // Read once; the notice text and every resend use this same user object, so a user must be
        // signed in when the screen opens.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        TextView textView = findViewById(R.id.verifyEmailText);
        textView.setText(getString(R.string.verify_a_verification_e_mail_was_sent_to_, user.getEmail()));

        statusView = findViewById(R.id.verifyEmailStatus);

        findViewById(R.id.verifyEmailResend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Each tap makes a new request; the status line shows only the outcome of the
                // latest one to complete.
                user.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task)
                    {
                        Log.d(LOG_TAG, "verification e-mail resent: " + task.isSuccessful());

                        statusView.setText(task.isSuccessful() ? R.string.verify_the_e_mail_was_sent_again : R.string.verify_could_not_send_the_e_mail_please_try_again_later);
                        statusView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        findViewById(R.id.verifyEmailDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Verification is not checked here; the caller decides what RESULT_OK leads to.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }
}
