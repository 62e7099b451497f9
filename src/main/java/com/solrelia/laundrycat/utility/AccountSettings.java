/*
 * Ends a signed-in session and loads the active customer's configuration from Firestore.
 * getCustomerConfigs reads the whole configs collection from the server and indexes the documents
 * by id. applyConfigs then turns them into the global config, the primary location's config and
 * the configs of locations in the same cluster, all set on CustomerData. A snapshot listener
 * reapplies the configs through configsChanged whenever their data really differ and calls
 * AccountInfo.bumpConfigurationUpdate. An unavailable database is retried through
 * ConnectionStateMonitor; any other error ends in signout, which removes listeners, clears the
 * shared account state, signs out of Firebase and restarts sign-in.
 */
package com.solrelia.laundrycat.utility;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.activity.SigninActivity;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.model.CustomerConfig;
import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.viewModel.AvailabilityViewModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-out, and loading of the active customer's configs from customers/<customerId>/configs:
 * "global", the primary location's config, and the configs of the locations sharing its cluster
 * (cluster "00" = none), with listeners that keep them current.
 */
public class AccountSettings
{
    private static final String LOG_TAG = AccountSettings.class.getSimpleName();

    public interface AccountSettingCallback
    {
        void callback(Object propertyValue);
    }

    /**
     * Signs out, drops every listener and the account state, and restarts sign-in in a fresh task,
     * where the login screen shows SigninActivity.loginMessage.
     */
    public static void signout(Activity activity)
    {
        Log.d(LOG_TAG, "signout");

        // The published account may already be null, for example after an earlier sign-out; then
        // there are no config listeners to remove.
        AccountInfo accountInfo = AccountInfo.getAccountInfo().getValue();

        if (accountInfo != null)
        {
            accountInfo.removeCustomerConfigListeners();
        }

        // Removed and then set to null, so a later sign-in attaches a new account listener instead
        // of finding a stale one.
        if (AccountInfo.getAccountListener() != null)
        {
            AccountInfo.getAccountListener().remove();
            AccountInfo.setAccountListener(null);
        }

        // Only an existing view model is cleared; this check keeps sign-out from reaching for one
        // that is not there.
        if (AvailabilityViewModel.haveAvailabilityViewModel())
        {
            AvailabilityViewModel.getAvailabilityViewModel(null, false).clearSources();
        }

        // These statics outlive the activity, so they are reset here, or the next user would find
        // the previous account's state.
        AccountInfo.setAccountInfo(null);
        AccountInfo.setFcmRegistrationToken(null);
        SigninActivity.usersInfo = null;

        FirebaseAuth.getInstance().signOut();

        // 0 is SigninActivity's RC_INIT: no child step is recorded in the new instance.
        Intent intent = new Intent(activity, SigninActivity.class);
        intent.putExtra("runningActivity", 0);
        // NEW_TASK with CLEAR_TASK finishes every activity in the task, so Back cannot return to
        // the signed-out screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        activity.startActivity(intent);
    }

    /**
     * Loads the active customer's configs into its CustomerData, attaches the config listeners,
     * publishes accountInfo, then calls back. An unavailable database is retried; any other
     * failure signs out with the generic error message.
     */
    public static void getCustomerConfigs(final Activity activity, final ConnectionStateMonitor connectionStateMonitor, final AccountInfo accountInfo, final AccountSettingCallback callback)
    {
        final String       customerId   = accountInfo.getActiveCustomer();
        final CustomerData customerData = accountInfo.getActiveCustomerData();
        final String       primaryLocation = customerData.getPrimaryLocation();

        final CollectionReference configsRef = FirebaseFirestore.getInstance()
            .collection("customers")
            .document(customerId)
            .collection("configs");

        // Source.SERVER skips the local cache, so a device without a connection fails with
        // UNAVAILABLE and takes the retry branch instead of loading cached configs.
        configsRef.get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
        {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task)
            {
                if (task.isSuccessful())
                {
                    // The listener below captures this map, compares new events against it and
                    // replaces its contents on each real change.
                    final Map<String, DocumentSnapshot> configs = new HashMap<>();

                    for (QueryDocumentSnapshot configSnapshot : task.getResult())
                    {
                        configs.put(configSnapshot.getId(), configSnapshot);
                    }

                    // Applied to the CustomerData taken at the start, before accountInfo is
                    // published at the end of this branch.
                    applyConfigs(customerData, configs, primaryLocation);

                    // A listener left over from an earlier load of this customer is replaced.
                    if (customerData.getClusterLocationsConfigsListener() != null) customerData.getClusterLocationsConfigsListener().remove();

                    // One listener covers "global" and the location configs. Its first event
                    // repeats the loaded data; only real changes are applied.
                    customerData.setClusterLocationsConfigsListener(configsRef
                        .addSnapshotListener(MetadataChanges.EXCLUDE, new EventListener<QuerySnapshot>()
                        {
                            @Override
                            public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException e)
                            {
                                if (e != null)
                                {
                                    Log.d(LOG_TAG, "configs listener failure: " + e.getMessage());
                                    return;
                                }

                                Map<String, DocumentSnapshot> changed = new HashMap<>();

                                for (QueryDocumentSnapshot configSnapshot : snapshot)
                                {
                                    changed.put(configSnapshot.getId(), configSnapshot);
                                }

                                // Compares document data, not snapshots. The listener's first
                                // event repeats the loaded data, so it produces an equal map and
                                // returns here.
                                if (dataOf(changed).equals(dataOf(configs))) return;

                                // The captured map is updated in place, so the next event is
                                // compared with the latest data.
                                configs.clear();
                                configs.putAll(changed);

                                // Passes customerId instead of the captured customerData, so
                                // whichever customer object is published at that moment receives
                                // the configs.
                                configsChanged(customerId, configs, primaryLocation);
                            }
                        }));

                    // Published only after the configs are applied and the listener is attached,
                    // so observers see complete data.
                    AccountInfo.setAccountInfo(accountInfo);
                    AccountInfo.bumpConfigurationUpdate();

                    // The main screen's view model keeps the customer id it was created with.
                    if (AvailabilityViewModel.haveAvailabilityViewModel())
                    {
                        AvailabilityViewModel.getAvailabilityViewModel(null, false).setCurrentCustomer(customerId);
                    }

                    callback.callback(null);
                }
                else if (task.getException() instanceof FirebaseFirestoreException &&
                    ((FirebaseFirestoreException) task.getException()).getCode() == FirebaseFirestoreException.Code.UNAVAILABLE)
                {
                    // Retries the whole load through the monitor's networkRetry. The caller's
                    // callback runs only after a later success, and never if the load ends in
                    // sign-out.
                    connectionStateMonitor.networkRetry(new ConnectionStateMonitor.NetworkRetryCallback()
                    {
                        @Override
                        public void callback()
                        {
                            getCustomerConfigs(activity, connectionStateMonitor, accountInfo, callback);
                        }
                    });
                }
                else
                {
                    // Set before signout so that the restarted sign-in screen can show it.
                    SigninActivity.loginMessage = activity.getString(R.string.an_error_occurred_please_try_again_later);

                    signout(activity);
                }
            }
        });
    }

    // A listener saw a change: the customer currently published under this id takes the configs.
    private static void configsChanged(String customerId, Map<String, DocumentSnapshot> configs, String primaryLocation)
    {
        AccountInfo accountInfo = AccountInfo.getAccountInfo().getValue();

        // Does nothing if the account has been signed out or this customer is no longer listed.
        if (accountInfo == null || accountInfo.getCustomers() == null || accountInfo.getCustomers().get(customerId) == null) return;

        applyConfigs(accountInfo.getCustomers().get(customerId), configs, primaryLocation);

        AccountInfo.bumpConfigurationUpdate();
    }

    private static void applyConfigs(CustomerData customerData, Map<String, DocumentSnapshot> configs, String primaryLocation)
    {
        CustomerConfig locationConfig = toConfig(configs.get(primaryLocation));
        Map<String, CustomerConfig> clusterLocationConfigs = new HashMap<>();

        // Cluster matching runs only when the primary config exists and has a cluster other than
        // "00"; otherwise the cluster map stays empty. For example, with primary cluster "07" it
        // collects every non-global document whose clusterId is "07", the primary location
        // included.
        if (locationConfig != null && locationConfig.getClusterId() != null && !"00".equals(locationConfig.getClusterId()))
        {
            for (Map.Entry<String, DocumentSnapshot> entry : configs.entrySet())
            {
                // Calling equals on the primary's clusterId, which is non-null here, gives false
                // instead of an error for documents that have no clusterId.
                if (!"global".equals(entry.getKey()) && locationConfig.getClusterId().equals(entry.getValue().getString("clusterId")))
                {
                    clusterLocationConfigs.put(entry.getKey(), toConfig(entry.getValue()));
                }
            }
        }

        // All three setters run on every apply, so a removed document becomes null and a dropped
        // cluster becomes an empty map.
        customerData.setGlobalConfig(toConfig(configs.get("global")));
        customerData.setCustomerConfig(locationConfig);
        customerData.setClusterLocationConfigs(clusterLocationConfigs);
    }

    private static CustomerConfig toConfig(DocumentSnapshot snapshot)
    {
        // A missing or nonexistent document gives null, not an empty config.
        return (snapshot != null && snapshot.exists()) ? snapshot.toObject(CustomerConfig.class) : null;
    }

    private static Map<String, Map<String, Object>> dataOf(Map<String, DocumentSnapshot> configs)
    {
        Map<String, Map<String, Object>> data = new HashMap<>();

        for (Map.Entry<String, DocumentSnapshot> entry : configs.entrySet())
        {
            // Only field data goes into the comparison, so snapshot metadata alone never counts as
            // a change.
            data.put(entry.getKey(), entry.getValue().getData());
        }

        return data;
    }
}
