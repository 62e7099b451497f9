/*
 * Runs the app's sign-in flow and decides which screen follows it. After a dynamic-link lookup, it
 * opens the login screen or starts a chain of account checks. That chain reloads the user to check
 * email verification, reads the user document from the server, then reads the customers
 * subcollection and keeps a snapshot listener on it. processSnapshotData turns each snapshot into
 * an AccountInfo and picks the next step: terms of service, account settings, creating an account,
 * or signing in. Each child screen is opened for a result, and its request code is kept in the
 * static runningActivity. onActivityResult continues the chain or ends the process, and onResume
 * relaunches a step that is still recorded. Static fields hold the user document, a
 * pending-registration flag and a one-shot message for the next screen, so they last across
 * instances of this activity.
 */
package com.solrelia.laundrycat.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solrelia.laundrycat.BuildConfig;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.messaging.Notifier;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.nfc.NFCInfo;
import com.solrelia.laundrycat.utility.AccountSettings;
import com.solrelia.laundrycat.utility.ConnectionStateMonitor;
import com.solrelia.laundrycat.utility.ScreenLayoutHelper;
import com.solrelia.laundrycat.viewModel.AvailabilityViewModel;

import io.sentry.Scope;
import io.sentry.ScopeCallback;
import io.sentry.Sentry;
import io.sentry.protocol.User;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * All state that later callbacks depend on is static, so a recreated instance of this activity
 * still sees the step in progress and the last user document.
 */
public class SigninActivity extends AppCompatActivity {
    private static final String LOG_TAG = "SigninActivity";

    public  ConnectionStateMonitor connectionStateMonitor;
    private SharedPreferences      preferences;

    /**
     * These request codes double as the values of runningActivity; RC_INIT means no child step is
     * recorded, and onCreate and onResume branch on that.
     */
    private static final int RC_BASE   = 123;   // Base/Nav
    private static final int RC_INIT   = 0;     // Initialization
    private static final int RC_LOGIN  = 567;   // Login/Start
    private static final int RC_SETTINGS = 234; // Signin/Account
    private static final int RC_TOS = 456;      // TOS
    private static final int RC_VERIFY_EMAIL = 789;  // Verify Email

    /**
     * Set just before each child screen starts and reset to RC_INIT in onActivityResult, so any
     * other value means a step is still open or was never answered.
     */
    private static Integer runningActivity = RC_INIT;

    private FirebaseFirestore               db;
    /**
     * Set by syncUserData and handed to AccountInfo on the listener's first event, which is also
     * how later syncs know not to attach a second listener.
     */
    private static ListenerRegistration     listenerRegistration;

    /**
     * Holds the user document as last read by syncUserInfo (or built by initAccountSettings).
     * syncUserInfo resets it to null first, so it stays null when that document does not exist.
     */
    public  static AccountInfo              usersInfo = null;
    /**
     * True from startAccountSettings until the settings screen returns OK. While it is true,
     * processSnapshotData ignores snapshots, so listener updates cannot start another flow over
     * the open settings screen.
     */
    public  static boolean                  customerRegistrationPending = false;

    /**
     * A one-shot message. Failure paths set it before signing out, and the login and signed-in
     * screens receive it as the "message" extra and then clear it, so it is shown once.
     */
    public  static String                   loginMessage;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initialization);

        ScreenLayoutHelper.initScreenLayouts(this, findViewById(R.id.initialization));

        // The default is the current static value, so an intent without the extra keeps whatever
        // step was already recorded.
        runningActivity = getIntent().getIntExtra("runningActivity", runningActivity);
        // This store supplies the notification toggles, authProvider, paymentMethod and
        // last_review_version written in proceedWithSigningIn, and the nfc_account_update_pending
        // flag cleared in processSnapshotData.
        preferences = getSharedPreferences("com.solrelia.laundrycat.userprefs", Context.MODE_PRIVATE);
        db = FirebaseFirestore.getInstance();

        connectionStateMonitor = ConnectionStateMonitor.getConnectionStateMonitor(this);

        // The flow starts from these callbacks whether or not a link is present. A failed lookup
        // takes the same login-or-check-up decision, so a link error does not block sign-in.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
            .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                @Override
                public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                    Uri deepLink = null;

                    // The flow starts here only when no child step is recorded. When a step is
                    // recorded, nothing starts here and onResume relaunches that step.
                    if (runningActivity == RC_INIT)
                    {
                        if (FirebaseAuth.getInstance().getCurrentUser() != null)
                        {
                            accountCheckUp(new Intent());
                        }
                        else
                        {
                            startLoginActivity(new Bundle());
                        }
                    }
                    else if (pendingDynamicLinkData != null)
                    {
                        deepLink = pendingDynamicLinkData.getLink();
                    }
                }
            })
            .addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e){
                    Sentry.captureMessage("DYNAMIC LINK FAILURE");

                    // The same gate as the success branch: with a step recorded, onResume
                    // relaunches it, and starting here as well would open it twice.
                    if (runningActivity != RC_INIT)
                    {
                        return;
                    }

                    if (FirebaseAuth.getInstance().getCurrentUser() != null)
                    {
                        accountCheckUp(new Intent());
                    }
                    else
                    {
                        startLoginActivity(new Bundle());
                    }
                }
            });
    }

    /**
     * Android delivers this before onResume when the activity comes back, so runningActivity is
     * reset first; without that, onResume would relaunch the step that just finished. A non-OK
     * result from any child finishes the task and exits the process.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        runningActivity = RC_INIT;

        switch (requestCode)
        {
            case RC_BASE:
                // An OK result from the signed-in screen starts no further step here.
                if (resultCode != RESULT_OK)
                {
                    finishAndRemoveTask();
                    System.exit(0);
                }

                break;

            case RC_TOS:
                if (resultCode == RESULT_OK)
                {
                    // Accepting the terms changes the stored tosAgreement, so the user document is
                    // read again and the checks run from there.
                    syncUserInfo();
                }
                else
                {
                    finishAndRemoveTask();
                    System.exit(0);
                }

                break;

            case RC_SETTINGS:
                if (resultCode == RESULT_OK)
                {
                    // The flag is cleared before signing in so that later listener snapshots are
                    // processed again; the account info passed on is the one published before the
                    // settings screen opened.
                    customerRegistrationPending = false;
                    proceedWithSigningIn(AccountInfo.getAccountInfo().getValue());
                }
                else
                {
                    finishAndRemoveTask();
                    System.exit(0);
                }

                break;

            case RC_LOGIN:
                if (resultCode == RESULT_OK)
                {
                    accountCheckUp(data);
                }
                else
                {
                    finishAndRemoveTask();
                    System.exit(0);
                }

                break;

            case RC_VERIFY_EMAIL:
                if (resultCode == RESULT_OK)
                {
                    accountCheckUp(data);
                }
                else
                {
                    finishAndRemoveTask();
                    System.exit(0);
                }

                break;
        }
    }

    /**
     * The intent supplies only the extras passed to the email-verify screen. With a bare new
     * Intent(), getExtras() returns null, and startEmailVerifyActivity skips a null bundle.
     */
    public void accountCheckUp(final Intent data)
    {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Reaching this point with no signed-in user ends the process, not the flow alone.
        if (user == null)
        {
            Sentry.captureMessage("Pending System-Exit: No User On Account Check up Call");

            finishAndRemoveTask();
            System.exit(0);

            return;
        }

        Sentry.configureScope(new ScopeCallback()
        {
            @Override
            public void run(Scope scope)
            {
                User sentryUser = new User();

                // The reporting user is tagged by Firebase UID until the user document is read;
                // for example, UID "abc" gives id "FUUID:abc". syncUserInfo later replaces it with
                // account-based details.
                sentryUser.setId(String.format("FUUID:%s", user.getUid()));

                scope.setUser(sentryUser);
            }
        });

        // The cached verification flag can be stale after the user verifies elsewhere, so the user
        // is reloaded before the verify screen is chosen.
        if (!user.isEmailVerified())
        {
            user.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful())
                    {
                        // Reads the current user again because the reload refreshes that object's
                        // verification state.
                        if (FirebaseAuth.getInstance().getCurrentUser().isEmailVerified())
                        {
                            syncUserInfo();
                        }
                        else
                        {
                            startEmailVerifyActivity(data.getExtras());
                        }
                    }
                    else
                    {
                        // A network failure waits for connectivity and repeats the whole check-up
                        // with the same intent; any other failure signs out with the generic error
                        // message.
                        if (task.getException() instanceof FirebaseNetworkException)
                        {
                            connectionStateMonitor.networkRetry(new ConnectionStateMonitor.NetworkRetryCallback() {
                                @Override
                                public void callback()
                                {
                                    accountCheckUp(data);
                                }
                            });
                        }
                        else
                        {
                            Sentry.captureMessage("User Reload Failure: " + task.getException().getMessage());

                            loginMessage = getString(R.string.an_error_occurred_please_try_again_later);

                            AccountSettings.signout(SigninActivity.this);
                        }
                    }
                }
            });
        }
        else
        {
            syncUserInfo();
        }
    }

    /**
     * Reads the user document from the server only, so being offline fails this read instead of
     * returning cached data; an UNAVAILABLE failure then waits and retries.
     */
    public void syncUserInfo()
    {
        // With the reset, a missing document leaves usersInfo null. If the customers collection is
        // also empty, processSnapshotData then goes to initAccountSettings and creates the
        // account.
        usersInfo = null;
        db.collection("users").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .get(Source.SERVER)
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>()
                {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().exists()) {
                                // Runs on the raw field map before the snapshot is converted to
                                // AccountInfo.
                                AccountInfo.checkIntegrity(task.getResult().getData());

                                usersInfo = task.getResult().toObject(AccountInfo.class);

                                Sentry.configureScope(new ScopeCallback() {
                                    @Override
                                    public void run(Scope scope) {
                                        User user = new User();

                                        user.setId(usersInfo.getAccount());
                                        user.setEmail(usersInfo.getEmail() != null ? usersInfo.getEmail() : "NOT GIVEN");
                                        user.setUsername(usersInfo.getName() != null ? usersInfo.getName() : "NOT GIVEN");

                                        scope.setUser(user);
                                    }
                                });
                            }

                            // Customers are synced whether or not the user document exists;
                            // processSnapshotData handles both cases.
                            syncUserData();
                        } else {
                            if (task.getException() instanceof FirebaseFirestoreException &&
                                ((FirebaseFirestoreException) task.getException()).getCode() == FirebaseFirestoreException.Code.UNAVAILABLE)
                            {
                                connectionStateMonitor.networkRetry(new ConnectionStateMonitor.NetworkRetryCallback() {
                                    @Override
                                    public void callback()
                                    {
                                        syncUserInfo();
                                    }
                                });
                            }
                            else
                            {
                                Sentry.captureMessage("User Document Fetch Failure: " + task.getException().getMessage());

                                loginMessage = getString(R.string.an_error_occurred_please_try_again_later);

                                AccountSettings.signout(SigninActivity.this);
                            }
                        }
                    }
                });
    }

    /**
     * Registers this device and its settings on the user document, then loads the customer
     * configs. The signed-in screen starts only from the config callback. The document update is
     * not awaited, so a failed write does not stop the sign-in.
     */
    public void proceedWithSigningIn(final AccountInfo newAccountInfo)
    {
        final Notifier notifier = Notifier.getNotifier(this);

        // A notification type is on only if notifications, its channel and the user's preference are all enabled
        final Map<String, Object> notificationPrefs = new HashMap<String, Object>()
        {{
            // An unset preference counts as enabled (default true). The four keys are written as
            // the "notifications" map on the user document.
            put("cycle_completed",
                notifier.notificationsEnabled() &&
                notifier.notificationChannelEnabled("machine_status_notification_channel") &&
                preferences.getBoolean("notificationsMachineStatus", true)
            ) ;

            put("direct_message",
                notifier.notificationsEnabled() &&
                notifier.notificationChannelEnabled("messaging_notification_channel") &&
                preferences.getBoolean("notificationsMessaging", true)
            );

            put("balance_update",
                notifier.notificationsEnabled() &&
                notifier.notificationChannelEnabled("account_status_notification_channel") &&
                preferences.getBoolean("notificationsAccountStatus", true)
            );

            put("promotions",
                notifier.notificationsEnabled() &&
                notifier.notificationChannelEnabled("promotion_notification_channel") &&
                preferences.getBoolean("notificationsPromotions", true)
            );
        }};

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // Without a token, the update leaves out the fcm_tokens entry and deviceOS but
                // still writes the other device and settings fields.
                if (!task.isSuccessful())
                {
                    Sentry.captureMessage("Firebase Messaging Token Fetch Failure: " + task.getException().getMessage());

                    db.collection("users").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .update(
                            "authProvider", preferences.getString("authProvider", "UNKNOWN"),
                            "timezone", TimeZone.getDefault().getID(),
                            "language", Locale.getDefault().getLanguage(),
                            "device", String.format("%s %s", Build.MANUFACTURER, Build.MODEL),
                            "appVersion", BuildConfig.VERSION_NAME,
                            "ipAddress", ConnectionStateMonitor.getIpAddress(),
                            "paymentMethod", preferences.getString("paymentMethod", "none"),
                            "lastReviewVersion", preferences.getString("last_review_version", "none"),
                            "notifications", notificationPrefs
                        );
                }
                else
                {
                    String token = task.getResult();

                    AccountInfo.setFcmRegistrationToken(token);

                    // The dotted field path sets one entry of the fcm_tokens map, keyed by the
                    // token, to the device label. With manufacturer M and model N, that is
                    // fcm_tokens.<token> = "M N", and other devices' entries are kept.
                    db.collection("users").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .update(
                            String.format("fcm_tokens.%s", token), String.format("%s %s", Build.MANUFACTURER, Build.MODEL),
                            "authProvider", preferences.getString("authProvider", "UNKNOWN"),
                            "timezone", TimeZone.getDefault().getID(),
                            "language", Locale.getDefault().getLanguage(),
                            "device", String.format("%s %s", Build.MANUFACTURER, Build.MODEL),
                            "deviceOS", Build.VERSION.RELEASE,
                            "appVersion", BuildConfig.VERSION_NAME,
                            "ipAddress", ConnectionStateMonitor.getIpAddress(),
                            "paymentMethod", preferences.getString("paymentMethod", "none"),
                            "lastReviewVersion", preferences.getString("last_review_version", "none"),
                            "notifications", notificationPrefs
                        );
                }

                // Runs on both branches after the update is requested, so the sign-in continues
                // even when the token fetch failed.
                AccountSettings.getCustomerConfigs(SigninActivity.this, connectionStateMonitor, newAccountInfo, new AccountSettings.AccountSettingCallback()
                {
                    @Override
                    public void callback(Object propertyValue)
                    {
                        startSignedInActivity(new Bundle());
                    }
                });
            }
        });
    }

    /**
     * Central decision for every customers snapshot, both from the first server read and from the
     * listener. A non-empty snapshot builds a new AccountInfo and routes to the terms screen,
     * settings, an in-place update or full sign-in. An empty one routes to settings or account
     * creation.
     */
    public void processSnapshotData(QuerySnapshot queryDocumentSnapshots)
    {
        // While the settings screen is registering a customer, snapshots produced by that work are
        // ignored; the OK result from settings continues the flow instead.
        if (customerRegistrationPending)
        {
            return;
        }

        if (queryDocumentSnapshots != null && queryDocumentSnapshots.size() >= 1 && FirebaseAuth.getInstance().getCurrentUser() != null)
        {
            // Customers exist but no user document was read; the snapshot is dropped after
            // reporting, and no screen is started.
            if (SigninActivity.usersInfo == null)
            {
                Sentry.captureMessage("USERS-INFO-NULL");

                return;
            }

            List<DocumentChange> documentChanges = queryDocumentSnapshots.getDocumentChanges();
            boolean              cacheBased      = queryDocumentSnapshots.getMetadata().isFromCache();

            // Once the snapshot carries no unconfirmed local writes, the pending NFC
            // account-update marker in preferences is removed.
            if (!queryDocumentSnapshots.getMetadata().hasPendingWrites())
            {
                preferences.edit().remove("nfc_account_update_pending").apply();
            }

            // The published account is used to carry already loaded configs and their listeners
            // over to the fresh customer objects, so a routine update does not drop them.
            AccountInfo  currentAccountInfo = AccountInfo.getAccountInfo().getValue();
            AccountInfo  newAccountInfo;

            // Defaults to the account in the user document and is replaced by the active
            // customer's "account" field when one is marked active.
            String       accountNumber = usersInfo.getAccount();
            Boolean      activeCustomer;
            Map<String, CustomerData> dataMap = new HashMap<>();
            String       activeCustomerKey = null;
            CustomerData activeCustomerData = null;

            for (QueryDocumentSnapshot customerSnapshot : queryDocumentSnapshots)
            {
                CustomerData.checkIntegrity(customerSnapshot.getData());

                CustomerData customerData = customerSnapshot.toObject(CustomerData.class);

                if (currentAccountInfo != null)
                {
                    CustomerData currentCustomerData = currentAccountInfo.getCustomers().get(customerSnapshot.getId());

                    if (currentCustomerData != null)
                    {
                        customerData.setCustomerConfig(currentCustomerData.getCustomerConfig());
                        customerData.setGlobalConfig(currentCustomerData.getGlobalConfig());
                        customerData.setClusterLocationConfigs(currentCustomerData.getClusterLocationConfigs());
                        customerData.setGlobalConfigListener(currentCustomerData.getGlobalConfigListener());
                        customerData.setClusterLocationsConfigsListener(currentCustomerData.getClusterLocationsConfigsListener());
                    }
                }

                dataMap.put(customerSnapshot.getId(), customerData);

                // A missing field yields null and counts as inactive. If several customers are
                // marked active, the last one iterated wins, because each match overwrites the
                // key, data and account number.
                activeCustomer = customerSnapshot.getBoolean("activeCustomer");

                if (activeCustomer != null && activeCustomer)
                {
                    accountNumber = customerSnapshot.getString("account");

                    activeCustomerKey = customerSnapshot.getId();
                    activeCustomerData = customerData;
                }
            }

            // Maintenance on the active customer signs the user out. An earlier message takes
            // priority over the maintenance text.
            if (activeCustomerData != null && activeCustomerData.getMaintenance())
            {
                if (loginMessage == null)
                {
                    loginMessage = getString(R.string.app_under_maintenance_please_try_again_later);
                }

                AccountSettings.signout(this);

                return;
            }
            else
            {
                // Clears only the maintenance text once the customer is out of maintenance, so a
                // stale notice is not shown at the next login; other messages are kept.
                if (loginMessage != null && getString(R.string.app_under_maintenance_please_try_again_later).equals(loginMessage))
                {
                    loginMessage = null;
                }
            }

            newAccountInfo = new AccountInfo(
                accountNumber,
                SigninActivity.usersInfo.getTosAgreement(),
                SigninActivity.usersInfo.getMonitor(),
                SigninActivity.usersInfo.getEmail(),
                SigninActivity.usersInfo.getName(),
                SigninActivity.usersInfo.getPhone(),
                dataMap,
                activeCustomerKey
            );

            // Terms not accepted take priority over everything below; an OK result from that
            // screen calls syncUserInfo, which reads the agreement again.
            if (!SigninActivity.usersInfo.getTosAgreement())
            {
                startTOSActivity(new Bundle());
            }
            else
            {
                boolean customerChanged = false, configChanged = false;

                // No active customer: the whole fcm_tokens field and the cached token are cleared,
                // and the account is published without an active customer. An open signed-in
                // screen is finished with RESULT_OK, so its result does not end the process, and
                // then settings opens so a customer can be chosen.
                if (activeCustomerData == null)
                {
                    FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .update("fcm_tokens", null);

                    AccountInfo.setFcmRegistrationToken(null);

                    AccountInfo.setAccountInfo(newAccountInfo);

                    if (AvailabilityViewModel.haveAvailabilityViewModel())
                    {
                        AvailabilityViewModel v = AvailabilityViewModel.getAvailabilityViewModel(null, true);
                        BaseActivity          a = v.getBaseActivity();

                        a.setResult(RESULT_OK);
                        a.finish();

                        v.clearSources();
                    }

                    startAccountSettings(new Bundle());
                }
                else
                {
                    // An already published account with an active customer means the user is
                    // signed in, so it is updated in place. Otherwise this is the first pass, and
                    // the full sign-in runs.
                    if (currentAccountInfo != null && currentAccountInfo.getActiveCustomer() != null)
                    {
                        // For example, a previous active key "c1" and a new key "c2" set
                        // customerChanged. A different primary location on the active customer
                        // sets configChanged.
                        customerChanged = currentAccountInfo.getActiveCustomer() != null && !currentAccountInfo.getActiveCustomer().equals(activeCustomerKey);
                        configChanged = currentAccountInfo.getActiveCustomerData() != null && !currentAccountInfo.getActiveCustomerData().getPrimaryLocation().equals(activeCustomerData.getPrimaryLocation());

                        // A cached token means this device is already registered. Without one, a
                        // token is fetched and registered first, then the same branching follows.
                        if (AccountInfo.getFcmRegistrationToken() != null)
                        {
                            if (customerChanged || configChanged)
                            {
                                // Both objects are cleared because the new one holds the same
                                // config listeners copied over in the loop above. Configs are then
                                // reloaded, and an open signed-in screen stops its timers and
                                // connection and refreshes.
                                currentAccountInfo.removeCustomerConfigListeners();
                                newAccountInfo.removeCustomerConfigListeners();

                                AccountSettings.getCustomerConfigs(this, connectionStateMonitor, newAccountInfo, new AccountSettings.AccountSettingCallback() {
                                    @Override
                                    public void callback(Object propertyValue) {
                                        if (AvailabilityViewModel.haveAvailabilityViewModel())
                                        {
                                            AccountInfo.auditPaymentMethod(SigninActivity.this);

                                            AvailabilityViewModel v = AvailabilityViewModel.getAvailabilityViewModel(null, true);
                                            BaseActivity a = v.getBaseActivity();

                                            v.stopTimers();
                                            v.stopWSClient();
                                            a.refreshAction();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // Nothing that affects configs changed, so the new data is
                                // published as is and the payment method is checked again.
                                AccountInfo.setAccountInfo(newAccountInfo);

                                AccountInfo.auditPaymentMethod(SigninActivity.this);
                            }
                        }
                        else {
                            // The two flags are reassigned above, so they are not effectively
                            // final; these final copies let the anonymous listener capture them.
                            final boolean ccFinal = customerChanged, clFinal = configChanged;

                            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
                            {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    if (!task.isSuccessful())
                                    {
                                        Sentry.captureMessage("Firebase Token Fetch Failure: " + task.getException().getMessage());
                                    }
                                    else
                                    {
                                        String token = task.getResult();

                                        AccountInfo.setFcmRegistrationToken(token);

                                        // Only the token entry is written here; the full device
                                        // and settings update happens in proceedWithSigningIn.
                                        db.collection("users").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                .update(
                                                        String.format("fcm_tokens.%s", token), String.format("%s %s", Build.MANUFACTURER, Build.MODEL)
                                                );
                                    }

                                    // A failed token fetch is only reported, and the config
                                    // decision still runs.
                                    if (ccFinal || clFinal) {
                                        currentAccountInfo.removeCustomerConfigListeners();
                                        newAccountInfo.removeCustomerConfigListeners();

                                        AccountSettings.getCustomerConfigs(SigninActivity.this, connectionStateMonitor, newAccountInfo, new AccountSettings.AccountSettingCallback() {
                                            @Override
                                            public void callback(Object propertyValue) {
                                                if (AvailabilityViewModel.haveAvailabilityViewModel()) {
                                                    AvailabilityViewModel v = AvailabilityViewModel.getAvailabilityViewModel(null, false);
                                                    BaseActivity a = v.getBaseActivity();

                                                    v.stopTimers();
                                                    v.stopWSClient();
                                                    a.refreshAction();
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        AccountInfo.setAccountInfo(newAccountInfo);

                                        AccountInfo.auditPaymentMethod(SigninActivity.this);
                                    }
                                }
                            });
                        }
                    }
                    else
                    {
                        // First sign-in for this session: registers the device, loads configs and
                        // opens the signed-in screen.
                        proceedWithSigningIn(newAccountInfo);
                    }
                }
            }
        }
        else
        {
            // No customers yet: an existing user document goes to settings to register one.
            // Without a user document, an account number is allocated and the document is created
            // first.
            if (SigninActivity.usersInfo != null)
            {
                AccountInfo.setAccountInfo(SigninActivity.usersInfo);

                startAccountSettings(new Bundle());
            }
            else
            {
                initAccountSettings();
            }
        }
    }

    /**
     * Reads the customers subcollection from the server and processes it once, then attaches a
     * change listener unless AccountInfo already holds one. The listener's first event only hands
     * over the registration, because it repeats the state just processed. Later events go to
     * processSnapshotData.
     */
    public void syncUserData()
    {
        final CollectionReference colRef = db.collection("users")
            .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
            .collection("customers");

        colRef.get(Source.SERVER)
            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
            {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task)
                {
                    if (task.isSuccessful())
                    {
                        processSnapshotData(task.getResult());

                        // Without this guard, each repeated sync, for example after the terms are
                        // accepted, would add another listener on the same collection.
                        if (AccountInfo.getAccountListener() != null) return;

                        listenerRegistration = colRef
                            .addSnapshotListener(MetadataChanges.EXCLUDE, new EventListener<QuerySnapshot>()
                            {
                                @Override
                                public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e)
                                {
                                    // A listener error signs out with the generic message; the
                                    // registration is not stored in that case.
                                    if (e != null)
                                    {
                                        Sentry.captureMessage("SnapShot Listener Registration Failure: " + e.getMessage());

                                        loginMessage = getString(R.string.an_error_occurred_please_try_again_later);

                                        AccountSettings.signout(SigninActivity.this);

                                        return;
                                    }

                                    if (AccountInfo.getAccountListener() != null)
                                    {
                                        processSnapshotData(queryDocumentSnapshots);
                                    }
                                    else
                                    {
                                        AccountInfo.setAccountListener(listenerRegistration);
                                    }
                                }
                            });
                    }
                    else
                    {
                        // Same policy as syncUserInfo: UNAVAILABLE waits for connectivity and
                        // syncs again, and any other failure signs out.
                        if (task.getException() instanceof FirebaseFirestoreException &&
                            ((FirebaseFirestoreException) task.getException()).getCode() == FirebaseFirestoreException.Code.UNAVAILABLE)
                        {
                            connectionStateMonitor.networkRetry(new ConnectionStateMonitor.NetworkRetryCallback() {
                                @Override
                                public void callback()
                                {
                                    syncUserData();
                                }
                            });
                        }
                        else
                        {
                            Sentry.captureMessage("Collection Fetch Failure: " + task.getException().getMessage());

                            loginMessage = getString(R.string.an_error_occurred_please_try_again_later);

                            AccountSettings.signout(SigninActivity.this);
                        }
                    }
                }
            });
    }

    /**
     * Extras are layered in order: this activity's intent, then the message, then the bundle. A
     * later key with the same name overrides an earlier one.
     */
    public void startLoginActivity(Bundle bundle)
    {
        Intent i = new Intent(this, FirebaseLogin.class);

        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtras(getIntent());
        i.putExtra("message", loginMessage);

        loginMessage = null;

        if (bundle != null)
        {
            i.putExtras(bundle);
        }

        // Recorded before launching, so onResume can relaunch this step if the activity resumes
        // while it is still recorded.
        runningActivity = RC_LOGIN;

        startActivityForResult(i, RC_LOGIN);
    }

    public void startSignedInActivity(Bundle bundle)
    {
        Intent i = new Intent(this, BaseActivity.class);

        i.putExtras(getIntent());
        i.putExtra("message", loginMessage);

        loginMessage = null;

        if (bundle != null)
        {
            i.putExtras(bundle);
        }

        // NFC reader state is cleared before the signed-in screen opens, as startAccountSettings
        // also does.
        NFCInfo.readerData = null;
        NFCInfo.setNFCConfirmation(null);

        runningActivity = RC_BASE;

        // A non-OK result from this screen ends the process; an OK result ends the flow with no
        // further step.
        startActivityForResult(i, RC_BASE);
    }

    public void startTOSActivity(Bundle bundle)
    {
        Intent i = new Intent(this, TOSActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtras(getIntent());

        if (bundle != null)
        {
            i.putExtras(bundle);
        }

        // Set before the terms screen opens; startEmailVerifyActivity sets the same value.
        NFCInfo.nfcMode = 3;

        runningActivity = RC_TOS;

        startActivityForResult(i, RC_TOS);
    }

    public void startEmailVerifyActivity(Bundle bundle)
    {
        Intent i = new Intent(this, VerifyEmailActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtras(getIntent());

        if (bundle != null)
        {
            i.putExtras(bundle);
        }

        NFCInfo.nfcMode = 3;

        // The verification screen's OK result runs the account check-up again with its returned
        // intent.
        runningActivity = RC_VERIFY_EMAIL;

        startActivityForResult(i, RC_VERIFY_EMAIL);
    }

    /**
     * Allocates the next account number and creates the user document. A transaction reads the
     * string counter "nextAccount" in configs/users and stores it plus one, together with a server
     * timestamp and this UID, then returns the old value. For example, "1000" is stored as "1001",
     * and the new account gets "1000". Firestore reruns the function on conflicting writes, so two
     * sign-ups cannot take the same number.
     */
    public void initAccountSettings()
    {
        final FirebaseUser     cUser   = FirebaseAuth.getInstance().getCurrentUser();
        final String           cUuid   = cUser.getUid();
        final DocumentReference cUserDR = db.collection("users").document(cUuid);
        final DocumentReference configuserData = db
            .collection("configs")
            .document("users");

        Task<String> nextAccount = db.runTransaction(new Transaction.Function<String>()
        {
            @Override
            public String apply(Transaction transaction) throws FirebaseFirestoreException
            {
                DocumentSnapshot snapshot = transaction.get(configuserData);

                String nextAccountStr = snapshot.getString("nextAccount");

                // A missing counter aborts the transaction, and the failure listener at the end
                // signs out with the account-creation message.
                if (nextAccountStr == null)
                {
                    throw new FirebaseFirestoreException("nextAccount not found", FirebaseFirestoreException.Code.ABORTED);
                }

                // BigInteger keeps the increment exact at any length. A non-numeric counter makes
                // this constructor throw, which fails the transaction.
                BigInteger counter = new BigInteger(nextAccountStr);

                transaction.update(configuserData,
                    "nextAccount", counter.add(BigInteger.ONE).toString(),
                    "lastCreate", FieldValue.serverTimestamp(),
                    "lastUID", cUuid);

                return nextAccountStr;
            }
        });

        nextAccount.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String account) {
                String phoneStr = cUser.getPhoneNumber();

                if (phoneStr != null)
                {
                    // Keeps digits only; for example, "+1 555-0100" becomes "15550100". A user
                    // without a phone keeps null.
                    phoneStr = phoneStr.replaceAll("[^\\d]", "");
                }

                final AccountInfo newAccount =
                    new AccountInfo(
                        account,
                        true,
                        false,
                        cUser.getEmail(),
                        cUser.getDisplayName(),
                        phoneStr
                    );

                // Set before the write, so the static user info matches the account being created.
                SigninActivity.usersInfo =  newAccount;

                newAccount.setAuthProvider(preferences.getString("authProvider", "UNKNOWN"));

                // set() writes the whole document, replacing any fields already there.
                cUserDR.set(newAccount)
                        .addOnCompleteListener(new OnCompleteListener<Void>()
                        {
                            // onComplete runs on both success and failure of the write; on
                            // failure only the failure listener below goes on.
                            @Override
                            public void onComplete(@NonNull Task<Void> task)
                            {
                                if (!task.isSuccessful())
                                {
                                    return;
                                }

                                AccountInfo.setAccountInfo(newAccount);

                                startAccountSettings(new Bundle());
                            }
                        })
                        .addOnFailureListener(new OnFailureListener()
                        {
                            @Override
                            public void onFailure(@NonNull Exception e)
                            {
                                // A failed write signs out with the account-creation message.
                                loginMessage = getString(R.string.could_not_create_account_please_try_again_later);

                                Sentry.captureMessage("User Document Set Failure: " + e.getMessage());

                                AccountSettings.signout(SigninActivity.this);
                            }
                        });
                }
            })
            .addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    loginMessage = getString(R.string.could_not_create_account_please_try_again_later);

                    Sentry.captureMessage("User Transaction Set Failure: " + e.getMessage());

                    AccountSettings.signout(SigninActivity.this);
                }
            });
    }

    //
    // Launches the account settings activity
    //
    public void startAccountSettings(Bundle b)
    {
        Intent i = new Intent(this, SettingsActivity.class);

        i.putExtras(getIntent());

        if (b != null)
        {
            i.putExtras(b);
        }

        NFCInfo.readerData = null;
        NFCInfo.setNFCConfirmation(null);

        // Marks registration as pending, so listener snapshots are ignored until settings returns
        // OK.
        customerRegistrationPending = true;
        runningActivity = RC_SETTINGS;

        startActivityForResult(i, RC_SETTINGS);
    }

    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    protected void onRestart()
    {
        super.onRestart();
    }

    /**
     * The monitor is enabled before any relaunch below, so the retries a step may request have it
     * running. A recorded step is relaunched, for example after onCreate received a
     * runningActivity extra.
     */
    protected void onResume()
    {
        connectionStateMonitor.enable();

        super.onResume();

        if (runningActivity != RC_INIT)
        {
            switch (runningActivity)
            {
                case RC_SETTINGS:
                    startAccountSettings(new Bundle());
                    break;

                case RC_TOS:
                    startTOSActivity(new Bundle());
                    break;

                case RC_LOGIN:
                    startLoginActivity(new Bundle());
                    break;

                case RC_BASE:
                    startSignedInActivity(new Bundle());
                    break;

                // Email verification is not reopened directly: with no user the login screen
                // opens, otherwise the check-up decides again, since verification may have
                // completed meanwhile.
                case RC_VERIFY_EMAIL:
                    if (FirebaseAuth.getInstance().getCurrentUser() == null)
                    {
                        startLoginActivity(new Bundle());
                    }
                    else
                    {
                        accountCheckUp(new Intent());
                    }
                    break;

                default:
                    // Only the listed request codes are expected here; anything else is reported
                    // and starts nothing.
                    Sentry.captureMessage("UNKNOWN RESUME STATE FROM INIT: " + runningActivity);
                    break;
            }
        }
    }

    protected void onPause()
    {
        // Paired with enable() in onResume, so the monitor is active only while this activity is
        // in the foreground.
        connectionStateMonitor.disable();

        super.onPause();
    }

    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    protected void onStop()
    {
        super.onStop();
    }

    protected void onDestroy()
    {
        // Releases the monitor's receivers when this activity is destroyed.
        connectionStateMonitor.unregisterReceivers();

        super.onDestroy();
    }
}
