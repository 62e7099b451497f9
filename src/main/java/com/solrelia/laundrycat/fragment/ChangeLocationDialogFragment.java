/*
 * Builds a single-choice dialog of location addresses, with the customer's current primary
 * location checked. Choosing an entry writes that location's id as the customer's primary location
 * in the database and closes the dialog. The list is copied at construction. The no-argument
 * constructor, which the framework uses when it recreates the dialog, leaves the list empty, so a
 * recreated dialog shows no items. The database write is the only effect; no local state changes
 * here.
 */
package com.solrelia.laundrycat.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.model.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the locations; the one chosen becomes the active customer's primary location in the
 * database, and the sign-in listener then handles the location change.
 */
public class ChangeLocationDialogFragment extends DialogFragment
{
    private static final String LOG_TAG = ChangeLocationDialogFragment.class.getSimpleName();

    /**
     * The dialog keeps its own copy, so later changes to the caller's list do not shift the
     * indexes picked in the dialog.
     */
    private final List<Location> locations = new ArrayList<>();

    public ChangeLocationDialogFragment()
    {
        super();
    }

    public ChangeLocationDialogFragment(List<Location> locations)
    {
        super();
        if (locations != null)
            this.locations.addAll(locations);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AccountInfo accountInfo = AccountInfo.getAccountInfo().getValue();
        final CustomerData customerData = (accountInfo != null) ? accountInfo.getActiveCustomerData() : null;

        String[] names = new String[locations.size()];
        // Stays -1, which checks nothing, when no customer is active or no location matches.
        int checkedItem = -1;
        for (int i = 0; i < locations.size(); i++) {
            Location location = locations.get(i);
            // Each entry reads as "address, city"; the index into names equals the index into
            // locations, which the click handler relies on.
            names[i] = String.format("%s, %s", location.getLocationAddress(), location.getLocationCity());
            if ((customerData != null) && location.getLocationId().equals(customerData.getPrimaryLocation()))
                checkedItem = i;
        }

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.choose_location)
                .setSingleChoiceItems(names, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // customerData was captured when the dialog was built, so the comparison
                        // uses the primary location as it was at that time.
                        changeLocation(customerData, locations.get(which));
                        dismiss();
                    }
                })
                .create();
    }

    private void changeLocation(CustomerData customerData, Location location)
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Nothing is written when there is no customer or signed-in user, or when the same
        // location is picked again.
        if ((customerData == null) || (user == null) || location.getLocationId().equals(customerData.getPrimaryLocation()))
            return;

        Log.d(LOG_TAG, "Primary location of customer " + customerData.getCustomerId() + " becomes " + location.getLocationId());
        // Only the primaryLocation field of users/<uid>/customers/<customerId> is updated, and the
        // result of the write is not observed.
        FirebaseFirestore.getInstance().collection("users").document(user.getUid())
                .collection("customers").document(customerData.getCustomerId())
                .update("primaryLocation", location.getLocationId());
    }
}
