/*
 * Terms-of-service page whose accept and decline buttons appear only when SigninActivity started
 * it for a result. Accept disables both buttons and sets tosAgreement to true on the user's
 * document. Success finishes with RESULT_OK; failure shows an error and re-enables the buttons.
 * Decline finishes with RESULT_CANCELED and writes nothing.
 */
package com.solrelia.laundrycat.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solrelia.laundrycat.R;

/**
 * Terms of service. Started for a result by SigninActivity it asks to accept (stored as
 * tosAgreement on users/<uid>, RESULT_OK) or decline (RESULT_CANCELED); from the legal menu it
 * only shows the terms.
 */
public class TOSActivity extends AppCompatActivity
{
    private static final String LOG_TAG = TOSActivity.class.getSimpleName();

    private TextView statusView;
    private View     acceptButton;
    private View     declineButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);

        statusView    = findViewById(R.id.tosStatus);
        acceptButton  = findViewById(R.id.tosAccept);
        declineButton = findViewById(R.id.tosDecline);

        // getCallingActivity is null unless the screen was started for a result, so a plain start,
        // or a caller other than SigninActivity, leaves the buttons hidden. The check compares
        // full class names.
        boolean fromSignin = getCallingActivity() != null && SigninActivity.class.getName().equals(getCallingActivity().getClassName());

        findViewById(R.id.tosButtons).setVisibility(fromSignin ? View.VISIBLE : View.GONE);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                accept();
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void accept()
    {
        // Both stay disabled while the write is pending, so neither a second write nor a decline
        // can happen in between.
        acceptButton.setEnabled(false);
        declineButton.setEnabled(false);

        // update changes only the tosAgreement field and leaves the rest of users/<uid> as it is.
        FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
            .update("tosAgreement", true)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task)
                {
                    if (task.isSuccessful())
                    {
                        Log.d(LOG_TAG, "terms accepted");

                        setResult(RESULT_OK);
                        finish();
                    }
                    else
                    {
                        // The status view is shown only on failure; a success closes the screen
                        // without touching it.
                        statusView.setText(R.string.an_error_occurred_please_try_again_later);
                        statusView.setVisibility(View.VISIBLE);

                        acceptButton.setEnabled(true);
                        declineButton.setEnabled(true);
                    }
                }
            });
    }
}
