/*
 * Firestore maps the users/<uid> document onto the instance fields. The customers map and
 * activeCustomer are kept out of that mapping by @Exclude. Static LiveData publish the current
 * account, a configuration change counter and open-loop payment settings. The static audits read
 * the stored payment method from shared preferences and check it against the active customer's
 * config and profiles through customPaymentOption. checkIntegrity fixes raw document fields before
 * conversion.
 */
package com.solrelia.laundrycat.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.ListenerRegistration;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.repositories.firebase.FirebaseClient;
import com.solrelia.laundrycat.utility.GooglePayUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The signed-in user (users/<uid> document) plus the runtime state built from the customers
 * subcollection. The statics hold the app-wide LiveData.
 */
public class AccountInfo {
    private static final String LOG_TAG = AccountInfo.class.getSimpleName();

    /**
     * Written with setValue; the other two LiveData use postValue.
     */
    private static final MutableLiveData<AccountInfo> accountInfo = new MutableLiveData<>();
    private static final MutableLiveData<Integer> configurationUpdate = new MutableLiveData<>();
    /**
     * Counter behind configurationUpdate: each bump posts a new, larger value, so observers see a
     * change even when postValue merges several bumps into one delivery.
     */
    private static final AtomicInteger configurationCount = new AtomicInteger();
    private static final MutableLiveData<OpenLoopPaymentSettings> openLoopPaymentSettings = new MutableLiveData<>();
    /**
     * volatile, so a value written on one thread is seen on others without locking; the same holds
     * for accountListener.
     */
    private static volatile String fcmRegistrationToken;
    private static volatile ListenerRegistration accountListener;

    private String account;
    private boolean tosAgreement;
    private boolean monitor;
    private String email;
    private String name;
    private String phone;
    private String authProvider;
    /**
     * Starts empty for the no-argument constructor; the full constructor may replace it with null,
     * which the readers below check for.
     */
    private Map<String, CustomerData> customers = new HashMap<>();
    private String activeCustomer;

    public AccountInfo() {
    }

    public AccountInfo(String account, boolean tosAgreement, boolean monitor, String email, String name, String phone) {
        this.account = account;
        this.tosAgreement = tosAgreement;
        this.monitor = monitor;
        this.email = email;
        this.name = name;
        this.phone = phone;
    }

    public AccountInfo(String account, boolean tosAgreement, boolean monitor, String email, String name, String phone,
                       Map<String, CustomerData> customers, String activeCustomer) {
        this(account, tosAgreement, monitor, email, name, phone);
        // The map is stored as given, not copied.
        this.customers = customers;
        this.activeCustomer = activeCustomer;
    }

    // Readable from any thread; set on the main thread.
    public static LiveData<AccountInfo> getAccountInfo() {
        return accountInfo;
    }

    public static void setAccountInfo(AccountInfo newAccountInfo) {
        accountInfo.setValue(newAccountInfo);
    }

    public static LiveData<Integer> getConfigurationUpdate() {
        return configurationUpdate;
    }

    // Called from any thread whenever a customer, global or cluster config changes.
    public static void bumpConfigurationUpdate() {
        // If two threads bump, values 1 and 2 are posted, and observers may receive only 2.
        configurationUpdate.postValue(configurationCount.incrementAndGet());
    }

    public static LiveData<OpenLoopPaymentSettings> getOpenLoopPaymentSettings() {
        return openLoopPaymentSettings;
    }

    public static void postOpenLoopPaymentSettings(OpenLoopPaymentSettings settings) {
        openLoopPaymentSettings.postValue(settings);
    }

    public static String getFcmRegistrationToken() {
        return fcmRegistrationToken;
    }

    public static void setFcmRegistrationToken(String token) {
        fcmRegistrationToken = token;
    }

    public static ListenerRegistration getAccountListener() {
        return accountListener;
    }

    public static void setAccountListener(ListenerRegistration listener) {
        accountListener = listener;
    }

    /**
     * Corrects the stored "paymentMethod" against the active customer, before returning: a card
     * profile that is gone, Google Pay that cannot be used, payment options disabled, or a custom
     * option no longer enabled (or without a profile) removes it.
     */
    public static void auditPaymentMethod(Context context) {
        AccountInfo info = accountInfo.getValue();
        CustomerData customerData = info == null ? null : info.getActiveCustomerData();
        // Leaves the stored choice alone when no active customer or customer config is published,
        // so an audit before these load removes nothing.
        if (customerData == null || customerData.getCustomerConfig() == null) return;

        SharedPreferences preferences = context.getSharedPreferences("com.solrelia.laundrycat.userprefs", Context.MODE_PRIVATE);
        String paymentMethod = preferences.getString("paymentMethod", null);
        if (paymentMethod == null) return;

        // The payment-options flag gates only the two built-in methods; any other stored value is
        // treated as a custom option id.
        boolean paymentOptionsEnabled = customerData.getCustomerConfig().getPaymentOptionsEnabled();
        boolean valid;
        switch (paymentMethod) {
            case "payment_profile":
                valid = paymentOptionsEnabled && customerData.getPaymentProfile() != null;
                break;
            case "google_pay":
                valid = paymentOptionsEnabled && GooglePayUtil.googlePayCapable() && GooglePayUtil.canMakeApplePaymentsWithNetworks();
                break;
            default:
                // A null type accepts a custom option of any type.
                valid = customPaymentOption(customerData, paymentMethod, null) != null;
        }

        if (!valid) {
            Log.d(LOG_TAG, "auditPaymentMethod: " + paymentMethod + " removed");
            // apply writes to disk asynchronously, but the in-memory preferences reflect the
            // removal at once.
            preferences.edit().remove("paymentMethod").apply();
        }
    }

    /**
     * For a stored "open" custom option with a profile, fetches the account's balance and
     * reputation into getOpenLoopPaymentSettings(); otherwise clears it. Any thread (a Timer
     * too): results are posted.
     */
    public static void auditCustomOpenLoopPaymentMethod(Context context) {
        AccountInfo info = accountInfo.getValue();
        CustomerData customerData = info == null ? null : info.getActiveCustomerData();
        String paymentMethod = context.getSharedPreferences("com.solrelia.laundrycat.userprefs", Context.MODE_PRIVATE).getString("paymentMethod", null);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Any failed precondition, including a stored option that is not an enabled "open" one
        // with an accountId, posts null in place of settings.
        if (user == null || customerData == null || customerData.getCustomerConfig() == null || paymentMethod == null
                || customPaymentOption(customerData, paymentMethod, "open") == null) {
            openLoopPaymentSettings.postValue(null);
            return;
        }

        // Cannot be null here, because customPaymentOption has already checked that this profile
        // and its accountId exist.
        String accountId = (String) customerData.getCustomPaymentProfiles().get(paymentMethod).get("accountId");
        // The failure text is read now, and the same text serves both a failed token fetch and a
        // null account result.
        String failure = context.getString(R.string.could_not_retrieve_account_details_try_refreshing);
        // getIdToken(false) reuses a cached token unless it has expired.
        user.getIdToken(false).addOnCompleteListener(task -> {
            // publish turns a null result into settings that carry only the failure issue, so
            // every path posts a non-null value.
            FirebaseClient.OnOpenLoopAccount publish = settings -> {
                if (settings == null) {
                    settings = new OpenLoopPaymentSettings();
                    settings.setIssue(failure);
                }
                openLoopPaymentSettings.postValue(settings);
            };
            if (task.isSuccessful()) {
                FirebaseClient.getFirebaseClient(false).openLoopAccount(task.getResult().getToken(), accountId, publish);
            } else {
                publish.callback(null);
            }
        });
    }

    // The enabled custom option with this id (and type, unless null) that has a profile with an
    // accountId, or null.
    public static CustomPaymentOption customPaymentOption(CustomerData customerData, String id, String type) {
        List<CustomPaymentOption> options = customerData.getCustomerConfig().getCustomPaymentOptions();
        Map<String, Map<String, Object>> profiles = customerData.getCustomPaymentProfiles();
        // The profile must exist and carry an accountId before any option is matched; otherwise
        // the result is null whatever the options say.
        if (options == null || profiles == null || profiles.get(id) == null || profiles.get(id).get("accountId") == null) return null;

        for (CustomPaymentOption option : options) {
            // The first enabled match in list order wins; a disabled option with the same id is
            // skipped.
            if (option.getEnabled() && id.equals(option.getId()) && (type == null || type.equals(option.getType()))) {
                return option;
            }
        }
        return null;
    }

    /**
     * Runs on the raw users/<uid> field map before toObject: a numeric account becomes its
     * decimal string, and null or mistyped flags become false.
     */
    public static void checkIntegrity(Map<String, Object> data) {
        if (data == null) return;

        // Example: an account stored as the Long 12345 or the Double 12345.0 becomes "12345";
        // longValue drops any fraction.
        if (data.get("account") instanceof Number) {
            data.put("account", Long.toString(((Number) data.get("account")).longValue()));
        }

        // An absent key stays absent; a present key holding null or a non-Boolean, such as the
        // string "true", becomes false.
        for (String key : new String[] {"tosAgreement", "monitor"}) {
            if (data.containsKey(key) && !(data.get(key) instanceof Boolean)) {
                Log.d(LOG_TAG, "checkIntegrity: " + key + " set to false");
                data.put(key, false);
            }
        }
    }

    // Removes the config listeners held by each customer.
    public void removeCustomerConfigListeners() {
        if (customers == null) return;

        for (CustomerData customerData : customers.values()) {
            // Only the cluster locations config listener is removed, and each customer's reference
            // is cleared so a second call does not remove it again.
            if (customerData.getClusterLocationsConfigsListener() != null) {
                customerData.getClusterLocationsConfigsListener().remove();
                customerData.setClusterLocationsConfigsListener(null);
            }
        }
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean getTosAgreement() {
        return tosAgreement;
    }

    public void setTosAgreement(boolean tosAgreement) {
        this.tosAgreement = tosAgreement;
    }

    public boolean getMonitor() {
        return monitor;
    }

    public void setMonitor(boolean monitor) {
        this.monitor = monitor;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAuthProvider() {
        return authProvider;
    }

    public void setAuthProvider(String authProvider) {
        this.authProvider = authProvider;
    }

    /**
     * Excluded from Firestore mapping, so toObject and set never read or write customers in the
     * users document.
     */
    @Exclude
    public Map<String, CustomerData> getCustomers() {
        return customers;
    }

    @Exclude
    public String getActiveCustomer() {
        return activeCustomer;
    }

    @Exclude
    public CustomerData getActiveCustomerData() {
        // Returns null when no customer is active or when the active id is not in the map.
        if (customers == null || activeCustomer == null) return null;

        return customers.get(activeCustomer);
    }
}
