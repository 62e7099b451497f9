/*
 * The dialog moves from CONFIRM through PROCESSING to DONE, and render redraws the message,
 * buttons and cancelability from the current state after every change. The positive button pays in
 * CONFIRM and closes in DONE. It is hidden while processing, and the dialog cannot be cancelled
 * then. pay fetches a refreshed id token and calls FirebaseClient.payment; finishPayment records
 * the result, fires the callback through the completed guard, then redraws. A dismissal in CONFIRM
 * reports failure unless a configuration change caused it.
 */
package com.solrelia.laundrycat.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.repositories.firebase.FirebaseClient;
import com.solrelia.laundrycat.utility.Numbers;

/**
 * Confirms a load (surcharge included and shown), pays it through FirebaseClient with a fresh id
 * token and shows the result. OnComplete is called exactly once: when the payment ends, or when
 * the dialog is closed before paying.
 */
public class PaymentDialogFragment extends DialogFragment {
    private static final String LOG_TAG = PaymentDialogFragment.class.getSimpleName();

    public interface OnComplete {
        void callback(boolean status);
    }

    /**
     * Dialog states only advance, and nothing returns to CONFIRM.
     */
    private static final int CONFIRM = 0, PROCESSING = 1, DONE = 2;

    private FirebaseClient firebaseClient;
    private String paymentProfileId;
    private String paymentMethod;
    private Double totalAmount;
    private Double surchargeAmount;
    private OnComplete onComplete;

    private int state = CONFIRM;
    /**
     * paid is the outcome shown in DONE; completed guards the callback so that complete fires it
     * at most once.
     */
    private boolean paid = false;
    private boolean completed = false;

    public PaymentDialogFragment(FirebaseClient firebaseClient, String paymentProfileId, String paymentMethod, Double totalAmount, Double surchargeAmount, OnComplete onComplete) {
        this.firebaseClient = firebaseClient;
        this.paymentProfileId = paymentProfileId;
        this.paymentMethod = paymentMethod;
        this.totalAmount = totalAmount;
        this.surchargeAmount = surchargeAmount;
        this.onComplete = onComplete;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the payment, its state and the callback across configuration changes.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.confirm_payment)
                .setMessage("")
                .setPositiveButton(R.string.pay, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The listeners are replaced after show so that a tap no longer dismisses the
                // dialog automatically; a tap in PROCESSING cannot happen because the button is
                // hidden then.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (state == CONFIRM) {
                            pay();
                        } else {
                            dismiss();
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                // First draw happens here, once the buttons exist.
                render();
            }
        });
        return dialog;
    }

    private void render() {
        AlertDialog dialog = (AlertDialog) getDialog();
        // Returns while the dialog or its buttons are not created yet; onShow calls render again
        // once they are.
        if (dialog == null || dialog.getButton(AlertDialog.BUTTON_POSITIVE) == null) {
            return;
        }

        String message;
        if (state == CONFIRM) {
            // Example: totalAmount 3.5 with surchargeAmount 0.25 gives the charge line plus a
            // second surcharge line, both formatted by Numbers.currency; with a null surcharge
            // only the first line appears.
            message = String.format(getString(R.string.payment_charge_), Numbers.currency(totalAmount));
            if (surchargeAmount != null) {
                message += "\n" + String.format(getString(R.string.includes_surcharge_), Numbers.currency(surchargeAmount));
            }
        } else if (state == PROCESSING) {
            message = getString(R.string.processing_payment);
        } else {
            message = getString(paid ? R.string.payment_complete : R.string.payment_did_not_go_through);
            // In DONE the positive button reads OK, and its click handler dismisses.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.ok);
        }
        dialog.setMessage(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(state == PROCESSING ? View.GONE : View.VISIBLE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(state == CONFIRM ? View.VISIBLE : View.GONE);
        // Back and outside taps are blocked only while the payment is processing.
        setCancelable(state != PROCESSING);
    }

    private void pay() {
        // The processing state is drawn before any asynchronous work, so the button disappears at
        // once and cannot start a second payment.
        state = PROCESSING;
        render();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            finishPayment(false);
            return;
        }

        // getIdToken(true) forces a fresh token; if fetching it fails, the payment ends unpaid
        // without calling FirebaseClient.
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                firebaseClient.payment(task.getResult().getToken(), paymentProfileId, paymentMethod, totalAmount, surchargeAmount, false,
                        (success, paymentResponse) -> finishPayment(success));
            } else {
                finishPayment(false);
            }
        });
    }

    private void finishPayment(boolean success) {
        Log.d(LOG_TAG, "Payment of " + totalAmount + " ended, success " + success);
        state = DONE;
        paid = success;
        // The callback fires before the redraw, so it still runs when the dialog is gone and
        // render returns early.
        complete(success);
        render();
    }

    private void complete(boolean status) {
        if (!completed) {
            completed = true;
            onComplete.callback(status);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Closing before paying ends the attempt unpaid; a configuration change only redraws.
        if (state == CONFIRM && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            complete(false);
        }
    }
}
