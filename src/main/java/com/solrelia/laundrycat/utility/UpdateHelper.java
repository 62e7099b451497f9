/*
 * Asks the Play in-app update service whether a newer build is published and, if so, shows a
 * dialog whose positive button opens the app's store page. checkForAppUpdate only starts the query
 * and returns at once. The completion listener does everything else, so the activity it captured
 * at call time may have finished by the time the answer arrives.
 */
package com.solrelia.laundrycat.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.solrelia.laundrycat.R;

/**
 * Asks the app store whether a newer version exists, and if so offers its store page.
 */
public class UpdateHelper
{
    private static final String LOG_TAG = UpdateHelper.class.getSimpleName();

    public static void checkForAppUpdate(final Activity activity)
    {
        AppUpdateManagerFactory.create(activity).getAppUpdateInfo().addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
            @Override
            public void onComplete(Task<AppUpdateInfo> task) {
                // A failed query and every availability value other than UPDATE_AVAILABLE end here
                // with just a debug log. The short-circuit means getResult is read only after a
                // successful task.
                if (!task.isSuccessful() || (task.getResult().updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE)) {
                    Log.d(LOG_TAG, "No app update available");
                    return;
                }

                // the activity may have gone on to the sign-in screen meanwhile:
                if (activity.isFinishing() || activity.isDestroyed())
                    return;

                // Taken from the update info and kept final so the button listener can still use
                // it after this callback has returned.
                final String packageName = task.getResult().packageName();
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.update_available)
                        .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openStorePage(activity, packageName);
                            }
                        })
                        .setNegativeButton(R.string.not_now, null)
                        .show();
            }
        });
    }

    private static void openStorePage(Activity activity, String packageName)
    {
        // Builds a market: details URI for the package and leaves it to whichever installed app
        // handles that scheme.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
