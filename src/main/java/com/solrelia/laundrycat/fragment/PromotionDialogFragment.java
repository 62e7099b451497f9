/*
 * Builds a one-button alert from the fragment arguments; the Bundle constructor stores the data as
 * arguments, so it survives recreation through the no-argument constructor.
 */
package com.solrelia.laundrycat.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solrelia.laundrycat.R;

/**
 * Shows the promotion carried in a notification's data: its "title" and "body".
 */
public class PromotionDialogFragment extends DialogFragment
{
    public PromotionDialogFragment()
    {
        super();
    }

    public PromotionDialogFragment(Bundle notificationData)
    {
        super();
        setArguments(notificationData);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Missing arguments fall back to an empty Bundle, which gives the default promotion title
        // and a null message.
        Bundle notificationData = (getArguments() != null) ? getArguments() : new Bundle();
        String title = notificationData.getString("title");

        return new AlertDialog.Builder(requireActivity())
                .setTitle((title != null) ? title : getString(R.string.promotion))
                .setMessage(notificationData.getString("body"))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
