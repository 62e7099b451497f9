/*
 * Shows the add-funds fragment and sets the shared NFC mode to 10 while the screen is in front.
 * NFCInfo's confirmation LiveData drives the reader dialog: each non-null update resets the
 * dialog's timer, sets mode 10 and the wrapped confirmation, then shows it. onStop clears
 * readerData and posts a null confirmation, which the observer skips. Finishing hands the mode
 * back to 1.
 */
package com.solrelia.laundrycat.activity;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.fragment.CreditFundsFragment;
import com.solrelia.laundrycat.fragment.ReaderGeneralDialog;
import com.solrelia.laundrycat.nfc.NFCConfirmation;
import com.solrelia.laundrycat.nfc.NFCInfo;

/**
 * Hosts CreditFundsFragment. While shown, NFC runs as the value-added card reader (mode 10) and
 * reader results open ReaderGeneralDialog here.
 */
public class AddFundsActivity extends AppCompatActivity {
    private static final String LOG_TAG = AddFundsActivity.class.getSimpleName();

    // Declared on this class, as ReaderGeneralDialog finds it with getDeclaredField.
    public ImageView nfc_status_indicator_image;

    /**
     * Fetched once in onCreate and reused for every NFC update, so each new result replaces what
     * the same dialog shows.
     */
    private ReaderGeneralDialog readerGeneralDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_funds);
        nfc_status_indicator_image = findViewById(R.id.nfc_status_indicator_image);

        readerGeneralDialog = ReaderGeneralDialog.getMachineGeneralDialog(true);

        // On recreation the fragment manager restores the existing fragment, so replacing again
        // would put a second, fresh one in its place.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.add_funds_container, CreditFundsFragment.getFragment(true))
                    .commit();
        }

        // Bound to this activity's lifecycle, so updates arrive only while it is started. The null
        // that onStop posts lands here and is ignored.
        NFCInfo.getNFCConfirmation().observe(this, nfcUpdate -> {
            if (nfcUpdate == null)
                return;

            // The order matters: the timer is cleared and the mode and confirmation are set before
            // showDialogContents, so the dialog never shows old data or dismisses itself early.
            runOnUiThread(() -> {
                readerGeneralDialog.clearDismissalTimer();
                readerGeneralDialog.setNfcMode(10);
                readerGeneralDialog.setNFCConfirmation(new NFCConfirmation(nfcUpdate));

                readerGeneralDialog.showDialogContents(getSupportFragmentManager());
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set on every resume, not only on creation, so returning from a screen that changed the
        // mode, such as SettingsActivity with mode 2, restores mode 10.
        NFCInfo.nfcMode = 10;
    }

    @Override
    protected void onPause() {
        // Leaving for good hands NFC back to the machine reader of the main screen.
        if (isFinishing()) {
            NFCInfo.nfcMode = 1;
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Clearing on stop keeps an earlier tap from replaying when another screen, or this one,
        // observes the LiveData again.
        NFCInfo.readerData = null;
        NFCInfo.setNFCConfirmation(null);

        super.onStop();
    }
}
